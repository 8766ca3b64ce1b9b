package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks which status files have already been downloaded.
 * Uses SharedPreferences — no database needed.
 * Key = filename (e.g. "1234567890.mp4")
 */
public class DownloadTracker {

    private static final String PREFS = "downloaded_statuses";
    private static final String KEY   = "names";

    /** Mark a file as downloaded. */
    public static void markDownloaded(Context context, String fileName) {
        if (fileName == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> set = new HashSet<>(prefs.getStringSet(KEY, new HashSet<>()));
        // A name that is already present leaves the set unchanged.
        set.add(fileName);
        prefs.edit().putStringSet(KEY, set).apply();
    }

    /** True if this file was already downloaded. */
    public static boolean isDownloaded(Context context, String fileName) {
        if (fileName == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Matches on file name only, so files with the same name from different folders count as
        // downloaded.
        return prefs.getStringSet(KEY, new HashSet<>()).contains(fileName);
    }

    /** Clear all tracked downloads. */
    public static void clearAll(Context context) {
        // Removes only the name set and leaves any other keys in the file untouched.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }
}
