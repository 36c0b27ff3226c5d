/*
 * Sends JSON and multipart HTTP requests through Retrofit and OkHttp and reports each outcome to a
 * WebServiceListener. Each execute method records the request in public fields, builds a fresh
 * Retrofit instance through getRetrofit and sends the call asynchronously with enqueue. It then
 * returns the Call, which the caller can cancel. On a response, the JSON calls hand it to
 * handleResponse, which turns the body into instances of the requested class. On a failure, the
 * listener gets an AppError built from the throwable. The getters read the fields left by the
 * latest call. The header map starts with JSON defaults and keeps every map merged through
 * setHeaders or getRetrofit across calls.
 */
package com.talsadex.retrofitimplementation;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

@SuppressWarnings("ALL") public class RetrofitImplementation implements WebServiceProtocol
{

    /**
     * Read each time a call builds its Retrofit instance. Retrofit rejects a base URL whose path
     * does not end in '/'.
     */
    private String BASE_URL               = "";
    public static final String DEBUG_TAG                  = "RetrofitImplementation";
    public static final String REQUEST_TYPE_POST          = "POST";
    public static final String REQUEST_TYPE_PUT           = "PUT";
    public static final String REQUEST_TYPE_PATCH         = "PATCH";
    public static final String REQUEST_TYPE_DELETE        = "DELETE";
    public static final String REQUEST_TYPE_GET           = "GET";
    public static final String REQUEST_TYPE_MULTIPART_POST = "MULTIPART_POST";
    private static final String DATE_FORMAT_UTC           = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * These public fields describe the most recent request: each execute method overwrites them
     * when it starts, and the enqueued callbacks write the timing, code and error fields later,
     * when the call finishes.
     */
    public Object                                requestObject;
    public UrlGenerator                          generator;
    public String requestType, errorString, authenticationToken;
    public  int                                  responseCode         = 0;
    /**
     * Set to true as soon as any HTTP response arrives, whatever its status, and no method here
     * sets it back to false.
     */
    public  boolean                              webServiceSucceeded  = false;
    public  long                                 startTime            = 0, responseTime = 0;
    /**
     * Entries accumulate across calls, and a later value for the same key replaces the earlier
     * one, so a per-call header such as Accept also changes every later request.
     */
    private HashMap<String, String>              headers              = new HashMap<>();

    public RetrofitImplementation(String base_url)
    {
        this.BASE_URL = base_url;

        this.headers.put("Content-Type", "application/json");
        this.headers.put("Accept", "application/json");
    }

    public void setHeaders(HashMap<String, String> headers)
    {
        // A null or empty map leaves the current headers unchanged; any other map is merged in and
        // stays for all later requests.
        if (this.headers != null && headers != null && headers.keySet().size() > 0)
        {
            this.headers.putAll(headers);
        }
    }

    /**
     * Takes effect from the next execute call on, since each call builds its Retrofit instance
     * from BASE_URL at that moment.
     */
    @Override public void setBaseRL(String url)
    {
        this.BASE_URL = url;
    }

