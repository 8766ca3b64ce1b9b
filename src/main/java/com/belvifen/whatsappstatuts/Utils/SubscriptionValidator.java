/*
 * Checks the subscription against the app's server and handles a fresh install.
 * detectAndCleanReinstall uses a marker file in the no-backup directory: when the file is missing,
 * it creates it, wipes the subscription preferences and resets onboarding. checkOnStartup skips
 * until that marker exists, so the reinstall check must run first. It also needs an active
 * subscription, a connection, finished onboarding and a stored code. It then queries the server on
 * a background thread and either refreshes the pack info or deactivates and shows a dialog.
 * connectDevice posts the code, slot and device details, and reports the outcome to a
 * ConnectCallback on the main thread.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvifen.whatsappstatuts.ServerConfig;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Validation de l'abonnement contre le serveur à chaque ouverture.
 *
 * Gère 2 cas :
 *  1. Réinstallation détectée (marqueur absent) → reset données + welcome
 *  2. Démarrage normal (marqueur présent) → vérif code en fond (si encore actif)
 */
public final class SubscriptionValidator {

    private static final String TAG = "SubscriptionValidator";
    // ── Détection de réinstallation ───────────────────────────────────────────
    public static boolean detectAndCleanReinstall(Context ctx) {
        try {
            // Files in the no-backup directory are not restored by Android backup, so after a
            // reinstall the marker is missing even if restored preferences came back.
            File marker = new File(ctx.getNoBackupFilesDir(), "install_ok");
            if (!marker.exists()) {
                // The marker is created first. If this throws, the cleanup is skipped and the
                // method returns false.
                marker.createNewFile();
                // Clears every key in the subscription file, including the PIN and the ad counter.
                ctx.getSharedPreferences("subscription_prefs", Context.MODE_PRIVATE).edit().clear().apply();
                ctx.getSharedPreferences("onboarding_prefs",   Context.MODE_PRIVATE).edit().putBoolean("first_launch_done", false).apply();
                AppDialogManager.enterOnboardingMode();
                Log.i(TAG, "[REINSTALL] Détecté → données stales nettoyées, welcome activé");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "[REINSTALL] Erreur détection : " + e.getMessage());
        }
        return false;
    }

    // ── Vérification au démarrage ─────────────────────────────────────────────
    /**
     * Vérifie en fond le code enregistré ; s'il est invalide, désactive
     * l'abonnement et affiche le dialogue, puis exécute {@code onInvalid}.
     */
    public static void checkOnStartup(Context ctx, Runnable onInvalid) {
        if (!isInstallMarkerPresent(ctx)) {
            Log.d(TAG, "[STARTUP] Skip — réinstall non encore traité");
            return;
        }
        if (!SubscriptionManager.isActive(ctx)) return;
        if (!NetworkHelper.isConnected(ctx)) return;
        if (!ctx.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE)
                .getBoolean("first_launch_done", false)) {
            Log.d(TAG, "[STARTUP] Skip — onboarding pas encore terminé");
            return;
        }
        String code = SubscriptionManager.getCode(ctx);
        // A missing or blank code stops the check without touching the subscription.
        if (code == null || code.isBlank()) return;

