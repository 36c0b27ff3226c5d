/*
 * Requests an RTC room for an episode: an RTCRoomRequest body is POSTed and the reply is read as
 * an RTCRoom, so the request and response use different types. The constructor stores the path
 * map, query map and body, and insists on the nested listener type. execute adds the authorization
 * header and passes the result and error unchanged to the inherited completed method.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.RTCRoom;
import com.talsadex.therapist.model.RTCRoomRequest;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/**
 * This class provides the implementation for executing the PostRtcRoom Web Service.
 */
public class PostRTCRoomWebService extends WebService{

    /**
     * The placeholders clinicId and episodeId name the entries the pathParams map is paired with.
     */
    private static final String URL = "/clinics/{clinicId}/episodes/{episodeId}/rtc-rooms";

    private RTCRoomRequest wsRequestObject;
    private HashMap<String, String> pathParams;
    private HashMap<String, String> queryParams;

    public PostRTCRoomWebService(HashMap<String, String> pathParams,
                                 HashMap<String, String> queryParams,
                                 RTCRoomRequest wsRequestObject,
                                 PostRTCRoomWebServiceListener callbackListener) {

        super(callbackListener);
        this.pathParams = pathParams;
        this.queryParams = queryParams;
        this.wsRequestObject = wsRequestObject;
    }

    /**
     * This method executes the actual webservice
     */
    @Override
    public void execute() {
        wsImplementation.executePost(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams,
                queryParams,
                wsRequestObject,
                RTCRoom.class,
                new WebServiceListener() {
                    @Override
                    public void onComplete(Object wsResponseObject, AppError appError) {
                        completed(wsResponseObject, appError);
                    }
                });
    }

    /**
     * Declares no methods beyond WebServiceListener; because the constructor accepts only this
     * type, callers cannot pass a bare WebServiceListener.
     */
    public interface PostRTCRoomWebServiceListener extends WebServiceListener {
    }
}
