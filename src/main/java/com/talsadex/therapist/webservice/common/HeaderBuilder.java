/*
 * Builds a new header map whose Authorization value is the session id held by the shared
 * UserSessionManager at the moment of the call.
 */
package com.talsadex.therapist.webservice.common;

import com.talsadex.therapist.manager.UserSessionManager;

import java.util.HashMap;

public class HeaderBuilder {


    public static HashMap<String, String> buildAuthorizationHeader() {

        HashMap<String, String> header = new HashMap<>();
        header.put("Authorization", UserSessionManager.getSharedUserSessionManager().getSessionId());

        return header;
    }
}
