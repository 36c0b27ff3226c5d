package com.talsadex.retrofitimplementation;

/**
 * Outcome of a request. Code 0 is success, a positive code is the HTTP status, and the negative
 * codes are client-side failures (-101 is an unknown host).
 */
public class AppError {

    public static final int WEBSERVICE_ERROR_CANCELLED = -102;
    public static final int WEBSERVICE_ERROR_UNEXPECTED = -103;
    public static final int WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST = 401;
    public static final int WEBSERVICE_ERROR_HTTP_UNAUTHORISED_ACCESS = 403;
    public static final int WEBSERVICE_ERROR_HTTP_CONFLICT = 409;

    private int errorCode;
    private String errorMessage;

    public AppError() {
    }

    public AppError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * A 401 means the session id was not accepted, so the caller signs in again.
     */
    public boolean isSessionExpiryError() {
        return errorCode == WEBSERVICE_ERROR_HTTP_UNAUTHORISED_REQUEST;
    }

    /**
     * A 409 means the server holds a newer copy than the one sent.
     */
    public boolean isUpdateConflictError() {
        return errorCode == WEBSERVICE_ERROR_HTTP_CONFLICT;
    }

    @Override
    public String toString() {
        return "AppError{" + errorCode + ", " + errorMessage + "}";
    }
}
