/*
 * Keeps one process-wide ImageLoader and forwards image loads and cache evictions to it.
 * getSharedInstance creates the instance lazily on first use with the application context, and
 * every later call returns that same object.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.utility.ImageLoader;

public class ImageCacheManager {
    private static ImageCacheManager sharedImageChacheLoader = null;
    private ImageLoader imageLoader = null;
    private Context managerContext = null;

    public interface ImageLoadedListener {
        void imageLoaded(Bitmap bitmap);
    }

    public static ImageCacheManager getSharedInstance() {
        if (sharedImageChacheLoader == null) {
            sharedImageChacheLoader = new ImageCacheManager();
            sharedImageChacheLoader.managerContext = IHHTherapistApplication.getAppContext();
            // The authorization headers are fetched from UserSessionManager only at this first
            // creation; later calls reuse the loader built with them.
            sharedImageChacheLoader.imageLoader = new ImageLoader(sharedImageChacheLoader.managerContext, UserSessionManager.getSharedUserSessionManager().getAuthorizationHeaders());
        }
        return sharedImageChacheLoader;
    }

    public void loadImage(String url, int size, ImageView imageView, int placeholder, int error, ImageLoader.ImageLoadedListener imageLoadedListener, Context context) {
        this.imageLoader.loadImage(url, size, imageView, placeholder, error, imageLoadedListener, context);
    }

    public void clearImageCache(String url) {
        this.imageLoader.clearCachedImage(url);
    }
}
