/*
 * Shows a floating favourites button in the bottom-left corner of a container and lets the user
 * copy chosen files into per-category folders. attach builds the button from categories read from
 * shared preferences. Tapping it expands one row per category, and picking a row switches to
 * selection mode, where outside code feeds paths through toggleSelection. Valider copies the
 * selected files on a worker thread, then shows a toast and calls reset on the UI thread. The
 * SelectionCallback is told when selection starts (with the live set), after a copy (with a
 * snapshot of the set), and on cancel (with an empty set and an empty key).
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * FavoriteFabHelper.java
 * ========================================================
 * FAB "Favoris" en bas-gauche, cliquable même en mode sélection.
 * ========================================================
 */
public class FavoriteFabHelper {

    /**
     * Holds comma-separated "emoji|label" entries that loadCategories parses into extra
     * categories.
     */
    private static final String CUSTOMS = "custom_categories";
    private static final String DEST    = "MifiStatut_Favoris";
    /**
     * Each FAVn preference holds either a built-in key (humour, personnel, famille, apprendre) or
     * an "emoji|label" string; an empty value means the slot is unset.
     */
    private static final String FAV1    = "favori_1";
    private static final String FAV2    = "favori_2";
    private static final String FAV3    = "favori_3";
    /**
     * Read by isEnabled with a default of false, so the button stays hidden until this flag is
     * stored as true.
     */
    private static final String FAV_ON  = "favori_enabled";
    /**
     * GhostModeHelper reads its ghost_mode flag from this same preferences file name.
     */
    private static final String PREFS   = "wa_statut_prefs";

    private static final int C_TEAL  = Color.parseColor("#14B8A6");
    private static final int C_GOLD  = Color.parseColor("#F59E0B");
    private static final int C_RED   = Color.parseColor("#EF4444");
    private static final int C_GREEN = Color.parseColor("#22C55E");
    private static final int C_CARD  = Color.parseColor("#1E293B");

    /**
     * Receives the selected paths and the category key at the start of selection, after a copy
     * finishes, and on cancel.
     */
    public interface SelectionCallback {
        void onFilesSelected(Set<String> paths, String categoryKey);
    }

    private final Activity  activity;
    /**
     * attach adds the button using FrameLayout.LayoutParams with bottom-start gravity, so that
     * placement takes effect when the container is a FrameLayout.
     */
    private final ViewGroup container;

    private SelectionCallback callback;
    /**
     * fabRoot is a vertical column in which fabMain is added first and every other view is
     * inserted at index 0 above it; clearMenuChildren relies on fabMain staying the last child.
     */
    private LinearLayout fabRoot;
    private TextView     fabMain;
    private TextView     tvCount;
    private TextView     btnValider;
    private TextView     btnFermer;

    /**
     * expanded means the category rows are showing, and selecting means the Valider/Fermer mode is
     * active; reset and detach set both back to false together.
     */
    private boolean expanded  = false;
    private boolean selecting = false;

    private String chosenCatKey = null;

    /**
     * Only changed on the UI thread; validate hands the worker a copy rather than this set.
     */
    private final Set<String> selectedPaths = new HashSet<>();

    /**
     * key is what deduplication and resolveLabel use; for custom categories it is the whole
     * "emoji|label" string.
     */
    static class FavCat {
        final String key, emoji, label;
        FavCat(String key, String emoji, String label) {
            this.key = key; this.emoji = emoji; this.label = label;
        }
    }

    public FavoriteFabHelper(Activity activity, ViewGroup container) {
        this.activity  = activity;
        this.container = container;
    }

    public void setSelectionCallback(SelectionCallback cb) {
        this.callback = cb;
    }

    // ── API publique ────────────────────────────────────────────────────────

    public static boolean isEnabled(Context ctx) {
        // A null context counts as disabled, so attach adds nothing.
        if (ctx == null) return false;
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(FAV_ON, false);
    }

