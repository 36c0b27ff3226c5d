package com.talsadex.therapist.model;

/**
 * The server's version answer. minimumClientVersion is "X.Y.Z"; an older client is deprecated.
 */
public class ApiVersion {

    private String minimumClientVersion;

    public String getMinimumClientVersion() {
        return minimumClientVersion;
    }
}
