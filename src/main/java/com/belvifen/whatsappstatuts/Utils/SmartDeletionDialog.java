/*
 * Presents a bottom sheet that lists six cleanup targets with checkboxes, and deletes the checked
 * ones on a background thread. show builds the entries and the fixed header, then a background
 * pass fills in sizes before the UI thread adds one row per entry and then the buttons. Each row's
 * checkbox writes straight into its Entry, and the clean button walks the same list in order, runs
 * each checked entry's Cleaner and sums the bytes it returns. The list, the row order and the
 * entry order are shared by index, so they must stay aligned.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belvifen.whatsappstatuts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * SmartDeletionDialog — BottomSheet de nettoyage intelligent.
 *
 * Affiche ce qui peut être supprimé, permet de cocher/décocher,
 * et effectue la suppression avec un résumé.
 */
public class SmartDeletionDialog {

    // ── Cible de suppression ──────────────────────────────────
    private static class Entry {
        /**
         * One cleanup target: its display strings, its selection state, its last known size and
         * the action that performs the deletion.
         */
        final String  icon;
        final String  label;
        final String  description;
        /**
         * Written by the background scan and read on the UI thread only after runOnUiThread, so
         * the row sees the value the scan set.
         */
        long          sizeBytes = 0;
        /**
         * Starts true to match the "select all" box, which is also created checked.
         */
        boolean       checked   = true;
        final Cleaner cleaner;

        Entry(String icon, String label, String description, Cleaner cleaner) {
            this.icon        = icon;
            this.label       = label;
            this.description = description;
            this.cleaner     = cleaner;
        }
    }

    @FunctionalInterface
    interface Cleaner {
        /**
         * The returned byte count is added to the total shown in the final toast, so a cleaner
         * that frees nothing should return 0.
         */
        long run(Context context); // retourne les octets libérés
    }

    // ─────────────────────────────────────────────────────────

    public static void show(Activity activity) {
        // A finishing activity cannot host a dialog, so nothing is built in that case.
        if (activity == null || activity.isFinishing()) return;

        // The same list instance backs the rows, the select-all handler and the clean action, and
        // its order defines row index i.
        List<Entry> entries = buildEntries(activity);

        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.BottomSheetTheme);
        // root receives the header first, then the scroll view below, and only later the buttons,
        // so the buttons end up under the list.
        LinearLayout root = buildRoot(activity);

        // Conteneur liste
        ScrollView sv = new ScrollView(activity);
        LinearLayout listContainer = new LinearLayout(activity);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding(0, 0, 0, dp(activity, 8));

        // Calculer les tailles en arrière-plan
        java.util.concurrent.ExecutorService scanner = Executors.newSingleThreadExecutor();
        // The dialog is shown right away with an empty list; rows and buttons appear only once
        // this pass posts back to the UI thread.
        scanner.execute(() -> {
            for (Entry e : entries) {
                // A failure on one entry resets only that entry's size to 0 and does not stop the
                // others.
                try { e.sizeBytes = measureDirSize(activity, e); } catch (Exception ignored) { e.sizeBytes = 0; }
            }
            activity.runOnUiThread(() -> {
                // Afficher les lignes
                for (Entry e : entries) {
                    // Rows are appended in entry order, which lets the select-all handler map
                    // child i to entries.get(i).
                    listContainer.addView(buildRow(activity, e));
                }
                // Boutons
                addButtons(activity, root, listContainer, entries, dialog);
            });
        });
        // shutdown lets the already queued task finish and then releases the thread, since no
        // further work is submitted.
        scanner.shutdown();

