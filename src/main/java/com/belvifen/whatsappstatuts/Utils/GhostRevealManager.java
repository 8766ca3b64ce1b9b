/*
 * Collects image and video Status entries from the status folder on one background thread and
 * posts them, newest first, to the callback on the main thread. It skips `.nomedia` and every name
 * that ExclusionTracker reports. loadAll tries sources in this order: Common's direct path when
 * that is enabled and the folder exists, then on Android 10+ the persisted SAF tree URI, then
 * Common.getStatusDirectory(). scanDirect and scanSAF fill the same two lists by file extension.
 * sortAndDeliver then sorts both lists and makes a single main-thread post. A scan that starts
 * ends by posting either onResult or onError, never both.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import com.belvifen.whatsappstatuts.Models.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GhostRevealManager
 * ------------------
 * Scanne le dossier Statuts de WhatsApp en ignorant les fichiers signalés
 * par ExclusionTracker, puis renvoie images et vidéos triées par date.
 */
public final class GhostRevealManager {

    /**
     * Static-only helper, so no instance is ever created.
     */
    private GhostRevealManager() {
    }

    /**
     * Both methods run on the main thread, because loadAll posts every callback through a
     * main-looper Handler.
     */
    public interface Callback {
        void onResult(List<Status> images, List<Status> videos);

        void onError(String message);
    }

    /**
     * Returns at once and does the work on a worker thread. A null context or callback makes the
     * call a silent no-op, with no callback at all.
     */
    public static void loadAll(Context context, Callback callback) {
        if (context == null || callback == null) return;

        // The worker reads prefs and exclusions through the application context, not through the
        // context that was passed in.
        Context appCtx = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        // Each call gets its own single-thread executor. shutdown() right after execute() still
        // lets the queued scan run, then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            try {
                ArrayList<Status> images = new ArrayList<>();
                ArrayList<Status> videos = new ArrayList<>();

                // ── Chemin direct ──
                if (Common.usesDirectPath(appCtx)) {
                    // If this directory is missing, control falls through to the SAF or legacy
                    // branch instead of reporting an error.
                    File dir = new File(Common.getDirectPath(appCtx));
                    if (dir.exists()) {
                        scanDirect(dir, appCtx, images, videos);
                        sortAndDeliver(images, videos, appCtx, main, callback);
                        // Returning here keeps the later branches from delivering a second result.
                        return;
                    }
                }

                // ── Android 10+ : SAF ──────────────────────────────────────
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10+ a missing persisted URI is an error. The legacy directory is
                    // not tried as a fallback.
                    Uri savedUri = Common.getPersistedStatusUri(appCtx);
                    if (savedUri == null) {
                        main.post(() -> callback.onError("Dossier WhatsApp non configuré."));
                        return;
                    }
                    // If the tree URI cannot be opened, scanSAF adds nothing, so the caller gets
                    // an empty onResult rather than onError.
                    scanSAF(savedUri, appCtx, images, videos);
                    sortAndDeliver(images, videos, appCtx, main, callback);
                    return;
                }

                // ── Android < 10 : chemin direct classique ─────────────────
                File statusFolder = Common.getStatusDirectory();
                // Pre-Android 10 only. Here a missing folder is reported, while an unreadable but
                // existing one gives empty lists.
                if (statusFolder.exists()) {
                    scanDirect(statusFolder, appCtx, images, videos);
                    sortAndDeliver(images, videos, appCtx, main, callback);
                } else {
                    main.post(() -> callback.onError("Dossier .Statuses introuvable."));
                }

            } catch (Exception e) {
                // Any Exception from scanning or sorting ends up here. A null message yields the
                // text "Erreur : null".
                main.post(() -> callback.onError("Erreur : " + e.getMessage()));
            }
        });
        executor.shutdown();
    }

    // ────────────────────────────────────────────────────────────────────────
    // Scan direct — sans les fichiers exclus
    // ────────────────────────────────────────────────────────────────────────

    private static void scanDirect(File folder, Context ctx,
                                   List<Status> images, List<Status> videos) {
        // listFiles() returns null when the path is not a readable directory, and that case is
        // treated as an empty folder.
        File[] files = folder.listFiles();
        if (files == null) return;

        for (File file : files) {
            // Lowercased once so the extension tests ignore case: "A.JPG" counts as an image.
            // Exclusions, however, are checked against the original-case name.
            String lower = file.getName().toLowerCase();
            if (lower.equals(".nomedia")) continue;

            if (ExclusionTracker.isExcluded(ctx, file.getName())) continue;

            Status status = new Status(file, file.getName(), file.getAbsolutePath());

            // Only `.mp4`, `.jpg` and `.png` are kept. A `.jpeg` or `.gif` file is built into a
            // Status and then dropped.
            if (lower.endsWith(".mp4")) videos.add(status);
            else if (lower.endsWith(".jpg") || lower.endsWith(".png")) images.add(status);
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Scan SAF — sans les fichiers exclus
    // ────────────────────────────────────────────────────────────────────────

    private static void scanSAF(Uri folderUri, Context ctx,
                                List<Status> images, List<Status> videos) {
        DocumentFile dir = DocumentFile.fromTreeUri(ctx, folderUri);
        if (dir == null) return;

        for (DocumentFile file : dir.listFiles()) {
            String name = file.getName();
            // DocumentFile can report no name; such entries cannot be classified and are skipped.
            if (name == null) continue;

            String lower = name.toLowerCase();
            if (lower.equals(".nomedia")) continue;

            if (ExclusionTracker.isExcluded(ctx, name)) continue;

            Status status = new Status(file);

            if (lower.endsWith(".mp4")) videos.add(status);
            else if (lower.endsWith(".jpg") || lower.endsWith(".png")) images.add(status);
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Tri par date décroissante + callback UI
    // ────────────────────────────────────────────────────────────────────────

    private static void sortAndDeliver(List<Status> images,
                                       List<Status> videos,
                                       Context ctx,
                                       Handler main,
                                       Callback callback) {
        // Sorting happens on the worker thread, so the main thread receives ready lists. The same
        // list objects are handed over, not copies.
        sort(images, ctx);
        sort(videos, ctx);
        main.post(() -> callback.onResult(images, videos));
    }

    private static void sort(List<Status> list, Context ctx) {
        Collections.sort(list, (a, b) -> {
            // The timestamp comes from the DocumentFile when isApi30() is true and from the File
            // otherwise.
            long dA = a.isApi30() ? a.getDocumentFile().lastModified() : a.getFile().lastModified();
            long dB = b.isApi30() ? b.getDocumentFile().lastModified() : b.getFile().lastModified();
            // Arguments are reversed for descending order: with a=1000 and b=2000, compare(2000,
            // 1000) is positive, so b comes first. Collections.sort is stable, so equal times keep
            // their scan order.
            return Long.compare(dB, dA);
        });
    }
}
