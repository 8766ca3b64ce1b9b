/*
 * Copies selected statuses into app-private storage and records their paths in a Studio folder
 * list, which is kept as a JSON array in the "StudioPrefs" preferences. show lists the existing
 * folders plus a "new folder" entry. Picking an entry leads, directly or through askNewFolderName,
 * to export. export copies the files on a background thread and skips videos longer than 90 s.
 * Back on the main thread it calls writeFolder to append the paths to the chosen folder or to
 * create a new one. nameOf, durationMs and copy read each Status through its DocumentFile URI or
 * its File, depending on isApi30.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belvifen.whatsappstatuts.Fragments.StatusStudioFragment;
import com.belvifen.whatsappstatuts.Models.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Export de statuts vers le Studio : choix ou création d'un dossier, copie des
 * fichiers, vidéos limitées à 1 min 30.
 */
public final class StudioExport {

    /** Durée maximale exportable (1 min 30). */
    private static final long MAX_VIDEO_MS = 90_000L;

    /**
     * Holds the folder list as a JSON array string under KEY_FOLDERS. Each object has id, name,
     * repeat, expirationTimeMs and images, as writeFolder creates them.
     */
    public static final String STUDIO_PREFS = "StudioPrefs";
    public static final String KEY_FOLDERS  = "folders_data";

    private StudioExport() {}

    /** Le Studio statut est-il accessible ? (épinglé au menu OU dans les raccourcis dock). */
    public static boolean isStudioActive(Context ctx) {
        // Shortcut 1 defaults to another fragment, so it counts only when explicitly set. Shortcut
        // 2 defaults to the Studio, so an active subscription with nothing stored for shortcut 2
        // returns true.
        SharedPreferences p = ExpirySettings.prefs(ctx);
        if ("studio_statut".equals(p.getString("fragment_shortcut_1", "statuts_enregistres"))) {
            return true;
        }
        return SubscriptionManager.isActive(ctx)
                && "studio_statut".equals(p.getString("fragment_shortcut_2", "studio_statut"));
    }