    /**
     * Posts requestBody as JSON and delivers the parsed result through handleResponse.
     * webServiceListener must be non-null, because both callbacks call it without a check.
     */
    @Override public Call executePost(String subUrl, HashMap<String, String> headers, HashMap<String, String> pathParameter, HashMap<String, String> queryParameter, Object requestBody, final Class responseClass, final WebServiceListener webServiceListener)
    {
        requestObject = requestBody;
        requestType = REQUEST_TYPE_POST;
        errorString = "";
        startTime = new Date().getTime();
        // generator includes the query string and serves only getRequestUrl. The request itself
        // uses gen, built without query parameters, because Retrofit appends those from the map.
        generator = new UrlGenerator(subUrl, pathParameter, queryParameter);

        final Retrofit retrofit = getRetrofit(headers, getGson());

        UrlGenerator gen = new UrlGenerator(subUrl, pathParameter, null);

        WebServiceApi webServiceApi = retrofit.create(WebServiceApi.class);

        Log.d(DEBUG_TAG, "executePost with url:" + this.BASE_URL + "/" + gen.getUrl());
        // Retrofit rejects a null @QueryMap, so a missing map is sent as an empty one.
        if (queryParameter == null)
        {
            queryParameter = new HashMap<>();
        }

        // gen's URL fills the encoded {placeholder} segment, so its slashes pass through
        // unescaped. Because the template starts with '/', the path resolves from the host root of
        // BASE_URL rather than below its path.
        final Call<JsonElement> call = webServiceApi.post(gen.getUrl(), queryParameter, requestBody);
        call.enqueue(new Callback<JsonElement>()
        {
            @Override public void onResponse(Call<JsonElement> call, Response<JsonElement> response)
            {
                // Every HTTP status lands here, 4xx and 5xx included; handleResponse decides
                // whether the listener sees data or an error.
                responseCode = response.code();
                responseTime = new Date().getTime() - startTime;
                webServiceSucceeded = true;
                handleResponse(response, responseClass, webServiceListener);
            }

            @Override public void onFailure(Call<JsonElement> call, Throwable t)
            {
                responseTime = new Date().getTime() - startTime;
                errorString = t.getLocalizedMessage();
                // The throwable's hashCode serves as both responseCode and the AppError code.
                // Here, cancellation and unknown hosts are reported like any other failure.
                responseCode = t.hashCode();
                webServiceListener.onComplete(null, new AppError(t.hashCode(), t.getLocalizedMessage()));
                Log.d("RetrofitImplementation", "Post Errormessage: " + t.getMessage() + "cause: " + t.getLocalizedMessage());
            }
        });

        // The returned Call is already enqueued; cancelling it ends in onFailure.
        return call;
    }

    /**
     * Same flow as executePost but with HTTP PUT; its failure path also gives unknown hosts and
     * cancelled calls their own codes.
     */
    @Override public Call executePut(String subUrl, HashMap<String, String> headers, HashMap<String, String> pathParameter, HashMap<String, String> queryParameter, Object requestBody, final Class responseClass, final WebServiceListener webServiceListener)
    {
        generator = new UrlGenerator(subUrl, pathParameter, queryParameter);
        requestType = REQUEST_TYPE_PUT;
        errorString = "";
        startTime = new Date().getTime();
        requestObject = requestBody;

        final Retrofit retrofit = getRetrofit(headers, getGson());

        UrlGenerator gen = new UrlGenerator(subUrl, pathParameter, null);
        WebServiceApi webServiceApi = retrofit.create(WebServiceApi.class);

        Log.d("RetrofitImplementation", "executePatch with url:" + this.BASE_URL + "/" + gen.getUrl());

        if (queryParameter == null)
        {
            queryParameter = new HashMap<>();
        }

        final Call<JsonElement> call = webServiceApi.put(gen.getUrl(), queryParameter, requestBody);
        call.enqueue(new Callback<JsonElement>()
        {
            @Override public void onResponse(Call<JsonElement> call, Response<JsonElement> response)
            {
                responseCode = response.code();
                webServiceSucceeded = true;
                responseTime = new Date().getTime() - startTime;
                handleResponse(response, responseClass, webServiceListener);
            }

            @Override public void onFailure(Call<JsonElement> call, Throwable t)
            {
                responseTime = new Date().getTime() - startTime;
                errorString = t.getLocalizedMessage();
                responseCode = t.hashCode();

                // An UnknownHostException, thrown when the host name cannot be resolved, is
                // reported with code -101.
                if (t instanceof UnknownHostException)
                {
                    webServiceListener.onComplete(null, new AppError(-101, t.getLocalizedMessage()));
                }
                else
                {
                    // isCanceled() is true once the caller has cancelled the returned Call, which
                    // yields AppError.WEBSERVICE_ERROR_CANCELLED; any other failure uses the
                    // throwable's hashCode.
                    webServiceListener.onComplete(null, new AppError(call.isCanceled() ? AppError.WEBSERVICE_ERROR_CANCELLED : t.hashCode(), t.getLocalizedMessage()));
                }

                Log.d("RetrofitImplementation", "Patch Errormessage: " + t.getMessage() + "cause: " + t.getLocalizedMessage());
            }
        });
        return call;
    }

