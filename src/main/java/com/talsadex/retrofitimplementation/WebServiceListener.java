/*
 * Callback that receives each request's result data and its AppError.
 */
package com.talsadex.retrofitimplementation;

public interface WebServiceListener
{
    void onComplete(Object data, AppError error);
}
