/*
 * Uploads a file with an HTTP PUT on a background thread, reports byte progress while the body is
 * written, and reports the outcome on the main thread. executeTaskAsync streams the file through
 * Stream and CountingOutputStream, which call the progress listener with the upload key, the total
 * length and the bytes sent so far. It then passes the response, or null on failure, to
 * onUpdateResponse, which maps the status code or stored error to an AppError for the completion
 * listener. The error field is written on the worker thread and read in the posted main-thread
 * callback.
 */
package com.talsadex.therapist.task;

import android.os.Handler;
import android.os.Looper;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.therapist.listener.MediaUploadProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadMediaTaskNew {

    ExecutorService executors = newSingleWorker();

    private static ExecutorService newSingleWorker() {
        // One worker thread with an unbounded queue, so uploads submitted to the same instance run
        // one at a time in submission order. allowCoreThreadTimeOut lets that thread end after 60
        // seconds idle, and the pool starts a new one on the next submit.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }


    private TaskCompleteListener taskCompleteListener;

    private MediaUploadProgressListener progressListener;

    /**
     * Passed unchanged to every progress callback so the listener can tell which upload the counts
     * belong to.
     */
    private String key;

    private HttpPut httpput;

    private AppError error;

    public UploadMediaTaskNew(TaskCompleteListener taskCompleteListener, MediaUploadProgressListener progressListener, String key) {
        this.taskCompleteListener = taskCompleteListener;
        this.progressListener = progressListener;
        this.key = key;
    }


    public void executeTaskAsync(final String uploadUrl, final File uploadFile, final String mediaType) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                HttpResponse status = null;
                FileInputStream input = null;
                try {

                    System.out.println("File Size : " + uploadFile.length());

                    HttpClient client = new DefaultHttpClient();
                    httpput = new HttpPut(uploadUrl);
                    input = new FileInputStream(uploadFile);
                    // The file length given here becomes the entity's content length, and the same
                    // value is the total reported with each progress update.
                    Stream stream = new Stream(input, uploadFile.length(), key);

                    httpput.setEntity(stream);

                    httpput.setHeader("Content-Type", mediaType);

                    status = client.execute(httpput);

                } catch (UnknownHostException e) {
                    // This catch must stay ahead of the general Exception catch, since Java
                    // rejects a catch for a subclass placed after one for its superclass.
                    System.out.println("" + e.getLocalizedMessage());
                    // -101: host could not be resolved
                    error = new AppError(-101, e.getLocalizedMessage());
                } catch (Exception e) {
                    error = new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, e.getLocalizedMessage());
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                }


                // Reached both on success and after any caught exception; in the exception case
                // status is null. The input stream is already closed by the time this runs.
                onUpdateResponse(status);
            }
        };
        executors.submit(r);
    }

    private void onUpdateResponse(final HttpResponse status) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (status != null) {
                    if (taskCompleteListener != null) {
                        // Example: 200 gives an empty AppError, 401 or 403 give
                        // WEBSERVICE_ERROR_UNEXPECTED, and any other code such as 500 gives
                        // AppError(500, "Failed to upload media."). The response is passed along
                        // in every case.
                        if (status.getStatusLine().getStatusCode() == 200)
                            taskCompleteListener.onComplete(status, new AppError());
                        else if (status.getStatusLine().getStatusCode() == 401 || status.getStatusLine().getStatusCode() == 403)
                            taskCompleteListener.onComplete(status, new AppError(AppError.WEBSERVICE_ERROR_UNEXPECTED, "Failed to upload media."));
                        else
                            taskCompleteListener.onComplete(status, new AppError(status.getStatusLine().getStatusCode(), "Failed to upload media."));
                    }

                } else {
                    // With no response, the listener hears only of the stored error; if error is
                    // null, nothing is delivered.
                    if (error != null && taskCompleteListener != null)
                        taskCompleteListener.onComplete(null, error);
                }
            }
        });
    }

    private class Stream extends InputStreamEntity {

        private long length;

        private String key;

        public Stream(InputStream in, long length, String key) {
            super(in, length);
            this.length = length;
            this.key = key;
            System.out.println("Length : " + length);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // Wrapping the target stream here is what counts bytes as the HTTP client writes the
            // body on the worker thread.
            super.writeTo(new CountingOutputStream(out, this.length, key));
        }

    }

    private class CountingOutputStream extends FilterOutputStream {

        private long transferred = 0;

        private long length;

        private String key;

        public CountingOutputStream(final OutputStream out, long length, String key) {
            super(out);
            this.length = length;
            this.key = key;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            // Writes straight to out instead of calling super.write. FilterOutputStream's version
            // sends each byte through write(int), which would count every byte twice. Example: a
            // 10000-byte file written in 4096-byte chunks reports 4096, then 8192, then 10000.
            out.write(buffer, offset, count);
            transferred += count;
            if (progressListener != null)
                progressListener.transferred(this.key, this.length, this.transferred);
        }

        @Override
        public void write(int oneByte) throws IOException {
            // Single-byte writes count one each, so the total stays correct whichever overload the
            // entity uses.
            out.write(oneByte);
            transferred++;
            if (progressListener != null)
                progressListener.transferred(this.key, this.length, this.transferred);
        }

    }


    public interface TaskCompleteListener {
        /**
         * The first argument is the HttpResponse, or null when the upload failed before a response
         * arrived.
         */
        public void onComplete(Object Object, AppError error);
    }

}
