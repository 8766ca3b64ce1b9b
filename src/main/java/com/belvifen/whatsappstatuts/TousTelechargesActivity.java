/*
 * Lists images and videos saved under the public Downloads "Tous status" folder in a three-column
 * grid and opens a tapped one in another app. loadItems runs on a three-thread pool: on API 29+ it
 * queries MediaStore by relative path and keeps content URIs, below that it lists files in the
 * folder; it then posts the result to the main thread, which replaces items, refreshes the adapter
 * and toggles the empty text. The adapter binds each cell with a grey placeholder and loads its
 * thumbnail on the same pool, using the image view's tag to drop results for cells rebound
 * meanwhile. onCreate and onResume both call loadItems, and onDestroy shuts the pool down.
 */
package com.belvifen.whatsappstatuts;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TousTelechargesActivity extends AppCompatActivity {

    private RecyclerView recycler;
    private TextView txtEmpty;

    /**
     * On API 29+ loadItems sets only uri, below that only file; openItem and the thumbnail loader
     * choose the field by the same SDK check.
     */
    private static class Item {
        File file;   // pour API < 29
        Uri uri;     // pour API >= 29
        boolean isVideo;
    }

    private final List<Item> items = new ArrayList<>();
    /**
     * Shared by list loading and thumbnail decoding, so at most three of these tasks run at once
     * and the rest wait in its queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Brings results from the pool back to the main thread, the only place items and views are
     * changed.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Tous téléchargés");

        // The layout is built in code: the grid fills the frame and the empty text lies over it,
        // visible only when items is empty.
        FrameLayout root = new FrameLayout(this);

        recycler = new RecyclerView(this);
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        root.addView(recycler, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        txtEmpty = new TextView(this);
        txtEmpty.setText("Aucun téléchargement pour l'instant.\n\nUtilise \"Tout télécharger\" dans le menu.");
        txtEmpty.setGravity(Gravity.CENTER);
        txtEmpty.setTextSize(16);
        txtEmpty.setVisibility(View.GONE);
        root.addView(txtEmpty, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        setContentView(root);

        // The adapter is set before the first load, so the posted result always finds it for
        // notifyDataSetChanged.
        recycler.setAdapter(new GalleryAdapter());
        loadItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so each return to this screen rescans the folder; each
        // load replaces items whole rather than merging.
        loadItems(); // refresh
    }

    private void loadItems() {
        executor.execute(() -> {
            // Filled off the main thread and handed over only inside the post, so the adapter
            // never reads a half-built list.
            List<Item> list = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= 29) {
                // The trailing % makes LIKE match "Download/Tous status/" and also any deeper
                // folder or sibling name that starts with that text.
                String relPath = Environment.DIRECTORY_DOWNLOADS + "/Tous status%";

                // Images
                Uri imgUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // Matches RELATIVE_PATH against the pattern above and returns rows newest first by
                // DATE_ADDED.
                String sel = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
                String[] args = new String[]{relPath};
                String sort = MediaStore.Images.Media.DATE_ADDED + " DESC";

                // Only _ID is requested and the row URI is rebuilt from it, e.g. id 42 gives the
                // images collection URI with /42 appended. A null cursor adds nothing, and
                // try-with-resources closes the cursor either way.
                try (Cursor c = getContentResolver().query(imgUri, new String[]{MediaStore.Images.Media._ID}, sel, args, sort)) {
                    if (c != null) {
                        while (c.moveToNext()) {
                            long id = c.getLong(0);
                            Item it = new Item();
                            it.isVideo = false;
                            it.uri = ContentUris.withAppendedId(imgUri, id);
                            list.add(it);
                        }
                    }
                }

                // Videos
                Uri vidUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                String selV = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
                String sortV = MediaStore.Video.Media.DATE_ADDED + " DESC";

                // Videos reuse the same path argument and are appended after all images, so the
                // list is images newest first followed by videos newest first, not one date order.
                try (Cursor c = getContentResolver().query(vidUri, new String[]{MediaStore.Video.Media._ID}, selV, args, sortV)) {
                    if (c != null) {
                        while (c.moveToNext()) {
                            long id = c.getLong(0);
                            Item it = new Item();
                            it.isVideo = true;
                            it.uri = ContentUris.withAppendedId(vidUri, id);
                            list.add(it);
                        }
                    }
                }

            } else {
                // API < 29 : lecture fichiers sur storage public
                File baseDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "Tous status"
                );
                // listFiles returns null when the folder is missing or unreadable, which leaves
                // the list empty.
                File[] files = baseDir.listFiles();
                if (files != null) {
                    // Comparing b to a puts the most recently modified file first.
                    Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                    for (File f : files) {
                        // Subfolders are skipped; only names ending in lowercase .mp4 are marked
                        // video and every other file is shown as an image.
                        if (!f.isFile()) continue;
                        Item it = new Item();
                        it.file = f;
                        it.isVideo = f.getName().endsWith(".mp4");
                        list.add(it);
                    }
                }
            }

            // Clearing and refilling in the same main-thread post as the refresh keeps items and
            // the adapter in step.
            ui.post(() -> {
                items.clear();
                items.addAll(list);
                recycler.getAdapter().notifyDataSetChanged();
                txtEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    private void openItem(Item it) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // On API 29+ the MediaStore URI is handed over as is; older files go through
            // FileProvider, whose authority must match a provider declared for this app.
            Uri u = (Build.VERSION.SDK_INT >= 29)
                    ? it.uri
                    : FileProvider.getUriForFile(this, "com.belvifen.whatsappstatuts.provider", it.file);

            String mime = it.isVideo ? "video/*" : "image/*";
            i.setDataAndType(u, mime);
            // Lets the receiving app read the URI without holding storage permission itself.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) {
            // Any failure, such as no app for the type or a path FileProvider will not map, ends
            // in this short message.
            Toast.makeText(this, "Impossible d'ouvrir ce fichier", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish but accepts no new ones.
        executor.shutdown();
    }

    // ===================== Adapter Gallery =====================
    private class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            ImageView img;
            TextView play;

            Holder(@NonNull FrameLayout itemView, ImageView img, TextView play) {
                super(itemView);
                this.img = img;
                this.play = play;
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // A cell's side is a third of the RecyclerView width, matching the 3-span grid; 1080
            // px gives 360 px squares. Before layout the width is 0, so 120 dp is used instead,
            // e.g. 360 px at density 3.
            int w = parent.getWidth();
            int size;

            if (w > 0) {
                size = w / 3;
            } else {
                // fallback si width = 0
                size = (int) (getResources().getDisplayMetrics().density * 120);
            }

            // 1 dp on each side, so neighbouring thumbnails sit 2 dp apart.
            int margin = (int) (getResources().getDisplayMetrics().density * 1);

            FrameLayout container = new FrameLayout(TousTelechargesActivity.this);

            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(size, size);
            rlp.setMargins(margin, margin, margin, margin); // espace entre les vignettes
            container.setLayoutParams(rlp);

            ImageView img = new ImageView(TousTelechargesActivity.this);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(img, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // Centered play sign over the thumbnail; onBindViewHolder shows it only for videos.
            TextView play = new TextView(TousTelechargesActivity.this);
            play.setText("▶");
            play.setTextSize(24);
            play.setTextColor(0xFFFFFFFF);
            play.setShadowLayer(6, 0, 0, 0xFF000000);

            FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            plp.gravity = Gravity.CENTER;
            container.addView(play, plp);

            return new Holder(container, img, play);
        }


        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Item it = items.get(position);

            // A recycled holder still shows its previous bitmap, so it is cleared to the grey
            // placeholder before the new load.
            holder.img.setImageDrawable(null);
            holder.img.setBackgroundColor(Color.parseColor("#DDDDDD")); // placeholder stable
            holder.play.setVisibility(it.isVideo ? View.VISIBLE : View.GONE);

            holder.itemView.setOnClickListener(v -> openItem(it));

            // charge miniature en background
            holder.img.setTag(it);

            // The callback compares the tag set just above by identity; if the holder is rebound
            // before the bitmap is ready, the tag points to another item and the stale result is
            // dropped.
            executor.execute(() -> {
                Bitmap bmp = null;
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        // Asks the resolver for a thumbnail sized for 300 by 300 pixels of the
                        // MediaStore item.
                        bmp = getContentResolver().loadThumbnail(it.uri, new Size(300, 300), null);
                    } else {
                        if (it.isVideo) {
                            bmp = ThumbnailUtils.createVideoThumbnail(it.file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        } else {
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            // Decodes at a quarter of width and height, so a 4000 by 3000 photo
                            // becomes 1000 by 750.
                            opt.inSampleSize = 4;
                            bmp = BitmapFactory.decodeFile(it.file.getAbsolutePath(), opt);
                        }
                    }
                } catch (Exception e) {
                    // On failure bmp stays null and the cell keeps the grey placeholder.
                    e.printStackTrace();
                }

                Bitmap finalBmp = bmp;
                ui.post(() -> {
                    // ignore le résultat si la vue a été recyclée entre-temps
                    if (holder.img.getTag() == it && finalBmp != null) {
                        holder.img.setImageBitmap(finalBmp);
                        // The placeholder colour is cleared to transparent once the real thumbnail
                        // is shown.
                        holder.img.setBackgroundColor(0);
                    }
                });
            });
        }

        @Override
        public int getItemCount() {
            // items changes only on the main thread, so this count matches what the last
            // notifyDataSetChanged announced.
            return items.size();
        }
    }
}