        Log.d(TAG, "[STARTUP] Vérification du code");
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            try {
                // The code is normalised like stored codes and URL-encoded as a query parameter.
                String raw = NetworkHelper.get(ServerConfig.getBaseUrl(ctx) + "/api/subscription?code="
                        + URLEncoder.encode(code.trim().toUpperCase(), "UTF-8"));
                // A null response is treated as an unreachable server, and the local state stays
                // as it is.
                if (raw == null) {
                    Log.w(TAG, "[STARTUP] Serveur injoignable — skip");
                    return;
                }

                JSONObject json = new JSONObject(raw);
                boolean hasError  = json.has("error");
                boolean suspended = json.optBoolean("suspended", false);
                boolean expired   = json.optBoolean("expired", false);

                // The code is valid only when there is no error key and neither flag is true;
                // missing flags count as false.
                if (!hasError && !suspended && !expired) {
                    String pack = json.optString("pack", "PACK1");
                    DeviceHelper.savePackInfo(ctx, pack, json.optString("packLabel", "Pack 1"),
                            json.optString("slotLabel", "—"));
                    Log.d(TAG, "[STARTUP] Code valide ✓ pack=" + pack);
                } else {
                    Log.w(TAG, "[STARTUP] Code invalide : "
                            + json.optString("error", expired ? "Code expiré" : "Souscription suspendue"));
                    SubscriptionManager.deactivate(ctx);
                    DeviceHelper.clear(ctx);
                    // The dialog is shown on the main thread. onInvalid is passed to
                    // AppDialogManager.show rather than run here.
                    new Handler(Looper.getMainLooper())
                            .post(() -> AppDialogManager.show(getActivityFromContext(ctx), () -> onInvalid.run()));
                }
            } catch (Exception e) {
                // Parse or network exceptions leave the subscription as it was.
                Log.e(TAG, "[STARTUP] Exception : " + e.getMessage());
            }
        });
        executor.shutdown();
    }

    // ── Callback de résultat ──────────────────────────────────────────────────
    public interface ConnectCallback {
        void onSuccess(String pack, String packLabel, String slotLabel);
        void onError(String message);
        void onNetworkError();
    }

    // ── Connexion d'un appareil ──────────────────────────────────────────────
    /**
     * @param code       Code membre saisi par l'utilisateur
     * @param slotChoice Emplacement choisi par l'utilisateur
     * @param deviceKey  Identifiant de l'appareil
     * @param deviceInfo Description de l'appareil
     * @param callback   Résultat de la connexion
     */
    public static void connectDevice(Context ctx, String code, String slotChoice,
                                     String deviceKey, String deviceInfo,
                                     ConnectCallback callback) {
        // A main-looper handler makes every callback run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            try {
                // Null or empty device details are replaced by placeholders before sending.
                String safeDeviceKey  = (deviceKey  == null || deviceKey.isEmpty())  ? "UNKNOWN_DEVICE" : deviceKey;
                String safeDeviceInfo = (deviceInfo == null || deviceInfo.isEmpty()) ? "Android"        : deviceInfo;

                JSONObject body = new JSONObject();
                // A null code throws here; the exception is caught below and reaches the callback
                // as onNetworkError.
                body.put("code",       code.trim().toUpperCase());
                body.put("slotChoice", slotChoice);
                body.put("deviceKey",  safeDeviceKey);
                body.put("deviceInfo", safeDeviceInfo);

                NetworkHelper.HttpResponse resp = NetworkHelper.post(
                        ServerConfig.getBaseUrl(ctx) + "/api/subscription/connect", body.toString());

                // A null response means no HTTP exchange happened, reported as a network error.
                if (resp == null) {
                    handler.post(callback::onNetworkError);
                    return;
                }

                // A body that isn't JSON throws, which also reports onNetworkError, even for an
                // HTTP error status.
                JSONObject json = new JSONObject(resp.body);

                // The connection fails unless the HTTP status is a success and "valid" is true.
                if (!resp.isSuccess() || !json.optBoolean("valid", false)) {
                    String err = json.optString("error", "Code invalide ou expiré");
                    Log.w(TAG, "[CONNECT] ✗ " + err);
                    handler.post(() -> callback.onError(err));
                    return;
                }

                // Succès — données canoniques du serveur
                String pack      = json.optString("pack",      "PACK1");
                String packLabel = json.optString("packLabel", "Pack 1");
                String slotLabel = json.optString("slotLabel", "—");

                Log.d(TAG, "[CONNECT] ✓ " + pack + " / " + slotLabel);
                // Nothing is saved here; only the callback receives the server's values.
                handler.post(() -> callback.onSuccess(pack, packLabel, slotLabel));

            } catch (Exception e) {
                Log.e(TAG, "[CONNECT] Exception : " + e.getMessage());
                handler.post(callback::onNetworkError);
            }
        });
        executor.shutdown();
    }

    private static boolean isInstallMarkerPresent(Context ctx) {
        try {
            File marker = new File(ctx.getNoBackupFilesDir(), "install_ok");
            return marker.exists();
        } catch (Exception e) {
            // If the check itself throws, the marker is reported as present, so the startup check
            // is not blocked.
            return true;
        }
    }

    private static Activity getActivityFromContext(Context ctx) {
        // Non-Activity contexts return null, and that null is what AppDialogManager.show receives.
        if (ctx instanceof Activity) return (Activity) ctx;
        return null;
    }

    private SubscriptionValidator() {}
}
