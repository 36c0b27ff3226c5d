package com.talsadex.therapist.utility;

import com.talsadex.retrofitimplementation.AppError;

/**
 * Turns the error code of a failed sign-in or password reset into text for an alert.
 */
public class ErrorMessageStore {

    private static ErrorMessageStore instance = null;

    private ErrorMessageStore() {}

    public static ErrorMessageStore getInstance() {
        if (instance == null) {
            instance = new ErrorMessageStore();
        }
        return instance;
    }

    /**
     * @param errorCode an HTTP status or a negative client-side code of AppError
     * @param email the address the user typed, named in the message where it helps
     */
    public String getUserFriendlyMessage(int errorCode, String email) {
        switch (errorCode) {
            case 400:
                return "Please check the email address " + email + " and try again.";
            case 401:
                return "The email or password you entered is incorrect.";
            case 403:
                return "The account " + email + " is not allowed to sign in here.";
            case 404:
                return "No account was found for " + email + ".";
            case -101:
                return "The server could not be reached. Please check your internet connection.";
            case AppError.WEBSERVICE_ERROR_UNEXPECTED:
                return "The server sent an unexpected answer. Please try again.";
            default:
                if (errorCode >= 500 && errorCode < 600) {
                    return "The server is not available right now. Please try again later.";
                }
                return "Something went wrong. Please check your internet connection and try again.";
        }
    }
}
