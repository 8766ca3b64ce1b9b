/*
 * Lists exported .mp4 videos newest first in a two-column grid, plays them full screen in a dialog
 * with swipe navigation, and offers sharing and deletion. Scanning runs on a worker thread, which
 * only builds a local list; the main-thread callback copies it into videoList and refreshes the
 * adapter. videoList is the shared state: grid positions, the player's current index, both share
 * paths and deletion all read it. onViewCreated must run before loadVideos, onResume or
 * confirmDelete, because they use emptyStateHelper without a null check.
 */
package com.belvifen.whatsappstatuts.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.EmptyStateHelper;
import com.belvifen.whatsappstatuts.Utils.VideoFit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * VideoMagicFusionFragment — Onglet Vidéo de l'écran Studio.
 *
 * Charge les vidéos exportées dans le dossier DCIM/MifiStatut_Export/
 * (ou, à défaut, dans le cache de l'application).
 *
 * Fonctionnalités :
 * ├── Grille 2 colonnes avec miniature Glide
 * ├── Tap → lecture plein écran sur TextureView (fermeture par swipe bas)
 * ├── Bouton partage → intent.ACTION_SEND
 * ├── Bouton suppression → confirmation puis delete
 * └── Rafraîchissement (SwipeRefresh et à chaque reprise)
 */
public class VideoMagicFusionFragment extends Fragment {

    /**
     * View references are looked up in onViewCreated; loadVideos checks the progress bar and swipe
     * layout for null because the layout may not provide them.
     */
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipe;
    private VideoExportAdapter adapter;

    /**
     * Backs the adapter, the full-screen player index and deletion. It is replaced as a whole by
     * loadVideos' main-thread callback and shrunk one entry at a time by confirmDelete.
     */
    private final List<File> videoList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_videos, container, false);
    }

    /**
     * Created in onViewCreated. loadVideos and confirmDelete call it directly, so they rely on
     * that having happened first.
     */
    private EmptyStateHelper emptyStateHelper;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerViewVideo);
        progressBar  = view.findViewById(R.id.prgressBarVideo);
        swipe        = view.findViewById(R.id.swipeRefreshLayout);

        // Empty state
        emptyStateHelper = new EmptyStateHelper();
        emptyStateHelper.setup(
                view.findViewById(R.id.videos_container),
                view.findViewById(R.id.messageTextVideo),
                "Aucune vidéo fusionnée.\n" +
                        "Vos vidéos Studio apparaissent ici automatiquement.");

        // Pulling to refresh reruns loadVideos, whose main-thread callback stops the refresh
        // spinner.
        if (swipe != null) {
            swipe.setColorSchemeColors(Color.parseColor("#14B8A6"));
            swipe.setOnRefreshListener(this::loadVideos);
        }

        recyclerView.setHasFixedSize(true);
        // Each of the two columns holds a 170dp-tall frame built in code by onCreateViewHolder.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new VideoExportAdapter();
        recyclerView.setAdapter(adapter);

        // On first creation onResume follows right after, so two scans start back to back;
        // whichever posts last sets the list.
        loadVideos();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Picks up exports written while another tab or screen was showing.
        loadVideos(); // Rafraîchir à chaque retour sur l'onglet
    }

    // ══════════════════════════════════════════════════
    // CHARGEMENT VIDÉOS
    // ══════════════════════════════════════════════════

    private void loadVideos() {
        Context ctx = getContext();
        // A detached fragment has no context, so the scan is skipped.
        if (ctx == null) return;

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // The spinner is shown and the empty message hidden for the duration of the scan.
        emptyStateHelper.show(false);

        // Each call gets its own single-thread executor. The shutdown after execute lets the
        // queued scan finish and then frees the thread, so overlapping calls run in parallel.
        java.util.concurrent.ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.execute(() -> {
            List<File> results = new ArrayList<>();

            // ── Scan des exports de la fusion vidéo (Movies de l'app) ─────
            File dcimDir = new File(
                    ctx.getExternalFilesDir(
                            Environment.DIRECTORY_MOVIES), "MifiStatut_Export");

            // On a first run the folder may not exist yet; results stays empty and the cache
            // fallback is tried.
            if (dcimDir.exists() && dcimDir.isDirectory()) {
                // Keeps only regular files whose name ends in .mp4 in any case, so CLIP.MP4 is
                // listed and subfolders are skipped.
                File[] files = dcimDir.listFiles(f ->
                        f.isFile() && f.getName().toLowerCase().endsWith(".mp4"));
                // listFiles returns null when the directory cannot be read.
                if (files != null) {
                    // Comparing b before a sorts by lastModified descending: a file stamped 2000
                    // ms comes before one stamped 1000 ms.
                    Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                    results.addAll(Arrays.asList(files));
                }
            }

            // ── Fallback cache si aucun export ─────────────────
            if (results.isEmpty()) {
                // The cache folder is read only when the external folder produced nothing, so the
                // two sources are never mixed.
                File cacheDir = new File(ctx.getCacheDir(), "MifiStatut_Export");
                if (cacheDir.exists()) {
                    File[] files = cacheDir.listFiles(f ->
                            f.isFile() && f.getName().toLowerCase().endsWith(".mp4"));
                    if (files != null) {
                        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                        results.addAll(Arrays.asList(files));
                    }
                }
            }

            final List<File> finalResults = results;
            // Views and the adapter may only be touched on the main thread. Clearing and refilling
            // the list right before notifyDataSetChanged keeps the adapter count consistent.
            new Handler(Looper.getMainLooper()).post(() -> {
                videoList.clear();
                videoList.addAll(finalResults);
                if (adapter != null) adapter.notifyDataSetChanged();
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);
                // The empty message appears exactly when the scan found no video.
                emptyStateHelper.show(videoList.isEmpty());
            });
        });
        loader.shutdown();
    }

    // ══════════════════════════════════════════════════
    // PLAYBACK PLEIN ÉCRAN
    // ══════════════════════════════════════════════════

    /**
     * Ouvre une vidéo directement en lecture plein écran dans une Dialog.
     * Swipe haut/bas pour naviguer entre vidéos,
     * swipe bas long pour fermer.
     */
    private void openFullScreen(int startIndex) {
        // A dialog cannot be shown for a missing or finishing activity.
        if (getActivity() == null || getActivity().isFinishing()) return;

        Dialog dialog = new Dialog(getActivity(),
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.view_video_full_screen, null);
        dialog.setContentView(layout);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // A ColorDrawable with color 0 is fully transparent, so only the inflated layout's own
            // background shows.
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        }

        // One-element arrays let the lambdas and anonymous classes below change the current index
        // and player, which captured locals cannot.
        final int[] cur = new int[]{startIndex};
        // VideoFit.attach receives this same array, so it sees whichever player load installed
        // last.
        final MediaPlayer[] mpHolder = new MediaPlayer[]{null};

        TextureView tv = layout.findViewById(R.id.video_full);
        ImageButton btnClose = layout.findViewById(R.id.btnCloseVideo);
        // Cacher la zone de sauvegarde du layout
        View tvSaveWrapper = layout.findViewById(R.id.wrapperSaveVideo);
        // These files are already exports, so the save area of the shared layout is hidden.
        if (tvSaveWrapper != null) tvSaveWrapper.setVisibility(View.GONE);
        android.widget.ImageButton btnShareIsland = layout.findViewById(R.id.btnIslandShareVideo);

        // SMART ISLAND — Partager
        if (btnShareIsland != null) {
            // Reads cur[0] at click time, so after swiping it shares the video currently on
            // screen. The bounds check covers a list shrunk by a reload.
            btnShareIsland.setOnClickListener(v -> {
                if (cur[0] >= 0 && cur[0] < videoList.size()) {
                    android.content.Intent shareIntent =
                            new android.content.Intent(android.content.Intent.ACTION_SEND);
                    // The FileProvider authority string must match a provider declared by the app.
                    // The read grant lets the chosen app open the content URI.
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                            androidx.core.content.FileProvider.getUriForFile(v.getContext(),
                                    "com.belvifen.whatsappstatuts.provider", videoList.get(cur[0])));
                    shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (getContext() != null)
                        getContext().startActivity(
                                android.content.Intent.createChooser(shareIntent, "Partager la vidéo"));
                }
            });
        }

        // Plays videoList[cur[0]] and is called both when the surface appears and after each
        // swipe. Releasing the previous player first means only one MediaPlayer renders into the
        // texture at a time.
        Runnable load = new Runnable() {
            @Override
            public void run() {
                // An index outside the list, for example after a reload emptied it, leaves the
                // screen unchanged.
                if (cur[0] < 0 || cur[0] >= videoList.size()) return;
                File f = videoList.get(cur[0]);

                // Libérer le MediaPlayer précédent
                if (mpHolder[0] != null) { mpHolder[0].release(); mpHolder[0] = null; }

                // Before layout the TextureView has no surface; the listener below calls load
                // again once it does.
                if (tv == null || !tv.isAvailable()) return;
                try {
                    mpHolder[0] = new MediaPlayer();
                    android.view.Surface surface = new android.view.Surface(tv.getSurfaceTexture());
                    mpHolder[0].setSurface(surface);
                    surface.release();   // the player keeps its own reference
                    mpHolder[0].setDataSource(f.getAbsolutePath());
                    // Preparation runs off the UI thread, and playback starts from the prepared
                    // callback.
                    mpHolder[0].prepareAsync();
                    mpHolder[0].setOnPreparedListener(mp -> {
                        mp.start();
                        // Looping repeats the clip until the user swipes or closes.
                        mp.setLooping(true);
                    });
                } catch (Exception e) {
                    // Any failure to open or prepare the file ends in a toast instead of playback.
                    e.printStackTrace();
                    mpHolder[0].release();
                    mpHolder[0] = null;
                    android.widget.Toast.makeText(tv.getContext(), "Impossible de lire la vidéo", android.widget.Toast.LENGTH_SHORT).show();
                }
            }
        };

        if (tv != null) {
            VideoFit.attach(layout, tv, mpHolder, 14, 14);

            tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                // Starting here rather than in openFullScreen ensures the surface exists for the
                // first video.
                @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { load.run(); }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
                // Returning true tells the TextureView to release the SurfaceTexture itself.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
            });

            // Swipe haut/bas sur la zone vidéo
            android.view.GestureDetector gd = new android.view.GestureDetector(getContext(),
                    new android.view.GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2,
                                               float vX, float vY) {
                            // dY is positive when the finger moved down.
                            float dY = e2.getY() - e1.getY();
                            // The order matters: a downward fling over 150 px closes before the
                            // previous-video rule is checked, so that rule only fires for 100 < dY
                            // ≤ 150. With cur at 3, dY = 120 moves to index 2 and dY = 200 closes.
                            // An upward fling past 100 px advances unless the last video is
                            // showing.
                            if (dY > 150) { dialog.dismiss(); return true; }
                            if (dY < -100 && cur[0] < videoList.size() - 1) { cur[0]++; load.run(); return true; }
                            if (dY > 100  && cur[0] > 0)                    { cur[0]--; load.run(); return true; }
                            return false;
                        }
                    });
            // Consuming every touch event lets the detector see the whole gesture from down to
            // fling.
            tv.setOnTouchListener((v, e) -> { gd.onTouchEvent(e); return true; });
        }

        // Bouton fermer
        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());

        // Runs for the button, the fling and the back key alike, so the player is released however
        // the dialog closes.
        dialog.setOnDismissListener(d -> {
            if (mpHolder[0] != null) { mpHolder[0].release(); mpHolder[0] = null; }
        });
        dialog.show();
    }

    // ══════════════════════════════════════════════════
    // SUPPRESSION
    // ══════════════════════════════════════════════════

    private void confirmDelete(File file, int position) {
        // Without an activity no confirmation dialog can be shown.
        if (getActivity() == null) return;

        new AlertDialog.Builder(getActivity())
                .setTitle("Supprimer ?")
                .setMessage("Supprimer définitivement \"" + file.getName() + "\" ?")
                .setPositiveButton("Supprimer", (d, w) -> {
                    file.delete();
                    // La position liée peut être périmée après une suppression précédente
                    int index = videoList.indexOf(file);
                    // indexOf returns -1 when a reload already dropped the file; otherwise only
                    // that cell is removed and animated.
                    if (index >= 0) {
                        videoList.remove(index);
                        if (adapter != null) adapter.notifyItemRemoved(index);
                    }
                    // Shows the empty message once the last video is deleted.
                    emptyStateHelper.show(videoList.isEmpty());
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    // ══════════════════════════════════════════════════
    // ADAPTER
    // ══════════════════════════════════════════════════

    private class VideoExportAdapter
            extends RecyclerView.Adapter<VideoExportAdapter.VH> {

        /**
         * Builds each cell in code and tags its children so VH can find them with findViewWithTag.
         */
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            FrameLayout root = new FrameLayout(ctx);
            // Converts 170dp to pixels by truncation; at density 2.75 that gives 467 px.
            int h = (int)(170 * ctx.getResources().getDisplayMetrics().density);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, h);
            lp.setMargins(dp(ctx,4), dp(ctx,4), dp(ctx,4), dp(ctx,4));
            root.setLayoutParams(lp);

            float r = dp(ctx, 18);
            // An outline with 18dp corners plus clipToOutline rounds the corners of the thumbnail
            // and button bar too.
            root.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
                }
            });
            root.setClipToOutline(true);

            // Thumbnail
            ImageView thumb = new ImageView(ctx);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            thumb.setTag("thumb");
            root.addView(thumb);

            // Icône play centrale
            ImageView playIcon = new ImageView(ctx);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            // ARGB: the 0xCC alpha makes the circle about 80% opaque.
            bg.setColor(0xCC14B8A6); // accent teal
            playIcon.setBackground(bg);
            playIcon.setImageResource(R.drawable.ic_pl_play);
            playIcon.setPadding(dp(ctx,9), dp(ctx,9), dp(ctx,9), dp(ctx,9));
            int sz = dp(ctx, 38);
            FrameLayout.LayoutParams pip = new FrameLayout.LayoutParams(sz, sz);
            pip.gravity = Gravity.CENTER;
            playIcon.setLayoutParams(pip);
            playIcon.setTag("vico");
            root.addView(playIcon);

            // Durée
            TextView dur = new TextView(ctx);
            dur.setText("");
            dur.setTextSize(15f);
            dur.setTextColor(Color.WHITE);
            dur.setGravity(Gravity.CENTER);
            // Reuses the play icon's LayoutParams object, so this empty label sits in the same
            // centered 38dp square.
            dur.setLayoutParams(pip);
            root.addView(dur);

            // Barre boutons bas : supprimer + partager
            LinearLayout btnRow = new LinearLayout(ctx);
            btnRow.setOrientation(LinearLayout.HORIZONTAL);
            btnRow.setGravity(Gravity.CENTER_VERTICAL);
            btnRow.setPadding(dp(ctx,8), dp(ctx,6), dp(ctx,8), dp(ctx,6));
            btnRow.setBackgroundColor(0xCC0F172A);
            FrameLayout.LayoutParams btnRowLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            btnRowLp.gravity = Gravity.BOTTOM;
            btnRow.setLayoutParams(btnRowLp);

            View spacer = new View(ctx);
            // Zero width with weight 1 takes all free space and pushes the two buttons to the
            // right end.
            spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
            btnRow.addView(spacer);

            ImageButton btnShare = new ImageButton(ctx);
            btnShare.setImageResource(R.drawable.ic_share);
            btnShare.setImageTintList(android.content.res.ColorStateList.valueOf(0xFF14B8A6));
            // Color 0 removes the default button background so only the tinted icon shows.
            btnShare.setBackgroundColor(0);
            btnShare.setPadding(dp(ctx,8), dp(ctx,8), dp(ctx,8), dp(ctx,8));
            btnShare.setTag("share_btn");
            btnRow.addView(btnShare);

            ImageButton btnDel = new ImageButton(ctx);
            btnDel.setImageResource(R.drawable.ic_baseline_close);
            btnDel.setImageTintList(android.content.res.ColorStateList.valueOf(0xFFEF4444));
            btnDel.setBackgroundColor(0);
            btnDel.setPadding(dp(ctx,8), dp(ctx,8), dp(ctx,8), dp(ctx,8));
            btnDel.setTag("del_btn");
            btnRow.addView(btnDel);

            root.addView(btnRow);
            return new VH(root);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // position is always below videoList.size() because getItemCount reports that size.
            File file = videoList.get(position);
            Context ctx = holder.itemView.getContext();

            // 1) Charger thumbnail Glide
            if (holder.thumbnail != null) {
                // Glide loads a frame of the video file as the thumbnail and keeps both source and
                // transformed results in its disk cache.
                Glide.with(ctx)
                        .load(file)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CenterCrop())
                        .into(holder.thumbnail);
            }

            // 2) Tap → plein écran (index courant, la position liée peut être périmée)
            holder.itemView.setOnClickListener(v -> openFullScreen(videoList.indexOf(file)));

            // 3) Bouton partager
            if (holder.btnShare != null)
                holder.btnShare.setOnClickListener(v -> {
                    // Shares the file captured at bind time through the same FileProvider
                    // authority as the full-screen share button.
                    android.content.Intent shareIntent =
                            new android.content.Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                            androidx.core.content.FileProvider.getUriForFile(ctx, "com.belvifen.whatsappstatuts.provider", file));
                    shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ctx.startActivity(android.content.Intent.createChooser(shareIntent,
                            "Partager la vidéo"));
                });

            // 4) Bouton supprimer
            if (holder.btnDelete != null)
                holder.btnDelete.setOnClickListener(v ->
                        confirmDelete(file, position));
        }

        /**
         * The grid always mirrors videoList, which is why every change to it is followed by a
         * notify call.
         */
        @Override public int getItemCount() { return videoList.size(); }

        /**
         * The lookups run once per cell. A missing tag leaves its field null, which is why binding
         * checks each one.
         */
        class VH extends RecyclerView.ViewHolder {
            final ImageView thumbnail, videoIcon;
            final ImageButton btnDelete, btnShare;
            VH(@NonNull View v) {
                super(v);
                thumbnail  = v.findViewWithTag("thumb");
                videoIcon  = v.findViewWithTag("vico");
                btnShare   = v.findViewWithTag("share_btn");
                btnDelete  = v.findViewWithTag("del_btn");
            }
        }
    }

    /**
     * Truncates rather than rounds: 4dp at density 2.625 is 10.5 and becomes 10 px.
     */
    private static int dp(Context ctx, int dp) {
        return (int)(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
