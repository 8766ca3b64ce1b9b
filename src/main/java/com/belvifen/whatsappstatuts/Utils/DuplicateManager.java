/*
 * Finds byte-identical media among the files the app has saved in its two folders, and deletes the
 * extra copies. It can also tell a caller whether a given file is already saved there.
 * listAppMedia gathers the entries through MediaStore on Android 10 and later, or by listing the
 * directories on older versions. isAlreadySaved and cleanDuplicates both compare sizes first and
 * compute an MD5 only for same-size candidates. cleanDuplicates scans on a worker thread and then
 * posts a confirmation dialog to the main thread; confirming passes the copies it found to
 * deleteEntries, which removes them on another worker and reports the counts in a toast.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Gère la détection des doublons parmi les statuts déjà enregistrés.
 *
 * Un doublon = deux fichiers au contenu binaire identique (même taille
 * ET même empreinte MD5).
 * Dans un cas de doublon, on conserve le fichier le plus ancien et
 * on supprime les copies.
 */
public class DuplicateManager {

    // ================================================================
    // Calcule l'empreinte MD5 d'un flux (fermé par l'appelant)
    // ================================================================
    private static String md5(InputStream in) throws Exception {
        // Reads the stream in 8 KB chunks until read reports end of stream, so memory use stays
        // flat even for large videos. The 16-byte digest becomes 32 lowercase hex characters, two
        // per byte.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Empreinte d'un fichier (null si illisible). */
    public static String hashOf(File file) {
        // Any open or read error, including a missing file, is caught and turns into null, which
        // callers treat as no match and skip.
        try (InputStream in = new FileInputStream(file)) {
            return md5(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Empreinte d'un média identifié par son URI MediaStore (null si illisible). */
    public static String hashOf(Context context, Uri uri) {
        // Same null-on-error contract as the File variant, but the stream is opened through the
        // ContentResolver, so a content URI is enough and no file path is needed.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return md5(in);
        } catch (Exception e) {
            return null;
        }
    }

    // ================================================================
    // Énumère les médias enregistrés dans "DCIM/WhatsApp Statut" et
    // "Download/Tous status" (fichiers WhatsApp non inclus).
    // ================================================================
    private static class MediaEntry {
        /**
         * Only one of file and uri is set on each entry: uri on the MediaStore path and file on
         * the directory path. Hashing and deletion branch on which one is null. date is in seconds
         * on both paths.
         */
        File file; Uri uri; long date; long size;
    }

    private static List<MediaEntry> listAppMedia(Context context) {
        List<MediaEntry> result = new ArrayList<>();
        String[] folders = {Environment.DIRECTORY_DCIM + "/WhatsApp Statut",
                Environment.DIRECTORY_DOWNLOADS + "/" + TousStatusManager.FOLDER_NAME};
        // From Android 10 (API 29) the folders are queried through MediaStore by RELATIVE_PATH;
        // older versions list the directories under external storage directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            // Only the primary external volume is searched.
            Uri collection = MediaStore.Files.getContentUri("external_primary");
            for (String folder : folders) {
                // The folder, with or without its closing "/", and its subfolders; "DCIM/WhatsApp
                // Statut2/" doesn't match.
                String path = folder + "/%";
                try (Cursor c = resolver.query(collection,
                        new String[]{MediaStore.Files.FileColumns._ID,
                                MediaStore.Files.FileColumns.SIZE,
                                MediaStore.Files.FileColumns.DATE_ADDED},
                        MediaStore.Files.FileColumns.RELATIVE_PATH + " = ? OR "
                                + MediaStore.Files.FileColumns.RELATIVE_PATH + " LIKE ?",
                        new String[]{folder, path}, null)) {
                    // A null cursor skips that folder instead of failing the whole scan.
                    if (c == null) continue;
                    while (c.moveToNext()) {
                        MediaEntry e = new MediaEntry();
                        // The content URI is rebuilt by appending the row _ID to the collection
                        // URI, so id 42 gives the collection URI followed by "/42". Indexes 0, 1
                        // and 2 follow the order of the projection above.
                        e.uri  = Uri.withAppendedPath(collection, String.valueOf(c.getLong(0)));
                        e.size = c.getLong(1);
                        // DATE_ADDED is in seconds, which is why the legacy branch divides
                        // lastModified milliseconds by 1000: ages from both paths then compare on
                        // one scale.
                        e.date = c.getLong(2);
                        result.add(e);
                    }
                }
            }
        } else {
            for (String folder : folders) {
                File dir = new File(Environment.getExternalStorageDirectory(), folder);
                File[] files = dir.listFiles();
                // listFiles returns null when the directory is missing or unreadable, and that
                // folder is then skipped.
                if (files == null) continue;
                for (File f : files) {
                    // Only direct child files are taken and subdirectories are skipped, whereas
                    // the MediaStore query also matches subfolders.
                    if (!f.isFile()) continue;
                    MediaEntry e = new MediaEntry();
                    e.file = f;
                    e.size = f.length();
                    e.date = f.lastModified() / 1000L;
                    result.add(e);
                }
            }
        }
        return result;
    }

    /**
     * Un statut identique (même taille + même MD5) existe-t-il déjà
     * dans l'un des dossiers de l'application ?
     */
    public static boolean isAlreadySaved(Context context, String md5, long size) {
        // A null hash (an unreadable source) can never match, so the method returns false at once.
        if (md5 == null) return false;
        for (MediaEntry e : listAppMedia(context)) {
            // Sizes are checked first so that only same-size files are read and hashed; the first
            // hash match ends the scan.
            if (e.size != size) continue;
            String existing = (e.file != null) ? hashOf(e.file) : hashOf(context, e.uri);
            if (md5.equals(existing)) return true;
        }
        return false;
    }

    // ================================================================
    // Analyse les doublons et propose leur suppression à l'utilisateur
    // ================================================================
    public static void cleanDuplicates(Activity activity) {
        // Not cancelable, so the user cannot dismiss it while the worker runs; it is dismissed
        // only from the callback posted to the main thread.
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Analyse des doublons...");
        progress.setCancelable(false);
        progress.show();

        // Dialogs and toasts must be shown on the main thread, so the worker posts its results
        // through this handler.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        java.util.concurrent.ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            List<MediaEntry> entries = listAppMedia(activity);

            // Groupement par taille (pré-filtre rapide)
            Map<Long, List<MediaEntry>> bySize = new HashMap<>();
            for (MediaEntry e : entries) {
                // A file whose size no other file shares cannot have a copy, so grouping by size
                // lets the steps below skip it without reading any bytes.
                if (!bySize.containsKey(e.size)) bySize.put(e.size, new ArrayList<>());
                bySize.get(e.size).add(e);
            }

            // Parmi chaque groupe de même taille :
            // comparaison par MD5 → un seul exemplaire conservé (le plus ancien)
            List<MediaEntry> duplicates = new ArrayList<>();
            long bytesRecoverable = 0;
            for (List<MediaEntry> group : bySize.values()) {
                if (group.size() < 2) continue;
                // For each hash, this map holds the oldest entry seen so far. Example with one
                // hash and dates 100, 50 and 200 in that order: 100 is kept; 50 is older, so 100
                // goes to duplicates and 50 is kept; 200 is newer and goes to duplicates. The
                // result keeps 50 and deletes 100 and 200. With equal dates, the entry that came
                // first is kept.
                Map<String, MediaEntry> keep = new HashMap<>();
                for (MediaEntry e : group) {
                    String md5 = (e.file != null) ? hashOf(e.file) : hashOf(activity, e.uri);
                    // Unreadable files are left out of the comparison, so they are neither kept
                    // nor deleted.
                    if (md5 == null) continue;
                    MediaEntry existing = keep.get(md5);
                    if (existing == null) {
                        keep.put(md5, e);
                    } else if (e.date < existing.date) {
                        duplicates.add(existing);
                        bytesRecoverable += existing.size;
                        keep.put(md5, e);
                    } else {
                        duplicates.add(e);
                        bytesRecoverable += e.size;
                    }
                }
            }

            // Copied into a final local because the lambda below cannot capture the reassigned
            // accumulator.
            final long finalBytes = bytesRecoverable;
            mainHandler.post(() -> {
                progress.dismiss();
                if (duplicates.isEmpty()) {
                    Toast.makeText(activity, "✓ Aucun doublon trouvé", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Doublons trouvés")
                        .setMessage(duplicates.size() + " fichier(s) en double ("
                                + TousStatusManager.formatSize(finalBytes) + " récupérables).\n"
                                + "Un seul exemplaire sera conservé (le plus ancien).")
                        .setPositiveButton("Supprimer", (d, w) -> deleteEntries(activity, duplicates))
                        .setNegativeButton("Annuler", null)
                        .show();
            });
        });
        // shutdown lets the queued scan finish and then ends the thread; no further task is
        // accepted.
        worker.shutdown();
    }

    private static void deleteEntries(Activity activity, List<MediaEntry> entries) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Suppression des doublons...");
        progress.setCancelable(false);
        progress.show();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        java.util.concurrent.ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            int deleted = 0;
            int failed  = 0;
            for (MediaEntry e : entries) {
                try {
                    if (e.file == null) {
                        // On the URI path, the row count returned by delete is added to the total.
                        // On the File path, a true result counts as one deletion and false counts
                        // as a failure.
                        deleted += activity.getContentResolver().delete(e.uri, null, null);
                    } else if (e.file.delete()) {
                        deleted++;
                    } else {
                        failed++;
                    }
                } catch (SecurityException ex) {
                    // Suppression refusée par le système
                    failed++;
                }
            }
            final int finalDeleted = deleted;
            final int finalFailed  = failed;
            mainHandler.post(() -> {
                progress.dismiss();
                String msg = "✓ " + finalDeleted + " doublon(s) supprimé(s)";
                if (finalFailed > 0) {
                    msg += "\n" + finalFailed + " non supprimables (via la galerie)";
                }
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            });
        });
        worker.shutdown();
    }
}
