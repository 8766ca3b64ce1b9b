/*
 * Shows favourite media grouped by folder as a two-column grid of cards, and opens one folder's
 * files in a modal dialog grid that hands off to a full-screen viewer. loadFolders scans several
 * storage roots on a background thread, builds FavFolder entries and swaps them into the shared
 * folders list on the main thread, where FolderAdapter binds one card per entry. Tapping a card
 * calls openFolder, which lists that folder's media again, sorts it newest first and feeds it to
 * ContentAdapter. Tapping a file there passes every path in that same order, plus the tapped
 * index, to StoryViewerActivity. Apart from the inflated fragment layout, all views are built in
 * code, and view holders find their children by string tags set when the cells are created.
 */
package com.belvifen.whatsappstatuts.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.StoryViewerActivity;
import com.belvifen.whatsappstatuts.Utils.EmptyStateHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * FavoritesFragment.
 *
 * Chaque dossier de favoris a une image en fond + un nom en overlay :
 *   ┌──────────────────────────────┐
 *   │   [image: premier fichier]   │
 *   │  Famille          (3 fich.) │ ← overlay bas
 *   └──────────────────────────────┘
 *
 * Clic → Dialog modal avec contenu du dossier.
 * Structure source : MifiStatut_Favoris/{NOM_DOSSIER}/fichier.ext
 */
public class FavoritesFragment extends Fragment {

    /**
     * Directory name looked up under each candidate storage root; folders with this name in every
     * root are merged into one list of cards.
     */
    private static final String FAV_ROOT = "MifiStatut_Favoris";

    private RecyclerView          rv;
    private ProgressBar           progressBar;
    private SwipeRefreshLayout    swipe;
    private EmptyStateHelper      emptyStateHelper;
    private FolderAdapter         adapter;

    /**
     * Backing list for FolderAdapter. It is only cleared and refilled inside the main-thread post
     * at the end of loadFolders, so the adapter never reads a half-built scan.
     */
    private final List<FavFolder> folders = new ArrayList<>();

    // ═════════════════════════════════════════════════════════════
    // Modèle
    // ═════════════════════════════════════════════════════════════

    static class FavFolder {
        /**
         * name is the card label and also the key for duplicate detection; dir is the directory
         * that openFolder lists again when the card is tapped.
         */
        final String name;
        final File   dir;
        /**
         * First file with a media extension in listFiles order, which is not sorted, so it is not
         * necessarily the newest.
         */
        File thumb;
        /**
         * Number of files with one of the five media extensions; entries are only kept when this
         * is above zero.
         */
        int count;
        FavFolder(String name, File dir) { this.name = name; this.dir = dir; }
    }

