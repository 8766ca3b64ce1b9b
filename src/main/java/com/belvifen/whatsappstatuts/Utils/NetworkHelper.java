/*
 * Wraps one shared OkHttp client, with 10-second connect and read timeouts, behind blocking get
 * and post helpers. The helpers must be called off the main thread. Both go through execute(),
 * which reads the whole body before the response closes and turns any IOException into null. A
 * reply with an error status still comes back as an HttpResponse, so callers check isSuccess()
 * themselves.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Blocking HTTP calls for worker threads; null means the server could not be reached. */
public final class NetworkHelper {

    /**
     * One client is shared across all calls, so connection pooling and the timeouts apply to every
     * request.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    public static final class HttpResponse {
        public final int code;
        public final String body;

        HttpResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        /**
         * Only 2xx codes count as success; for example, 404 or 500 still arrive here with their
         * body.
         */
        public boolean isSuccess() { return code >= 200 && code < 300; }
    }

    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports false when the connectivity service is missing or there is no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The body whatever the status, or null when the server can't be reached. */
    public static String get(String url) {
        HttpResponse resp = execute(new Request.Builder().url(url).get().build());
        return resp == null ? null : resp.body;
    }

    public static HttpResponse post(String url, String json) {
        return execute(new Request.Builder().url(url)
                .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")))
                .build());
    }

    private static HttpResponse execute(Request request) {
        try (Response r = HTTP.newCall(request).execute()) {
            // The body is read inside the try block because closing the response releases it. A
            // missing body becomes "".
            return new HttpResponse(r.code(), r.body() != null ? r.body().string() : "");
        } catch (IOException e) {
            return null;
        }
    }

    private NetworkHelper() {}
}
