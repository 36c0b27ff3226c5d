/*
 * Gathers the details of a failed request and formats them into plain-text report bodies. The
 * details are an AppError, an id, the request URL, a user id and a media name. Four formatters
 * share one layout: a heading, the failed item, the request URL, the error code and description,
 * then the user id, with each part separated by newlines.
 */
package com.talsadex.therapist.model;

import com.talsadex.retrofitimplementation.AppError;

public class Report {
    private AppError appError;
    /**
     * Holds the exercise id for the exercise reports and also serves as the resource id in the two
     * resource reports.
     */
    private String exerciseId;
    private String requestUrl;
    private String userId;
    private String mediaName;

    /**
     * None of the arguments is checked. appError must be non-null before any formatter runs,
     * because each formatter calls its getters.
     */
    public Report(AppError appError, String exerciseId, String requestUrl, String userId, String mediaName) {
        this.appError = appError;
        this.exerciseId = exerciseId;
        this.requestUrl = requestUrl;
        this.userId = userId;
        this.mediaName = mediaName;
    }

    public AppError getAppError() {
        return appError;
    }

    public void setAppError(AppError appError) {
        this.appError = appError;
    }

    public String getExerciseId() {
        return exerciseId;
    }

    public void setExerciseId(String exerciseId) {
        this.exerciseId = exerciseId;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    @Override
    public String toString() {
        // The media upload form for exercises. String.format prints "null" for a missing id, name,
        // URL or user id. For example, exerciseId "e1" and name "a.mp4" give the line "Upload
        // failed for media with exerciseId e1 and name a.mp4".
        return "Exercise Wizard Media Upload report issue \n \n" +
                String.format("Upload failed for media with exerciseId %s and name %s \n \n ", this.exerciseId, this.mediaName) +
                String.format("API Request is %s \n \n", this.requestUrl) +
                String.format("Error code %s and description %s \n \n", this.appError.getErrorCode(), this.appError.getErrorMessage()) +
                String.format("User id is %s", this.userId);
    }

    public String getExerciseReportMessage() {
        // Same layout as toString but without the media name, used for a failed exercise
        // submission.
        return "Exercise Submit report issue \n \n" +
                String.format("Exercise Submit failed for exerciseId: %s \n \n ", this.exerciseId) +
                String.format("API Request is %s \n \n", this.requestUrl) +
                String.format("Error code %s and description %s \n \n", this.appError.getErrorCode(), this.appError.getErrorMessage()) +
                String.format("User id is %s", this.userId);
    }

    public String getResourceMediaEmailContent() {
        // Labels exerciseId as resourceId; the other lines match toString.
        return "Resource Media Upload report issue \n \n" +
                String.format("Upload failed for media with resourceId %s and name %s \n \n ", this.exerciseId, this.mediaName) +
                String.format("API Request is %s \n \n", this.requestUrl) +
                String.format("Error code %s and description %s \n \n", this.appError.getErrorCode(), this.appError.getErrorMessage()) +
                String.format("User id is %s", this.userId);
    }

    public String getResourceEmailContent() {
        // The resource counterpart of getExerciseReportMessage, which again reads exerciseId as
        // the resource id.
        return "Resource Submit report issue \n \n" +
                String.format("Resource Submit failed for resourceId: %s \n \n ", this.exerciseId) +
                String.format("API Request is %s \n \n", this.requestUrl) +
                String.format("Error code %s and description %s \n \n", this.appError.getErrorCode(), this.appError.getErrorMessage()) +
                String.format("User id is %s", this.userId);
    }
}
