/*
 * Pairs an old and a new password, which can be set only through the constructor.
 */
package com.talsadex.therapist.model;

public class PutPasswordRequest {

    String oldPassword;
    String newPassword;

    public PutPasswordRequest(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
