/*
 * Second step of a media upload. After the request that returns an UploadUrl succeeds, it turns
 * that URL into a path relative to the base URL and starts an UploadMediaWebService with the
 * stored file details. A failure skips the upload and goes straight to the stored
 * WebServiceListener, which also receives the upload's own outcome.
 */
package com.talsadex.therapist.webservice.listener;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.listener.MediaUploadProgressListener;
import com.talsadex.therapist.model.UploadUrl;
import com.talsadex.therapist.utility.Constants;
import com.talsadex.therapist.webservice.UploadMediaWebService;
import com.talsadex.therapist.webservice.common.PutCompleteListener;

import java.io.File;
import java.util.HashMap;

public class PutCompleteImpl implements PutCompleteListener {
    private String filePath;
    private String fileName;
    private String mediaType;
    private WebServiceListener webServiceListener;
    private MediaUploadProgressListener progressListener;

    public PutCompleteImpl(String filePath, String fileName, String mediaType, WebServiceListener webServiceListener, MediaUploadProgressListener progressListener) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.mediaType = mediaType;
        this.webServiceListener = webServiceListener;
        this.progressListener = progressListener;
    }

    @Override
    public void onComplete(Object responseObject, AppError appError) {

        if (appError.getErrorCode() == 0) {

            // On success the response must be an UploadUrl; otherwise this cast throws.
            UploadUrl uploadUrl = (UploadUrl) responseObject;
            // If the base URL contains ".com/" it is removed as is; otherwise a "/" is appended
            // first, so base "b" turns upload URL "b/media/1" into "media/1". A URL without that
            // prefix passes through unchanged.
            String baseUrl = Constants.getBaseUrl();
            // Strip the base URL so the upload URL is relative to it
            String url = uploadUrl.getUploadUrl().replace(baseUrl + (baseUrl.contains(".com/") ? "" : "/" ) , "");

            // Uploads with an empty map and reports to the same listener and progress listener
            // that were given to the constructor.
            new UploadMediaWebService(url, new HashMap<String, String>(), new File(filePath), fileName, mediaType, webServiceListener, progressListener).execute();

        } else {
            //failed
            if (webServiceListener != null) {
                // The error is passed on unchanged, with a null response.
                webServiceListener.onComplete(null, appError);
            }
        }
    }
}