    public void attach() {
        // When the feature is off or no category is configured, nothing is built and fabRoot stays
        // null, which makes detach and clearMenuChildren no-ops.
        if (!isEnabled(activity)) return;
        List<FavCat> cats = loadCategories();
        if (cats.isEmpty()) return;

        fabRoot = new LinearLayout(activity);
        fabRoot.setOrientation(LinearLayout.VERTICAL);
        fabRoot.setGravity(Gravity.START);
        fabRoot.setPadding(dp(14), 0, 0, dp(24));

        fabMain = makeFabBtn("⭐", C_TEAL);
        // The list captured here is the one loaded at attach time; reset reloads it when it
        // reinstalls this listener.
        fabMain.setOnClickListener(v -> toggleMenu(cats));
        fabRoot.addView(fabMain);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.START;
        // Any exception from addView is swallowed, and the method then returns normally.
        try { container.addView(fabRoot, lp); } catch (Exception ignored) {}
    }

    public void detach() {
        // Drops every view reference and all selection state, so attach can rebuild the button
        // from scratch.
        try { if (fabRoot != null) container.removeView(fabRoot); } catch (Exception ignored) {}
        fabRoot    = null;
        fabMain    = null;
        tvCount    = null;
        btnValider = null;
        btnFermer  = null;
        selectedPaths.clear();
        expanded = selecting = false;
        chosenCatKey = null;
    }

    /**
     * Toggle la sélection d'un chemin (uniquement si en mode FAB actif).
     */
    public void toggleSelection(String path) {
        // Paths are only collected while a category is chosen. Toggling the same path twice
        // removes it again, for example "a" then "a" leaves the count at 0.
        if (!selecting || path == null) return;
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else {
            selectedPaths.add(path);
        }
        updateCounter();
    }

    public boolean isInSelectionMode() { return selecting; }

    public boolean isSelected(String path) {
        return path != null && selectedPaths.contains(path);
    }

    public int getSelectionCount() { return selectedPaths.size(); }

    // ── Menu ────────────────────────────────────────────────────────────────

    private void toggleMenu(List<FavCat> cats) {
        // While selecting, a tap on the main button cancels instead of opening the menu.
        if (selecting) { cancel(); return; }
        expanded = !expanded;
        // Old rows are removed before any rebuild, so opening the menu again does not stack
        // duplicate rows.
        clearMenuChildren();

        if (expanded) {
            fabMain.setText("✖");
            // Clearing the tint lets the red oval background show without a colour filter.
            fabMain.setBackgroundTintList(null);
            setBtnBackground(fabMain, C_RED);

            // Walking backwards and inserting each row at index 0 keeps list order from top to
            // bottom. For [A,B,C], C gets delay 0, B gets 50 ms and A gets 100 ms, so the row
            // nearest the button appears first.
            for (int i = cats.size() - 1; i >= 0; i--) {
                LinearLayout row = makeCatRow(cats.get(i));
                row.setAlpha(0f);
                row.setScaleY(0.5f);
                fabRoot.addView(row, 0);
                row.animate().alpha(1f).scaleY(1f)
                        .setDuration(200)
                        .setStartDelay((long) (cats.size() - 1 - i) * 50)
                        .setInterpolator(new OvershootInterpolator(1.2f))
                        .start();
            }
        } else {
            // Collapsing only restores the star and the teal colour, because clearMenuChildren has
            // already removed the rows.
            fabMain.setText("⭐");
            setBtnBackground(fabMain, C_TEAL);
        }
    }

