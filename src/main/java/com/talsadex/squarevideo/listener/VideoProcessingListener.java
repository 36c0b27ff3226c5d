package com.talsadex.squarevideo.listener;

/**
 * Progress and outcome of an FFmpeg crop, scale or compression job.
 */
public interface VideoProcessingListener {

    /**
     * @param isSuccess true when the output file was written
     */
    void onCompletion(boolean isSuccess);

    /**
     * @param progress done so far, in percent
     */
    void onProgress(double progress);
}
