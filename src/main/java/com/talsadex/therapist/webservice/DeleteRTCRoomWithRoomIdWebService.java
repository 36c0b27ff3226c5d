/*
 * Builds the URL from the episode RTC room template and the caller's path values, sends one
 * authorized DELETE with no query parameters and no response type, and forwards the reply
 * unchanged to completed().
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

/* This webservice deletes an episode's RTC room by its room id */
public class DeleteRTCRoomWithRoomIdWebService extends WebService {
    /**
     * The room placeholder is rtc-room-id, with hyphens, unlike the camel-case clinicId and
     * episodeId, so the wsParams key must be spelled exactly that way.
     */
    private String wsUrl = "/clinics/{clinicId}/episodes/{episodeId}/rtc-rooms/{rtc-room-id}" ;
    public HashMap<String, String> wsParams;

    public interface DeleteRTCRoomListener extends WebServiceListener {
    }

    /**
     * wsParams is stored by reference, so the caller's map must hold all three path values by the
     * time execute() runs.
     */
    public DeleteRTCRoomWithRoomIdWebService(HashMap<String, String> wsParams,DeleteRTCRoomListener deleteRTCRoomListener) { super(deleteRTCRoomListener);
        this.wsParams=wsParams;
    }

    @Override
    public void execute() {
        wsImplementation.executeDelete(ThumbnailUrlGenerator.generateWebServiceUrl(wsUrl), HeaderBuilder.buildAuthorizationHeader(), wsParams, null, null, new WebServiceListener() {
            @Override
            public void onComplete(Object responseObject, AppError error) {
                completed(responseObject, error);
            }
        });
    }
}