        sv.addView(listContainer);
        root.addView(sv);
        dialog.setContentView(root);
        dialog.setOnShowListener(d -> {
            FrameLayout sheet = ((BottomSheetDialog) d)
                    .findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Forces the sheet fully open so the list and buttons are visible without dragging.
            if (sheet != null) BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    // ─────────────────────────────────────────────────────────
    // Construction des entrées de nettoyage
    // ─────────────────────────────────────────────────────────
    private static List<Entry> buildEntries(Context ctx) {
        List<Entry> list = new ArrayList<>();

        // 1. Fichiers audio fusionnés
        list.add(new Entry("🎵", "Vocaux fusionnés",
                "Fichiers audio MifiStatut_Audio",
                c -> {
                    // Deletes files under the public Music folder rather than app-private storage.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MUSIC), "MifiStatut_Audio");
                    return deleteDir(dir);
                }));

        // 2. Exports Studio
        list.add(new Entry("🎬", "Exports Studio",
                "Vidéos MifiStatut_Export",
                c -> {
                    // App-specific external Movies folder; getExternalFilesDir can return null,
                    // and deleteDir then reports 0.
                    File dir = new File(c.getExternalFilesDir(
                            Environment.DIRECTORY_MOVIES), "MifiStatut_Export");
                    return deleteDir(dir);
                }));

        // 3. Dossier de sauvegarde statuts
        long backupSize = StatusExpiryManager.getBackupSize(ctx);
        list.add(new Entry("📦", "Cache statuts expirés",
                "Sauvegardes auto — " + fmt(backupSize),
                c -> {
                    StatusExpiryManager.clearAll(c);
                    return backupSize;
                }));

        // 4. Fichiers Favoris
        list.add(new Entry("⭐", "Copies Favoris",
                "Fichiers dans MifiStatut_Favoris",
                c -> {
                    File dir = new File(c.getExternalFilesDir(null), "MifiStatut_Favoris");
                    return deleteDir(dir);
                }));

        // 5. Cache applicatif
        list.add(new Entry("🗂️", "Cache application",
                "Données temporaires (miniatures, previews)",
                c -> deleteDir(c.getCacheDir())));

        // 6. Fichiers audio temporaires
        list.add(new Entry("🔇", "Audio temporaire",
                "Fichiers .opus/.wav de fusion non sauvegardés",
                c -> {
                    File cacheDir = c.getCacheDir();
                    // Matches top-level cache files by prefix or by extension; subfolders are not
                    // searched.
                    File[] tmp = cacheDir.listFiles(f ->
                            f.getName().startsWith("mifi_temp_") ||
                                    f.getName().endsWith(".opus") || f.getName().endsWith(".wav"));
                    long freed = 0;
                    // Each file's length is added before delete is called, and the result of
                    // delete is not checked.
                    if (tmp != null) for (File f : tmp) { freed += f.length(); f.delete(); }
                    return freed;
                }));

        return list;
    }

    // ─────────────────────────────────────────────────────────
    // Construction de la vue principale
    // ─────────────────────────────────────────────────────────
    private static LinearLayout buildRoot(Context ctx) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E293B"));
        // Eight values are x/y radii for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded, 28 dp each.
        bg.setCornerRadii(new float[]{dp(ctx,28),dp(ctx,28),dp(ctx,28),dp(ctx,28),0,0,0,0});
        root.setBackground(bg);

        // Handle
        View handle = new View(ctx);
        GradientDrawable hg = new GradientDrawable(); hg.setColor(Color.parseColor("#4B5563")); hg.setCornerRadius(dp(ctx,4));
        handle.setBackground(hg);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(dp(ctx,40), dp(ctx,4));
        hlp.gravity = Gravity.CENTER_HORIZONTAL; hlp.topMargin = dp(ctx,12); hlp.bottomMargin = dp(ctx,8);
        handle.setLayoutParams(hlp); root.addView(handle);
        // Set after the handle is added; padding applies to the whole container regardless of when
        // it is set.
        root.setPadding(dp(ctx,20), dp(ctx,4), dp(ctx,20), dp(ctx,24));

        // Titre
        TextView title = new TextView(ctx);
        title.setText("Suppression intelligente");
        title.setTextSize(17);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#F8FAFC"));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(ctx, 8);
        title.setLayoutParams(titleLp);
        root.addView(title);

        TextView sub = new TextView(ctx);
        sub.setText("Sélectionnez les éléments à nettoyer :");
        sub.setTextSize(12);
        sub.setTextColor(Color.parseColor("#94A3B8"));
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin    = dp(ctx, 4);
        subLp.bottomMargin = dp(ctx, 16);
        sub.setLayoutParams(subLp);
        root.addView(sub);
        return root;
    }

    // ── Ligne de chaque entrée ────────────────────────────────
    private static View buildRow(Context ctx, Entry e) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(ctx,12), dp(ctx,14), dp(ctx,12), dp(ctx,14));
        row.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable rowBg = new GradientDrawable();
        rowBg.setColor(Color.parseColor("#0F172A")); rowBg.setCornerRadius(dp(ctx,12));
        row.setBackground(rowBg);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.bottomMargin = dp(ctx,8); row.setLayoutParams(rlp);

