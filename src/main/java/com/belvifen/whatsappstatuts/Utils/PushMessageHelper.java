/*
 * Downloads a JSON object holding a "messages" array from the server's active-push endpoint,
 * caches the raw body in shared preferences, and later chooses from that cache which message to
 * show. An active type 2 message is returned as it is. An active type 1 message is returned only
 * if it is not hidden, has been shown fewer times than its frequency, and was not already shown
 * today. Per-message state is kept in the same preferences under the push_hide_, push_count_ and
 * push_date_ prefixes followed by the id. markShown and markHidden write that state, and a fresh
 * fetch clears it for ids that have left the server list.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.belvifen.whatsappstatuts.ServerConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Récupère les messages actifs depuis l'API et les sélectionne selon les règles du serveur.
 *
 * Règles :
 *  - type=2 (picker)  : bloquant
 *  - type=1 (dialog)  : non-bloquant, limité par frequency et une fois par jour
 *
 * Utilisation :
 *   - getBlockingMessage(ctx) → null si absent
 *   - getNextDialogMessage(ctx) → null si aucun message à afficher
 *   - Dans tous les cas : markShown(ctx, id) après affichage, markHidden(ctx, id) si "Ne plus afficher"
 */
public class PushMessageHelper {

    /**
     * One preferences file holds both the cached response body, under KEY_DATA, and every
     * per-message counter.
     */
    private static final String PREFS    = "wa_push_prefs";
    private static final String KEY_DATA = "push_data";

    /**
     * A single shared client is used, and its 5-second connect and read timeouts send a slow
     * server to onFailure.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    // ── Fetch & Cache ─────────────────────────────────────────────────────

    /**
     * Télécharge les messages actifs et les mémorise localement.
     * @param onDone optionnel, appelé sur le thread principal à la fin.
     */
    public static void fetchAndCache(Context context, Runnable onDone) {
        String url = ServerConfig.getBaseUrl(context) + "/api/push/active";
        Handler ui = new Handler(Looper.getMainLooper());

        Request request = new Request.Builder().url(url).get().build();
        // enqueue runs these callbacks on an OkHttp background thread, which is why onDone is
        // posted to the main looper through ui.
        HTTP.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // On a network failure the cached data is left untouched, but onDone still runs.
                if (onDone != null) ui.post(onDone);
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                // Any exception here, such as a non-object entry in messages, is swallowed before
                // apply is reached, so the previous cache stays in place.
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String newData = response.body().string();
                        
                        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                        String oldData = prefs.getString(KEY_DATA, "");
                        
                        JsonArray oldMsgs = parseMessages(oldData);
                        JsonArray newMsgs = parseMessages(newData);
                        
                        // A message without an id adds an empty string, which never matters
                        // because the cleanup below skips empty ids.
                        Set<String> newIds = new HashSet<>();
                        if (newMsgs != null) {
                            for (JsonElement el : newMsgs) {
                                newIds.add(el.getAsJsonObject().has("id") ? el.getAsJsonObject().get("id").getAsString() : "");
                            }
                        }

                        // Example: if the old ids are {a, b} and the new ids are {b}, the hide,
                        // count and date keys for a are removed and b keeps its counters. If the
                        // old cache is empty or unparseable, the cleanup is skipped.
                        if (oldMsgs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            for (JsonElement el : oldMsgs) {
                                String id = el.getAsJsonObject().has("id") ? el.getAsJsonObject().get("id").getAsString() : "";
                                // Si l'id existait avant mais n'est plus dans la liste, on le reset
                                if (!id.isEmpty() && !newIds.contains(id)) {
                                    editor.remove("push_hide_" + id);
                                    editor.remove("push_count_" + id);
                                    editor.remove("push_date_" + id);
                                }
                            }
                            // The new body is stored even if it fails to parse, and in that case
                            // both getters return null until the next fetch.
                            editor.putString(KEY_DATA, newData).apply();
                        } else {
                            prefs.edit().putString(KEY_DATA, newData).apply();
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // This runs on success, on an HTTP error and on a swallowed exception alike,
                    // so the body is always closed and onDone always posted.
                    if (response.body() != null) response.body().close();
                    if (onDone != null) ui.post(onDone);
                }
            }
        });
    }

    // ── Consultation ─────────────────────────────────────────────────────

    /**
     * Retourne le message picker bloquant (type=2) actif, ou null.
     */
    public static JsonObject getBlockingMessage(Context context) {
        JsonArray messages = getCachedMessages(context);
        if (messages == null) return null;
        for (JsonElement el : messages) {
            JsonObject msg = el.getAsJsonObject();
            // The first qualifying message in array order wins, and a message with no "active"
            // field counts as inactive.
            if (!msg.has("type") || msg.get("type").getAsInt() != 2) continue;
            if (!msg.has("active") || !msg.get("active").getAsBoolean()) continue;
            return msg;
        }
        return null;
    }

    /**
     * Retourne le prochain dialog non-bloquant (type=1) selon frequency/date,
     * ou null si aucun.
     */
    public static JsonObject getNextDialogMessage(Context context) {
        JsonArray messages = getCachedMessages(context);
        if (messages == null) return null;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String today = today();

        for (JsonElement el : messages) {
            JsonObject msg = el.getAsJsonObject();
            if (!msg.has("type") || msg.get("type").getAsInt() != 1) continue;
            if (!msg.has("active") || !msg.get("active").getAsBoolean()) continue;

            String id = msg.has("id") ? msg.get("id").getAsString() : "";
            // Messages with no id are skipped because the per-message keys need an id.
            if (id.isEmpty()) continue;

            // "Ne plus afficher"
            if (prefs.getBoolean("push_hide_" + id, false)) continue;

            // A missing frequency means the message is shown once in total. Example: with
            // frequency 3 and a count of 2 last shown yesterday, the message is returned. After
            // markShown the count is 3 and the message is skipped from then on.
            int frequency = msg.has("frequency") ? msg.get("frequency").getAsInt() : 1;
            int shownCount = prefs.getInt("push_count_" + id, 0);

            if (shownCount >= frequency) continue;

            String lastDate = prefs.getString("push_date_" + id, "");
            // The stored date string comes from today(), so each message appears at most once per
            // calendar day in the device's time zone.
            if (today.equals(lastDate)) continue;

            return msg;
        }
        return null;
    }

    // ── Enregistrement ────────────────────────────────────────────────────

    public static void markShown(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Callers must call this after displaying a dialog, or the same message keeps being
        // returned that day.
        int count = prefs.getInt("push_count_" + id, 0);
        prefs.edit()
                .putInt("push_count_" + id, count + 1)
                .putString("push_date_" + id, today())
                .apply();
    }

    /**
     * The hide flag stays set until the id disappears from a fetched list.
     */
    public static void markHidden(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("push_hide_" + id, true).apply();
    }

    // ── Internes ──────────────────────────────────────────────────────────

    private static JsonArray getCachedMessages(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String data = prefs.getString(KEY_DATA, "");
        return parseMessages(data);
    }

    /**
     * Returns null for an empty string, invalid JSON, a non-object root, or a missing or non-array
     * "messages" field.
     */
    private static JsonArray parseMessages(String data) {
        if (data == null || data.isEmpty()) return null;
        try {
            JsonObject json = JsonParser.parseString(data).getAsJsonObject();
            if (json.has("messages")) return json.getAsJsonArray("messages");
        } catch (Exception ignored) {}
        return null;
    }

    private static String today() {
        // Locale.ROOT keeps ASCII digits, so the stored and compared strings match across device
        // locales.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }
}
