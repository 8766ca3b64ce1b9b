/*
 * Sends JSON requests to the backend on a shared thread pool and hands each result back on the
 * Android main thread. Each public call builds its body on the worker thread, then goes through
 * post, put, get or delete into execute. execute opens the connection with open, writes the body,
 * reads the whole response as one JSON object, and routes it to callSuccess or callError. Those
 * two post to one main-looper Handler, so Callback methods run on the UI thread. Calls with a
 * token add a Bearer header, while the auth calls pass null and send none.
 */
package com.belvifen.whatsappstatuts.Network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ApiClient {

    private static final String TAG = "ApiClient";
    public static final String BASE_URL = "https://api.example";

    /**
     * The cached pool creates threads on demand and reuses idle ones, so concurrent calls do not
     * queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so callbacks posted through it run on the UI thread whichever
     * worker produced the result.
     */
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    /**
     * Receives either the parsed response body or a user-facing message, and both are invoked on
     * the main thread.
     */
    public interface Callback {
        void onSuccess(JSONObject response);
        void onError(String message);
    }

    // ── AUTH ──────────────────────────────────────────────────────────────────

    public static void login(String username, String password, Callback callback) {
        // The body is built inside the task, so the JSON work stays off the caller's thread. The
        // catch here only covers JSONObject.put, because execute reports its own failures.
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", username);
                body.put("password", password);
                post("/auth/login", body, null, callback);
            } catch (Exception e) {
                callError(callback, "Erreur : " + e.getMessage());
            }
        });
    }

    public static void register(String username, String email, String password, Callback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", username);
                body.put("email", email);
                body.put("password", password);
                post("/auth/register", body, null, callback);
            } catch (Exception e) {
                callError(callback, "Erreur : " + e.getMessage());
            }
        });
    }

    public static void forgotPassword(String email, Callback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                post("/auth/forgot-password", body, null, callback);
            } catch (Exception e) {
                callError(callback, "Erreur : " + e.getMessage());
            }
        });
    }

    // ── ACCOUNT ───────────────────────────────────────────────────────────────

    public static void getAccount(String token, Callback callback) {
        // No try is needed here: execute already catches every exception and reports it through
        // the callback.
        executor.execute(() -> get("/account", token, callback));
    }

    public static void updateAccount(String token, String username, String email, String password, Callback callback) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // Only non-null arguments are sent. For example, updateAccount(t, "bob", null,
                // null, cb) sends {"username":"bob"}.
                if (username != null) body.put("username", username);
                if (email    != null) body.put("email",    email);
                if (password != null) body.put("password", password);
                put("/account", body, token, callback);
            } catch (Exception e) {
                callError(callback, "Erreur : " + e.getMessage());
            }
        });
    }

    public static void deleteAccount(String token, Callback callback) {
        executor.execute(() -> delete("/account", token, callback));
    }

    // ── HTTP HELPERS ──────────────────────────────────────────────────────────

    private static void post(String path, JSONObject body, String token, Callback callback) {
        execute("POST", path, body, token, callback);
    }

    private static void put(String path, JSONObject body, String token, Callback callback) {
        execute("PUT", path, body, token, callback);
    }

    private static void get(String path, String token, Callback callback) {
        execute("GET", path, null, token, callback);
    }

    private static void delete(String path, String token, Callback callback) {
        execute("DELETE", path, null, token, callback);
    }

    /**
     * Runs synchronously on the calling worker thread and blocks on connect and read, so it must
     * not run on the main thread.
     */
    private static void execute(String method, String path, JSONObject body, String token, Callback callback) {
        try {
            HttpURLConnection conn = open(path, method, token);
            if (body != null) {
                conn.setDoOutput(true);
                // Content-Length counts encoded bytes, not characters, so a character like é
                // counts as two bytes after UTF-8 encoding.
                byte[] data = body.toString().getBytes("UTF-8");
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                // The body must be written before getResponseCode, which completes the request.
                try (OutputStream os = conn.getOutputStream()) { os.write(data); }
            }
            int status = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for status 400 and above, so those
            // responses are read from getErrorStream instead.
            InputStream stream = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
            // An error status without a body still reports the server's status.
            if (stream == null) { callError(callback, "Erreur serveur " + status); return; }
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            // Success and error bodies alike must be a JSON object; an empty or non-object body
            // throws here and reaches the catch below.
            JSONObject response = new JSONObject(sb.toString());
            if (status >= 200 && status < 300) {
                callSuccess(callback, response);
            } else {
                // Prefers the server's error field. For example, a 401 body without that field
                // yields "Erreur serveur 401".
                String error = response.optString("error", "Erreur serveur " + status);
                callError(callback, error);
            }
        } catch (Exception e) {
            callError(callback, friendlyNetworkError(e));
        }
    }

    private static HttpURLConnection open(String path, String method, String token) throws Exception {
        URL url = new URL(BASE_URL + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        // Timeouts are in milliseconds: 10 s to connect and 15 s for each read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        // A null token means an unauthenticated call, so no Authorization header is sent.
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        return conn;
    }

    /**
     * Checks run in order and the first substring match wins. A null message gets the generic
     * text, and any unmatched message is prefixed with "Erreur : ".
     */
    private static String friendlyNetworkError(Exception e) {
        String msg = e.getMessage();
        if (msg == null) return "Erreur réseau inconnue";
        if (msg.contains("timeout"))       return "Délai dépassé — vérifie ta connexion";
        if (msg.contains("ECONNREFUSED"))  return "Serveur injoignable";
        if (msg.contains("hostname") || msg.contains("Unable to resolve")) return "Pas de connexion internet";
        return "Erreur : " + msg;
    }

    private static void callSuccess(Callback callback, JSONObject response) {
        mainThread.post(() -> callback.onSuccess(response));
    }

    /**
     * Logs on the current thread right away, before the callback is posted to the main thread.
     */
    private static void callError(Callback callback, String message) {
        Log.e(TAG, message);
        mainThread.post(() -> callback.onError(message));
    }
}
