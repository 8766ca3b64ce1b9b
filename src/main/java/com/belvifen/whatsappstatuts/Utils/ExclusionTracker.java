/*
 * Keeps two persisted sets of excluded statuses, "removed" and "hidden", in private
 * SharedPreferences, with static in-memory caches loaded on first use. Each change updates the
 * cached set and writes the whole set back with apply. Once a set is loaded, lookups read only the
 * cache. Entries are keyed by their last path segment, so a file path and a URI map to the same
 * key only when their final segments match.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ExclusionTracker {

    private static final String PREFS = "exclusion_prefs";

    private static final String KEY_REM = "removed_files";
    private static final String KEY_HID = "hidden_files";

    /**
     * Null until the first read; after that, lookups use the cache rather than the preferences.
     */
    private static Set<String> removedCache;
    private static Set<String> hiddenCache;

    private ExclusionTracker() {
        // utilitaire, pas d'instance
    }

    // ============================================================
    // API publique
    // ============================================================

    public static void addRemoved(Context c, String pathOrUri) {
        Set<String> set = getRemoved(c);
        set.add(clean(pathOrUri));
        removedCache = set;
        save(c, KEY_REM, set);
    }

    /** Masque un statut pour qu'il n'apparaisse plus dans l'application. */
    public static void addHidden(Context c, String pathOrUri) {
        Set<String> set = getHidden(c);
        set.add(clean(pathOrUri));
        hiddenCache = set;
        save(c, KEY_HID, set);
    }

    public static boolean isExcluded(Context c, String pathOrUri) {
        String k = clean(pathOrUri);
        return getRemoved(c).contains(k) || getHidden(c).contains(k);
    }

    public static boolean isHidden(Context c, String pathOrUri) {
        return getHidden(c).contains(clean(pathOrUri));
    }

    public static boolean isRemoved(Context c, String pathOrUri) {
        return getRemoved(c).contains(clean(pathOrUri));
    }

    /** Rend visible un statut masqué. */
    public static void restoreHidden(Context c, String pathOrUri) {
        Set<String> set = getHidden(c);
        set.remove(clean(pathOrUri));
        hiddenCache = set;
        save(c, KEY_HID, set);
    }

    /** Vide les seules exclusions de statuts retirés. */
    public static void clearSessionRemovals(Context c) {
        // Only the removed set is reset; hidden entries survive.
        removedCache = new HashSet<>();
        save(c, KEY_REM, removedCache);
    }

    /** Vide toutes les exclusions (statuts retirés et masqués). */
    public static void clearAll(Context c) {
        removedCache = new HashSet<>();
        hiddenCache = new HashSet<>();
        // Both keys are dropped in one edit, so the two sets are cleared together.
        SharedPreferences.Editor editor = prefs(c).edit();
        editor.remove(KEY_REM);
        editor.remove(KEY_HID);
        editor.apply();
    }

    // ============================================================
    // Internes
    // ============================================================

    private static Set<String> getRemoved(Context c) {
        if (removedCache == null) {
            // Copied into a new HashSet because the set returned by getStringSet must not be
            // modified; a missing key gives an empty set.
            removedCache = new HashSet<>(prefs(c).getStringSet(KEY_REM, Collections.emptySet()));
        }
        return removedCache;
    }

    private static Set<String> getHidden(Context c) {
        if (hiddenCache == null) {
            hiddenCache = new HashSet<>(prefs(c).getStringSet(KEY_HID, Collections.emptySet()));
        }
        return hiddenCache;
    }

    private static void save(Context c, String key, Set<String> set) {
        prefs(c).edit().putStringSet(key, set).apply();
    }

    private static SharedPreferences prefs(Context c) {
        // Uses the application context, so no Activity context is held by the preferences lookup.
        return c.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String clean(String raw) {
        if (raw == null) return "";
        // Keeps the text after the last '/' or '\\'. For example, "/storage/DCIM/a.jpg" gives
        // "a.jpg" and a URI ending in ".../media/42" gives "42". A string with no separator is
        // returned whole, and null becomes "".
        int i = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
        return (i >= 0) ? raw.substring(i + 1) : raw;
    }
}
