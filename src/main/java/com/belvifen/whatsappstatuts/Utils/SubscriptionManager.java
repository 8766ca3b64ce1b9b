/*
 * Keeps subscription state, an interstitial counter, a flag that hides the ad dialog, and a hashed
 * PIN in one private preferences file. activate and activateVerified both store the upper-cased
 * code, the mode and the active flag. isActive, getCode and getMode read these back, and
 * deactivate clears them. The counter and the hide flag decide whether to prompt on every second
 * interstitial. The PIN is stored as a SHA-256 hex string and checked by hashing the input again.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SubscriptionManager {

    /**
     * SubscriptionValidator clears this same file by name when it detects a reinstall.
     */
    private static final String PREFS          = "subscription_prefs";
    private static final String KEY_CODE       = "sub_code";
    private static final String KEY_ACTIVE     = "sub_active";
    private static final String KEY_MODE       = "sub_mode";
    private static final String KEY_AD_COUNT   = "interstitial_count";
    private static final String KEY_HIDE_AD    = "hide_ad_dialog";
    private static final String KEY_PIN        = "hidden_pin";
    private static final String KEY_PIN_SET    = "pin_set";

    /**
     * getMode returns MODE_WA when no mode has been stored.
     */
    public static final String MODE_WA  = "wa";
    public static final String MODE_WAB = "wab";

    // ── Codes de test locaux ──────────────────────────────────────────────────
    private static final Set<String> LOCAL_TEST_CODES = new HashSet<>(Arrays.asList(
        "0707"
    ));

    // ── Activation locale (sans validation serveur) ───────────────────────────
    public static boolean activate(Context ctx, String code, String mode) {
        // A null code throws NullPointerException. Normalising means "abc " and "ABC" store the
        // same value, and an empty trimmed code returns false without writing.
        code = code.trim().toUpperCase();
        if (code.isEmpty()) return false;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CODE,   code)
                .putString(KEY_MODE,   mode)
                .putBoolean(KEY_ACTIVE, true)
                .apply();
        return true;
    }

    // ── Activation après vérification serveur ─────────────────────────────────
    public static void activateVerified(Context ctx, String code, String mode) {
        // Writes the same three values as activate, but without the empty-code check or a result.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CODE,    code.trim().toUpperCase())
                .putString(KEY_MODE,    mode)
                .putBoolean(KEY_ACTIVE, true)
                .apply();
    }

    // ── Vérification d'un code ───────────────────────────────────────────────
    /** Retourne true si le code est un code de test local. */
    public static boolean isLocalTestCode(String code) {
        // Normalised the same way as stored codes, so case and surrounding spaces don't matter.
        return LOCAL_TEST_CODES.contains(code.trim().toUpperCase());
    }

    public static String getCode(Context ctx) {
        // Returns null when no code is stored, for example after deactivate.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CODE, null);
    }

    public static boolean isActive(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ACTIVE, false);
    }

    public static String getMode(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MODE, MODE_WA);
    }

    public static void deactivate(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ACTIVE, false)
                .remove(KEY_CODE)
                .remove(KEY_MODE)
                .apply();
    }

    // ── Compteur interstitielles ──────────────────────────────────────────────
    public static boolean onInterstitialShown(Context ctx) {
        // While the dialog is hidden, the counter is not incremented.
        if (shouldHideAdDialog(ctx)) return false;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The count persists across launches. The result is true on every even count: the 1st
        // shown gives false, the 2nd true, the 3rd false.
        int count = p.getInt(KEY_AD_COUNT, 0) + 1;
        p.edit().putInt(KEY_AD_COUNT, count).apply();
        return count % 2 == 0;
    }

    /** Mémorise le choix « ne plus me demander » pour le dialogue pub. */
    public static void setHideAdDialog(Context ctx, boolean hide) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_HIDE_AD, hide).apply();
    }

    /** true si l'utilisateur a coché « ne plus me demander ». */
    public static boolean shouldHideAdDialog(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_HIDE_AD, false);
    }

    // ── PIN stats cachées ─────────────────────────────────────────────────────
    public static boolean isPinSet(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PIN_SET, false);
    }

    /**
     * The flag is stored apart from the hash, so isPinSet does not need to read the hash.
     */
    public static void savePin(Context ctx, String pin) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PIN,     hash(pin))
                .putBoolean(KEY_PIN_SET, true)
                .apply();
    }

    public static boolean checkPin(Context ctx, String pin) {
        String stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PIN, "");
        // With no saved PIN, the stored value is "", which never equals a 64-character hex hash.
        return stored.equals(hash(pin));
    }

    private static String hash(String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(pin.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the result has 64 characters.
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // If SHA-256 or UTF-8 is unavailable, the raw PIN is returned, so savePin and checkPin
            // still agree with each other.
            return pin;
        }
    }
}
