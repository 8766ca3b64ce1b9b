/*
 * Keeps the server IP in private SharedPreferences and builds an HTTP base URL from it with a
 * fixed port.
 */
package com.belvifen.whatsappstatuts;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerConfig {

    private static final String PREFS = "server_config";
    private static final String KEY_IP = "server_ip";

    public static final int    PORT       = 8080;
    public static final String DEFAULT_IP = "10.0.2.2";

    public static String getBaseUrl(Context context) {
        return "http://" + getIp(context) + ":" + PORT;
    }

    public static String getIp(Context context) {

        return prefs(context).getString(KEY_IP, DEFAULT_IP);
    }

    public static void saveIp(Context context, String ip) {

        // The value is trimmed before it is stored; a null ip throws NullPointerException. apply
        // writes to disk in the background, but getIp sees the new value at once.
        prefs(context).edit().putString(KEY_IP, ip.trim()).apply();
    }

    private static SharedPreferences prefs(Context context) {

        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
