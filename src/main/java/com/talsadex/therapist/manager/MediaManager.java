/*
 * Names, stores, moves and exports campaign media files. Files live in the app's internal files
 * directory under IHH/Therapist/Media/Campaign/: renameFile moves files there, generateMediaPath
 * predicts their paths, and saveToCameraRoll copies a file out to a public DCIM folder. Default
 * names come from a counter kept in preferences, which getDefaultMediaName reads and
 * incrementFilenameIndex advances. The manager itself is a lazily created singleton bound to the
 * application context.
 */
package com.talsadex.therapist.manager;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.talsadex.therapist.IHHTherapistApplication;
import com.talsadex.therapist.utility.Common;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

@SuppressWarnings("ALL")
public class MediaManager {
    private static MediaManager sharedInstance;
    private Context context;

    public enum CampaignMediaType {
        /**
         * type is the MIME wildcard pattern, and value is the word placed into default file names.
         */
        VIDEO("video/*", "video"), IMAGE("image/*", "image"), VOICE("audio/*", "voice");

        private final String type;
        private final String value;

        //--
        // private to prevent someone from accidentally instantiating the constants
        //--
        CampaignMediaType(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    public static MediaManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MediaManager();
            sharedInstance.context = IHHTherapistApplication.getAppContext();
        }
        return sharedInstance;
    }

    /**
     * Reads the counter without changing it, so a caller must call incrementFilenameIndex after
     * using a name, or the next name repeats. Example: IMAGE with counter 7 gives "TEimage007";
     * %03d only sets a minimum width, so 1234 gives "TEimage1234".
     */
    public String getDefaultMediaName(CampaignMediaType mediaType) {
        StringBuilder builder = new StringBuilder();
        builder.append("TE");
        builder.append(mediaType.getValue());
        builder.append(String.format(Locale.getDefault(), "%03d", PreferenceManager.getInstance().getIntValueForKey(context, "IHH_Therapist_filename_index")));
        return builder.toString();
    }

    public void incrementFilenameIndex() {
        int index = PreferenceManager.getInstance().getIntValueForKey(context, "IHH_Therapist_filename_index") + 1;
        PreferenceManager.getInstance().saveIntValue(context, "IHH_Therapist_filename_index", index);
    }

    public void deleteMediaFile(String path) {
        if (path != null) {
            Common.deleteMediaFile(context, path);
        }
    }

    public void deleteLocalMedia() {
        File cacheDir = new File(context.getFilesDir().toString() + "/IHH/Therapist/Media/Campaign/");
        Common.deleteDirectory(cacheDir);
    }

    /**
     * Returns false without copying when the target already exists, and false when the copy throws
     * an IOException. Otherwise the copy is passed to the media scanner so it enters the media
     * store, and true is returned.
     */
    public boolean saveToCameraRoll(String sourceFilePath, String newMedia, String extension) {

        String folderlocation = "IHH/Therapist/In Hand Health";

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/" + folderlocation);

        if (!file.exists()) {
            file.mkdirs();
        }

        folderlocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/" + folderlocation + "/";

        try {
            File targetLocation = new File(folderlocation + newMedia + extension);
            if (targetLocation.exists()) {
                return false;
            } else {
                File sourceLocation = new File(sourceFilePath);
                Common.copy(sourceLocation, targetLocation);
                //TODO::Create an interface for message to user...
                MediaScannerConnection.scanFile(context, new String[]{new File(folderlocation + newMedia + extension).getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                    }
                });
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Moves the file into the campaign folder and returns Common.renameFile's result; the log
     * lines only record the outcome.
     */
    public boolean renameFile(String sourceFilePath, String newMedia, String extension) {
        String relocation = context.getFilesDir().toString() + "/IHH/Therapist/Media/Campaign/";
        File from = new File(sourceFilePath);
        File to = new File(relocation + newMedia + extension);
        boolean success = Common.renameFile(from, to);
        if (success) {
            Log.d("RENAME", "rename: sucess");
        } else {
            Log.d("RENAME", "rename: failure");
        }
        return success;
    }

    /**
     * Only builds the path string and touches no files. Name and extension are joined as given, so
     * the extension carries its own dot: "TEvideo003" and ".mp4" give
     * .../Media/Campaign/TEvideo003.mp4.
     */
    public String generateMediaPath(String name, String extension) {
        String relocation = context.getFilesDir().toString() + "/IHH/Therapist/Media/Campaign/";
        return relocation + name + extension;
    }
}
