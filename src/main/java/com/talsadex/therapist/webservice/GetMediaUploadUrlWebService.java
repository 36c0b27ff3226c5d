/*
 * Asks the server for a media upload address with a POST carrying the authorization header,
 * choosing one of three paths from a media-type code given at construction. The constructor stores
 * both maps and picks the path. execute posts a new Object as the body with MediaUrlResponse as
 * the response type, and completed relays the result, whose address the caller reads through
 * getUploadUrl.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class GetMediaUploadUrlWebService extends WebService {
    private static final String PUT_CLINIC_IMAGE_PATH_URL = "/persons/{personId}/media/{name}";
    private static final String GET_MESSAGE_MEDIA_UPLOAD_PATH_URL = "/clinics/{clinicId}/episodes/{episodeId}/messages/{messageId}/media/{name}";
    private static final String GET_CREATE_PATIENT_MEDIA_UPLOAD_PATH_URL = "/clinics/{clinicId}/patients/{patientId}/media/{name}";

    private String wsUrl;
    public HashMap<String, String> wsParams;
    public HashMap<String, String> queryParams;

    /**
     * Codes for the mediaType argument: 1 selects the person media path, 2 the episode message
     * media path and 3 the patient media path.
     */
    public static final int MEDIA_UPLOAD_PROFILE_IMAGE = 1;
    public static final int MEDIA_UPLOAD_MESSAGE_MEDIA = 2;
    public static final int MEDIA_UPLOAD_CREATE_PATIENT_MEDIA = 3;

    public GetMediaUploadUrlWebService(HashMap<String, String> wsParams, HashMap<String, String> queryParams, int mediaType, WebServiceListener listener) {
        super(listener);
        this.wsParams = wsParams;
        this.queryParams = queryParams;

        // Any other code matches no branch and leaves wsUrl null, which execute then passes to
        // generateWebServiceUrl.
        if (mediaType == MEDIA_UPLOAD_PROFILE_IMAGE) {
            wsUrl = PUT_CLINIC_IMAGE_PATH_URL;
        }
        else if (mediaType == MEDIA_UPLOAD_MESSAGE_MEDIA) {
            wsUrl = GET_MESSAGE_MEDIA_UPLOAD_PATH_URL;
        }
        else if (mediaType == MEDIA_UPLOAD_CREATE_PATIENT_MEDIA) {
            wsUrl = GET_CREATE_PATIENT_MEDIA_UPLOAD_PATH_URL;
        }
    }

    @Override
    public void execute() {
        // The body is a new Object with no fields. The identifiers and the media name travel in
        // wsParams, next to the placeholders of the chosen path.
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl), HeaderBuilder.buildAuthorizationHeader(),
                                     wsParams, queryParams,
                                     new Object(),
                                     MediaUrlResponse.class,
                                     new WebServiceListener() {
                                         @Override
                                         public void onComplete(Object response, AppError error) {
                                             completed(response, error);
                                         }
                                     });
    }

    public interface GetMediaUploadUrlWebServiceListener extends WebServiceListener { }

    /**
     * Response type used by execute. uploadUrl starts as an empty string when an instance is built
     * through this constructor.
     */
    public class MediaUrlResponse {
        private String uploadUrl;

        public MediaUrlResponse() {
            uploadUrl = "";
        }

        public String getUploadUrl() {
            return uploadUrl;
        }
    }
}
