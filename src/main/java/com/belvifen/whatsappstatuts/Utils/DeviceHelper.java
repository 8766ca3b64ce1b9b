/*
 * Caches a per-install device key and a one-line device description in a private preferences file,
 * and stores three plain strings for pack type, pack label and slot label. Both getters compute
 * their value on the first call, write it back, and return the stored copy on every later call.
 * clear wipes the whole file, so both cached values are computed again afterwards.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Persists the device identity (unique key + info string) to SharedPreferences.
 *
 * Key  : Settings.Secure.ANDROID_ID, or a random UUID when it is unavailable.
 *         Written to SharedPreferences on first call and returned on all subsequent calls.
 * Info : "Brand Model | Android X | App vY".
 */
public final class DeviceHelper {

    /**
     * Uses its own preferences file, separate from Common's, so clear removes only these keys.
     */
    private static final String PREFS      = "wa_statut_device";
    private static final String KEY_DEVICE = "device_key";
    private static final String KEY_INFO   = "device_info";
    private static final String KEY_PACK   = "pack_type";
    private static final String KEY_LABEL  = "pack_label";
    private static final String KEY_SLOT   = "slot_label";

    public static String getDeviceKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_DEVICE, null);
        // A stored blank string counts as missing and is generated again.
        if (stored != null && !stored.isBlank()) return stored;

        String id = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or blank, a UUID with its four dashes removed gives 32 hex
        // characters instead.
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString().replace("-", "");
        }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the
        // value, so an immediate second call returns the same key.
        prefs.edit().putString(KEY_DEVICE, id).apply();
        return id;
    }

    public static String getDeviceInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_INFO, null);
        // Unlike getDeviceKey, any stored value, even an empty one, is returned, so the string is
        // fixed at the first call and later app versions are not shown until clear runs.
        if (stored != null) return stored;

        String brand   = Build.BRAND;
        String model   = Build.MODEL;
        String android = "Android " + Build.VERSION.RELEASE;
        // Kept as the version part when the package lookup fails.
        String appVer  = "App v?";
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            appVer = "App v" + pi.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        // E.g. Android release 14 with versionName 2.0 gives "<brand> <model> | Android 14 | App
        // v2.0"; a null versionName yields "App vnull".
        String info = brand + " " + model + " | " + android + " | " + appVer;
        prefs.edit().putString(KEY_INFO, info).apply();
        return info;
    }

    public static void savePackInfo(Context context,
                                    String packType, String packLabel, String slotLabel) {
        // All three strings are written in one edit; a null argument removes that key instead of
        // storing it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PACK, packType)
                .putString(KEY_LABEL, packLabel)
                .putString(KEY_SLOT, slotLabel)
                .apply();
    }

    /**
     * Returns null when nothing was saved, while the two label getters below fall back to an em
     * dash.
     */
    public static String getPackType(Context ctx)  {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PACK, null);
    }
    public static String getPackLabel(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LABEL, "—");
    }
    public static String getSlotLabel(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SLOT, "—");
    }

    public static void clear(Context context) {
        // Also erases the cached key and info, so when ANDROID_ID is unavailable the next
        // getDeviceKey produces a new random UUID.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Private so this static helper is never instantiated.
     */
    private DeviceHelper() {}
}