    // ═════════════════════════════════════════════════════════════
    // Lifecycle
    // ═════════════════════════════════════════════════════════════

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle b) {
        // onViewCreated looks up the list, spinner and swipe layout in this layout and copes with
        // any of them being null.
        return inf.inflate(R.layout.fragment_saved_files, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        super.onViewCreated(v, b);

        rv          = v.findViewById(R.id.recyclerViewFiles);
        progressBar = v.findViewById(R.id.progressBar);
        swipe       = v.findViewById(R.id.swipeRefreshLayoutFiles);

        // EmptyState déléguée à EmptyStateHelper
        emptyStateHelper = new EmptyStateHelper();
        // The root view is cast to ViewGroup without a check, so a layout whose root is not a
        // ViewGroup would throw ClassCastException here.
        emptyStateHelper.setup(
                (ViewGroup) v,
                v.findViewById(R.id.no_files_found),
                "Aucun favori.\nActivez les favoris dans Paramètres et sélectionnez des fichiers avec ⭐."
        );

        if (swipe != null) {
            swipe.setColorSchemeColors(Color.parseColor("#14B8A6"));
            // Pull-to-refresh reruns the full scan; the spinner is stopped by setRefreshing(false)
            // once results are posted back.
            swipe.setOnRefreshListener(this::loadFolders);
        }

        if (rv != null) {
            rv.setHasFixedSize(true);
            // Two folder cards per row.
            rv.setLayoutManager(new GridLayoutManager(getContext(), 2));
            adapter = new FolderAdapter();
            rv.setAdapter(adapter);
        }

        // Runs after rv is found so the header can push the list's top padding below the back
        // button.
        if (v instanceof ViewGroup) addBackHeader((ViewGroup) v, rv, "Favoris");

        loadFolders();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFolders(); // rafraîchir à chaque retour sur l'écran
    }

    // ═════════════════════════════════════════════════════════════
    // Scanner les dossiers MifiStatut_Favoris/*/
    // ═════════════════════════════════════════════════════════════

    private void loadFolders() {
        Context ctx = getContext();
        // The context is read before going off-thread because the worker needs it for
        // getExternalFilesDir and getFilesDir; when the fragment is detached nothing is scanned or
        // shown.
        if (ctx == null) return;

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // Hides the empty message while a scan is running, so it is not shown together with the
        // spinner.
        emptyStateHelper.show(false);

        // A new single-thread executor is created on each call to do the file I/O away from the
        // main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            List<FavFolder> result = new ArrayList<>();

            // Chercher le dossier favoris à plusieurs endroits possibles
            File[] possibleRoots = {
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FAV_ROOT),
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FAV_ROOT),
                    new File(Environment.getExternalStorageDirectory(), FAV_ROOT),
                    new File(ctx.getExternalFilesDir(null), FAV_ROOT),
                    new File(ctx.getFilesDir(), FAV_ROOT),
            };

            // Roots are visited in array order: DCIM, Pictures, storage root, app external files,
            // app internal files; missing roots and non-directories are skipped.
            for (File favRoot : possibleRoots) {
                if (!favRoot.exists() || !favRoot.isDirectory()) continue;

                // Only subdirectories count as categories. They are sorted case-insensitively
                // within one root, and each later root's categories are appended after the earlier
                // ones, so the final list is sorted per root, not overall.
                File[] categories = favRoot.listFiles(File::isDirectory);
                if (categories != null) {
                    Arrays.sort(categories, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));

                    for (File categoryDir : categories) {
                        // Éviter doublons (même nom dans deux racines différentes)
                        boolean dup = false;
                        for (FavFolder existing : result) {
                            // The comparison ignores case and roots are visited in order, so
                            // "Famille" in DCIM hides "famille" in Pictures; the skipped folder's
                            // files are not merged into the first one.
                            if (existing.name.equalsIgnoreCase(categoryDir.getName())) { dup = true; break; }
                        }
                        if (dup) continue;

                        FavFolder fold = new FavFolder(categoryDir.getName(), categoryDir);
                        // A null listing (unreadable directory) drops the category entirely.
                        File[] mediaFiles = categoryDir.listFiles();
                        if (mediaFiles != null) {
                            fold.count = 0;
                            for (File f : mediaFiles) {
                                String name = f.getName().toLowerCase();
                                // Matched on the lowercased name, so "CLIP.MP4" counts while
                                // "note.txt" or "photo.webp" do not.
                                if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".mp4")
                                        || name.endsWith(".jpeg") || name.endsWith(".gif")) {
                                    fold.count++;
                                    if (fold.thumb == null) fold.thumb = f;
                                }
                            }
                            if (fold.count > 0) result.add(fold);
                        }
                    }
                }

                // Fallback : fichiers à la racine MifiStatut_Favoris
                File[] rootFiles = favRoot.listFiles(File::isFile);
                // Loose files directly in a root become a "Général" entry whose dir is the root
                // itself; openFolder lists only files there, so category subfolders never appear
                // inside it.
                if (rootFiles != null) {
                    FavFolder generic = new FavFolder("Général", favRoot);
                    generic.count = 0;
                    for (File f : rootFiles) {
                        String name = f.getName().toLowerCase();
                        if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".mp4")
                                || name.endsWith(".jpeg") || name.endsWith(".gif")) {
                            generic.count++;
                            if (generic.thumb == null) generic.thumb = f;
                        }
                    }
                    if (generic.count > 0) {
                        boolean alreadyGeneral = false;
                        for (FavFolder f : result) {
                            if (f.name.equalsIgnoreCase("Général")) { alreadyGeneral = true; break; }
                        }
                        // Inserted at index 0 so it heads the grid, but only if no entry named
                        // "Général" in any case exists yet. Example: DCIM holds Famille/ with 3
                        // jpg, Humour/ with only a txt, and 2 loose png; Pictures holds famille/
                        // with 1 mp4. The result is [Général (2), Famille (3)]: Humour has no
                        // media and the Pictures famille is a duplicate.
                        if (!alreadyGeneral) result.add(0, generic);
                    }
                }
            }

            // Results go back through a main-looper Handler because folders, the adapter and the
            // views are only touched on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                folders.clear();
                folders.addAll(result);
                if (adapter != null) adapter.notifyDataSetChanged();
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);
                // The empty message appears exactly when no root produced a card.
                emptyStateHelper.show(folders.isEmpty());
            });
        });
    }

    // ═════════════════════════════════════════════════════════════
    // Ouvrir un dossier dans un Dialog modal
    // ═════════════════════════════════════════════════════════════

    private void openFolder(Context ctx, FavFolder folder) {
        // The dialog needs the host activity; nothing happens once the fragment is detached.
        if (getActivity() == null) return;

        // Lists again at open time instead of reusing count, so the dialog shows the current
        // contents and its title count can differ from the card's badge.
        File[] allFiles = folder.dir.listFiles(f ->
                f.isFile() && (f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".mp4") || f.getName().toLowerCase().endsWith(".jpeg") || f.getName().toLowerCase().endsWith(".gif"))
        );
        // A folder emptied since the last scan gets a toast rather than an empty dialog.
        if (allFiles == null || allFiles.length == 0) {
            Toast.makeText(ctx, "Ce dossier est vide.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Newest first by lastModified; ContentAdapter and the viewer's START_INDEX both rely on
        // this exact order.
        Arrays.sort(allFiles, (p1, p2) -> Long.compare(p2.lastModified(), p1.lastModified()));
        List<File> files = new ArrayList<>(Arrays.asList(allFiles));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(Color.parseColor("#1E293B"));
        rootBg.setCornerRadius(dp(ctx, 24));
        root.setBackground(rootBg);
        root.setPadding(dp(ctx, 16), dp(ctx, 20), dp(ctx, 16), dp(ctx, 20));

        LinearLayout hdr = new LinearLayout(ctx);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams hdrLp = new LinearLayout.LayoutParams(-1, -2);
        hdrLp.bottomMargin = dp(ctx, 16);
        hdr.setLayoutParams(hdrLp);

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(emojiFor(folder.name) + "  " + folder.name + "  (" + files.size() + ")");
        tvTitle.setTextSize(16); tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(Color.WHITE);
        // Zero width with weight 1 makes the title fill the remaining width and pushes the close
        // button to the right edge.
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        hdr.addView(tvTitle);

        TextView btnClose = new TextView(ctx);
        btnClose.setText("✕"); btnClose.setTextSize(18);
        btnClose.setTextColor(Color.parseColor("#94A3B8"));
        btnClose.setClickable(true); btnClose.setFocusable(true);
        // The same Dialog instance is also handed to ContentAdapter below.
        btnClose.setOnClickListener(vv -> dialog.dismiss());
        hdr.addView(btnClose);
        root.addView(hdr);

        int spanCount = 3;
        RecyclerView rvContent = new RecyclerView(ctx);
        rvContent.setLayoutManager(new GridLayoutManager(ctx, spanCount));
        // The grid height is fixed at 65% of screen height, for example 2000 px becomes 1300 px,
        // so a long folder scrolls inside the dialog.
        int maxH = (int)(getResources().getDisplayMetrics().heightPixels * 0.65f);
        rvContent.setLayoutParams(new LinearLayout.LayoutParams(-1, maxH));
        rvContent.setAdapter(new ContentAdapter(ctx, files, dialog));
        root.addView(rvContent);

        dialog.setContentView(root);
        Window win = dialog.getWindow();
        if (win != null) {
            // A transparent window background lets the rounded corners of the panel's
            // GradientDrawable show instead of the window's rectangular default.
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 92% of the screen, for example 1080 px becomes 993 px after truncation; the
            // height wraps the content.
            win.setLayout((int)(getResources().getDisplayMetrics().widthPixels * .92f), -2);
            win.setGravity(Gravity.CENTER);
            win.setDimAmount(.6f);
            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
    }

    /**
     * Compares the lowercased name with fixed category names; null or unknown names get the
     * generic folder icon, and "Général" lowercases to "général" and matches.
     */
    private static String emojiFor(String s) {
        if (s == null) return "📁";
        switch (s.toLowerCase()) {
            case "personnel": return "👤";
            case "humour":    return "😄";
            case "apprendre": return "📚";
            case "famille":   return "👨‍👩‍👦";
            case "général":   return "⭐";
            default:          return "📁";
        }
    }

    /**
     * Converts dp to px by truncation: 24 dp at density 2.75 gives 66 px, 6 dp gives 16.5 and
     * becomes 16.
     */
    private static int dp(Context ctx, int dp) {
        return (int)(dp * ctx.getResources().getDisplayMetrics().density);
    }

    // ═════════════════════════════════════════════════════════════
    // Adapter — grille des dossiers de favoris
    // ═════════════════════════════════════════════════════════════

    private class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FH> {

        /**
         * Builds each card in code with a fixed 160 dp height and 6 dp margins; children are
         * tagged so FH can find them.
         */
        @NonNull @Override
        public FH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            Context ctx = p.getContext();

            FrameLayout cell = new FrameLayout(ctx);
            RecyclerView.LayoutParams rvLp = new RecyclerView.LayoutParams(-1, dp(ctx, 160));
            rvLp.setMargins(dp(ctx,6), dp(ctx,6), dp(ctx,6), dp(ctx,6));
            cell.setLayoutParams(rvLp);

            GradientDrawable cellBg = new GradientDrawable();
            cellBg.setColor(Color.parseColor("#1E293B"));
            cellBg.setCornerRadius(dp(ctx, 18));
            cell.setBackground(cellBg);
            final float r1 = dp(ctx, 18);
            cell.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline o) {
                    o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r1);
                }
            });
            // The rounded background alone does not clip child views; the outline with
            // clipToOutline also clips the thumbnail to the 18 dp corners.
            cell.setClipToOutline(true);

            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            // These tags must match the ones searched in FH; a mismatch leaves a holder field
            // null, which onBindViewHolder checks for.
            iv.setTag("fav_thumb");
            cell.addView(iv);

            View overlay = new View(ctx);
            // Runs from transparent at the top to a translucent dark tone at the bottom, drawn
            // above the image and below the label, so the bottom text stays readable.
            GradientDrawable ov = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.TRANSPARENT, Color.parseColor("#CC0F172A")}
            );
            overlay.setBackground(ov);
            overlay.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            cell.addView(overlay);

            TextView tvLabel = new TextView(ctx);
            tvLabel.setTextSize(14); tvLabel.setTypeface(null, Typeface.BOLD);
            tvLabel.setTextColor(Color.WHITE);
            tvLabel.setPadding(dp(ctx,12), 0, dp(ctx,12), dp(ctx,8));
            tvLabel.setTag("fav_label");
            FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(-1, -2);
            labelLp.gravity = Gravity.BOTTOM;
            tvLabel.setLayoutParams(labelLp);
            cell.addView(tvLabel);

            TextView tvCount = new TextView(ctx);
            tvCount.setTextSize(11); tvCount.setTextColor(Color.parseColor("#94A3B8"));
            tvCount.setPadding(dp(ctx,6), dp(ctx,4), dp(ctx,6), dp(ctx,4));
            tvCount.setTag("fav_count");
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(Color.parseColor("#CC0F172A"));
            badge.setCornerRadius(dp(ctx, 8));
            tvCount.setBackground(badge);
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-2, -2);
            // Places the count badge in the top-right corner of the card.
            badgeLp.gravity = Gravity.END | Gravity.TOP;
            badgeLp.setMargins(0, dp(ctx,8), dp(ctx,8), 0);
            tvCount.setLayoutParams(badgeLp);
            cell.addView(tvCount);

            return new FH(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull FH h, int pos) {
            // pos indexes the shared folders list, which stays in step because
            // notifyDataSetChanged follows each replacement.
            FavFolder folder = folders.get(pos);
            Context ctx = h.itemView.getContext();

            if (h.thumbnail != null) {
                if (folder.thumb != null) {
                    Glide.with(ctx).load(folder.thumb)
                            .transform(new CenterCrop()).into(h.thumbnail);
                } else {
                    h.thumbnail.setImageDrawable(null);
                }
            }
            if (h.tvLabel != null)
                h.tvLabel.setText(emojiFor(folder.name) + "  " + folder.name);
            if (h.tvCount != null)
                h.tvCount.setText(folder.count + " fichier" + (folder.count > 1 ? "s" : ""));

            // The listener is replaced on every bind, so a recycled cell opens the folder it now
            // shows.
            h.itemView.setOnClickListener(vv -> openFolder(ctx, folder));
        }

        @Override public int getItemCount() { return folders.size(); }

        class FH extends RecyclerView.ViewHolder {
            final ImageView thumbnail;
            final TextView  tvLabel, tvCount;
            /**
             * Tag lookups run once per holder, not on each bind.
             */
            FH(@NonNull View v) {
                super(v);
                thumbnail = v.findViewWithTag("fav_thumb");
                tvLabel   = v.findViewWithTag("fav_label");
                tvCount   = v.findViewWithTag("fav_count");
            }
        }
    }

    // ═════════════════════════════════════════════════════════════
    // ContentAdapter — grille des fichiers dans le Dialog
    // ═════════════════════════════════════════════════════════════

    private static class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.FH> {
        /**
         * Used for views, Glide and starting the viewer; openFullScreen does nothing unless this
         * is an Activity.
         */
        private final Context ctx;
        /**
         * The newest-first list built by openFolder; it is not changed after the dialog is built.
         */
        private final List<File> files;
        private final Dialog parent;

        ContentAdapter(Context ctx, List<File> files, Dialog parent) {
            this.ctx = ctx; this.files = files; this.parent = parent;
        }

        @NonNull @Override
        public FH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            // Cells are 110 dp tall with 3 dp margins, three per row, and their corners are
            // clipped to 10 dp by the outline.
            FrameLayout cell = new FrameLayout(ctx);
            RecyclerView.LayoutParams rvLp = new RecyclerView.LayoutParams(-1, dp(ctx, 110));
            rvLp.setMargins(dp(ctx,3), dp(ctx,3), dp(ctx,3), dp(ctx,3));
            cell.setLayoutParams(rvLp);

            final float r2 = dp(ctx, 10);
            cell.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline o) {
                    o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r2);
                }
            });
            cell.setClipToOutline(true);

            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            iv.setTag("thumb");
            cell.addView(iv);

            ImageView icon = new ImageView(ctx);
            // The play overlay is created for every cell; onBindViewHolder decides whether it
            // shows.
            icon.setImageResource(android.R.drawable.ic_media_play);
            icon.setColorFilter(Color.WHITE);
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                    dp(ctx,32), dp(ctx,32), Gravity.CENTER);
            icon.setLayoutParams(iconLp);
            icon.setTag("play_icon");
            cell.addView(icon);

            return new FH(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull FH h, int pos) {
            File f = files.get(pos);
            // The same Glide call loads both images and .mp4 files as cell thumbnails.
            Glide.with(ctx).load(f).transform(new CenterCrop()).into(h.img);
            // Only .mp4 shows the play icon; .gif is shown like a still image.
            h.playIcon.setVisibility(
                    f.getName().toLowerCase().endsWith(".mp4") ? View.VISIBLE : View.GONE
            );
            // The bind position is captured, which stays valid because the file list never changes
            // once the dialog is built.
            h.itemView.setOnClickListener(v -> openFullScreen(pos));
        }

        /**
         * Returns without feedback when ctx is not an Activity or the activity is finishing.
         */
        private void openFullScreen(int startIndex) {
            if (!(ctx instanceof Activity)) return;
            if (((Activity) ctx).isFinishing()) return;

            // Only absolute paths are sent, in the same newest-first order as the grid, so
            // START_INDEX points at the tapped file.
            ArrayList<String> paths = new ArrayList<>();
            for (File f : files) {
                paths.add(f.getAbsolutePath());
            }

            try {
                Intent intent = new Intent(
                        ctx, StoryViewerActivity.class
                );
                intent.putStringArrayListExtra("MEDIA_LIST", paths); // Seulement les paths
                intent.putExtra("START_INDEX", startIndex);
                ctx.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(ctx, "Impossible d'ouvrir le lecteur", Toast.LENGTH_SHORT).show();
            }
        }

        @Override public int getItemCount() { return files.size(); }

        static class FH extends RecyclerView.ViewHolder {
            final ImageView img, playIcon;
            FH(@NonNull View v) {
                super(v);
                img      = v.findViewWithTag("thumb");
                playIcon = v.findViewWithTag("play_icon");
            }
        }

        /**
         * The same truncating dp-to-px conversion as the fragment's own dp.
         */
        private static int dp(Context ctx, int dp) {
            return (int)(dp * ctx.getResources().getDisplayMetrics().density);
        }
    }

    // ═════════════════════════════════════════════════════════════
    // Header "Retour"
    // ═════════════════════════════════════════════════════════════

    private void addBackHeader(@NonNull ViewGroup parent,
                               @Nullable RecyclerView list,
                               @NonNull String title) {
        // Views need a context; without one no header is added and the list padding is left
        // unchanged.
        if (getContext() == null) return;
        // Density is truncated to an int first, so every size is a whole multiple of it: at
        // density 2.75, d is 2 and the 10-unit left padding becomes 20 px, not 27.
        int d = (int) getResources().getDisplayMetrics().density;

        LinearLayout btn = new LinearLayout(getContext());
        btn.setOrientation(LinearLayout.HORIZONTAL);
        btn.setGravity(Gravity.CENTER_VERTICAL);
        btn.setPadding(d * 10, d * 8, d * 14, d * 8);
        btn.setClickable(true); btn.setFocusable(true);
        // Hands the tap to the activity's back handling.
        btn.setOnClickListener(v -> { if (getActivity() != null) getActivity().onBackPressed(); });

        GradientDrawable bg = new GradientDrawable();
        // Both the fill and the stroke colour carry an alpha byte in #AARRGGBB form, so the button
        // is translucent.
        bg.setColor(Color.parseColor("#D00F172A"));
        bg.setStroke(d, Color.parseColor("#6614B8A6"));
        bg.setCornerRadius(d * 20);
        btn.setBackground(bg);

        TextView arrow = new TextView(getContext());
        arrow.setText("‹"); arrow.setTextSize(22); arrow.setTypeface(null, Typeface.BOLD);
        arrow.setTextColor(Color.parseColor("#14B8A6"));
        arrow.setPadding(0, 0, d * 3, d);
        btn.addView(arrow);

        TextView tvText = new TextView(getContext());
        tvText.setText("Retour"); tvText.setTextSize(13); tvText.setTypeface(null, Typeface.BOLD);
        tvText.setTextColor(Color.parseColor("#14B8A6"));
        btn.addView(tvText);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins(d * 12, d * 14, 0, 0);
        btn.setLayoutParams(lp);
        // The large elevation draws the button above the list cards.
        btn.setElevation(d * 40);
        parent.addView(btn);
        // After layout, setX and setY force the button to 12 and 14 d-units from the parent's
        // top-left, whatever the parent did with the FrameLayout params.
        btn.post(() -> { btn.setX(d * 12); btn.setY(d * 14); });

        if (list != null) {
            // A top padding of 56 d keeps the first row of cards below the button; the left, right
            // and bottom padding are kept as they were.
            list.setPadding(list.getPaddingLeft(), d * 56,
                    list.getPaddingRight(), list.getPaddingBottom());
        }
    }
}