    /**
     * Same flow and failure handling as executePut, sent through WebServiceApi.patch.
     */
    @Override public Call executePatch(String subUrl, HashMap<String, String> headers, HashMap<String, String> pathParameter, HashMap<String, String> queryParameter, Object requestBody, final Class responseClass, final WebServiceListener webServiceListener)
    {
        generator = new UrlGenerator(subUrl, pathParameter, queryParameter);
        requestType = REQUEST_TYPE_PATCH;
        errorString = "";
        startTime = new Date().getTime();
        requestObject = requestBody;

        final Retrofit retrofit = getRetrofit(headers, getGson());

        UrlGenerator gen = new UrlGenerator(subUrl, pathParameter, null);
        WebServiceApi webServiceApi = retrofit.create(WebServiceApi.class);
        Log.d(DEBUG_TAG, "executePost with url:" + this.BASE_URL + "/" + gen.getUrl());

        if (queryParameter == null)
        {
            queryParameter = new HashMap<>();
        }

        final Call<JsonElement> call = webServiceApi.patch(gen.getUrl(), queryParameter, requestBody);
        call.enqueue(new Callback<JsonElement>()
        {
            @Override public void onResponse(Call<JsonElement> call, Response<JsonElement> response)
            {
                responseCode = response.code();
                webServiceSucceeded = true;
                responseTime = new Date().getTime() - startTime;
                handleResponse(response, responseClass, webServiceListener);
            }

            @Override public void onFailure(Call<JsonElement> call, Throwable t)
            {
                responseTime = new Date().getTime() - startTime;
                errorString = t.getLocalizedMessage();
                responseCode = t.hashCode();

                if (t instanceof UnknownHostException)
                {
                    webServiceListener.onComplete(null, new AppError(-101, t.getLocalizedMessage()));
                }
                else
                {
                    webServiceListener.onComplete(null, new AppError(call.isCanceled() ? AppError.WEBSERVICE_ERROR_CANCELLED : t.hashCode(), t.getLocalizedMessage()));
                }

                Log.d("RetrofitImplementation", "Post Errormessage: " + t.getMessage() + "cause: " + t.getLocalizedMessage());
            }
        });

        return call;
    }