    /** Tout le processus UI : choix du dossier → copie → toast → callback. */
    public static void show(Activity activity, List<Status> statuses, Runnable onDone) {
        if (activity == null || activity.isFinishing() || statuses == null || statuses.isEmpty()) return;

        List<JSONObject> folders = readFolders(activity);
        List<String> items = new ArrayList<>();
        // Index 0 is reserved for creating a folder, so the folder at list index i is shown at
        // which = i + 1.
        items.add("＋  Nouveau dossier");
        for (JSONObject f : folders) {
            int count = f.optJSONArray("images") != null ? f.optJSONArray("images").length() : 0;
            items.add(f.optString("name", "Dossier") + "  (" + count + ")");
        }

        new AlertDialog.Builder(activity)
                .setTitle("Exporter " + statuses.size() + " statut(s) vers le Studio")
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) {
                        askNewFolderName(activity, statuses, onDone);
                    } else {
                        // Uses the folders snapshot read when the dialog was built, so the index
                        // stays aligned with the labels shown.
                        export(activity, statuses, folders.get(which - 1).optLong("id", -1L), null, onDone);
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    // ── Création d'un nouveau dossier ──────────────────────────────────────────

    private static void askNewFolderName(Activity activity, List<Status> statuses, Runnable onDone) {
        final EditText edit = new EditText(activity);
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        edit.setHint("Nom (ex: Mon Statut)");
        FrameLayout wrap = new FrameLayout(activity);
        // 20 dp converted to pixels: at density 2.0 that is 40 px on the sides and 20 px on top.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(edit);

        new AlertDialog.Builder(activity)
                .setTitle("Nouveau dossier Studio")
                .setView(wrap)
                .setPositiveButton("Créer", (d, w) -> {
                    String name = edit.getText().toString().trim();
                    // The default name follows the current folder count: with 3 folders it becomes
                    // "Dossier 4".
                    if (name.isEmpty()) name = "Dossier " + (readFolders(activity).size() + 1);
                    // -1 = signaler qu'il faut CRÉER le dossier avant d'y ajouter les fichiers
                    export(activity, statuses, -1L, name, onDone);
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    // ── Copie des fichiers (thread de fond) ────────────────────────────────────

    private static void export(Activity activity, List<Status> statuses, long folderId,
                               String newFolderName, Runnable onDone) {
        // The application context is used for all later work and toasts, so none of it needs the
        // Activity once the dialog is gone.
        final Context app = activity.getApplicationContext();
        // Copying the list means later changes by the caller don't affect the background loop.
        final List<Status> work = new ArrayList<>(statuses);
        Toast.makeText(activity, "Export vers le Studio…", Toast.LENGTH_SHORT).show();

        // A single-thread executor runs one task. Calling shutdown right after submitting lets
        // that task finish and then the thread ends.
        java.util.concurrent.ExecutorService export = Executors.newSingleThreadExecutor();
        export.execute(() -> {
            List<String> copied = new ArrayList<>();
            int skippedTooLong = 0;
            File dir = new File(app.getFilesDir(), "studio_export");
            if (!dir.exists()) dir.mkdirs();

            for (Status s : work) {
                try {
                    String name = nameOf(s);
                    // Statuses with no readable name are skipped.
                    if (name.isEmpty()) continue;
                    // durationMs returns 0 when the length can't be read, so such videos are
                    // exported rather than skipped.
                    if (s.isVideo() && durationMs(app, s) > MAX_VIDEO_MS) { skippedTooLong++; continue; }
                    // Adding copied.size() keeps names distinct within one batch even in the same
                    // millisecond, e.g. "<millis>_2_clip.mp4" for the third file copied.
                    File d = new File(dir, System.currentTimeMillis() + "_" + copied.size() + "_" + name);
                    if (copy(app, s, d)) copied.add(d.getAbsolutePath());
                } catch (Exception ignored) {}
            }

            // Copied into a final local so the main-thread lambda can read it.
            final int skipped = skippedTooLong;
            // Results are posted to the main looper, so the toasts, the preference commit and the
            // callbacks all run on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // With nothing copied, the message tells skipped-too-long apart from plain
                // failure, and the folder is left untouched.
                if (copied.isEmpty()) {
                    Toast.makeText(app, skipped > 0
                            ? "Vidéos de plus de 1 min 30 : non exportées."
                            : "Export impossible.", Toast.LENGTH_LONG).show();
                    return;
                }
                boolean ok = writeFolder(app, folderId, newFolderName, copied);
                if (!ok) {
                    Toast.makeText(app, "Dossier Studio introuvable.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The Studio screen is reloaded only after the folder data is committed.
                StatusStudioFragment.reloadIfAlive();
                Toast.makeText(app, copied.size() + " statut(s) ajouté(s) au Studio"
                        + (skipped > 0 ? " (" + skipped + " vidéo(s) trop longue(s) ignorée(s))" : ""),
                        Toast.LENGTH_LONG).show();
                // onDone runs only when files were copied and written to a folder.
                if (onDone != null) onDone.run();
            });
        });
        export.shutdown();
    }

    // ── Écriture du dossier dans StudioPrefs ──────────────────────────────────

    public static List<JSONObject> readFolders(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        // If the stored string isn't valid JSON, the list comes back empty. A non-object element
        // stops the loop and returns the objects read so far.
        try {
            JSONArray arr = new JSONArray(ctx.getSharedPreferences(STUDIO_PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_FOLDERS, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Ajoute les fichiers au dossier {@code folderId}, ou crée un nouveau dossier nommé
     * {@code newFolderName} si {@code folderId} est négatif. Écriture SYNCHRONE (commit).
     * @return true si les données ont bien été écrites.
     */
    private static boolean writeFolder(Context ctx, long folderId, String newFolderName,
                                       List<String> paths) {
        try {
            List<JSONObject> folders = readFolders(ctx);
            JSONObject target = null;
            // The -2 default means folders without an id never match a non-negative folderId.
            if (folderId >= 0) {
                for (JSONObject f : folders) {
                    if (f.optLong("id", -2) == folderId) { target = f; break; }
                }
                if (target == null) return false; // dossier introuvable
            } else {
                // Création d'un nouveau dossier
                target = new JSONObject();
                // The new folder's id is the current time in milliseconds.
                target.put("id", System.currentTimeMillis());
                target.put("name", newFolderName);
                target.put("repeat", false);
                target.put("expirationTimeMs", 0L);
                target.put("images", new JSONArray());
                folders.add(target);
            }
            // Covers existing folders that lack an images array.
            JSONArray imgs = target.optJSONArray("images");
            if (imgs == null) { imgs = new JSONArray(); target.put("images", imgs); }
            for (String p : paths) imgs.put(p);

            // The whole array is rebuilt from the list, so a newly created folder is included.
            JSONArray out = new JSONArray();
            for (JSONObject f : folders) out.put(f);
            // commit() writes synchronously and returns whether the write succeeded, which becomes
            // the result.
            return ctx.getSharedPreferences(STUDIO_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_FOLDERS, out.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    // ── Lecture du statut (API 30+ → DocumentFile, sinon File) ────────────────

    private static String nameOf(Status s) {
        // Returns "" when no name is available; export treats that as a status to skip.
        if (s.isApi30()) {
            return (s.getDocumentFile() != null && s.getDocumentFile().getName() != null)
                    ? s.getDocumentFile().getName() : "";
        }
        return (s.getFile() != null) ? s.getFile().getName() : "";
    }

    private static long durationMs(Context ctx, Status s) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // A missing DocumentFile or File throws here, which lands in the catch and gives 0.
            if (s.isApi30()) mmr.setDataSource(ctx, s.getDocumentFile().getUri());
            else mmr.setDataSource(s.getFile().getAbsolutePath());
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a decimal string in milliseconds.
            return d != null ? Long.parseLong(d) : 0L;
        } catch (Exception e) {
            return 0L; // on n'exclut pas à tort une vidéo qu'on n'a pas pu lire
        } finally {
            // The retriever is released on every path, including failures.
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    private static boolean copy(Context ctx, Status s, File dest) {
        // Try-with-resources closes both streams on success and on error.
        try (InputStream in = s.isApi30()
                ? ctx.getContentResolver().openInputStream(s.getDocumentFile().getUri())
                : new FileInputStream(s.getFile());
             FileOutputStream out = new FileOutputStream(dest)) {
            if (in == null) return false;
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            // A partly written copy is deleted, so a failure leaves no truncated file behind.
            dest.delete();
            return false;
        }
    }
}