        // Icône
        TextView icon = new TextView(ctx);
        icon.setText(e.icon); icon.setTextSize(22); icon.setGravity(Gravity.CENTER);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx,40), dp(ctx,40)));
        row.addView(icon);

        // Texte
        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setPadding(dp(ctx,10),0,0,0);
        // Zero width with weight 1 makes the text column take all space between the fixed 40 dp
        // icon and the checkbox.
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView lbl = new TextView(ctx); lbl.setText(e.label); lbl.setTextSize(14); lbl.setTypeface(null, Typeface.BOLD); lbl.setTextColor(Color.parseColor("#F8FAFC"));
        textCol.addView(lbl);
        // The suffix appears only for a positive size; with sizeBytes left at 0 by the scan, the
        // row shows the description alone.
        String sizeStr = e.sizeBytes > 0 ? "  ·  " + fmt(e.sizeBytes) : "";
        TextView desc = new TextView(ctx); desc.setText(e.description + sizeStr); desc.setTextSize(11); desc.setTextColor(Color.parseColor("#94A3B8"));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = dp(ctx,2); desc.setLayoutParams(dlp);
        textCol.addView(desc);
        row.addView(textCol);

        // Checkbox
        CheckBox cb = new CheckBox(ctx);
        // The checkbox must stay the row's last child, because the select-all handler looks it up
        // by that position.
        cb.setChecked(e.checked);
        cb.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#14B8A6")));
        cb.setOnCheckedChangeListener((btn, checked) -> e.checked = checked);
        row.addView(cb);

        row.setClickable(true); row.setFocusable(true);
        // Tapping anywhere on the row toggles the box, whose listener also updates the entry.
        row.setOnClickListener(v -> { cb.setChecked(!cb.isChecked()); e.checked = cb.isChecked(); });

        return row;
    }

    // ── Boutons ───────────────────────────────────────────────
    private static void addButtons(Activity activity, LinearLayout root,
                                   LinearLayout listContainer, List<Entry> entries,
                                   BottomSheetDialog dialog) {
        // Tout sélectionner
        CheckBox selectAll = new CheckBox(activity);
        selectAll.setText("  Tout sélectionner"); selectAll.setChecked(true);
        selectAll.setTextColor(Color.parseColor("#94A3B8")); selectAll.setTextSize(13);
        selectAll.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#14B8A6")));
        selectAll.setOnCheckedChangeListener((btn, checked) -> {
            // Walks the list rows by index and sets both the checkbox and entries.get(i), relying
            // on the row order matching the entry order.
            for (int i = 0; i < listContainer.getChildCount(); i++) {
                View v = listContainer.getChildAt(i);
                if (v instanceof LinearLayout) {
                    LinearLayout row = (LinearLayout) v;
                    View last = row.getChildAt(row.getChildCount()-1);
                    if (last instanceof CheckBox) ((CheckBox) last).setChecked(checked);
                    // The bounds check guards against children beyond the entry list; setting the
                    // checkbox already updates the entry through its listener.
                    if (i < entries.size()) entries.get(i).checked = checked;
                }
            }
        });
        LinearLayout.LayoutParams sa = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sa.bottomMargin = dp(activity,12); selectAll.setLayoutParams(sa);
        root.addView(selectAll);

        // Bouton Nettoyer
        TextView btnClean = new TextView(activity);
        btnClean.setText("🗑️  Nettoyer maintenant");
        btnClean.setGravity(Gravity.CENTER); btnClean.setTextSize(14); btnClean.setTypeface(null, Typeface.BOLD);
        btnClean.setTextColor(Color.parseColor("#0F172A")); btnClean.setPadding(0, dp(activity,16),0,dp(activity,16));
        GradientDrawable cb2 = new GradientDrawable();
        cb2.setColor(Color.parseColor("#EF4444")); cb2.setCornerRadius(dp(activity,12));
        btnClean.setBackground(cb2);
        btnClean.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnClean.setClickable(true); btnClean.setFocusable(true);
        btnClean.setOnClickListener(v -> {
            boolean any = false;
            // Refuses to start when nothing is checked, so the worker and the dismissal run only
            // with at least one target.
            for (Entry en : entries) if (en.checked) { any = true; break; }
            if (!any) { Toast.makeText(activity, "Sélectionnez au moins un élément.", Toast.LENGTH_SHORT).show(); return; }
            // Disabling clicks stops a second tap from starting another cleanup while this one
            // runs.
            btnClean.setText("⏳  Nettoyage…"); btnClean.setClickable(false);
            java.util.concurrent.ExecutorService cleaner = Executors.newSingleThreadExecutor();
            cleaner.execute(() -> {
                long freed = 0;
                for (Entry en : entries) {
                    // Each cleaner's failure is swallowed so the rest still run; a failed entry
                    // adds nothing to the total.
                    if (en.checked && en.cleaner != null)
                        try { freed += en.cleaner.run(activity); } catch (Exception ignored) {}
                }
                final long finalFreed = freed;
                activity.runOnUiThread(() -> {
                    // Dismissal and the toast must run on the UI thread; the toast reports the
                    // summed bytes, for example 3,145,728 gives "3.0 Mo".
                    dialog.dismiss();
                    Toast.makeText(activity, "✅ " + fmt(finalFreed) + " libérés.", Toast.LENGTH_LONG).show();
                });
            });
            cleaner.shutdown();
        });
        root.addView(btnClean);

        // Bouton Annuler
        TextView btnCancel = new TextView(activity);
        btnCancel.setText("Annuler"); btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setTextSize(14); btnCancel.setTypeface(null, Typeface.BOLD);
        btnCancel.setTextColor(Color.parseColor("#94A3B8"));
        btnCancel.setPadding(0, dp(activity,14),0,dp(activity,14));
        GradientDrawable cc = new GradientDrawable();
        cc.setColor(Color.parseColor("#334155")); cc.setCornerRadius(dp(activity,12));
        btnCancel.setBackground(cc);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(activity,8); btnCancel.setLayoutParams(clp);
        btnCancel.setClickable(true); btnCancel.setFocusable(true);
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        root.addView(btnCancel);
    }

    // ─────────────────────────────────────────────────────────
    // Utilitaires
    // ─────────────────────────────────────────────────────────
    private static long deleteDir(File dir) {
        // Returns 0 for null or missing folders. It empties the tree recursively but leaves the
        // directories themselves in place.
        if (dir == null || !dir.exists()) return 0;
        long freed = 0;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            if (f.isDirectory()) freed += deleteDir(f);
            else { long size = f.length(); if (f.delete()) freed += size; }   // only what left counts
        }
        return freed;
    }

    /**
     * Returns the entry's current size unchanged; since sizeBytes starts at 0, the scan leaves it
     * at 0.
     */
    private static long measureDirSize(Context ctx, Entry e) {
        // Aucune mesure réelle : conserve la taille déjà connue de l'entrée
        return e.sizeBytes;
    }

    private static String fmt(long bytes) {
        // Zero and negative sizes print as "0 o"; 512 prints "512 o", 1536 prints "1 Ko" by
        // integer division, and Locale.ROOT keeps a dot as the decimal mark in the Mo case.
        if (bytes <= 0) return "0 o";
        if (bytes < 1024) return bytes + " o";
        if (bytes < 1024*1024) return (bytes/1024) + " Ko";
        return String.format(Locale.ROOT, "%.1f Mo", bytes / (1024.0*1024));
    }
    private static int dp(Context c, int dp) {
        // The cast truncates, for example 12 dp at density 2.75 gives 33 px.
        return (int) (dp * c.getResources().getDisplayMetrics().density);
    }
}
