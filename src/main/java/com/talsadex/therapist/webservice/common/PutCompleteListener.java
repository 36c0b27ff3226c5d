/*
 * Callback that receives a response object and an AppError when a media request finishes.
 */
package com.talsadex.therapist.webservice.common;

import com.talsadex.retrofitimplementation.AppError;

public interface PutCompleteListener {
    void onComplete(Object responseObject, AppError error);
}