    private void onCategorySelected(FavCat cat) {
        chosenCatKey = cat.key;
        selecting    = true;
        expanded     = false;
        clearMenuChildren();

        // Compteur en haut
        tvCount = new TextView(activity);
        tvCount.setText("0 sélectionné(s)");
        tvCount.setTextSize(11);
        tvCount.setTextColor(Color.parseColor("#94A3B8"));
        tvCount.setGravity(Gravity.END);
        tvCount.setPadding(0, 0, dp(4), dp(4));
        // Counter, then Fermer, then Valider each go in at index 0, which leaves the counter
        // directly above fabMain.
        fabRoot.addView(tvCount, 0);

        // Boutons — ordre d'ajout : Fermer ajouté en premier, puis Valider en index 0
        // → Valider apparaît AU-DESSUS de Fermer dans le layout
        btnFermer = makeActionBtn("Fermer", C_RED);
        btnFermer.setOnClickListener(v -> cancel());
        fabRoot.addView(btnFermer, 0);

        btnValider = makeActionBtn("Valider", C_GREEN);
        btnValider.setOnClickListener(v -> validate());
        fabRoot.addView(btnValider, 0);

        // FAB principal devient le bouton catégorie
        fabMain.setText(cat.emoji);
        setBtnBackground(fabMain, C_GOLD);
        // The main button now only cancels; reset later puts back the toggleMenu listener.
        fabMain.setOnClickListener(v -> cancel());

        Toast.makeText(activity,
                "Sélectionnez les fichiers pour \"" + cat.label + "\"",
                Toast.LENGTH_SHORT).show();

        // Notifie l'UI du début de la sélection
        if (callback != null) callback.onFilesSelected(selectedPaths, chosenCatKey);
    }

    // ── Validation ──────────────────────────────────────────────────────────

