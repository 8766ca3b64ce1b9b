/*
 * Copies status images and .mp4 videos into a "Tous status" subfolder of the public Downloads
 * directory, and deletes them again, with every dialog built in code. A single save goes through
 * saveSingleStatus. A bulk save runs scanStatuses on a worker thread, then buildChoiceDialog on
 * the main thread, then an optional interstitial, then downloadAll, which copies each item through
 * saveToTousStatus while a cancellable progress dialog updates. On Android 10+ files are written
 * through MediaStore under a pending flag; older versions write the file directly and request a
 * media scan. DownloadTracker records saved names and is checked to skip items. Each background
 * job gets its own single-thread executor and posts UI work back through a main-looper Handler.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.belvifen.whatsappstatuts.MainActivity;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

public class TousStatusManager {

    /**
     * Used as the File subfolder, as the MediaStore RELATIVE_PATH suffix and as the LIKE prefix in
     * cleaning, so changing it leaves earlier saves outside both the skip checks and the cleanup.
     */
    public static final String FOLDER_NAME = "Tous status";

    /**
     * Multiplies by display density and truncates toward zero; for example density 2.75 and 28 dp
     * gives 77 px.
     */
    private static int dp(Context c, int dp) {
        return (int)(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds and shows an untitled spinner dialog and returns it already showing; the caller must
     * dismiss it on the main thread.
     */
    private static Dialog showElegantLoading(Activity activity, String message) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot close it, so it stays up until the background
        // job finishes and dismisses it.
        dialog.setCancelable(false);

        // Layout principal
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 32), dp(activity, 32), dp(activity, 32), dp(activity, 32));
        layout.setGravity(Gravity.CENTER);

        // Style arrière-plan arrondi
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E293B"));
        bg.setCornerRadius(dp(activity, 28));
        layout.setBackground(bg);

        // Spinner natif mais stylisé couleur Teal
        ProgressBar pb = new ProgressBar(activity);
        pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#14B8A6"), android.graphics.PorterDuff.Mode.SRC_IN);
        layout.addView(pb);

        // Texte d'attente
        TextView tv = new TextView(activity);
        tv.setText(message);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(16);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setPadding(0, dp(activity, 16), 0, 0);
        layout.addView(tv);

        dialog.setContentView(layout);
        // getWindow() may be null; a transparent window background lets the rounded corners of the
        // layout show instead of a square frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        return dialog;
    }
    /**
     * onSuccess is posted to the main thread once saveSingleStatus returns. Because that method
     * catches its own exceptions, the callback also runs after a failed copy. Each call creates a
     * new executor.
     */
    public static void saveSingleStatusAsync(Context context, Status status, Runnable onSuccess) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            saveSingleStatus(context, status);
            if (onSuccess != null) {
                new Handler(Looper.getMainLooper()).post(onSuccess);
            }
        });
    }

    /**
     * Name and size come from the DocumentFile when status.isApi30() is true and from the File
     * otherwise. Failures are logged, not thrown, and the name is passed to DownloadTracker only
     * after a successful copy or when an identical-size file already exists.
     */
    public static void saveSingleStatus(Context context, Status status) {
        String name;
        if (status.isApi30()) {
            name = status.getDocumentFile().getName();
        } else {
            name = status.getFile().getName();
        }

        long size = status.isApi30() ? status.getDocumentFile().length() : status.getFile().length();
        // The suffix test is case-sensitive: "CLIP.MP4" is not treated as a video and gets the
        // image/jpeg MIME type below.
        boolean isVideo = name.endsWith(".mp4");

        File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER_NAME);

        File destFile = new File(downloadDir, name);
        // Only byte length is compared. A same-named file of the same size is taken as already
        // saved and marked without copying; any size difference falls through to a fresh copy.
        if (destFile.exists() && destFile.length() == size) {
            DownloadTracker.markDownloaded(context, name);
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER_NAME);
                // While IS_PENDING is 1, other apps do not see the new entry; the flag is cleared
                // only after every byte has been written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                // The Downloads collection on the primary external volume is the target, with
                // RELATIVE_PATH placing the entry in the subfolder.
                Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                        (isVideo ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));

                // Gives video/mp4 for .mp4, image/png for a case-insensitive .png suffix, and
                // image/jpeg for everything else, which covers .jpg and .jpeg.
                values.put(MediaStore.MediaColumns.MIME_TYPE, isVideo ? "video/mp4"
                        : name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");

                Uri uri = context.getContentResolver().insert(collection, values);
                if (uri != null) {
                    // The try-with-resources closes both streams before the pending flag is
                    // cleared, so the entry becomes visible only once the output is flushed and
                    // closed.
                    try (InputStream in = status.isApi30()
                                 ? context.getContentResolver().openInputStream(status.getDocumentFile().getUri())
                                 : new FileInputStream(status.getFile());
                         OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                        IOUtils.copy(in, out);
                    }
                    // The values are cleared so the update changes only IS_PENDING and does not
                    // resend the name, path or MIME type.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    context.getContentResolver().update(uri, values, null, null);
                } else {
                    // A refused insert writes nothing, so the status is not marked downloaded.
                    throw new java.io.IOException("MediaStore insert refused: " + name);
                }
            } else {
                // The result of mkdirs is not checked. If the folder is still missing, opening the
                // FileOutputStream throws and the catch below logs it.
                if (!downloadDir.exists()) downloadDir.mkdirs();
                try (InputStream in = status.isApi30()
                             ? context.getContentResolver().openInputStream(status.getDocumentFile().getUri())
                             : new FileInputStream(status.getFile());
                     OutputStream out = new FileOutputStream(destFile)) {
                    IOUtils.copy(in, out);
                }
                // Asks the media scanner to index the new file so gallery apps list it; no
                // completion callback is used.
                MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, null, null);
            }
            // Reached only when no exception was thrown on either branch.
            DownloadTracker.markDownloaded(context, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ─────────────────────────────────────────────────────────
    // POINT D'ENTRÉE PRINCIPAL
    // ─────────────────────────────────────────────────────────
    public static void showDownloadAllDialog(Activity activity) {
        // Must be called on the main thread because it shows a dialog right away. The scan and
        // size totals run on a worker, and the result is posted back.
        Dialog loadingDialog = showElegantLoading(activity, "Calcul en cours...");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // scanStatuses does directory and DocumentFile I/O, so it stays off the main thread.
            List<MediaItem> allStatuses = scanStatuses(activity);

            List<MediaItem> toDownload = new ArrayList<>();
            File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER_NAME);
            int alreadyDownloadedCount = 0;
            for (MediaItem item : allStatuses) {
                File destFile = new File(downloadDir, item.name);
                // Either test alone skips the item. For example, a file deleted from the folder is
                // still skipped if DownloadTracker still records its name.
                if ((destFile.exists() && destFile.length() == item.size) || DownloadTracker.isDownloaded(activity, item.name)) {
                    alreadyDownloadedCount++;
                } else {
                    toDownload.add(item);
                }
            }

            long totalImagesSize  = 0;
            long totalVideosSize  = 0;
            int  imageCount       = 0;
            int  videoCount       = 0;

            // Sums sizes and counts per type, but only for items not yet saved, so the dialog
            // shows what the download would add.
            for (MediaItem item : toDownload) {
                if (item.isVideo) { totalVideosSize += item.size; videoCount++; }
                else              { totalImagesSize += item.size; imageCount++; }
            }

            // Free bytes on the external storage root, compared later with the selected total.
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availableSpace = stat.getAvailableBytes();

            // Copies into finals because the posted lambda can capture only effectively final
            // locals.
            final int finalVideoCount = videoCount;
            final long finalVideoSize = totalVideosSize;
            final int finalImageCount = imageCount;
            final long finalImageSize = totalImagesSize;
            final long finalAvailableSpace = availableSpace;
            final int finalAlreadyDownloadedCount = alreadyDownloadedCount;

            // Back on the main thread the loading dialog is dismissed first, whichever outcome
            // follows; isShowing guards against dismissing it twice.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();

                if (allStatuses.isEmpty()) {
                    Toast.makeText(activity, "Aucun statut trouvé.", Toast.LENGTH_LONG).show();
                    return;
                }

                if (toDownload.isEmpty()) {
                    Toast.makeText(activity, "✓ Tout est déjà téléchargé (" + finalAlreadyDownloadedCount + " statut(s))", Toast.LENGTH_LONG).show();
                    return;
                }

                buildChoiceDialog(activity, toDownload,
                        finalImageCount, finalImageSize, finalVideoCount, finalVideoSize, finalAvailableSpace, finalAlreadyDownloadedCount);
            });
        });
    }

    /**
     * Shows a bottom sheet with one checkbox per type. Sizes are precomputed, so toggling only
     * re-adds two numbers. The confirm handler filters allItems by the ticked types and starts
     * downloadAll, either directly or from the interstitial callback.
     */
    private static void buildChoiceDialog(Activity        activity,
                          List<MediaItem> allItems,
                          int             imageCount,  long imageSize,
                          int             videoCount,  long videoSize,
                          long            availableSpace,
                          int             alreadyDownloaded) {

        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.BottomSheetTheme);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24));

        // background dark
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.parseColor("#1E293B")); // Slate dark
        // Eight values, as x/y pairs for top-left, top-right, bottom-right and bottom-left; only
        // the top corners are rounded, so the sheet sits flush at the bottom.
        bg.setCornerRadii(new float[]{dp(activity,28), dp(activity,28), dp(activity,28), dp(activity,28), 0, 0, 0, 0});
        root.setBackground(bg);

        // Titre avec couleur accent
        TextView title = new TextView(activity);
        title.setText("Tout Télécharger");
        title.setTextSize(20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(Color.parseColor("#14B8A6")); // Accent Teal
        title.setPadding(0, 0, 0, dp(activity, 20));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // Checkbox thème sombre
        ColorStateList tint = ColorStateList.valueOf(Color.parseColor("#14B8A6"));

        CheckBox cbImages = new CheckBox(activity);
        cbImages.setText(" Images (" + imageCount + ")  —  " + formatSize(imageSize));
        cbImages.setTextColor(Color.WHITE);
        cbImages.setTextSize(16);
        cbImages.setButtonTintList(tint);
        // A type with no pending items starts unchecked and disabled and cannot be ticked. With 3
        // images and 0 videos, only the image box is active.
        cbImages.setChecked(imageCount > 0);
        cbImages.setEnabled(imageCount > 0);
        cbImages.setPadding(dp(activity, 8), dp(activity, 8), 0, dp(activity, 8));

        CheckBox cbVideos = new CheckBox(activity);
        cbVideos.setText(" Vidéos (" + videoCount + ")  —  " + formatSize(videoSize));
        cbVideos.setTextColor(Color.WHITE);
        cbVideos.setTextSize(16);
        cbVideos.setButtonTintList(tint);
        cbVideos.setChecked(videoCount > 0);
        cbVideos.setEnabled(videoCount > 0);
        cbVideos.setPadding(dp(activity, 8), dp(activity, 8), 0, dp(activity, 12));

        root.addView(cbImages);
        root.addView(cbVideos);

        // Ligne séparatrice sombre
        View divider = new View(activity);
        divider.setBackgroundColor(Color.parseColor("#1AFFFFFF")); // Blanc très transparent
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 1)));
        root.addView(divider);

        // Espace de stockage dynamique
        TextView tvTotalSelected = new TextView(activity);
        tvTotalSelected.setTextColor(Color.WHITE);
        tvTotalSelected.setTextSize(15);
        tvTotalSelected.setTypeface(null, android.graphics.Typeface.BOLD);
        tvTotalSelected.setPadding(0, dp(activity, 12), 0, dp(activity, 4));

        TextView tvSpace = new TextView(activity);
        tvSpace.setTextSize(14);
        tvSpace.setPadding(0, 0, 0, dp(activity, 16));

        // Recomputes the selected total and the space line. Example: images 4 MB ticked, videos 30
        // MB unticked, 20 MB free shows 4 MB in teal; ticking videos gives 34 MB and the red
        // warning.
        Runnable updateUI = () -> {
            boolean selImages = cbImages.isChecked();
            boolean selVideos = cbVideos.isChecked();
            long totalSelected = (selImages ? imageSize : 0) + (selVideos ? videoSize : 0);

            tvTotalSelected.setText("Total sélectionné : " + formatSize(totalSelected));
            if (totalSelected > availableSpace) {
                tvSpace.setText("⚠️ Espace dispo : " + formatSize(availableSpace) + " (INSUFFISANT)");
                tvSpace.setTextColor(Color.parseColor("#EF4444")); // Rouge erreur
            } else {
                tvSpace.setText("Espace dispo : " + formatSize(availableSpace) + " ✓");
                tvSpace.setTextColor(Color.parseColor("#14B8A6")); // Teal success
            }
        };

        // Both listeners recompute on every toggle, and one direct run fills the texts before the
        // sheet is first shown.
        cbImages.setOnCheckedChangeListener((b, c) -> updateUI.run());
        cbVideos.setOnCheckedChangeListener((b, c) -> updateUI.run());
        updateUI.run();

        root.addView(tvTotalSelected);
        root.addView(tvSpace);

        // Affichage dynamique d'un avertissement si l'utilisateur n'a pas payé
        boolean isSubscriber = SubscriptionManager.isActive(activity);
        boolean isAdRemoved = MainActivity.isAdFreeActive(activity);
        if (!isSubscriber && !isAdRemoved) {
            LinearLayout warnBox = new LinearLayout(activity);
            warnBox.setOrientation(LinearLayout.HORIZONTAL);
            warnBox.setGravity(android.view.Gravity.CENTER_VERTICAL);
            warnBox.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 10));

            android.graphics.drawable.GradientDrawable wbg = new android.graphics.drawable.GradientDrawable();
            wbg.setColor(Color.parseColor("#1AF59E0B")); // Amber transparent
            wbg.setCornerRadius(dp(activity, 10));
            warnBox.setBackground(wbg);

            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            wlp.bottomMargin = dp(activity, 16);
            warnBox.setLayoutParams(wlp);

            TextView waIcon = new TextView(activity);
            waIcon.setText("⚠️ Attention : Une publicité sera lancée avant le téléchargement.");
            waIcon.setTextSize(12);
            waIcon.setTextColor(Color.parseColor("#F59E0B")); // Amber text

            warnBox.addView(waIcon);
            root.addView(warnBox);
        }

        // Reports how many items the scan skipped as already saved, so the counts above the
        // divider show only what remains.
        if (alreadyDownloaded > 0) {
            TextView tvSkipped = new TextView(activity);
            tvSkipped.setText("ℹ️ " + alreadyDownloaded + " statut(s) déjà téléchargé(s) ignoré(s).");
            tvSkipped.setTextColor(Color.parseColor("#94A3B8")); // Gris slate
            tvSkipped.setTextSize(12);
            tvSkipped.setPadding(0, 0, 0, dp(activity, 12));
            root.addView(tvSkipped);
        }

        MaterialButton btnConfirm = new MaterialButton(activity);
        btnConfirm.setText("Lancer le téléchargement");
        btnConfirm.setAllCaps(false);
        btnConfirm.setTextColor(Color.parseColor("#111827")); // Texte sombre
        btnConfirm.setBackgroundTintList(tint); // Teal
        btnConfirm.setCornerRadius(dp(activity, 16));
        btnConfirm.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 55)));

        // The space check is repeated here because updateUI only recolours the text and never
        // disables the button.
        btnConfirm.setOnClickListener(v -> {
            boolean dlImages = cbImages.isChecked();
            boolean dlVideos = cbVideos.isChecked();

            if (!dlImages && !dlVideos) {
                Toast.makeText(activity, "Sélectionnez au moins un type", Toast.LENGTH_SHORT).show();
                return;
            }

            long totalSelected = (dlImages ? imageSize : 0) + (dlVideos ? videoSize : 0);
            if (totalSelected > availableSpace) {
                Toast.makeText(activity, "❌ Espace de stockage insuffisant", Toast.LENGTH_LONG).show();
                return;
            }

            // The sheet is dismissed before filtering. The checkbox states were already read into
            // locals, so they stay valid.
            dialog.dismiss();
            List<MediaItem> filtered = new ArrayList<>();
            // Keeps the scan order. A ticked box was enabled, so its count is above zero, and the
            // filtered list is never empty here.
            for (MediaItem item : allItems) {
                if (item.isVideo && dlVideos) filtered.add(item);
                else if (!item.isVideo && dlImages) filtered.add(item);
            }

            // Goes through the interstitial only when the host is MainActivity and the ad-free
            // purchase is not active; the download then starts from the ad's completion callback.
            if (activity instanceof MainActivity && !MainActivity.isAdFreeActive(activity)) {
                ((MainActivity) activity).showInterstitialAd(() -> downloadAll(activity, filtered));
            } else {
                downloadAll(activity, filtered);
            }
        });

        root.addView(btnConfirm);

        // Cancelling only closes the sheet, because nothing has been started yet.
        TextView btnCancel = new TextView(activity);
        btnCancel.setText("Annuler");
        btnCancel.setTextSize(14);
        btnCancel.setTypeface(null, android.graphics.Typeface.BOLD);
        btnCancel.setTextColor(Color.parseColor("#94A3B8")); // Gris slate
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setPadding(0, dp(activity, 12), 0, dp(activity, 4));
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        root.addView(btnCancel);

        dialog.setContentView(root);
        dialog.show();
    }


    // ─────────────────────────────────────────────────────────
    // DIALOG DE PROGRESSION AVEC BOUTON ANNULER
    // Thème : Dark Slate / Teal Accent / Premium
    // ─────────────────────────────────────────────────────────
    private static class ProgressHolder {
        /**
         * The holder lets the worker thread and the main thread share the progress views and the
         * cancel flag after the dialog is created.
         */
        ProgressBar pb;
        TextView tv;
        Dialog dialog;
        /**
         * Set on the main thread by the cancel button and read by the worker before each item, so
         * it must be thread-safe.
         */
        AtomicBoolean isCancelled;
    }

    /**
     * max becomes the bar's upper bound. Cancel sets the flag, closes the dialog and runs
     * onCancel. A copy already in progress finishes; only later items are skipped.
     */
    private static ProgressHolder showElegantProgressWithCancel(
            Activity activity, int max, Runnable onCancel) {

        ProgressHolder h = new ProgressHolder();
        h.isCancelled = new AtomicBoolean(false);

        h.dialog = new Dialog(activity);
        h.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        h.dialog.setCancelable(false);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(activity, 24), dp(activity, 32), dp(activity, 24), dp(activity, 24));
        layout.setGravity(Gravity.CENTER);

        // Style Dark Slate
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.parseColor("#1E293B"));
        bg.setCornerRadius(dp(activity, 28));
        layout.setBackground(bg);

        // Titre Accent Teal
        TextView title = new TextView(activity);
        title.setText("Téléchargement en cours...");
        title.setTextSize(18);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(Color.parseColor("#14B8A6"));
        title.setPadding(0, 0, 0, dp(activity, 20));
        layout.addView(title);

        // Barre de progression Teal
        h.pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // One step per item, so progress i+1 out of max fills the bar in proportion.
        h.pb.setMax(max);
        h.pb.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#14B8A6")));
        h.pb.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#3314B8A6")));
        // Doubles the drawn thickness of the bar; scaling is visual only and does not change the
        // measured layout height.
        h.pb.setScaleY(2f);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        h.pb.setLayoutParams(pbLp);
        layout.addView(h.pb);

        // Text Slate
        h.tv = new TextView(activity);
        // Starts at 0 out of max; the worker replaces this text after each item.
        h.tv.setText("0 / " + max + " terminés");
        h.tv.setTextColor(Color.parseColor("#94A3B8")); // Slate light
        h.tv.setTextSize(14);
        h.tv.setPadding(0, dp(activity, 16), 0, dp(activity, 20));
        layout.addView(h.tv);

        // Bouton Annuler rouge
        MaterialButton btnCancel = new MaterialButton(activity);
        btnCancel.setText("Annuler");
        btnCancel.setAllCaps(false);
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#EF4444")));
        btnCancel.setCornerRadius(dp(activity, 12));
        btnCancel.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 50)));
        // The flag is set before dismissing, so the worker sees it on its next loop check even if
        // a progress post is still queued.
        btnCancel.setOnClickListener(v -> {
            h.isCancelled.set(true);
            h.dialog.dismiss();
            if (onCancel != null) onCancel.run();
        });
        layout.addView(btnCancel);

        h.dialog.setContentView(layout);
        if (h.dialog.getWindow() != null) {
            h.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 85% of the screen. On a 1080 px wide screen that is 918 px; the height
            // wraps its content.
            h.dialog.getWindow().setLayout(
                    (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        h.dialog.show();
        return h;
    }

    // ─────────────────────────────────────────────────────────
    // TÉLÉCHARGEMENT RÉEL
    // → Dossier : Downloads/Tous status/
    // ─────────────────────────────────────────────────────────
    private static void downloadAll(Activity activity, List<MediaItem> items) {
        // total is fixed at the start and used both as the bar maximum and in every "n / total"
        // label.
        int total = items.size();
        ProgressHolder holder = showElegantProgressWithCancel(activity, total, () ->
                Toast.makeText(activity, "Téléchargement annulé", Toast.LENGTH_SHORT).show());

        Handler            mainHandler  = new Handler(Looper.getMainLooper());
        ExecutorService    executor     = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            int successCount = 0;
            int failCount    = 0;

            for (int i = 0; i < items.size(); i++) {
                // Checked once per item, before it starts. After a cancel, the remaining items are
                // never attempted.
                if (holder.isCancelled.get()) break;

                MediaItem item = items.get(i);
                try {
                    // saveToTousStatus returns quietly for items that are already present. Those
                    // are still marked and counted as successes.
                    saveToTousStatus(activity, item);
                    DownloadTracker.markDownloaded(activity, item.name);
                    successCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                    failCount++;
                }

                // Posted after every item, whether it succeeded or failed. Finishing the third of
                // ten items shows "3 / 10 terminés".
                final int progress = i + 1;
                mainHandler.post(() -> {
                    if (holder.pb != null) holder.pb.setProgress(progress);
                    if (holder.tv != null) holder.tv.setText(progress + " / " + total + " terminés");
                });
            }

            final int finalSuccess = successCount;
            final int finalFail    = failCount;

            // The Handler delivers posts in order, so this runs after every progress update from
            // the loop.
            mainHandler.post(() -> {
                // The guard covers the cancel path, where the dialog was already dismissed by the
                // button.
                if (holder.dialog != null && holder.dialog.isShowing()) holder.dialog.dismiss();

                // After a cancel, neither the summary toast nor the refresh broadcast is sent; the
                // cancel toast has already been shown.
                if (!holder.isCancelled.get()) {
                    String msg = "✓ " + finalSuccess + " statut(s) dans Téléchargements/Tous status";
                    if (finalFail > 0) msg += " (" + finalFail + " échec(s))";
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

                    // Demander le rafraîchissement de la liste
                    try {
                        // Local broadcast with the action "REFRESH_STATUS_LIST" for in-app
                        // receivers. Any exception from it is dropped.
                        androidx.localbroadcastmanager.content.LocalBroadcastManager
                                .getInstance(activity)
                                .sendBroadcast(new android.content.Intent("REFRESH_STATUS_LIST"));
                    } catch (Exception ignored) {}
                }
            });
        });
    }

    // ─────────────────────────────────────────────────────────
    // SAUVEGARDE DANS Downloads/Tous status/
    // Android 10+ : MediaStore.Downloads + sous-dossier
    // Android 9    : File API direct
    // ─────────────────────────────────────────────────────────
    private static void saveToTousStatus(Context context, MediaItem item) throws Exception {
        // Unlike saveSingleStatus, failures are thrown so downloadAll can count them. The skip
        // test is repeated because the item list came from an earlier scan.
        String name = item.name;

        // Chemin local accessible facilement
        File downloadDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                FOLDER_NAME);

        File destFile = new File(downloadDir, name);
        // A skip returns without writing. The caller still marks the name and counts it as a
        // success.
        if ((destFile.exists() && destFile.length() == item.size) || DownloadTracker.isDownloaded(context, item.name)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ── Android 10+ → MediaStore.Downloads avec RELATIVE_PATH ──
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER_NAME);
            // The entry stays hidden from other apps until the copy finishes and IS_PENDING is set
            // back to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                    (item.isVideo ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));

            values.put(MediaStore.MediaColumns.MIME_TYPE, item.isVideo ? "video/mp4"
                    : name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");

            Uri uri = context.getContentResolver().insert(collection, values);
            if (uri != null) {
                // A tree-scanned item has doc set and is read through the content resolver. A
                // path-scanned item has file set and is read directly.
                try (InputStream in = item.doc != null
                        ? context.getContentResolver().openInputStream(item.doc.getUri())
                        : new FileInputStream(item.file);
                     OutputStream out = context.getContentResolver()
                             .openOutputStream(uri)) {
                    IOUtils.copy(in, out);
                }
                // Only IS_PENDING is sent in the update; the other columns keep the values given
                // at insert.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
            } else {
                // If insert returns null, nothing is written, and the caller counts a failure.
                throw new java.io.IOException("MediaStore insert refused: " + name);
            }

        } else {
            // ── Android 9 et inférieur → File directement ──
            if (!downloadDir.exists()) downloadDir.mkdirs();

            // Below Android 10, scanStatuses always takes its File branch, so item.file is set and
            // doc is null.
            try (InputStream in = new FileInputStream(item.file);
                 OutputStream out = new FileOutputStream(destFile)) {
                IOUtils.copy(in, out);
            }

            // Scanner pour que la galerie voie le fichier
            new SingleMediaScanner(context, destFile);
        }
    }

    // ─────────────────────────────────────────────────────────
    // OPTIONS DE NETTOYAGE AVANCÉ
    // ─────────────────────────────────────────────────────────
    public static void showClearDialog(Activity activity) {
        // Shows a bottom sheet with three unticked cleanup options and a separate confirmation
        // box; nothing is deleted until the button handler passes its checks.
        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.BottomSheetTheme);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 24), dp(activity, 32), dp(activity, 24), dp(activity, 24));
        
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E293B"));
        bg.setCornerRadii(new float[]{dp(activity,28), dp(activity,28), dp(activity,28), dp(activity,28), 0, 0, 0, 0});
        root.setBackground(bg);

        TextView title = new TextView(activity);
        title.setText("Options de Nettoyage");
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#EF4444")); // Rouge
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(activity, 16));
        root.addView(title);

        ColorStateList redTint = ColorStateList.valueOf(Color.parseColor("#EF4444"));

        CheckBox cbImages = new CheckBox(activity);
        cbImages.setText(" Supprimer toutes les Images stockées");
        cbImages.setTextColor(Color.WHITE);
        cbImages.setTextSize(14);
        cbImages.setButtonTintList(redTint);
        cbImages.setPadding(dp(activity, 8), dp(activity, 8), 0, dp(activity, 8));
        root.addView(cbImages);

        CheckBox cbVideos = new CheckBox(activity);
        cbVideos.setText(" Supprimer toutes les Vidéos stockées");
        cbVideos.setTextColor(Color.WHITE);
        cbVideos.setTextSize(14);
        cbVideos.setButtonTintList(redTint);
        cbVideos.setPadding(dp(activity, 8), dp(activity, 8), 0, dp(activity, 8));
        root.addView(cbVideos);

        CheckBox cbSaved = new CheckBox(activity);
        cbSaved.setText(" Effacer l'historique des téléchargements (Saved)");
        cbSaved.setTextColor(Color.WHITE);
        cbSaved.setTextSize(14);
        cbSaved.setButtonTintList(redTint);
        cbSaved.setPadding(dp(activity, 8), dp(activity, 8), 0, dp(activity, 16));
        root.addView(cbSaved);

        View divider = new View(activity);
        divider.setBackgroundColor(Color.parseColor("#1AFFFFFF"));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 1)));
        root.addView(divider);

        CheckBox cbConfirmation = new CheckBox(activity);
        cbConfirmation.setText(" Je suis sûr de vouloir supprimer ces éléments");
        cbConfirmation.setTextColor(Color.parseColor("#F59E0B")); // Amber
        cbConfirmation.setTextSize(13);
        cbConfirmation.setTypeface(null, Typeface.BOLD);
        cbConfirmation.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#F59E0B")));
        cbConfirmation.setPadding(dp(activity, 8), dp(activity, 16), 0, dp(activity, 24));
        root.addView(cbConfirmation);

        MaterialButton btnClear = new MaterialButton(activity);
        btnClear.setText("Exécuter le nettoyage");
        btnClear.setAllCaps(false);
        btnClear.setTextColor(Color.WHITE);
        btnClear.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#EF4444")));
        btnClear.setCornerRadius(dp(activity, 16));
        btnClear.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 55)));
        // The confirmation box is checked before the options, so an unconfirmed click never
        // reports a missing option.
        btnClear.setOnClickListener(v -> {
            if (!cbConfirmation.isChecked()) {
                Toast.makeText(activity, "⚠️ Veuillez cocher la case de confirmation pour continuer.", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean doImages = cbImages.isChecked();
            boolean doVideos = cbVideos.isChecked();
            boolean doSaved = cbSaved.isChecked();

            if (!doImages && !doVideos && !doSaved) {
                Toast.makeText(activity, "Sélectionnez au moins une option de nettoyage.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The sheet closes before cleaning starts, and the cleaning shows its own loading
            // dialog.
            dialog.dismiss();
            executeRealCleaning(activity, doImages, doVideos, doSaved);
        });
        root.addView(btnClear);

        TextView btnCancel = new TextView(activity);
        btnCancel.setText("Annuler");
        btnCancel.setTextSize(14);
        btnCancel.setTypeface(null, Typeface.BOLD);
        btnCancel.setTextColor(Color.parseColor("#94A3B8"));
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setPadding(0, dp(activity, 12), 0, dp(activity, 4));
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        root.addView(btnCancel);

        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * On a worker thread, deletes in up to three passes: MediaStore rows under the folder (Android
     * 10+), files found by listing the folder, and, when asked, every file in a second Downloads
     * folder plus the DownloadTracker records. It then scans the deleted paths, reports a count
     * and recreates the activity.
     */
    private static void executeRealCleaning(Activity activity, boolean doImages, boolean doVideos, boolean doSaved) {
        Dialog loading = showElegantLoading(activity, "Nettoyage en cours...");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            int deletedCount = 0;
            ContentResolver cr = activity.getContentResolver();
            List<String> deletedPaths = new ArrayList<>();

            // 1. Nettoyage MediaStore pour le dossier "Tous status"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri mediaUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // The trailing % makes the LIKE match any RELATIVE_PATH that starts with the
                // folder path, which also covers the stored trailing slash and any nested
                // subfolders.
                String location = Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER_NAME + "%";
                String selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
                String[] selectionArgs = new String[]{location};
                // The read order below, with indices 0, 1 and 2, depends on the order of these
                // three columns.
                String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATA};

                try (Cursor cursor = cr.query(mediaUri, projection, selection, selectionArgs, null)) {
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            String mimeType = cursor.getString(1);
                            String absolutePath = cursor.getString(2);

                            boolean toDelete = false;
                            // Matches by MIME prefix; rows with a null MIME type are never deleted
                            // in this pass. With both flags set, images and videos both match.
                            if (doImages && mimeType != null && mimeType.startsWith("image/")) toDelete = true;
                            if (doVideos && mimeType != null && mimeType.startsWith("video/")) toDelete = true;

                            if (toDelete) {
                                Uri fileUri = Uri.withAppendedPath(mediaUri, String.valueOf(id));
                                try {
                                    // Counts a deletion only when a row was removed, and stores
                                    // its path for the rescan. An exception leaves that entry
                                    // alone and moves on.
                                    int rows = cr.delete(fileUri, null, null);
                                    if (rows > 0) {
                                        deletedCount++;
                                        if (absolutePath != null) deletedPaths.add(absolutePath);
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }
            }

            // 2. Nettoyage Fichier Physique
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER_NAME);
            // Second pass over the real folder. A file whose MediaStore deletion already removed
            // it is no longer listed, so it is not counted again.
            if (folder.exists() && folder.isDirectory()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isFile()) continue;
                        String lowerName = file.getName().toLowerCase();
                        boolean isVideoFile = lowerName.endsWith(".mp4");
                        // Names are lowercased here, so "A.JPG" matches, unlike the case-sensitive
                        // checks in scanStatuses.
                        boolean isImageFile = lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png");

                        boolean shouldDelete = false;
                        if (doVideos && isVideoFile) shouldDelete = true;
                        if (doImages && isImageFile) shouldDelete = true;

                        if (shouldDelete) {
                            if (file.delete()) {
                                deletedCount++;
                                deletedPaths.add(file.getAbsolutePath());
                                // Retirer aussi l'entrée MediaStore via le volume 'external'
                                try {
                                    // Removes any MediaStore row still pointing at the deleted
                                    // path, keyed on the DATA column of the "external" volume;
                                    // errors are dropped.
                                    cr.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }
            }

            // 3. Nettoyage du dossier WhatsAppStatuts_Saved si demandé
            if (doSaved) {
                try {
                    // Deletes every regular file in this folder, whatever its type; subdirectories
                    // are left in place.
                    File savedDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WhatsAppStatuts_Saved");
                    if (savedDir.exists() && savedDir.isDirectory()) {
                        File[] files = savedDir.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                if (f.isFile()) {
                                    if (f.delete()) {
                                        deletedCount++;
                                        deletedPaths.add(f.getAbsolutePath());
                                        // Retirer l'entrée MediaStore correspondante
                                        try {
                                            cr.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", new String[]{f.getAbsolutePath()});
                                        } catch (Exception ignored) {}
                                    }
                                }
                            }
                        }
                    }
                    // Effacer les marques de DownloadTracker
                    DownloadTracker.clearAll(activity);
                } catch (Exception ignored) {}
            }

            // 4. Scanner les fichiers supprimés pour rafraîchir la galerie du téléphone
            if (!deletedPaths.isEmpty()) {
                // Scanning the now-missing paths lets the media scanner drop stale entries that
                // galleries may still show.
                MediaScannerConnection.scanFile(activity, deletedPaths.toArray(new String[0]), null, null);
            }

            final int finalCount = deletedCount;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (loading != null && loading.isShowing()) loading.dismiss();
                // A count of zero shows the "nothing found" message instead of "0 deleted".
                String message = finalCount > 0 ? "✓ " + finalCount + " élément(s) supprimé(s) !" : "✓ Aucun fichier trouvé à supprimer.";
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                
                // Demander le rafraîchissement de la liste puis recréer l'activité
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        androidx.localbroadcastmanager.content.LocalBroadcastManager
                                .getInstance(activity)
                                .sendBroadcast(new android.content.Intent("REFRESH_STATUS_LIST"));
                        activity.recreate();
                    } catch (Exception ignored) {}
                }, 500);
            });
        });
    }

    // Helper to scan all statuses
    private static List<MediaItem> scanStatuses(Context context) {
        // Returns an empty list, never null, when no status source is available or readable.
        List<MediaItem> list = new ArrayList<>();
        // As in the tabs, a saved direct path comes first; only without one does Android 10+ read
        // the granted tree.
        if (!Common.usesDirectPath(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // With no granted tree URI there is nothing to read, so the empty list is returned.
            Uri treeUri = Common.getPersistedStatusUri(context);
            if (treeUri == null) return list;
            DocumentFile directory = DocumentFile.fromTreeUri(context, treeUri);
            if (directory == null) return list;

            for (DocumentFile docFile : directory.listFiles()) {
                String filename = docFile.getName();
                // Skips unnamed entries, the .nomedia marker and anything reporting a length of 0
                // or less.
                if (filename == null || filename.equals(".nomedia") ||
                        docFile.length() <= 0) continue;

                // These suffix checks are case-sensitive, so "IMG.JPG" is not collected.
                boolean isVideo = filename.endsWith(".mp4");
                boolean isPhoto = filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png");

                if (isVideo || isPhoto) {
                    MediaItem item = new MediaItem();
                    item.isVideo = isVideo;
                    item.size = docFile.length();
                    item.name = filename;
                    item.doc = docFile;
                    list.add(item);
                }
            }
        } else {
            // Uses the saved direct path when one is set, otherwise the default status directory;
            // listFiles returns null when the folder is missing or unreadable.
            File statusDirectory = Common.usesDirectPath(context)
                    ? new File(Common.getDirectPath(context)) : Common.getStatusDirectory();
            File[] files = statusDirectory.listFiles();
            if (files == null) return list;

            for (File file : files) {
                String filename = file.getName();
                if (filename.equals(".nomedia") || !file.isFile() || file.length() <= 0) continue;

                boolean isVideo = filename.endsWith(".mp4");
                boolean isPhoto = filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png");

                if (isVideo || isPhoto) {
                    MediaItem item = new MediaItem();
                    item.isVideo = isVideo;
                    item.size = file.length();
                    item.name = filename;
                    item.file = file;
                    list.add(item);
                }
            }
        }
        return list;
    }



    // ─────────────────────────────────────────────────────────
    // MODÈLE INTERNE
    // ─────────────────────────────────────────────────────────
    private static class MediaItem {
        /**
         * Used both as the destination file name and as the DownloadTracker key.
         */
        String     name;
        boolean    isVideo;
        long       size;
        /**
         * scanStatuses sets exactly one of doc or file for each item: doc for tree-scanned
         * entries, file for path-scanned ones.
         */
        DocumentFile doc;
        File file;
    }

    // ─────────────────────────────────────────────────────────
    // UTILITAIRES
    // ─────────────────────────────────────────────────────────
    public static String formatSize(long size) {
        // Steps by 1024 and formats with a French decimal comma. 1536 gives "1,5 Ko", 5,242,880
        // gives "5,0 Mo" and 3,221,225,472 gives "3,00 Go"; anything under 1024 is shown as whole
        // octets.
        if (size < 1024)            return size + " o";
        if (size < 1024 * 1024)     return String.format(Locale.FRANCE, "%.1f Ko", size / 1024f);
        if (size < 1024L * 1024 * 1024) return String.format(Locale.FRANCE, "%.1f Mo", size / (1024f * 1024));
        return String.format(Locale.FRANCE, "%.2f Go", size / (1024f * 1024 * 1024));
    }

}
