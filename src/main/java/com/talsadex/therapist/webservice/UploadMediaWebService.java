/*
 * Uploads a file to a given URL by handing it to an UploadMediaTaskNew, which runs asynchronously
 * and reports progress and completion through two separate listeners. The upload does not go
 * through wsImplementation as the other services do. execute starts a new task on each call, and
 * that task's completion is routed through taskCompleteListener into the inherited completed
 * method. UploadMediaResponse is a plain holder for a URL, a code and a message.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.listener.MediaUploadProgressListener;
import com.talsadex.therapist.task.UploadMediaTaskNew;
import com.talsadex.therapist.webservice.common.WebService;

import java.io.File;
import java.util.HashMap;

/**
 * The webservice class for uploading media to the server.
 */
public class UploadMediaWebService extends WebService
{
    private String wsUrl;
    public File uploadFile;
    public String uploadFileName;
    public String mediaType;
    public HashMap<String, String> wsParams;
    private MediaUploadProgressListener progressListener;

    public UploadMediaWebService(String url, HashMap<String, String> params, File file, String fileName,
                                 String fileType, WebServiceListener listener, MediaUploadProgressListener progressListener)
    {
        super(listener);
        this.wsUrl = url;
        this.wsParams = params;
        this.uploadFile = file;
        this.mediaType = fileType;
        this.uploadFileName = fileName;
        this.progressListener = progressListener;
    }

    @Override
    public void execute()
    {
        // A new task is made per call, so calling execute twice starts two uploads. The listeners
        // and file name go to the task constructor, while the URL, the file and the media type go
        // to executeTaskAsync.
        new UploadMediaTaskNew(taskCompleteListener, progressListener, uploadFileName).executeTaskAsync(wsUrl, uploadFile, mediaType);
    }

    /**
     * Instance field initializers run before the constructor body, so this listener exists before
     * execute can be called, even though it is declared below it.
     */
    private UploadMediaTaskNew.TaskCompleteListener taskCompleteListener = new UploadMediaTaskNew.TaskCompleteListener()
    {

        @Override
        public void onComplete(Object result, AppError appError)
        {
            // The task's result and error are passed to completed unchanged.
            completed(result, appError);
        }
    };

    /**
     * This is a non-static inner class, so creating one requires an enclosing
     * UploadMediaWebService instance.
     */
    public class UploadMediaResponse
    {
        private String url;
        private int code;
        private String message;

        public int getCode()
        {
            return code;
        }

        public void setCode(int code)
        {
            this.code = code;
        }

        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }
    }

    /**
     * A member-less subtype of WebServiceListener. The constructor here takes the base type, so
     * this interface does not restrict callers.
     */
    public interface UploadMediaWebServiceListener extends WebServiceListener
    {

    }

}
