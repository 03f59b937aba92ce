/*
 * Hands out Retrofit instances that share one OkHttpClient and one Gson, and builds the request
 * bodies the service calls send. getClient caches a client for the app server and rebuilds it when
 * AppConfig.baseUrl changes. baseUrl builds a fresh, uncached client on every call and redirects
 * the Google base address. Every client delivers callbacks on the main looper, and the body
 * helpers wrap JSON objects, strings and image files as typed RequestBody values or multipart
 * parts.
 */
package com.evvetix.user.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvetix.user.utils.AppConfig;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients and the request bodies of ApiService.
 */
public class ApiClient {

    /**
     * Base URL the Google web calls are written with. It is never contacted: baseUrl(String)
     * replaces it with AppConfig.googleUrl.
     */
    private static final String GOOGLE_BASE_URL = "https://maps.googleapis.com/maps/";

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain; charset=utf-8");
    /**
     * A wildcard subtype, sent as-is as the content type of image parts.
     */
    private static final MediaType IMAGE_TYPE = MediaType.parse("image/*");

    private static Gson gson;
    private static OkHttpClient httpClient;
    /**
     * Written only by getClient; baseUrl never replaces it.
     */
    private static Retrofit retrofit;
    /**
     * The AppConfig.baseUrl the cached retrofit was built on.
     */
    private static String retrofitBaseUrl;

    /**
     * The client of the app's server. It is rebuilt when AppConfig.baseUrl has changed since the
     * last call.
     */
    public static synchronized Retrofit getClient() {
        // Example: after AppConfig.baseUrl changes, the next call sees the mismatch with
        // retrofitBaseUrl and builds anew. equals is called on AppConfig.baseUrl, so that setting
        // must not be null here.
        if (retrofit == null || !AppConfig.baseUrl.equals(retrofitBaseUrl)) {
            // Recorded before building, so the next call compares against the url this client
            // uses.
            retrofitBaseUrl = AppConfig.baseUrl;
            retrofit = build(retrofitBaseUrl);
        }
        return retrofit;
    }

    /**
     * Returns the same cached client as getClient, including its rebuild on a changed base url.
     */
    public static Retrofit getInstance() {
        return getClient();
    }

    /**
     * A client on another base URL. The Google base URL is pointed at AppConfig.googleUrl, or at
     * AppConfig.baseUrl while that setting is empty.
     */
    public Retrofit baseUrl(String url) {
        // Only an exact match with the Google constant is redirected; every other url passes
        // through unchanged.
        if (GOOGLE_BASE_URL.equals(url)) {
            // Example: with googleUrl null or empty, the Google calls go to AppConfig.baseUrl
            // instead.
            url = (AppConfig.googleUrl == null || AppConfig.googleUrl.isEmpty()) ? AppConfig.baseUrl : AppConfig.googleUrl;
        }
        // Not cached: each call builds a new Retrofit, though it reuses the shared httpClient and
        // gson.
        return build(url);
    }

    private static Retrofit build(String url) {
        // Created once and shared, so every client built here uses the same connection pool.
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                // Callbacks run on the main thread, as the screens that enqueue calls expect.
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }

    /**
     * One Gson for all clients; synchronized so concurrent first calls cannot create two.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * An application/json body holding the object's text.
     */
    public static RequestBody toRequestBody(JSONObject jsonObject) {
        // Sends the object's toString text as the body; its keys are not checked here.
        return RequestBody.create(JSON_TYPE, jsonObject.toString());
    }

    public static RequestBody makeJSONRequestBody(JSONObject jsonObject) {
        return toRequestBody(jsonObject);
    }

    public static RequestBody makeJsonRequestBody(JSONObject jsonObject) {
        return toRequestBody(jsonObject);
    }

    public static RequestBody toBody(JSONObject jsonObject) {
        return toRequestBody(jsonObject);
    }

    /**
     * A text part of a multipart call. A null value is sent as an empty text.
     */
    public static RequestBody toBody(String value) {
        // Example: toBody(null) sends an empty text/plain part rather than throwing.
        return RequestBody.create(TEXT_TYPE, value == null ? "" : value);
    }

    public static RequestBody toRequestBody(String value) {
        return toBody(value);
    }

    public static RequestBody makeTextRequestBody(String value) {
        return toBody(value);
    }

    /**
     * The image file at path as the form part partName, named after the file.
     */
    public static MultipartBody.Part createImagePart(Context context, String path, String partName) {
        File file = new File(path);
        // The file is not read or checked here; OkHttp reads it only when the request body is
        // written, so a bad path fails then.
        return MultipartBody.Part.createFormData(partName, file.getName(), RequestBody.create(IMAGE_TYPE, file));
    }
}
