package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;

/**
 * Tracker des statuts vus.
 *
 * MECANIQUE :
 *  - markViewed(name) : marque le statut comme lu.
 *  - isViewed(name) : retourne true si le statut a deja ete lu.
 *  - Un "ghost status" n'est rendu visible que si son marqueur date
 *    d'au plus 30 secondes avant le debut du scan de la session
 *    (sessionScanStartMs), ou de plus tard.
 */
public final class ViewedTracker {

    /**
     * Every marked file name becomes a boolean key in this prefs file. Nothing here ever removes
     * one.
     */
    private static final String PREFS = "wa_viewed_tracker";
    private static final String KEY_SCAN_TIME = "session_scan_start_ms";

    /** Timestamp du debut du scan en cours - RAM uniquement (nouveau a chaque lancement app). */
    private static long sessionScanStartMs = 0L;

    private ViewedTracker() {}

    /** Marque un statut comme vu (a appeler quand l'user lit le statut). */
    public static void markViewed(Context ctx, String fileName) {
        if (ctx == null || fileName == null || fileName.isEmpty()) return;
        // apply() writes in the background, but isViewed sees the new value immediately.
        ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(fileName, true)
                .apply();
    }

    /** Retourne true si le statut a deja ete marque vu. */
    public static boolean isViewed(Context ctx, String fileName) {
        if (ctx == null || fileName == null) return false;
        // A name that was never marked reads false.
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(fileName, false);
    }

    /**
     * Appele au debut du scan.
     * On ne set que la PREMIERE fois (au cas ou plusieurs scans pendant la meme session).
     */
    public static void markScanStart() {
        // Zero means not set yet, so only the first call in the process records the time.
        if (sessionScanStartMs == 0L) {
            sessionScanStartMs = System.currentTimeMillis();
        }
    }

    /**
     * Retourne false si le marqueur ghost date de plus de 30 secondes avant
     * le debut du scan : ces vieux ghosts ne doivent PAS etre ressortis.
     *
     * @param ghostLastModifiedMs timestamp du fichier-marqueur ghost (mtime)
     * @return true si le ghost doit etre rendu visible, false s'il doit etre ignore
     */
    public static boolean isGhostCaptured(long ghostLastModifiedMs) {
        // Before any scan start every ghost is captured. After it, for example, with a start at
        // 100000ms the threshold is 70000, so 75000 passes and 65000 does not.
        if (sessionScanStartMs == 0L) {
            // Pas de scan encore fait - on capture tout
            return true;
        }
        // Le ghost est capture si son marqueur a ete cree au plus 30 sec avant
        // le debut du scan, ou apres.
        return ghostLastModifiedMs >= sessionScanStartMs - 30000L;
    }
}
