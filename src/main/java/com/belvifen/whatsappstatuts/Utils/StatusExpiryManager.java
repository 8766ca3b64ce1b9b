/*
 * Keeps two separate expiry schemes for status media, both stored in SharedPreferences. Paths
 * given to track get an absolute deadline (now plus the configured days) saved in one delimited
 * string, and cleanupExpired later deletes the files whose deadline has passed and saves back only
 * the rest. backupFile and backupUri copy statuses into a hidden folder under the app's files
 * directory and record the first time each name was seen. The listing, days-left, expired-check
 * and cleanup methods then work from those times, treating a backup as expired one day plus the
 * chosen number of days after first sight. The expiry switch and the day count are read from the
 * wa_statut_prefs file.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.belvifen.whatsappstatuts.Models.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatusExpiryManager {

    /**
     * Holds the tracked-path list under KEY_TRACKED; PREFS_BACKUP is a separate file that maps
     * each backup file name to its first-seen time in milliseconds.
     */
    private static final String PREFS_EXPIRY = "status_expiry_prefs";
    private static final String PREFS_BACKUP = "wa_backup_prefs";
    private static final String KEY_TRACKED  = "tracked_paths";
    /**
     * Folder name inside getFilesDir(); track skips any path containing it, and isBackup accepts
     * any such path.
     */
    private static final String BACKUP_DIR   = ".statut_backup";

    // ── Delai de suppression ──────────────────────────────────────────────────

    public static long getExpiryMs(Context context) {
        // Long.MAX_VALUE is the 'no expiry' marker that track checks for, so a missing context or
        // a disabled switch both mean nothing gets tracked.
        if (context == null) return Long.MAX_VALUE;
        SharedPreferences prefs = context.getSharedPreferences("wa_statut_prefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("statut_expire_on", false)) return Long.MAX_VALUE;
        int jours = prefs.getInt("statut_expire_days", 7);
        // The long literals force 64-bit arithmetic; for example, 7 days gives 7 × 86 400 000 =
        // 604 800 000 ms.
        return jours * 24L * 60L * 60L * 1000L;
    }

    public static boolean isExpiryEnabled(Context context) {
        if (context == null) return false;
        return context.getSharedPreferences("wa_statut_prefs", Context.MODE_PRIVATE)
                .getBoolean("statut_expire_on", false);
    }

    public static int getSurplusDays(Context context) {
        // Returns the configured day count whether or not expiry is switched on; gives 7 when
        // nothing is stored or there is no context.
        if (context == null) return 7;
        return context.getSharedPreferences("wa_statut_prefs", Context.MODE_PRIVATE)
                .getInt("statut_expire_days", 7);
    }

    // ── Suivi des fichiers a expiration ───────────────────────────────────────

    public static void track(Context context, String filePath) {
        if (context == null || filePath == null || filePath.isEmpty()) return;
        // Content URIs and backup copies are skipped, so only plain file paths outside the backup
        // folder get a deadline, because cleanupExpired deletes through java.io.File.
        if (filePath.startsWith("content://")) return;
        if (filePath.contains(BACKUP_DIR)) return;
        long expiry = getExpiryMs(context);
        if (expiry == Long.MAX_VALUE) return;
        // Duplicate check: a path already in the list keeps its first deadline instead of having
        // it pushed back.
        List<String[]> tracked = loadTrackedEntries(context);
        for (String[] entry : tracked) {
            if (entry[0].equals(filePath)) return;
        }
        // The deadline is absolute wall-clock time; with 7 days and now = 1 000 000 ms, the stored
        // value is 605 800 000.
        appendTrackedEntry(context, filePath, System.currentTimeMillis() + expiry);
    }

    public static void cleanupExpired(Context context) {
        // The work runs on a one-off single-thread executor and this method returns at once, so
        // callers can't tell when the deletions have finished.
        if (context == null) return;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The same lock as appendTrackedEntry, so an entry added meanwhile is not lost.
            synchronized (StatusExpiryManager.class) {
                long now = System.currentTimeMillis();
                List<String[]> tracked = loadTrackedEntries(context);
                List<String[]> remaining = new ArrayList<>();
                for (String[] entry : tracked) {
                    try {
                        // An entry whose time field doesn't parse is neither deleted nor added to
                        // remaining, so it drops out of the list on save.
                        long expiry = Long.parseLong(entry[1]);
                        // An expired entry leaves the list even when its file was already gone or
                        // delete() returns false.
                        if (now >= expiry) {
                            if (!entry[0].startsWith("content://")) {
                                File f = new File(entry[0]);
                                if (f.exists()) f.delete();
                            }
                        } else {
                            remaining.add(entry);
                        }
                    } catch (NumberFormatException ignored) {}
                }
                // Rewrites the whole string with only the pending entries; apply() persists it
                // asynchronously.
                saveTrackedEntries(context, remaining);
            }
        });
        // shutdown() lets the submitted task finish and then ends the thread, so no executor stays
        // alive.
        executor.shutdown();
    }

    public static boolean isExpiredOrDeleted(String filePath) {
        // A missing file counts as expired or deleted; content URIs can't be checked this way and
        // always give false.
        if (filePath == null || filePath.startsWith("content://")) return false;
        return !new File(filePath).exists();
    }

    // ── Backup des statuts parcourus ──────────────────────────────────────────
    //
    // On copie chaque statut vu dans la memoire privee de l'app.
    // La date de premiere vue est enregistree pour calculer l'expiration.

    public static void backupFile(Context context, File source) {
        // A source that does not exist is ignored and gets no first-seen record.
        if (context == null || source == null || !source.exists()) return;
        File dest = new File(getBackupDir(context), source.getName());
        // The file name is the key: an existing copy with that name is kept, and two sources with
        // the same name share one backup.
        if (!dest.exists()) {
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(dest)) {
                pipe(in, out);
            } catch (IOException e) {
                // Removes a partial copy so that a later call copies again instead of finding dest
                // already present.
                dest.delete();
            }
        }
        // Also reached after a failed copy, so the name still gets a first-seen time;
        // recordFirstSeen leaves names that are already stored untouched.
        recordFirstSeen(context, source.getName());
    }

    public static void backupUri(Context context, ContentResolver resolver,
                                 Uri sourceUri, String fileName) {
        if (context == null || resolver == null || sourceUri == null
                || fileName == null || fileName.isEmpty()) return;
        File dest = new File(getBackupDir(context), fileName);
        if (!dest.exists()) {
            try (InputStream in = resolver.openInputStream(sourceUri);
                 FileOutputStream out = new FileOutputStream(dest)) {
                // Returns before recordFirstSeen, so no first-seen time is stored for this name, and
                // drops the empty copy so that a later call copies the status.
                if (in == null) { dest.delete(); return; }
                pipe(in, out);
            } catch (IOException e) {
                dest.delete();
            }
        }
        // As in backupFile, this is reached after a failed copy too, but not after the null-stream
        // return above.
        recordFirstSeen(context, fileName);
    }

    // ── Listing des backups ───────────────────────────────────────────────────

    public static List<Status> getBackupImages(Context context) {
        // Images and videos are told apart only by file extension, in listBackupFiles.
        return listBackupFiles(context, false);
    }

    public static List<Status> getBackupVideos(Context context) {
        return listBackupFiles(context, true);
    }

    public static boolean isBackup(Context context, String filePath) {
        if (filePath == null) return false;
        // A plain substring test on the path; it does not check that the file exists.
        return filePath.contains(BACKUP_DIR);
    }

    // ── Calcul d'expiration des backups ──────────────────────────────────────

    public static long getFirstSeenTime(Context context, String fileName) {
        if (context == null || fileName == null) return 0L;
        // 0 means the name was never recorded; getDaysLeft then reports 0 days.
        return context.getSharedPreferences(PREFS_BACKUP, Context.MODE_PRIVATE)
                .getLong(fileName, 0L);
    }

    public static long getDaysLeft(Context context, String fileName, int expireDays) {
        long firstSeen = getFirstSeenTime(context, fileName);
        if (firstSeen == 0L) return 0L;
        // One extra day is added before the configured days start counting.
        long jusqu24h = firstSeen + 24L * 60L * 60L * 1000L;
        long expiry   = jusqu24h + expireDays * 24L * 60L * 60L * 1000L;
        long ms       = expiry - System.currentTimeMillis();
        // Division rounds down and negatives clamp to 0; for example, first seen 30 h ago with
        // expireDays = 2 gives an expiry 72 h after first sight, 42 h left, so 1 day.
        return Math.max(0, ms / (24L * 60L * 60L * 1000L));
    }

    public static boolean hasExpiredBackups(Context context, int expireDays) {
        // Uses the same cutoff as cleanupExpiredBackups but only answers whether a file is past
        // it, stopping at the first one.
        File dir = getBackupDir(context);
        if (!dir.exists()) return false;
        File[] files = dir.listFiles();
        if (files == null) return false;
        // Cutoff = now − (expireDays + 1) days, the same deadline getDaysLeft uses; a file first
        // seen before it is expired.
        long limit = System.currentTimeMillis()
                - (expireDays * 24L * 60L * 60L * 1000L + 24L * 60L * 60L * 1000L);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_BACKUP, Context.MODE_PRIVATE);
        for (File f : files) {
            if (!f.isFile()) continue;
            // Files with no recorded first-seen time fall back to their last-modified time.
            long seen = prefs.getLong(f.getName(), f.lastModified());
            if (seen < limit) return true;
        }
        return false;
    }

    public static void cleanupExpiredBackups(Context context, int expireDays) {
        if (context == null) return;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Runs in the background and removes the first-seen keys of deleted files in one batched
        // edit, applied at the end.
        executor.execute(() -> {
            File dir = getBackupDir(context);
            if (!dir.exists()) return;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_BACKUP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            long limit = System.currentTimeMillis()
                    - (expireDays * 24L * 60L * 60L * 1000L + 24L * 60L * 60L * 1000L);
            File[] files = dir.listFiles();
            // Returning here leaves the editor unapplied, and nothing has been changed on it yet.
            if (files == null) return;
            for (File f : files) {
                if (!f.isFile()) continue;
                long seen = prefs.getLong(f.getName(), f.lastModified());
                if (seen < limit) {
                    f.delete();
                    // The key goes with the file, so a later backup under the same name gets a
                    // fresh first-seen time.
                    editor.remove(f.getName());
                }
            }
            editor.apply();
        });
        executor.shutdown();
    }

    // ── Suppression manuelle ──────────────────────────────────────────────────

    public static boolean deleteBackupByName(Context context, String fileName) {
        if (context == null || fileName == null || fileName.isEmpty()) return false;
        File f = new File(getBackupDir(context), fileName);
        // Gives false when the file was absent or delete() failed; the first-seen key is removed
        // in either case.
        boolean deleted = f.exists() && f.delete();
        context.getSharedPreferences(PREFS_BACKUP, Context.MODE_PRIVATE)
                .edit().remove(fileName).commit();
        return deleted;
    }

    public static long getBackupSize(Context context) {
        if (context == null) return 0;
        File dir = getBackupDir(context);
        if (!dir.exists()) return 0;
        long total = 0;
        File[] files = dir.listFiles();
        // Sums only the top-level entries; a subfolder adds its own length, not that of its
        // contents.
        if (files != null)
            for (File f : files) total += f.length();
        return total;
    }

    public static void clearAllBackups(Context context) {
        if (context == null) return;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Deletes the top-level files of the backup folder and then wipes every first-seen time,
        // all on a background thread.
        executor.execute(() -> {
            File dir = getBackupDir(context);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null)
                    for (File f : files) f.delete();
            }
            context.getSharedPreferences(PREFS_BACKUP, Context.MODE_PRIVATE)
                    .edit().clear().apply();
        });
        executor.shutdown();
    }

    public static void clearAll(Context context) {
        if (context == null) return;
        // The backup wipe runs later on its own thread while the tracked list is cleared here, so
        // the two finish in no fixed order.
        clearAllBackups(context);
        context.getSharedPreferences(PREFS_EXPIRY, Context.MODE_PRIVATE)
                .edit().remove(KEY_TRACKED).apply();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public static File getBackupDir(Context context) {
        File dir = new File(context.getFilesDir(), BACKUP_DIR);
        // Creates the folder on first use, so the exists() checks in callers normally pass.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * synchronized on the class, so this load-modify-save can't interleave with another append or
     * with the block in cleanupExpired.
     */
    private static synchronized void appendTrackedEntry(Context context, String path, long expiry) {
        List<String[]> list = loadTrackedEntries(context);
        list.add(new String[]{path, String.valueOf(expiry)});
        saveTrackedEntries(context, list);
    }

    private static List<String[]> loadTrackedEntries(Context context) {
        List<String[]> list = new ArrayList<>();
        if (context == null) return list;
        String raw = context.getSharedPreferences(PREFS_EXPIRY, Context.MODE_PRIVATE)
                .getString(KEY_TRACKED, "");
        if (raw.isEmpty()) return list;
        // Format is entries joined by '|||', each 'path:::expiry'; for example
        // '/s/a.jpg:::605800000|||/s/b.mp4:::605900000' gives two entries, and the split limit of
        // 2 cuts at the first ':::' only, dropping pieces that have none.
        for (String part : raw.split("\\|\\|\\|")) {
            String[] parts = part.split(":::", 2);
            if (parts.length == 2) list.add(parts);
        }
        return list;
    }

    private static void saveTrackedEntries(Context context, List<String[]> list) {
        if (context == null) return;
        StringBuilder sb = new StringBuilder();
        for (String[] entry : list) {
            // Mirrors the load format; an empty list is saved as an empty string, which loads back
            // as no entries.
            if (sb.length() > 0) sb.append("|||");
            sb.append(entry[0]).append(":::").append(entry[1]);
        }
        context.getSharedPreferences(PREFS_EXPIRY, Context.MODE_PRIVATE)
                .edit().putString(KEY_TRACKED, sb.toString()).apply();
    }

    private static void recordFirstSeen(Context context, String fileName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_BACKUP, Context.MODE_PRIVATE);
        // Only the first call for a name stores a time, so backing up the same name again never
        // extends its life.
        if (!prefs.contains(fileName)) {
            prefs.edit().putLong(fileName, System.currentTimeMillis()).apply();
        }
    }

    private static List<Status> listBackupFiles(Context context, boolean videos) {
        List<Status> res = new ArrayList<>();
        if (context == null) return res;
        File dir = getBackupDir(context);
        if (!dir.exists()) return res;
        File[] files = dir.listFiles();
        if (files == null) return res;
        for (File f : files) {
            if (!f.isFile()) continue;
            // Lowercased so extensions match in any case; files that match neither list are never
            // returned.
            String name  = f.getName().toLowerCase();
            boolean isVid = name.endsWith(".mp4") || name.endsWith(".mov")
                    || name.endsWith(".3gp");
            boolean isImg = name.endsWith(".jpg") || name.endsWith(".jpeg")
                    || name.endsWith(".png");
            if ((videos && isVid) || (!videos && isImg))
                res.add(new Status(f, f.getName(), f.getAbsolutePath()));
        }
        return res;
    }

    private static void pipe(InputStream in, FileOutputStream out) throws IOException {
        // Copies in 8 KB chunks until read() signals the end; both streams are closed by the
        // callers' try-with-resources.
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
    }
}
