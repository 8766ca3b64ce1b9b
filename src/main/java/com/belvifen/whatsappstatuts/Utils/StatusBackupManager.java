/*
 * Offers backup, listing, expiry and cleanup operations for saved statuses by forwarding each call
 * unchanged to StatusExpiryManager, which holds all of the logic and state. Callers can use this
 * class or StatusExpiryManager directly with the same effect.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.belvifen.whatsappstatuts.Models.Status;

import java.io.File;
import java.util.List;

/**
 * StatusBackupManager — delegation wrapper to StatusExpiryManager.
 */
public class StatusBackupManager {

    public static void backup(Context context, File source) {
        StatusExpiryManager.backupFile(context, source);
    }

    /**
     * Overload for sources reachable only through a content Uri; the caller supplies the file name
     * to save under.
     */
    public static void backup(Context context, ContentResolver resolver,
                              Uri srcUri, String filename) {
        StatusExpiryManager.backupUri(context, resolver, srcUri, filename);
    }

    public static List<Status> getBackupImageFiles(Context context) {
        return StatusExpiryManager.getBackupImages(context);
    }

    public static List<Status> getBackupVideoFiles(Context context) {
        return StatusExpiryManager.getBackupVideos(context);
    }

    public static boolean isBackupPath(Context context, String path) {
        return StatusExpiryManager.isBackup(context, path);
    }

    /**
     * maxDays is passed through as the retention limit used to compute the remaining days.
     */
    public static long getDaysLeft(Context context, String path, int maxDays) {
        return StatusExpiryManager.getDaysLeft(context, path, maxDays);
    }

    public static boolean hasExpiredBackups(Context context, int maxDays) {
        return StatusExpiryManager.hasExpiredBackups(context, maxDays);
    }

    /**
     * Returns the time the status was first seen, as tracked by StatusExpiryManager.
     */
    public static long getTrackTime(Context context, String path) {
        return StatusExpiryManager.getFirstSeenTime(context, path);
    }

    public static void cleanupExpiredBackups(Context context, int maxDays) {
        StatusExpiryManager.cleanupExpiredBackups(context, maxDays);
    }

    public static File getBackupDir(Context context) {
        return StatusExpiryManager.getBackupDir(context);
    }
}
