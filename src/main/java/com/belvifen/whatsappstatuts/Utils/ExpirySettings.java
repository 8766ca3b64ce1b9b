package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.belvifen.whatsappstatuts.Models.Status;

/**
 * Persistent settings + aggregate state for the "Statuts expirés" feature.
 * <p>
 * Settings are written synchronously with commit(), and every change also
 * stores the current time under {@link #KEY_VERSION} so readers can detect
 * that the settings changed.
 */
public final class ExpirySettings {

    // ---------------------------------------------------------------------
    // STORAGE
    // ---------------------------------------------------------------------
    public static final String PREFS = "wa_statut_prefs";
    public static final String KEY_ZONE = "expired_zone_enabled"; // expired section enabled
    public static final String KEY_EXP_ON = "statut_expire_on";    // auto-delete on
    public static final String KEY_EXP_DAYS = "statut_expire_days"; // auto-delete after N days
    public static final String KEY_GLANCE = "last_glance";
    private static final String KEY_VERSION = "expiry_settings_version";

    private ExpirySettings() {
    }

    public static SharedPreferences prefs(@NonNull Context c) {
        // The application context is always used, so any Context passed in resolves to the same
        // preferences file.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    // ---------------------------------------------------------------------
    // SETTINGS
    // ---------------------------------------------------------------------
    public static boolean isExpireOn(@NonNull Context c) {
        return prefs(c).getBoolean(KEY_EXP_ON, false);
    }

    public static boolean isGlanceOn(@NonNull Context c) {
        return prefs(c).getBoolean(KEY_GLANCE, false);
    }

    public static boolean isZoneOn(@NonNull Context c) {
        return prefs(c).getBoolean(KEY_ZONE, false);
    }

    public static int getDays(@NonNull Context c) {
        // The value defaults to 7 days while nothing has been stored.
        return prefs(c).getInt(KEY_EXP_DAYS, 7);
    }

    /**
     * Change token: the time of the last settings write, or 0 if none.
     */
    public static long version(@NonNull Context c) {
        return prefs(c).getLong(KEY_VERSION, 0L);
    }

    /**
     * The commit blocks until the write is done. Because the token is wall-clock time, two writes
     * in the same millisecond produce the same token, and a clock change can move it backwards.
     */
    public static void putBoolean(@NonNull Context c, @NonNull String k, boolean v) {
        prefs(c).edit().putBoolean(k, v)
                .putLong(KEY_VERSION, System.currentTimeMillis())
                .commit();
    }

    public static void putInt(@NonNull Context c, @NonNull String k, int v) {
        prefs(c).edit().putInt(k, v)
                .putLong(KEY_VERSION, System.currentTimeMillis())
                .commit();
    }

    /**
     * Master switch OFF: clears the three features in a single commit (one
     * version bump).
     */
    public static void disableAll(@NonNull Context c) {
        // A single commit means readers never see only some of the three flags cleared.
        prefs(c).edit()
                .putBoolean(KEY_EXP_ON, false)
                .putBoolean(KEY_GLANCE, false)
                .putBoolean(KEY_ZONE, false)
                .putLong(KEY_VERSION, System.currentTimeMillis())
                .commit();
    }

    // ---------------------------------------------------------------------
    // AGGREGATE QUERIES — BACKGROUND THREAD ONLY
    // ---------------------------------------------------------------------

    /**
     * [images, videos] under backup that exceed the given age. Caller must be
     * on a background thread.
     */
    @WorkerThread
    @NonNull
    public static int[] countBeyond(@NonNull Context c, int days) {
        Context app = c.getApplicationContext();
        int img = 0, vid = 0;
        // Images and videos are loaded separately so a failure on one still lets the other be
        // counted. A failing load keeps whatever was counted before it threw.
        try {
            for (Status s : ExpiredStatusLoader.load(app, false)) {
                // A value of exactly 0 ms left already counts as beyond the limit.
                if (ExpiryBadge.msLeft(app, s, days) <= 0) img++;
            }
        } catch (Exception ignored) {
        }
        try {
            for (Status s : ExpiredStatusLoader.load(app, true)) {
                if (ExpiryBadge.msLeft(app, s, days) <= 0) vid++;
            }
        } catch (Exception ignored) {
        }
        return new int[]{img, vid};
    }

    /**
     * Deletes the backup copies (images and videos) that exceed the given age.
     */
    @WorkerThread
    public static void deleteBeyond(@NonNull Context c, int days) {
        Context app = c.getApplicationContext();
        // A failure partway through one kind skips the rest of that kind, but the other kind is
        // still processed.
        for (boolean video : new boolean[]{false, true}) {
            try {
                for (Status s : ExpiredStatusLoader.load(app, video)) {
                    if (ExpiryBadge.msLeft(app, s, days) <= 0) {
                        StatusExpiryManager.deleteBackupByName(app, ExpiredStatusLoader.nameOf(s));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removes EVERYTHING currently in the expired section, whatever the age.
     */
    @WorkerThread
    public static void deleteAllExpired(@NonNull Context c) {
        Context app = c.getApplicationContext();
        for (boolean video : new boolean[]{false, true}) {
            try {
                // No age check applies here, so every loaded entry of both kinds is deleted.
                for (Status s : ExpiredStatusLoader.load(app, video)) {
                    StatusExpiryManager.deleteBackupByName(app, ExpiredStatusLoader.nameOf(s));
                }
            } catch (Exception ignored) {
            }
        }
    }

    // ---------------------------------------------------------------------
    // AGGREGATE STATE
    // ---------------------------------------------------------------------

    /**
     * Snapshot of the expired section: image and video counts, and whether
     * any backup timer has finished.
     */
    public static final class State {
        public final int images;
        public final int videos;
        public final boolean finishedTimers;

        State(int images, int videos, boolean finishedTimers) {
            this.images = images;
            this.videos = videos;
            this.finishedTimers = finishedTimers;
        }

        public boolean inPlay() {
            // Only counts matter here, and finishedTimers has no effect on the result.
            return images + videos > 0;
        }
    }

    /**
     * Counts the expired images and videos and checks for finished timers at
     * the current days setting. Caller must be off the main thread.
     */
    @WorkerThread
    @NonNull
    public static State readState(@NonNull Context c) {
        Context app = c.getApplicationContext();
        int images = 0, videos = 0;
        try {
            // This counts everything the loader returns, whatever its age, unlike countBeyond.
            images = ExpiredStatusLoader.load(app, false).size();
        } catch (Exception ignored) {
        }
        try {
            videos = ExpiredStatusLoader.load(app, true).size();
        } catch (Exception ignored) {
        }
        boolean finished = false;
        try {
            // The days setting is read at call time, so the result reflects the latest stored
            // value.
            finished = StatusBackupManager.hasExpiredBackups(app, getDays(app));
        } catch (Exception ignored) {
        }
        // Each failed step falls back to 0 or false, so callers always get a State and never an
        // exception.
        return new State(images, videos, finished);
    }
}
