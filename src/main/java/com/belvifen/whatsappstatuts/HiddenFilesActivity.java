/*
 * Keeps copies of media in a "hidden" folder under the app's private files directory and shows
 * them in a two-column grid, newest first. The static hideFile overloads copy a file or a content
 * URI into that folder under a millisecond-timestamp prefix. loadFiles lists the folder on a
 * background thread and swaps the shared files list on the main thread. Tapping a tile opens a
 * full-screen dialog that pages through that same list with vertical flings. From there or from a
 * tile, restoreFile copies the item back into MediaStore and then reloads, while confirmDelete
 * removes the file and its row in place.
 */
package com.belvifen.whatsappstatuts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.belvifen.whatsappstatuts.Utils.BlurBackgroundUtil;
import com.belvifen.whatsappstatuts.Utils.ExclusionTracker;
import com.belvifen.whatsappstatuts.Utils.VideoFit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class HiddenFilesActivity extends AppCompatActivity {

    /**
     * Subfolder of getFilesDir() that both hideFile overloads write to and loadFiles reads;
     * renaming it would leave files already hidden under the old name out of the list.
     */
    public static final String HIDDEN_DIR = "hidden";

    private RecyclerView          recyclerView;
    private TextView              tvEmpty;
    private SwipeRefreshLayout    swipeRefreshLayout;
    private ProgressBar           progressBar;
    private HiddenAdapter         adapter;

    /**
     * Backing list for the adapter and for the full-screen pager; it is only written on the main
     * thread, inside loadFiles' posted callback and the delete confirmation.
     */
    private final List<File>  files = new ArrayList<>();
    /**
     * Handler on the main looper, used by background tasks to post list updates and toasts back to
     * the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_saved_files);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("🔒 Fichiers cachés");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView       = findViewById(R.id.recyclerViewFiles);
        tvEmpty            = findViewById(R.id.no_files_found);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayoutFiles);
        progressBar        = findViewById(R.id.progressBar);

        tvEmpty.setText("Aucun fichier caché.\n\nAppuyez sur 🙈 dans les statuts pour cacher un fichier ici.");

        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#14B8A6"));
        // Pull-to-refresh rereads the folder; loadFiles itself stops the refresh spinner when the
        // listing is posted back.
        swipeRefreshLayout.setOnRefreshListener(this::loadFiles);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new HiddenAdapter();
        recyclerView.setAdapter(adapter);

        // onResume also calls loadFiles, so on first start the folder is listed twice; the later
        // result simply replaces the earlier one.
        loadFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every return picks up files hidden from other screens while this activity
        // was in the background.
        loadFiles();
    }

    // ── API statique : cacher un fichier de la galerie ────────────
    public static boolean hideFile(Context context, File sourceFile) {
        // The copy is named millis + "_" + source name, so a.jpg hidden at time 123 becomes
        // hidden/123_a.jpg, and restoreFile later strips up to the first underscore to get a.jpg
        // back. The source is copied, not moved. Any exception, such as a missing source or an
        // uncreatable folder that makes the output stream fail, is printed and reported as false.
        try {
            File hiddenDir = new File(context.getFilesDir(), HIDDEN_DIR);
            hiddenDir.mkdirs();
            File dest = new File(hiddenDir,
                    System.currentTimeMillis() + "_" + sourceFile.getName());
            copyFile(sourceFile, dest);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ── API statique : cacher depuis un URI de la galerie ─────────
    public static boolean hideFile(Context context, ContentResolver cr,
                                   Uri sourceUri, String displayName) {
        // Same naming scheme as the File overload, but the bytes come from the ContentResolver and
        // the name from the caller's displayName, because a content URI has no usable file name;
        // any failure returns false.
        try {
            File hiddenDir = new File(context.getFilesDir(), HIDDEN_DIR);
            hiddenDir.mkdirs();
            File dest = new File(hiddenDir, System.currentTimeMillis() + "_" + displayName);

            try (InputStream  in  = cr.openInputStream(sourceUri);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Used by hideFile(File); try-with-resources closes both streams even when a read or write
     * fails, and the IOException is left for the caller to catch.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream  in  = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    // ── Charger les fichiers cachés ───────────────────────────────
    private void loadFiles() {
        // Spinner is shown at once and hidden again in the callback posted back to the main
        // thread.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // A new single-thread executor per call, shut down right after the task is queued so its
        // thread ends once the listing is done. Overlapping calls, such as a refresh during
        // onResume, run in parallel, and whichever result is posted last fills the list.
        java.util.concurrent.ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.execute(() -> {
            File hiddenDir = new File(getFilesDir(), HIDDEN_DIR);
            List<File> result = new ArrayList<>();
            if (hiddenDir.exists()) {
                // listFiles returns null on an I/O error or when the path is not a directory; the
                // result then stays empty and the empty message is shown.
                File[] arr = hiddenDir.listFiles();
                if (arr != null) {
                    // Plus récents en premier
                    Arrays.sort(arr, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
                    result.addAll(Arrays.asList(arr));
                }
            }
            // The list and adapter are only changed here on the main thread, so the RecyclerView
            // never sees files change from the loader thread.
            ui.post(() -> {
                files.clear();
                files.addAll(result);
                adapter.notifyDataSetChanged();
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                // Evaluated after the list is replaced, so the empty text matches what the grid
                // actually shows.
                tvEmpty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
        loader.shutdown();
    }

    // ── Plein écran : affiche image/vidéo avec overlay restauration ─
    private void showMediaFullScreen(int position) {
        // A single dialog holds one FrameLayout whose child loadContent rebuilds for each index,
        // so paging never opens a second dialog.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        FrameLayout rootContainer = new FrameLayout(this);
        dialog.setContentView(rootContainer);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.6f);
            // Blur-behind exists only from Android 12 on; the try block keeps a window that
            // refuses it from breaking the dialog, leaving just the 60% dim.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                    window.getAttributes().setBlurBehindRadius(60);
                } catch (Exception ignored) {}
            }
        }

        // One-element arrays let the anonymous Runnable and the lambdas change the index and the
        // player, since captured locals must be effectively final. mpHolder is also handed to
        // VideoFit and read by the dismiss listener.
        final int[] currentIndex          = {position};
        final MediaPlayer[] mpHolder = {null};

        float radiusDp = 24f;
        float density  = getResources().getDisplayMetrics().density;
        // Corner radius from 24 dp to pixels; for example, density 2.75 gives 66 px.
        int roundPx    = Math.round(density * radiusDp);

        Runnable loadContent = new Runnable() {
            @Override public void run() {
                // If the list shrank so the index is out of range, nothing is rebuilt and the
                // current view stays.
                if (currentIndex[0] < 0 || currentIndex[0] >= files.size()) return;
                File currentFile = files.get(currentIndex[0]);
                // Only names ending exactly in ".mp4" are treated as video; every other file goes
                // down the image path.
                boolean isVideo  = currentFile.getName().endsWith(".mp4");

                // The previous player is released before the views are replaced, so flinging away
                // from a video stops its playback and frees the decoder.
                if (mpHolder[0] != null) { mpHolder[0].release(); mpHolder[0] = null; }
                rootContainer.removeAllViews();

                View contentView = LayoutInflater.from(HiddenFilesActivity.this)
                        .inflate(isVideo ? R.layout.view_video_full_screen : R.layout.view_image_full_screen,
                                rootContainer, false);
                rootContainer.addView(contentView);

                ImageButton btnClose   = contentView.findViewById(isVideo ? R.id.btnCloseVideo   : R.id.btnClose);
                // btnIslandSave  → Restaurer dans la galerie
                // btnIslandShare → Supprimer définitivement
                ImageButton btnRestore = contentView.findViewById(isVideo ? R.id.btnIslandSaveVideo  : R.id.btnIslandSave);
                ImageButton btnDelete  = contentView.findViewById(isVideo ? R.id.btnIslandShareVideo : R.id.btnIslandShare);

                btnRestore.setVisibility(View.VISIBLE);
                btnRestore.setImageResource(android.R.drawable.ic_menu_view);
                btnRestore.setColorFilter(Color.parseColor("#14B8A6"));
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setImageResource(android.R.drawable.ic_menu_delete);
                btnDelete.setColorFilter(Color.parseColor("#EF4444"));

                // Close plays a 200 ms shrink-and-fade, then dismisses; the dismiss listener
                // releases any player.
                btnClose.setOnClickListener(v -> contentView.animate()
                        .alpha(0f).scaleX(0.85f).scaleY(0.85f)
                        .setDuration(200)
                        .withEndAction(dialog::dismiss)
                        .start());

                // 🔑 RESTAURER dans la galerie
                btnRestore.setOnClickListener(v -> {
                    // currentFile is captured for this run, so the button acts on the item shown
                    // when it was built. The restore itself continues on a background thread after
                    // the dialog closes.
                    dialog.dismiss();
                    restoreFile(currentFile);
                });

                // 🔑 SUPPRIMER définitivement
                btnDelete.setOnClickListener(v -> {
                    dialog.dismiss();
                    // Passes the live index so confirmDelete removes that same entry from the list
                    // and the grid.
                    confirmDelete(currentFile, currentIndex[0]);
                });

                if (isVideo) {
                    TextureView videoView = contentView.findViewById(R.id.video_full);
                    if (videoView != null) {
                        VideoFit.attach(contentView, videoView, mpHolder, 14, 14);
                        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            // The player is only created once the texture exists. prepareAsync
                            // returns at once, and playback starts and loops in the prepared
                            // callback.
                            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                                try {
                                    Surface surface = new Surface(st);
                                    mpHolder[0] = new MediaPlayer();
                                    mpHolder[0].setSurface(surface);
                                    surface.release();
                                    mpHolder[0].setDataSource(currentFile.getAbsolutePath());
                                    mpHolder[0].prepareAsync();
                                    mpHolder[0].setOnPreparedListener(mp -> { mp.start(); mp.setLooping(true); });
                                } catch (Exception e) { e.printStackTrace(); }
                            }
                            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself.
                            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
                        });
                    }
                } else {
                    ImageView imgFull  = contentView.findViewById(R.id.img);
                    ImageView imgBlur  = contentView.findViewById(R.id.imgBlurBackground);

                    if (imgFull != null) {
                        // FitCenter runs before RoundedCorners, so the corners are rounded on the
                        // scaled image rather than on the view bounds.
                        Glide.with(HiddenFilesActivity.this)
                                .load(currentFile)
                                .transform(new FitCenter(),
                                        new RoundedCorners(roundPx))
                                .into(imgFull);
                    }
                    BlurBackgroundUtil.apply(HiddenFilesActivity.this, imgBlur, currentFile);
                }

                // Glisser vers le haut/bas pour naviguer, vers le bas sur le premier pour fermer
                GestureDetector gestureDetector = new GestureDetector(HiddenFilesActivity.this,
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                                   float velocityX, float velocityY) {
                                // Negative diffY means the finger moved up. A fling counts only
                                // beyond 120 px and 150 px/s. For example, diffY -200 at velocityY
                                // -800 on index 0 of 3 items moves to index 1. An upward fling on
                                // the last item does nothing but is still consumed.
                                float diffY = e2.getY() - e1.getY();
                                if (Math.abs(diffY) > 120 && Math.abs(velocityY) > 150) {
                                    if (diffY < 0 && currentIndex[0] < files.size() - 1) {
                                        // run() re-enters this same Runnable, which releases the
                                        // player and inflates fresh content for the new index.
                                        currentIndex[0]++; run();
                                    } else if (diffY > 0 && currentIndex[0] > 0) {
                                        currentIndex[0]--; run();
                                    } else if (diffY > 0 && currentIndex[0] == 0) {
                                        contentView.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f)
                                                .setDuration(200).withEndAction(dialog::dismiss).start();
                                    }
                                    return true;
                                }
                                return false;
                            }
                        });

                // For video, the detector listens on the TextureView; for images, it listens on
                // the whole content view.
                if (isVideo) {
                    TextureView tv = contentView.findViewById(R.id.video_full);
                    if (tv != null)
                        tv.setOnTouchListener((v, e) -> { gestureDetector.onTouchEvent(e); return true; });
                } else {
                    contentView.setOnTouchListener((v, e) -> { gestureDetector.onTouchEvent(e); return true; });
                }

                // Each new item starts transparent at 85% scale and grows to full size over 300 ms
                // with a slight overshoot.
                contentView.setAlpha(0f);
                contentView.setScaleX(0.85f);
                contentView.setScaleY(0.85f);
                contentView.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setDuration(300).setInterpolator(new OvershootInterpolator(1.1f)).start();
            }
        };

        // Runs on every dismissal, whether by close, fling, restore, delete or back, so the
        // current player is always released.
        dialog.setOnDismissListener(d -> {
            if (mpHolder[0] != null) { mpHolder[0].release(); mpHolder[0] = null; }
        });

        dialog.show();
        // Content is built after show(), once the dialog window exists.
        loadContent.run();
    }

    // ── Restaurer le fichier dans la galerie MediaStore ───────────
    private void restoreFile(File file) {
        // Copying and the MediaStore insert run on their own short-lived thread, and the outcome
        // comes back to the UI only through ui.post.
        java.util.concurrent.ExecutorService restore = Executors.newSingleThreadExecutor();
        restore.execute(() -> {
            try {
                boolean isVideo = file.getName().endsWith(".mp4");
                ContentValues values = new ContentValues();
                // Enlever le préfixe timestamp ajouté lors du masquage
                String originalName = file.getName();
                // Strips everything up to the first underscore, so 123_my_pic.jpg becomes
                // my_pic.jpg; a name with no underscore is kept whole.
                if (originalName.contains("_"))
                    originalName = originalName.substring(originalName.indexOf("_") + 1);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, originalName);
                // The type comes from the extension alone: .mp4 goes to video/mp4 in the Video
                // collection, and anything else is inserted as image/jpeg into Images.
                values.put(MediaStore.MediaColumns.MIME_TYPE, isVideo ? "video/mp4" : "image/jpeg");
                // DATE_ADDED is stored in seconds, hence the division of the millisecond clock by
                // 1000.
                values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);

                Uri collection = isVideo
                        ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

                Uri dst = getContentResolver().insert(collection, values);
                // If the insert yields no URI, the task ends with no toast and the file stays
                // hidden.
                if (dst == null) return;

                try (InputStream  in  = new FileInputStream(file);
                     OutputStream out = getContentResolver().openOutputStream(dst)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } catch (Exception e) {
                    getContentResolver().delete(dst, null, null);   // no empty gallery entry
                    // Rethrown so the outer catch shows the failure toast, and the hidden copy is
                    // kept because the delete below is skipped.
                    throw e;
                }

                // Supprimer du dossier caché après restauration ; le statut revient dans les onglets
                file.delete();
                // Reached only after a full copy: the hidden copy has been removed, and the
                // tracker is given the name without the timestamp prefix.
                ExclusionTracker.restoreHidden(this, originalName);
                // Reloading rereads the folder so the restored item disappears from the grid.
                ui.post(() -> {
                    loadFiles();
                    Toast.makeText(this, "✅ Restauré dans la galerie",
                            Toast.LENGTH_SHORT).show();
                });

            } catch (Exception e) {
                e.printStackTrace();
                ui.post(() -> Toast.makeText(this, "❌ Restauration impossible", Toast.LENGTH_SHORT).show());
            }
        });
        restore.shutdown();
    }

    // ── Confirmer et supprimer définitivement ─────────────────────
    private void confirmDelete(File file, int position) {
        new AlertDialog.Builder(this)
                .setTitle("Supprimer définitivement")
                .setMessage("Ce fichier sera supprimé pour toujours. Continuer ?")
                .setPositiveButton("Supprimer", (d, w) -> {
                    // The list and adapter are updated in place without rereading the folder, and
                    // notifyItemRemoved animates just that row. Cancel has no listener and only
                    // closes the dialog.
                    file.delete();
                    files.remove(position);
                    if (adapter != null) adapter.notifyItemRemoved(position);
                    tvEmpty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    // ── Adapter ───────────────────────────────────────────────────
    private class HiddenAdapter extends RecyclerView.Adapter<HiddenAdapter.FilesHolder> {

        @NonNull
        @Override
        public FilesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each tile is clipped to a rounded outline of 22 dp; for example, density 3 gives a
            // 66 px radius.
            View view = LayoutInflater.from(HiddenFilesActivity.this)
                    .inflate(R.layout.item_status, parent, false);
            float radius = 22 * getResources().getDisplayMetrics().density;
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline outline) {
                    // The outline is computed from the view's size when it is asked for, so it
                    // follows the tile's laid-out size.
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
                }
            });
            view.setClipToOutline(true);
            return new FilesHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FilesHolder holder, int position) {
            File file     = files.get(position);
            boolean isVideo = file.getName().endsWith(".mp4");

            holder.videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            // The tile layout's save, separator and hide controls have no role here; the null
            // checks let a layout without them still bind.
            if (holder.btnDownload    != null) holder.btnDownload.setVisibility(View.GONE);
            if (holder.separator1     != null) holder.separator1.setVisibility(View.GONE);
            if (holder.btnMonkeyHide  != null) holder.btnMonkeyHide.setVisibility(View.GONE);              // pas besoin de re-cacher

            // Full disk caching with a 10% thumbnail shown first, center-cropped to fill the tile.
            Glide.with(HiddenFilesActivity.this)
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .thumbnail(0.1f)
                    .transform(new CenterCrop())
                    .into(holder.thumbnail);

            // 🗑️ Supprimer définitivement
            if (holder.btnDelete != null)
                holder.btnDelete.setOnClickListener(v -> {
                    // NO_POSITION while the row is being removed or rebound: nothing to delete.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        confirmDelete(file, holder.getAdapterPosition());
                });

            // 🔑 Restaurer dans la galerie
            if (holder.btnShare != null) {
                holder.btnShare.setImageResource(android.R.drawable.ic_menu_view);
                // Restores directly from the tile without opening the full-screen view, using the
                // file bound to this row.
                holder.btnShare.setOnClickListener(v -> restoreFile(file));
            }

            // Reads the adapter position at click time rather than the bind-time position, so
            // after earlier removals the pager opens on the item actually tapped.
            holder.thumbnail.setOnClickListener(v -> showMediaFullScreen(holder.getAdapterPosition()));
        }

        /**
         * The count reads the shared list, which must only change on the main thread together with
         * a notify call.
         */
        @Override public int getItemCount() { return files.size(); }

        /**
         * findViewById returns null for ids the inflated layout lacks, which is why binding checks
         * most of these fields.
         */
        class FilesHolder extends RecyclerView.ViewHolder {
            final ImageView    thumbnail;
            final ImageButton  btnDownload, btnDelete, btnShare;
            final TextView     btnMonkeyHide;
            final ImageView    videoIcon;
            final View         separator1;

            FilesHolder(@NonNull View view) {
                super(view);
                thumbnail     = view.findViewById(R.id.ivThumbnail);
                btnDownload   = view.findViewById(R.id.save);
                btnDelete     = view.findViewById(R.id.btnRemove);
                btnShare      = view.findViewById(R.id.share);
                btnMonkeyHide = view.findViewById(R.id.btnMonkeyHide);
                videoIcon     = view.findViewById(R.id.videoIcon);
                separator1    = view.findViewById(R.id.separator1);
            }
        }
    }

    /**
     * The up arrow in the action bar behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() { onBackPressed(); return true; }
}
