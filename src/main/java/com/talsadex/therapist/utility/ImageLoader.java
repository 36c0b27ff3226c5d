package com.talsadex.therapist.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images with Picasso, sending the given headers (the session's Authorization) with every
 * request. Each loader has its own memory cache.
 */
public class ImageLoader {

    private final Picasso picasso;

    public ImageLoader(Context context, final HashMap<String, String> headers) {
        Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
        builder.memoryCache(new LruCache(context.getApplicationContext()));
        builder.downloader(new UrlConnectionDownloader(context.getApplicationContext()) {
            @Override
            protected HttpURLConnection openConnection(Uri uri) throws IOException {
                HttpURLConnection connection = super.openConnection(uri);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                return connection;
            }
        });
        picasso = builder.build();
    }

    /**
     * Shows the placeholder until the image arrives, and keeps it if loading fails.
     */
    public void loadImage(String url, int placeholder, RoundRectCornerImageView imageView, Context context) {
        picasso.load(url).placeholder(placeholder).error(placeholder).into(imageView);
    }

    /**
     * Loads a size x size centre crop. A zero placeholder or error resource is not used; the
     * listener, if any, gets the bitmap shown, or null on failure.
     */
    public void loadImage(String url, int size, final ImageView imageView, int placeholder, int error, final ImageLoadedListener imageLoadedListener, Context context) {
        RequestCreator request = picasso.load(url).resize(size, size).centerCrop();
        if (placeholder != 0) {
            request.placeholder(placeholder);
        }
        if (error != 0) {
            request.error(error);
        }
        request.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (imageLoadedListener != null) {
                    Drawable drawable = imageView.getDrawable();
                    imageLoadedListener.imageLoaded(drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null);
                }
            }

            @Override
            public void onError() {
                if (imageLoadedListener != null) {
                    imageLoadedListener.imageLoaded(null);
                }
            }
        });
    }

    /**
     * Blocking: downloads a width x height centre crop and hands it, or null on failure, to the
     * listener before returning. Must not run on the main thread.
     */
    public void fetchImageBitmap(String url, int width, int height, BitmapFetchedListener bitmapFetchedListener, Context context) {
        Bitmap bitmap = null;
        try {
            bitmap = picasso.load(url).resize(width, height).centerCrop().get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmapFetchedListener.bitmapFetched(bitmap);
    }

    /**
     * Drops the image from this loader's memory cache, so the next load downloads it again.
     */
    public void clearCachedImage(String url) {
        picasso.invalidate(url);
    }

    public interface BitmapFetchedListener {
        void bitmapFetched(Bitmap bitmap);
    }

    public interface ImageLoadedListener {
        void imageLoaded(Bitmap bitmap);
    }
}
