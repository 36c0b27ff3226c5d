/*
 * Declares a Retrofit-based contract for sending GET, POST, multipart POST, PUT, PATCH and DELETE
 * requests, each taking header, parameter and body string maps plus a WebServiceListener, and each
 * handing back a retrofit2 Call. A base URL is set separately through setBaseRL. A group of
 * parameterless getters exposes the outcome and details of a request: success flag, response code,
 * response time, URL, request type, body and authentication token.
 */
package com.talsadex.retrofitimplementation;

import java.io.File;
import java.util.HashMap;

import retrofit2.Call;

public interface WebServiceProtocol {

    void setBaseRL(String baseURL);

    Call executeGet(String strRequestUrl,
                    HashMap<String, String> mapHeaderParams,
                    HashMap<String, String> mapParams,
                    HashMap<String, String> mapBodyParams,
                    Class responseClass,
                    WebServiceListener listener);

    /**
     * Unlike executeGet and executeDelete, this method, executePut and executePatch take an extra
     * untyped Object payload alongside the body map.
     */
    Call executePost(String strRequestUrl,
                     HashMap<String, String> mapHeaderParams,
                     HashMap<String, String> mapParams,
                     HashMap<String, String> mapBodyParams,
                     Object mapJSONObjectString,
                     Class responseClass,
                     WebServiceListener listener);

    /**
     * The multipart variant names its endpoint apiName, carries one File with its media type and
     * file name, and takes no response class.
     */
    Call executeMultiPartPost(String apiName,
                              String mediaType,
                              String mediaFileName,
                              HashMap<String, String> mapHeaderParams,
                              HashMap<String, String> params,
                              HashMap<String, String> mapBodyParams,
                              File mediaFile,
                              WebServiceListener listener);

    Call executePut(String strRequestUrl,
                    HashMap<String, String> mapHeaderParams,
                    HashMap<String, String> mapParams,
                    HashMap<String, String> mapBodyParams,
                    Object mapJSONObjectString,
                    Class responseClass,
                    WebServiceListener listener);

    Call executePatch(String strRequestUrl,
                      HashMap<String, String> mapHeaderParams,
                      HashMap<String, String> mapParams,
                      HashMap<String, String> mapBodyParams,
                      Object mapJSONObjectString,
                      Class  responseClass,
                      WebServiceListener listener);

    Call executeDelete(String strRequestUrl,
                       HashMap<String, String> mapHeaderParams,
                       HashMap<String, String> mapParams,
                       HashMap<String, String> mapBodyParams,
                       Class responseClass,
                       WebServiceListener listener);

    /**
     * These getters take no request argument, so they report on state held by the implementation
     * rather than on a particular returned Call.
     */
    boolean isWebServiceSuccessful();
    int getResponseCode();
    long getResponseTime();
    String getErrorString();
    String getRequestUrl();
    String getRequestType();
    String getRequestBody();
    String getAuthenticationToken();
}
