/*
 * Downloads one remote file into the app's files directory, or reuses it if it is already there,
 * and hands the local path back on the main thread. downFileFromServer runs downloadFileOnDevice
 * on a single-thread executor, stores the result in a field and posts the delegate call through a
 * main-looper Handler. The local path comes from Common helpers keyed by fileType plus the given
 * name, and an empty string signals failure.
 */
package com.talsadex.therapist.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundFileDownloader {
    private static final String DEBUG_TAG = "FileDownloader";
    private String localFilePath;
    private String NOMEDIA = ".nomedia";
    private Context context;
    private String fileUrlOnServer;
    private String localFileName;
    private HashMap<String, String> headerParams;
    private int fileType;

    /**
     * One worker per downloader, so repeated calls on the same instance run one after another.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Handler handler = new Handler(Looper.getMainLooper());


    public abstract static class FetchedFileDelegate {
        public abstract void fetchFileDone(String localFilePath);
    }

    public BackgroundFileDownloader(Context context, HashMap<String, String> headerParams, String fileUrl, String localFileName, int fileType) {
        this.context = context;
        this.headerParams = headerParams;
        this.fileUrlOnServer = fileUrl;
        this.localFileName = localFileName;
        this.fileType = fileType;
    }

    public void downFileFromServer(FetchedFileDelegate fetchedFileDelegate) {
        executor.execute(() -> {

            // Blocking network work stays on the worker thread, since Android forbids it on the
            // main thread.
            localFilePath = downloadFileOnDevice();
            handler.post(() -> {
                fetchedFileDelegate.fetchFileDone(localFilePath);
            });
        });
    }


    /**
     * Blocks until done. An existing file is returned as it is without contacting the server, so
     * only complete downloads may be left at this path.
     */
    public String downloadFileOnDevice() {
        String filePath;

        Log.d(DEBUG_TAG, "downloading file from url:" + fileUrlOnServer);
        // The .nomedia marker keeps Android's media scanner from indexing files under the Media
        // folder.
        addNoMediaFile();

        File file = new File(context.getFilesDir().toString() + Common.getDownloadPath(fileType), localFileName + Common.getFileExtension(fileType));

        if (file.exists()) {
            filePath = file.getAbsolutePath();
        } else {
            try {
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                HttpURLConnection connection;
                URL url = new URL(fileUrlOnServer);
                connection = (HttpURLConnection) url.openConnection();
                if (headerParams != null) {
                    for (String key : headerParams.keySet()) {
                        connection.addRequestProperty(key, headerParams.get(key));
                    }
                }
                // Connecting and reading each time out after 30 seconds, and the resulting
                // exception goes to the catch below.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.setInstanceFollowRedirects(true);
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream fos = new FileOutputStream(file)) {
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len = 0;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    inputStream.close();
                    filePath = file.getAbsolutePath();
                } finally {
                    connection.disconnect();
                }
            } catch (Exception localException) {
                localException.printStackTrace();
                // Drop the partial file so a later call does not treat it as downloaded
                file.delete();
                filePath = "";
            }
        }
        return filePath;
    }

    private void addNoMediaFile() {
        try {
            File file = new File(context.getFilesDir().toString() + "/IHH/Therapist/Media/" + NOMEDIA);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
