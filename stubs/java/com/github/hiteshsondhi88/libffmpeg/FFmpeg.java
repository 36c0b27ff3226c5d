// Small replacement of FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg; its bundled binary is for Android devices only):
// runs Debian's ffmpeg (/usr/bin/ffmpeg) with the same arguments on a background thread and posts the
// callbacks to the main looper, one onProgress per output line.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the system ffmpeg at BINARY in a child process on its own thread and posts every callback
 * to the main looper. In this stub getInstance ignores its Context and nothing is installed from
 * the app, unlike FFmpegAndroid, which copies its bundled binary into the app's files.
 */
public class FFmpeg {
    static final String BINARY = "/usr/bin/ffmpeg";
    private static FFmpeg instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Process process;
    private boolean killed;

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Only checks that BINARY can be executed; nothing is copied, so onSuccess comes on a later
     * main-looper turn.
     */
    public void loadBinary(LoadBinaryResponseHandler responseHandler) throws FFmpegNotSupportedException {
        if (!new File(BINARY).canExecute()) {
            throw new FFmpegNotSupportedException("No ffmpeg binary at " + BINARY);
        }
        handler.post(() -> {
            responseHandler.onStart();
            responseHandler.onSuccess();
            responseHandler.onFinish();
        });
    }

    public synchronized void execute(String[] cmd, ExecuteBinaryResponseHandler responseHandler) throws FFmpegCommandAlreadyRunningException {
        if (process != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        List<String> command = new ArrayList<>(Arrays.asList(BINARY));
        command.addAll(Arrays.asList(cmd));
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception e) {
            handler.post(() -> {
                responseHandler.onStart();
                responseHandler.onFailure(e.toString());
                responseHandler.onFinish();
            });
            return;
        }
        killed = false;
        Process running = process;
        handler.post(responseHandler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            StringBuilder line = new StringBuilder();
            int exitCode = -1;
            try {
                running.getOutputStream().close();
                InputStream in = running.getInputStream();
                for (int c = in.read(); c != -1; c = in.read()) {
                    if (c == '\n' || c == '\r') {
                        if (line.length() > 0) {
                            String text = line.toString();
                            output.append(text).append('\n');
                            handler.post(() -> responseHandler.onProgress(text));
                            line.setLength(0);
                        }
                    } else {
                        line.append((char) c);
                    }
                }
                exitCode = running.waitFor();
            } catch (Exception e) {
                output.append(e);
            }
            boolean wasKilled;
            synchronized (FFmpeg.this) {
                wasKilled = killed;
                process = null;
            }
            if (!wasKilled) {
                boolean success = exitCode == 0;
                handler.post(() -> {
                    if (success) {
                        responseHandler.onSuccess(output.toString());
                    } else {
                        responseHandler.onFailure(output.toString());
                    }
                    responseHandler.onFinish();
                });
            }
        }).start();
    }

    /** Stops the running command (its handler gets no more callbacks); true if one was running. */
    public synchronized boolean killRunningProcesses() {
        if (process == null) {
            return false;
        }
        killed = true;
        process.destroy();
        return true;
    }
}