    /**
     * Sends the file as a single multipart part. Unlike the other calls, this leaves generator and
     * requestObject as the previous call set them, and passes queryParameter to Retrofit as given,
     * with a null map sent as empty.
     */
    @Override public Call executeMultiPartPost(String subUrl, String filePath, String mediaType, HashMap<String, String> headers, HashMap<String, String> pathParameter, HashMap<String, String> queryParameter, File file, final WebServiceListener webServiceListener)
    {
        requestType = REQUEST_TYPE_MULTIPART_POST;
        errorString = "";
        startTime = new Date().getTime();

        final Retrofit retrofit = getRetrofit(headers, getGson());

        UrlGenerator gen = new UrlGenerator(subUrl, pathParameter, null);
        WebServiceApi webServiceApi = retrofit.create(WebServiceApi.class);
        // The form part takes the mediaType string as its field name and filePath as its filename.
        // The file's bytes are sent with mediaType as content type, which MediaType.parse leaves
        // null when the string cannot be parsed.
        MultipartBody.Part body = MultipartBody.Part.createFormData(mediaType, filePath, RequestBody.create(file, MediaType.parse(mediaType)));

        if (queryParameter == null)
        {
            queryParameter = new HashMap<>();
        }

        // postMedia declares its query map as encoded, so values go out exactly as given, while in
        // the JSON calls Retrofit encodes them.
        final Call<ResponseBody> call = webServiceApi.postMedia(gen.getUrl(), queryParameter, body);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override public void onResponse(final Call<ResponseBody> call, Response<ResponseBody> response)
            {
                responseCode = response.code();
                webServiceSucceeded = true;
                responseTime = new Date().getTime() - startTime;

                // The raw Response reaches the listener with AppError code 0 for every HTTP
                // status, so the listener has to check response.code() itself; the body is not
                // parsed here.
                if (webServiceListener != null)
                {
                    webServiceListener.onComplete(response, new AppError(0, response.message()));
                }
            }

            @Override public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                responseTime = new Date().getTime() - startTime;
                errorString = t.getLocalizedMessage();
                responseCode = t.hashCode();

                // Here a null listener is allowed, and then the outcome is only recorded in the
                // fields.
                if (webServiceListener != null)
                {
                    if (t instanceof UnknownHostException)
                    {
                        webServiceListener.onComplete(null, new AppError(-101, t.getLocalizedMessage()));
                    }
                    else
                    {
                        webServiceListener.onComplete(null, new AppError(call.isCanceled() ? AppError.WEBSERVICE_ERROR_CANCELLED : t.hashCode(), t.getLocalizedMessage()));
                    }
                }
            }
        });

        return call;
    }

    /**
     * Sends HTTP DELETE with no body. requestObject is not cleared, so afterwards getRequestBody
     * still reports the previous call's body.
     */
    @Override public Call executeDelete(String subUrl, HashMap<String, String> headers, HashMap<String, String> pathParameter, HashMap<String, String> queryParameter, final Class responseClass, final WebServiceListener webServiceListener)
    {
        generator = new UrlGenerator(subUrl, pathParameter, queryParameter);
        requestType = REQUEST_TYPE_DELETE;
        errorString = "";
        startTime = new Date().getTime();

        Retrofit retrofit = getRetrofit(headers, getGson());

        UrlGenerator gen = new UrlGenerator(subUrl, pathParameter, null);
        WebServiceApi webServiceApi = retrofit.create(WebServiceApi.class);
        if (queryParameter == null)
        {
            queryParameter = new HashMap<>();
        }
        final Call<JsonElement> call = webServiceApi.delete(gen.getUrl(), queryParameter);

        call.enqueue(new Callback<JsonElement>()
        {
            @Override public void onResponse(Call<JsonElement> call, Response<JsonElement> response)
            {
                responseCode = response.code();
                webServiceSucceeded = true;
                responseTime = new Date().getTime() - startTime;
                handleResponse(response, responseClass, webServiceListener);
            }

            @Override public void onFailure(Call<JsonElement> call, Throwable t)
            {
                responseTime = new Date().getTime() - startTime;
                errorString = t.getLocalizedMessage();
                responseCode = t.hashCode();
                // As in executePost, cancellation and unknown hosts get no separate code here.
                webServiceListener.onComplete(null, new AppError(t.hashCode(), t.getLocalizedMessage()));

                Log.d("RetrofitImplementation", "Get Errormessage: " + t.getMessage() + "cause: " + t.getLocalizedMessage());
            }
        });
        return call;
    }

    /**
     * Sends HTTP GET with no body. Like executeDelete, it keeps requestObject from the previous
     * call, but its failure path matches executePut's.
     */
    @Override public Call executeGet(String subUrl, HashMap<String, String> headers, HashMap<String, String> pathParameter, HashMap<String, String> queryParameter, final Class responseClass, final WebServiceListener webServiceListener)
    {
        generator = new UrlGenerator(subUrl, pathParameter, queryParameter);
        requestType = REQUEST_TYPE_GET;
        errorString = "";
        startTime = new Date().getTime();

        final Retrofit retrofit = getRetrofit(headers, getGson());

        UrlGenerator gen = new UrlGenerator(subUrl, pathParameter, null);
        WebServiceApi webServiceApi = retrofit.create(WebServiceApi.class);
        Log.d("RetrofitImplementation", "executeGet with url:" + this.BASE_URL + "/" + gen.getUrl());

        if (queryParameter == null)
        {
            queryParameter = new HashMap<>();
        }

        final Call<JsonElement> call = webServiceApi.get(gen.getUrl(), queryParameter);
        call.enqueue(new Callback<JsonElement>()
        {
            @Override public void onResponse(Call<JsonElement> call, Response<JsonElement> response)
            {
                responseCode = response.code();
                webServiceSucceeded = true;
                responseTime = new Date().getTime() - startTime;
                handleResponse(response, responseClass, webServiceListener);
            }

            @Override public void onFailure(Call<JsonElement> call, Throwable t)
            {
                responseTime = new Date().getTime() - startTime;
                errorString = t.getLocalizedMessage();
                responseCode = t.hashCode();

                Log.d("RetrofitImplementation", "Get Errormessage: " + t.getMessage() + "cause: " + t.getLocalizedMessage());

                if (t instanceof UnknownHostException)
                {
                    webServiceListener.onComplete(null, new AppError(-101, t.getLocalizedMessage()));
                }
                else
                {
                    webServiceListener.onComplete(null, new AppError(call.isCanceled() ? AppError.WEBSERVICE_ERROR_CANCELLED : t.hashCode(), t.getLocalizedMessage()));
                }
            }
        });

        return call;
    }

    /**
     * Needs a 2xx status, a non-null responseObjectClass and a non-null body to deliver parsed
     * data with an empty AppError. Anything else gives null data with the HTTP code and message.
     * For example, a 204, which Retrofit delivers with a null body, reports AppError(204,
     * message), and so does a 200 when responseObjectClass is null.
     */
    private void handleResponse(Response<JsonElement> response, Class responseObjectClass, WebServiceListener webServiceListener)
    {
        if (response.isSuccessful() && responseObjectClass != null && response.body() != null)
        {
            Object object = Common.createObjectForClass(responseObjectClass);
            Gson gson = getGson();

            // A top-level JSON array becomes an ArrayList with one instance of responseObjectClass
            // per element, so a two-element array gives a list of two. Any other body is handed to
            // Gson as a single instance.
            if (response.body().isJsonArray())
            {
                JsonArray array = response.body().getAsJsonArray();

                ArrayList arrayList = new ArrayList();
                for (int i = 0; i < array.size(); i++)
                {
                    JsonElement element = array.get(i);

                    object = gson.fromJson(element, responseObjectClass);
                    arrayList.add(object);
                }

                webServiceListener.onComplete(arrayList, new AppError());
            }
            else
            {
                object = gson.fromJson(response.body(), responseObjectClass);
                webServiceListener.onComplete(object, new AppError());
            }
        }
        else
        {
            webServiceListener.onComplete(null, new AppError(response.code(), response.message()));
        }
    }

    /**
     * A new Gson for each use. GsonConverterFactory uses it to write request bodies and read
     * responses, so DATE_FORMAT_UTC applies both ways. The pattern has no zone part, so Gson uses
     * the device's default time zone.
     */
    private Gson getGson()
    {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat(RetrofitImplementation.DATE_FORMAT_UTC);

        return builder.create();
    }

    /**
     * Builds a new OkHttp client and Retrofit instance for every call. The per-call headers are
     * merged into the shared map first, so they also stay for all later requests.
     */
    private Retrofit getRetrofit(HashMap<String, String> headers, Gson gson)
    {
        if (this.headers != null && headers != null && headers.keySet().size() > 0)
        {
            this.headers.putAll(headers);
        }

        // Reads the shared header map when each request is sent rather than when the client is
        // built. It uses addHeader, so a header already on the request gets a second value instead
        // of being replaced.
        Interceptor interceptor = new Interceptor()
        {
            @Override public okhttp3.Response intercept(Chain chain) throws IOException
            {
                Request.Builder requestBuilder = chain.request().newBuilder();

                for (String header : RetrofitImplementation.this.headers.keySet())
                {
                    String value = RetrofitImplementation.this.headers.get(header);
                    requestBuilder.addHeader(header, value);
                }

                return chain.proceed(requestBuilder.build());
            }
        };

        // Added before the header interceptor, so logging sees each request before the shared
        // headers are attached. BODY level also logs full request and response bodies.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Connecting may take up to one minute, a read 30 seconds and a write 15 seconds; past
        // that the call ends in onFailure.
        OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.MINUTES).readTimeout(30, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).addInterceptor(logging).addInterceptor(interceptor).build();

        return new Retrofit.Builder().baseUrl(this.BASE_URL).client(httpClient).addConverterFactory(GsonConverterFactory.create(gson)).build();
    }

    @Override public String getRequestUrl()
    {
        // Joins BASE_URL and generator's URL, query string included, with no separator: "base/"
        // and "users/7?q=a" give "base/users/7?q=a". It stays empty until a call sets generator.
        return generator != null ? (this.BASE_URL + generator.getUrl()) : "";
    }

    @Override public String getRequestBody()
    {
        // Serializes the recorded body with Dates as epoch milliseconds, while the body actually
        // sent used getGson's DATE_FORMAT_UTC text. With no recorded body it returns "{}".
        if (requestObject != null)
        {
            GsonBuilder builder = new GsonBuilder();
            JsonDeserializer<Date> deserializer = new JsonDeserializer<Date>()
            {
                @Override public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
                {
                    return new Date(json.getAsJsonPrimitive().getAsLong());
                }
            };

            builder.registerTypeAdapter(Date.class, deserializer);

            JsonSerializer<Date> serializer = new JsonSerializer<Date>()
            {
                @Override public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context)
                {
                    return new JsonPrimitive(src.getTime());
                }
            };

            builder.registerTypeAdapter(Date.class, serializer);

            Gson gsonAdapter =  builder.create();

            return gsonAdapter.toJson(requestObject);
        }
        else return "{}";
    }

    @Override public String getRequestType()
    {
        return requestType;
    }

    @Override public String getErrorString()
    {
        // getLocalizedMessage may return null, and a null errorString reads as an empty string.
        return errorString != null ? errorString : "";
    }

    @Override public int getResponseCode()
    {
        return responseCode;
    }

    @Override public long getResponseTime()
    {
        return responseTime;
    }

    @Override public boolean isWebServiceSuccessful()
    {
        return webServiceSucceeded;
    }

    @Override public String getAuthenticationToken()
    {
        // Returns an empty string while the public authenticationToken field is null.
        return authenticationToken != null ? authenticationToken : "";
    }

    /**
     * Each method passes the whole relative URL through the encoded {placeholder} segment, so one
     * declaration per HTTP verb serves every path that UrlGenerator produces.
     */
    @SuppressWarnings("unused") private interface WebServiceApi
    {
        @POST("/{placeholder}") Call<JsonElement> post(@Path(value = "placeholder", encoded = true) String url, @QueryMap(encoded = false) Map<String, String> queryParams, @Body Object body);

        @PUT("/{placeholder}") Call<JsonElement> put(@Path(value = "placeholder", encoded = true) String url, @QueryMap(encoded = false) Map<String, String> queryParams, @Body Object body);

        @GET("/{placeholder}") Call<JsonElement> get(@Path(value = "placeholder", encoded = true) String url, @QueryMap(encoded = false) Map<String, String> queryParams);

        @PATCH("/{placeholder}") Call<JsonElement> patch(@Path(value = "placeholder", encoded = true) String url, @QueryMap(encoded = false) Map<String, String> queryParams, @Body Object body);

        @Multipart
        @POST("/{placeholder}") Call<ResponseBody> postMedia(@Path(value = "placeholder", encoded = true) String url, @QueryMap(encoded = true) Map<String, String> queryParams, @Part MultipartBody.Part body);

        @DELETE("/{placeholder}") Call<JsonElement> delete(@Path(value = "placeholder", encoded = true) String url, @QueryMap(encoded = false) Map<String, String> queryParams);
    }
}