    private void validate() {
        // With nothing selected, selection mode stays active so the user can keep picking files.
        if (selectedPaths.isEmpty()) {
            Toast.makeText(activity, "Sélectionnez au moins un fichier.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Maps the key to a folder name: "humour" gives "Humour", "😄|Fun" gives "Fun", and a null
        // key gives "Favoris".
        final String folderLabel = resolveLabel(chosenCatKey);
        // Copied because reset() clears selectedPaths on the UI thread while the worker is still
        // iterating. The total counts every selected path, including ones skipped below; the
        // toast leaves out those whose copy failed.
        final Set<String> paths  = new HashSet<>(selectedPaths);
        final int total = paths.size();

        // A new single-thread executor is created for each validation. shutdown right after
        // execute still lets the queued copy run to completion, and the thread ends afterwards.
        java.util.concurrent.ExecutorService copier = Executors.newSingleThreadExecutor();
        copier.execute(() -> {
            // Files land under the app's external files directory, in DEST followed by the
            // category label.
            File destDir = new File(activity.getExternalFilesDir(null),
                    DEST + "/" + folderLabel);
            if (!destDir.exists()) destDir.mkdirs();

            int failed = 0;
            for (String path : paths) {
                try {
                    // Content URIs are read through the ContentResolver; any other string is
                    // treated as a filesystem path.
                    if (path.startsWith("content://")) {
                        Uri uri = Uri.parse(path);
                        String mime  = activity.getContentResolver().getType(uri);
                        // The extension comes from the MIME type: .mp4 when it mentions video, and
                        // .jpg otherwise, including when the type is unknown.
                        String ext   = (mime != null && mime.contains("video")) ? ".mp4" : ".jpg";
                        String fname = uri.getLastPathSegment();
                        if (fname == null) fname = "fav_" + System.currentTimeMillis();
                        // Keeps only the text after the last slash, so "a/b/c.jpg" becomes
                        // "c.jpg".
                        if (fname.contains("/")) fname = fname.substring(fname.lastIndexOf("/") + 1);
                        // The case-insensitive check keeps "IMG.JPG" as it is, but a video named
                        // "clip" becomes "clip.mp4".
                        if (!fname.toLowerCase().endsWith(".mp4")
                                && !fname.toLowerCase().endsWith(".jpg")
                                && !fname.toLowerCase().endsWith(".jpeg")) {
                            fname += ext;
                        }
                        File dest = new File(destDir, fname);
                        // A destination with the same name is left untouched, so repeated
                        // validations never overwrite earlier copies.
                        if (!dest.exists()) {
                            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                                 FileOutputStream out = new FileOutputStream(dest)) {
                                // Copies in 8 KB chunks, and try-with-resources closes both
                                // streams even if a read or write throws.
                                byte[] buf = new byte[8192]; int r;
                                while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
                            }
                        }
                    } else {
                        File src = new File(path);
                        // A path whose file no longer exists is passed over without raising an
                        // error.
                        if (src.exists()) {
                            File dest = new File(destDir, src.getName());
                            if (!dest.exists()) {
                                try (FileInputStream in = new FileInputStream(src);
                                     FileOutputStream out = new FileOutputStream(dest)) {
                                    byte[] buf = new byte[8192]; int r;
                                    while ((r = in.read(buf)) != -1) out.write(buf, 0, r);
                                }
                            }
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); failed++; }
            }

            // For example, 5 selected paths with 1 exception give 4.
            final int added = total - failed;
            // The toast, the callback and reset all touch views, so they are posted back to the UI
            // thread.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity,
                        added + " fichier(s) ajouté(s) à " + folderLabel,
                        Toast.LENGTH_SHORT).show();
                // Passes the snapshot, which keeps its contents after reset clears selectedPaths
                // on the next line.
                if (callback != null) callback.onFilesSelected(paths, chosenCatKey);
                reset();
            });
        });
        copier.shutdown();
    }

    private void cancel() {
        reset();
        // An empty set with an empty key tells the UI that selection ended without a copy.
        if (callback != null) callback.onFilesSelected(new HashSet<>(), "");
    }

    private void reset() {
        expanded = selecting = false;
        chosenCatKey = null;
        selectedPaths.clear();
        clearMenuChildren();

        if (fabMain != null) {
            fabMain.setText("⭐");
            setBtnBackground(fabMain, C_TEAL);
            // Reloading here means category changes saved since attach appear the next time the
            // menu opens.
            List<FavCat> cats = loadCategories();
            fabMain.setOnClickListener(v -> toggleMenu(cats));
        }

        tvCount    = null;
        btnValider = null;
        btnFermer  = null;
    }

    private void clearMenuChildren() {
        // Removes children from the top until only fabMain is left. For example, Valider, Fermer,
        // counter and fabMain take three removals.
        if (fabRoot == null) return;
        while (fabRoot.getChildCount() > 1) fabRoot.removeViewAt(0);
    }

    private void updateCounter() {
        if (tvCount != null)
            tvCount.setText(selectedPaths.size() + " sélectionné(s)");
    }

    // ── Builders vues ───────────────────────────────────────────────────────

    private LinearLayout makeCatRow(FavCat cat) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        row.setClickable(true); row.setFocusable(true);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = dp(8);
        row.setLayoutParams(rowLp);

        TextView tvLabel = new TextView(activity);
        tvLabel.setText(cat.label);
        tvLabel.setTextSize(12);
        tvLabel.setTypeface(null, Typeface.BOLD);
        tvLabel.setTextColor(Color.parseColor("#F4F4F5"));
        tvLabel.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setColor(C_CARD);
        pillBg.setCornerRadius(dp(20));
        pillBg.setStroke(dp(1), Color.parseColor("#27272A"));
        tvLabel.setBackground(pillBg);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.rightMargin = dp(8);
        tvLabel.setLayoutParams(labelLp);
        row.addView(tvLabel);

        TextView tvBtn = makeFabBtn(cat.emoji, C_CARD);
        setBtnBorder(tvBtn, Color.parseColor("#27272A"));
        row.addView(tvBtn);

        // The row and both of its children share this listener, so a tap on the label pill or on
        // the emoji circle picks the category.
        View.OnClickListener rowClick = v -> onCategorySelected(cat);
        row.setOnClickListener(rowClick);
        tvLabel.setOnClickListener(rowClick);
        tvBtn.setOnClickListener(rowClick);
        return row;
    }

    /** Bouton d'action — aligné à droite */
    private TextView makeActionBtn(String label, int color) {
        TextView btn = new TextView(activity);
        btn.setText(label);
        btn.setGravity(Gravity.CENTER);
        btn.setTextSize(12);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextColor(Color.WHITE);
        btn.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(20));
        btn.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        lp.gravity      = Gravity.END; // aligné à droite
        btn.setLayoutParams(lp);
        btn.setClickable(true); btn.setFocusable(true);
        return btn;
    }

    private TextView makeFabBtn(String emoji, int bgColor) {
        TextView btn = new TextView(activity);
        btn.setText(emoji);
        btn.setTextSize(20);
        btn.setGravity(Gravity.CENTER);
        // A 52 dp square combined with the oval background from setBtnBackground draws a circle.
        int size = dp(52);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.topMargin = dp(6);
        lp.gravity   = Gravity.START;
        btn.setLayoutParams(lp);
        setBtnBackground(btn, bgColor);
        btn.setElevation(dp(4));
        btn.setClickable(true); btn.setFocusable(true);
        return btn;
    }

    private void setBtnBackground(TextView btn, int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(color);
        bg.setStroke(dp(1), Color.parseColor("#1AFFFFFF"));
        btn.setBackground(bg);
    }

    private void setBtnBorder(TextView btn, int strokeColor) {
        // The cast depends on the background having been set by setBtnBackground, which makeFabBtn
        // always does; this only replaces its stroke colour.
        GradientDrawable bg = (GradientDrawable) btn.getBackground();
        if (bg != null) bg.setStroke(dp(1), strokeColor);
    }

    // ── Chargement catégories ───────────────────────────────────────────────

    private List<FavCat> loadCategories() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<FavCat> list = new ArrayList<>();

        // Fixed slots are read before custom entries, and a later entry whose key matches an
        // earlier one is dropped, so the first occurrence wins.
        for (String key : new String[]{
                prefs.getString(FAV1, ""),
                prefs.getString(FAV2, ""),
                prefs.getString(FAV3, "")}) {
            if (key.isEmpty()) continue;
            FavCat cat = parseCat(key);
            if (cat != null && list.stream().noneMatch(c -> c.key.equals(cat.key)))
                list.add(cat);
        }

        String raw = prefs.getString(CUSTOMS, "");
        if (!raw.isEmpty()) {
            for (String entry : raw.split(",")) {
                // The limit of 2 lets a label contain "|": "🎵|A|B" gives emoji "🎵" and label
                // "A|B". An entry without "|" is skipped.
                String[] parts = entry.split("\\|", 2);
                if (parts.length != 2) continue;
                // Rebuilding the key as "emoji|label" matches what parseCat produces for the same
                // custom string in a FAVn slot, so the two sources deduplicate against each other.
                FavCat cat = new FavCat(parts[0] + "|" + parts[1],
                        parts[0], parts[1]);
                if (list.stream().noneMatch(c -> c.key.equals(cat.key)))
                    list.add(cat);
            }
        }
        return list;
    }

    /**
     * Built-in keys map to a fixed emoji and label. Any other key must have the form
     * "emoji|label", or the method returns null and the slot is ignored.
     */
    private static FavCat parseCat(String key) {
        switch (key) {
            case "humour":    return new FavCat("humour",    "😄", "Humour");
            case "personnel": return new FavCat("personnel", "👤", "Personnel");
            case "famille":   return new FavCat("famille",   "👨‍👩‍👦", "Famille");
            case "apprendre": return new FavCat("apprendre", "📚", "Apprendre");
            default:
                String[] parts = key.split("\\|", 2);
                return parts.length == 2
                        ? new FavCat(key, parts[0], parts[1]) : null;
        }
    }

    private static String resolveLabel(String key) {
        if (key == null) return "Favoris";
        switch (key) {
            case "humour":    return "Humour";
            case "personnel": return "Personnel";
            case "famille":   return "Famille";
            case "apprendre": return "Apprendre";
            default:
                String[] parts = key.split("\\|", 2);
                // A key with no "|" is used as the folder name unchanged.
                return parts.length == 2 ? parts[1] : key;
        }
    }

    private int dp(int value) {
        // The cast truncates toward zero: 14 dp at density 2.625 gives 36.75, which becomes 36 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
