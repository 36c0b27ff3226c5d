/*
 * Builds FFmpeg argument arrays and runs them through the libffmpeg wrapper to square-crop,
 * compress, or scale and crop a video, reporting the outcome and progress to a
 * VideoProcessingListener. Each job start stores its listener in a static field and clears the
 * cached duration. compressVideo and scaleAndCropVideo first read the frame size from an
 * asynchronously prepared MediaPlayer and start FFmpeg inside its prepared callback. Progress text
 * is parsed for Duration, cached once per job, and for time=, and the two are turned into a
 * percentage. All state is static, so a new job replaces the previous job's listener and duration,
 * and if the wrapper reports a command already running the new job ends with onCompletion(false).
 */
package com.talsadex.squarevideo.utility;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.talsadex.squarevideo.listener.VideoProcessingListener;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoProcessingHelper {

    /**
     * Cleared at the start of each job. Once non-zero, it is reused by that job's later progress
     * calculations.
     */
    private static Double totalDurationOfVideo;
    /**
     * Target side in pixels: scaleAndCropVideo scales the shorter side to it and crops a square of
     * it, and both command builders use it as the threshold above which frames are resized.
     */
    private static int MAX_SIZE = 1080;
    /**
     * Set only by loadBinary; the job methods use their own local variable, and stopCropping
     * dereferences this field.
     */
    private static FFmpeg ffmpeg;
    /**
     * Overwritten by every job start; only stopCropping reads it, while each job's FFmpeg
     * callbacks use the listener passed to that job.
     */
    private static VideoProcessingListener videoProcessingListener;
    private static final String NOMEDIA = ".nomedia";

    /**
     * The response callbacks only log, and an unsupported device is caught and ignored, so callers
     * learn nothing of the outcome from here.
     */
    public static void loadBinary(Context context) {
        ffmpeg = FFmpeg.getInstance(context);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                    System.out.println("FFMpeg lib binary onStart");
                }

                @Override
                public void onFailure() {
                    System.out.println("FFMpeg lib binary onFailure");
                }

                @Override
                public void onSuccess() {
                    System.out.println("FFMpeg lib binary onSuccess");
                }

                @Override
                public void onFinish() {
                    System.out.println("FFMpeg lib binary onFinish");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Ignored: FFmpeg is not supported by this device
        }
    }

    public static void stopCropping() {
        // killRunningProcesses reports whether a process was killed; only then is the listener of
        // the most recently started job told onCompletion(false).
        if (ffmpeg.killRunningProcesses()) {
            /* Process was killed. */
            videoProcessingListener.onCompletion(false);
        }
    }

    /**
     * Crops a square whose side is the shorter recording dimension, taken from the top-left
     * corner. Example: 1920x1080 gives crop=1080:1080:0:0. If a command is already running,
     * nothing runs and the listener gets onCompletion(false).
     */
    public static void cropVideo(Activity activity, Camera.Size recordingSize, String sourcePath, String targetPath, long timeInMillis, String targetDirectory, VideoProcessingListener videoProcessingListener) {

        System.out.println("Video converison : " + sourcePath + " " + targetPath);
        VideoProcessingHelper.videoProcessingListener = videoProcessingListener;
        totalDurationOfVideo = null;
        // Creates the target directory if needed and puts an empty .nomedia file in it before
        // FFmpeg writes there.
        addNoMediaFile(activity.getFilesDir().toString() + "/" + targetDirectory);

        // Takes the shorter of the two dimensions; equal sides fall to the height branch, which
        // gives the same value.
        int size = 0;
        if (recordingSize.height > recordingSize.width)
            size = recordingSize.width;
        else
            size = recordingSize.height;

        // Re-encodes with libx264 at a 2000k video bitrate, the ultrafast preset and 5 threads,
        // and applies the square crop filter; unlike the other commands it has no -y flag.
        String cmd[] = {"-i",
                sourcePath,
                "-vcodec",
                "libx264",
                "-b:v",
                "2000k",
                "-vf",
                "crop=" + size + ":" + size + ":0:0",
                "-threads",
                "5",
                "-preset",
                "ultrafast",
                "-strict",
                "-2",
                targetPath};
        // Held in a local variable that shadows the static field, which this method leaves
        // unchanged.
        FFmpeg ffmpeg = FFmpeg.getInstance(activity);
        try {

            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    System.out.println("FFMpeg lib onFailure" + s);
                    // Both outcomes remove the unprocessed <timeInMillis>.mp4 recording rather
                    // than the target file: on failure directly, and on success through
                    // deleteVideo after the crop has been written.
                    new File(activity.getFilesDir().toString() + "/" + targetDirectory + "/" + timeInMillis + ".mp4").delete();
                    videoProcessingListener.onCompletion(false);
                }

                @Override
                public void onSuccess(String s) {
                    System.out.println("FFMpeg lib onSuccess" + s);
                    deleteVideo(activity.getFilesDir().toString() + "/" + targetDirectory + "/" + timeInMillis + ".mp4");
                    videoProcessingListener.onCompletion(true);
                }

                @Override
                public void onStart() {
                    System.out.println("FFMpeg lib onStart");
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onProgress(String message) {
                    System.out.println("FFMpeg lib onProgress" + message);
                    // Passes this job's own listener, so progress reaches this job's caller even
                    // if the static field has since been replaced.
                    calculateProcessInPercentage(message, videoProcessingListener);
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Not run: FFmpeg is already running
            videoProcessingListener.onCompletion(false);
        }
    }

    /**
     * Reads the video size through an asynchronous MediaPlayer prepare, then compresses inside the
     * prepared callback. An IOException from setDataSource means no job runs and the listener
     * gets onCompletion(false).
     */
    public static void compressVideo(final Context context, final String videoPath, final String compressedVideoPath, final VideoProcessingListener videoProcessingListener) {
        VideoProcessingHelper.videoProcessingListener = videoProcessingListener;
        totalDurationOfVideo = null;
        // The player is used only to learn the frame size; it is released in the prepared callback
        // or in the IOException path.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(videoPath);
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();
                    mediaPlayer.release();

                    FFmpeg ffmpeg = FFmpeg.getInstance(context);
                    try {

                        // The command is built from the real frame size, so the resize choice in
                        // getCompressCommand follows the source dimensions.
                        ffmpeg.execute(getCompressCommand(videoPath, videoWidth, videoHeight, compressedVideoPath), new ExecuteBinaryResponseHandler() {

                            @Override
                            public void onFailure(String s) {
                                System.out.println("FFMpeg lib onFailure" + s);
                                videoProcessingListener.onCompletion(false);
                            }

                            @Override
                            public void onSuccess(String s) {
                                System.out.println("FFMpeg lib onSuccess" + s);
                                videoProcessingListener.onCompletion(true);
                            }

                            @Override
                            public void onStart() {
                                System.out.println("FFMpeg lib onStart");
                            }

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onProgress(String message) {
                                System.out.println("FFMpeg lib onProgress" + message);
                                calculateProcessInPercentage(message, videoProcessingListener);
                            }

                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        // Not run: FFmpeg is already running
                        videoProcessingListener.onCompletion(false);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
            videoProcessingListener.onCompletion(false);
        }

    }

    /**
     * Same flow as compressVideo, but the command scales the shorter side to MAX_SIZE and crops a
     * centred square when the source exceeds MAX_SIZE; failures here delete no files.
     */
    public static void scaleAndCropVideo(final Activity activity, final String videoPath, final String compressedVideoPath, final String targetDirectory, final VideoProcessingListener videoProcessingListener) {
        VideoProcessingHelper.videoProcessingListener = videoProcessingListener;
        totalDurationOfVideo = null;
        addNoMediaFile(activity.getFilesDir().toString() + targetDirectory);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(videoPath);
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();
                    mediaPlayer.release();

                    // Scale makes the shorter side MAX_SIZE: 1920x1080 gives 1080/1080 = 1.0,
                    // 3840x2160 gives 0.5, and 720x1280 gives 1080/720 = 1.5. The float cast keeps
                    // the fraction.
                    float scale;
                    if (videoWidth > videoHeight)
                        scale = MAX_SIZE / (float) videoHeight;
                    else
                        scale = MAX_SIZE / (float) videoWidth;

                    FFmpeg ffmpeg = FFmpeg.getInstance(activity);
                    try {

                        ffmpeg.execute(getScaleCropCommand(videoPath, videoWidth, videoHeight, scale, compressedVideoPath), new ExecuteBinaryResponseHandler() {

                            @Override
                            public void onFailure(String s) {
                                videoProcessingListener.onCompletion(false);
                            }

                            @Override
                            public void onSuccess(String s) {
                                videoProcessingListener.onCompletion(true);
                            }

                            @Override
                            public void onStart() {
                                System.out.println("FFMpeg lib onStart");
                            }

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onProgress(String message) {
                                System.out.println("FFMpeg lib onProgress" + message);
                                calculateProcessInPercentage(message, videoProcessingListener);
                            }

                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        // Not run: FFmpeg is already running
                        videoProcessingListener.onCompletion(false);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
            videoProcessingListener.onCompletion(false);
        }

    }

    /**
     * When both dimensions are at most 1080 the source size is kept. Otherwise a landscape source
     * gets width 1080 and a portrait or square one gets height 1080, with -1 letting FFmpeg derive
     * the other side from the aspect ratio. Every variant re-encodes at 25 fps with libx264 and
     * yuv420p, 1265.625k video and 48k stereo audio at 22050 Hz, and uses -y to overwrite the
     * output.
     */
    private static String[] getCompressCommand(String videoPath, int videoWidth, int videoHeight, String compressedVideoPath) {
        String compressCommand[];
        if (videoWidth > MAX_SIZE || videoHeight > MAX_SIZE) {
            if (videoWidth > videoHeight)
                compressCommand = new String[]{"-y", "-i", videoPath, "-strict", "experimental", "-vf", "scale=1080:-1", "-r", "25", "-vcodec", "libx264", "-pix_fmt", "yuv420p", "-b", "1265.625k", "-ab", "48k", "-ac", "2", "-ar", "22050", compressedVideoPath};
            else
                compressCommand = new String[]{"-y", "-i", videoPath, "-strict", "experimental", "-vf", "scale=-1:1080", "-r", "25", "-vcodec", "libx264", "-pix_fmt", "yuv420p", "-b", "1265.625k", "-ab", "48k", "-ac", "2", "-ar", "22050", compressedVideoPath};
        } else {
            String size = videoWidth + ":" + videoHeight;
            compressCommand = new String[]{"-y", "-i", videoPath, "-strict", "experimental", "-vf", "scale=" + size, "-r", "25", "-vcodec", "libx264", "-pix_fmt", "yuv420p", "-b", "1265.625k", "-ab", "48k", "-ac", "2", "-ar", "22050", compressedVideoPath};
        }
        return compressCommand;
    }

    private static String[] getScaleCropCommand(String videoPath, int videoWidth, int videoHeight, float scale, String compressedVideoPath) {

        // The int cast truncates toward zero: 1000 x 1.08 = 1080.0 stays 1080, but a product of
        // 607.9 becomes 607.
        int resizedWidth = (int) (videoWidth * scale);
        int resizedHeight = (int) (videoHeight * scale);

        String scaleCommand = resizedWidth + ":" + resizedHeight;
        String resizeCropCommand[];
        // The branch tests the source size, not the resized one. For 3840x2160 the scale 0.5 gives
        // 1920x1080, so x_pos = (1920 - 1080) / 2 = 420 and the crop is 1080:1080:420:0, centred
        // across the width; a 2160x3840 source gives 0:420, centred down the height.
        if (videoWidth > MAX_SIZE || videoHeight > MAX_SIZE) {
            //Crop dimension for conversion
            int cropDimension = MAX_SIZE;//Same as MAX_SIZE
            int x_pos = (resizedWidth - cropDimension) / 2;
            int y_pos = (resizedHeight - cropDimension) / 2;

            if (videoWidth > videoHeight)
                resizeCropCommand = new String[]{"-i",
                        videoPath,
                        "-vcodec",
                        "libx264",
                        "-b:v",
                        "2000k",
                        "-vf",
                        "scale=" + scaleCommand + " , crop=" + MAX_SIZE + ":" + MAX_SIZE + ":" + x_pos + ":0",
                        "-threads",
                        "5",
                        "-preset",
                        "ultrafast",
                        "-strict",
                        "-2",
                        compressedVideoPath};
            else
                resizeCropCommand = new String[]{"-i",
                        videoPath,
                        "-vcodec",
                        "libx264",
                        "-b:v",
                        "2000k",
                        "-vf",
                        "scale=" + scaleCommand + " , crop=" + MAX_SIZE + ":" + MAX_SIZE + ":0:" + y_pos,
                        "-threads",
                        "5",
                        "-preset",
                        "ultrafast",
                        "-strict",
                        "-2",
                        compressedVideoPath};
        } else {
            // When neither side is above MAX_SIZE, no scale factor or crop is applied: the clip is
            // re-encoded at its own size with the compression settings, so a non-square source
            // stays non-square.
            String size = videoWidth + ":" + videoHeight;
            resizeCropCommand = new String[]{"-y", "-i", videoPath, "-strict", "experimental", "-vf", "scale=" + size, "-r", "25", "-vcodec", "libx264", "-pix_fmt", "yuv420p", "-b", "1265.625k", "-ab", "48k", "-ac", "2", "-ar", "22050", compressedVideoPath};
        }
        return resizeCropCommand;
    }

    /**
     * Deletes only a path that exists; the result of delete() is ignored, so a failed delete is
     * silent.
     */
    public static void deleteVideo(String path) {
        if (checkIfLocalFile(path))
            new File(path).delete();
    }

    /**
     * File.exists is also true for a directory, so any existing path counts.
     */
    public static boolean checkIfLocalFile(String localPath) {
        File file = new File(localPath);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    private static void addNoMediaFile(final String path) {
        try {
            // A .nomedia file tells the Android media scanner to skip the directory. mkdirs
            // creates the directory before the file, and any exception is only printed.
            File noMedia = new File(path + File.separator + NOMEDIA);
            if (!noMedia.exists()) {
                noMedia.getParentFile().mkdirs();
                noMedia.createNewFile();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports nothing until a duration above zero is known. For example, with Duration
     * 00:00:10.00, a message holding time=00:00:05.00 gives 5 / 10 x 100 = 50.0, which is sent to
     * onProgress; each time= match in one message yields its own call.
     */
    private static void calculateProcessInPercentage(String message, VideoProcessingListener videoProcessingListener) {
        double totalDurationValue = getTotalDurationOfVideo(message);

        if (totalDurationValue != 0) {
            // The lookbehind takes the run of digits, colons and dots right after time=, without
            // the prefix.
            Pattern compiledRegex = Pattern.compile("(?<=time=)[\\d:.]*");
            Matcher matcher = compiledRegex.matcher(message);
            while (matcher.find()) { // Find each match in turn; String can't do this.

                String end = matcher.group(0);
                Double currentTimeIntInSeconds = getTimeInSeconds(end);
                double pr = ((currentTimeIntInSeconds / totalDurationValue) * 100);
                System.out.printf("FFMPEG Progress: %.2f%%%n",
                        pr);
                videoProcessingListener.onProgress(pr);
            }
        }
    }

    /**
     * Expects hours:minutes:seconds, so 00:01:30.50 gives 0 x 3600 + 1 x 60 + 30.5 = 90.5. Fewer
     * than three parts throws ArrayIndexOutOfBoundsException and non-numeric parts throw
     * NumberFormatException; neither this method nor its callers catch them.
     */
    private static Double getTimeInSeconds(String timer) {
        String[] timerComponents = timer.split(":");
        double seconds = (Integer.parseInt(timerComponents[0])) * 3600 + (Integer.parseInt(timerComponents[1])) * 60 + (Double.parseDouble(timerComponents[2]));
        System.out.println("FFMPEG Progress: " + seconds + " seconds.");
        return seconds;
    }

    private static double getTotalDurationOfVideo(String message) {
        // Captures everything after "Duration: " up to the next comma, so "Duration: 00:00:10.00,
        // start" gives 00:00:10.00.
        Pattern compiledRegex = Pattern.compile("(?<=Duration: )[^,]*");
        Matcher matcher = compiledRegex.matcher(message);
        // The cached value wins, so this message's Duration is read only while the cache is null
        // or 0. Each job clears the cache when it starts, so each job divides by its own duration.
        if (totalDurationOfVideo != null && totalDurationOfVideo != 0) {
            System.out.println("FFMPEG Progress Duration total: " + totalDurationOfVideo);
            return totalDurationOfVideo;
        } else if (matcher.find()) {
            String duration = matcher.group(0);
            totalDurationOfVideo = getTimeInSeconds(duration);
            System.out.println("FFMPEG Progress Duration total: " + matcher.group(0));
            return totalDurationOfVideo;
        } else
            return 0;
    }
}
