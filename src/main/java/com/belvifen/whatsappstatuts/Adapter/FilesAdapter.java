/*
 * Shows a list of saved Status files as rounded thumbnail cards, each with delete, share and (for
 * subscribers who enabled it) hide buttons, and opens a full-screen viewer on tap. The list passed
 * to the constructor is held by reference: delete and hide remove rows from it, and the viewer
 * reads it to move between items. Long-pressing while StudioExport reports the studio as active
 * starts a contextual action mode; selectedItems, isMultiSelectMode and mActionMode change
 * together, and ending the mode resets all three. The viewer is a full-screen dialog with vertical
 * swipe navigation and, for videos, a MediaPlayer with a seek bar and speed buttons that are torn
 * down when the dialog is dismissed.
 */
package com.belvifen.whatsappstatuts.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.belvifen.whatsappstatuts.HiddenFilesActivity;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.BlurBackgroundUtil;
import com.belvifen.whatsappstatuts.Utils.StudioExport;
import com.belvifen.whatsappstatuts.Utils.VideoFit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.FilesHolder> {

    /**
     * The same list object the caller passed in, so each removal done here also shrinks the
     * caller's list.
     */
    private final List<Status> savedFilesList;

    /**
     * Set from the parent in onCreateViewHolder or from the argument of openFullScreen(Context,
     * int); binding, every listener and the viewer read it, and the export menu item only acts
     * when it is an Activity.
     */
    private Context context;
    
    // Gestion de la sélection multiple
    private boolean isMultiSelectMode = false;
    /**
     * Membership is tested with contains/remove on the Status itself, not its position, so a
     * selected item stays highlighted when it is rebound at another row.
     */
    private final List<Status> selectedItems = new ArrayList<>();
    /**
     * Non-null only while the contextual bar is shown; a long press starts the mode only when this
     * is null, so a second long press just toggles selection.
     */
    private ActionMode mActionMode;
    
    /**
     * Owns the contextual bar's life: it adds one export item, hands the selection to
     * StudioExport, and on destroy resets the selection state that toggleSelection builds up.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item id 1 is the id onActionItemClicked checks for.
            menu.add(0, 1, 0, "Vers Studio")
                .setIcon(R.drawable.ic_st_export)
                .setShowAsAction(androidx.core.view.MenuItemCompat.SHOW_AS_ACTION_ALWAYS | androidx.core.view.MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu built in onCreateActionMode needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // When the context is not an Activity, the click returns false and the mode stays open
            // with its selection.
            if (item.getItemId() == 1 && context instanceof android.app.Activity) {
                // A copy is handed over, so clearing selectedItems in onDestroyActionMode does not
                // empty the list the export received; its completion callback finishes the mode,
                // which triggers onDestroyActionMode.
                StudioExport.show((android.app.Activity) context, 
                        new ArrayList<>(selectedItems), () -> {
                    mode.finish();
                });
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode by any route (export done, back press, last item deselected) clears
            // every piece of selection state here.
            mActionMode = null;
            isMultiSelectMode = false;
            selectedItems.clear();
            // A full rebind is needed because every previously dimmed thumbnail must get its alpha
            // and tint reset.
            notifyDataSetChanged();
        }
    };

    // Le second paramètre `layout` n'est pas utilisé.
    public FilesAdapter(List<Status> savedFilesList, RelativeLayout layout) {
        this.savedFilesList = savedFilesList;
    }

    @NonNull
    @Override
    public FilesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Captured here because binding and the full-screen viewer need a context and the
        // constructor receives none.
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_status, parent, false);

        // Coins arrondis
        float radius = context.getResources().getDisplayMetrics().density * 22;
        // The outline is computed from the view's current width and height each time it is asked
        // for, so the rounded clip follows the card's real size.
        view.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);

        return new FilesHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FilesHolder holder, int position) {
        // The listeners below capture this item; removals still use holder.getAdapterPosition()
        // because the row may have moved since binding.
        Status currentItem = savedFilesList.get(position);

        // ── Abonnement + préférence du bouton masquer ─────────────────────────
        final boolean isAppPremium = com.belvifen.whatsappstatuts.Utils.SubscriptionManager.isActive(context);
        // Read on every bind, so a change of this preference shows up as soon as rows rebind; it
        // defaults to showing the button.
        final boolean isBalloonsEnabled = context
                .getSharedPreferences("wa_statut_prefs", Context.MODE_PRIVATE)
                .getBoolean("show_hide_btn", true);
        // ────────────────────────────────────────────────────────────────────────

        boolean isVideo = currentItem.isVideo();

        // ── Cacher le séparateur, le wrapper et l'icônes inutiles ────────────
        if (holder.btnDownload != null) holder.btnDownload.setVisibility(View.GONE);
        // Every optional view is null-checked because the holder keeps whatever findViewById
        // returned.
        if (holder.separator1  != null) holder.separator1.setVisibility(View.GONE);

        // Cache le wrapper d'enregistrement (vidéo, sinon image)
        View wrapperVideo = holder.itemView.findViewById(R.id.wrapperSaveVideo);
        // Falls back to the image wrapper id when the video wrapper id is not in this layout.
        if (wrapperVideo == null) wrapperVideo = holder.itemView.findViewById(R.id.wrapperSaveImage);
        if (wrapperVideo != null) wrapperVideo.setVisibility(View.GONE);

        // ── Icône vidéo : afficher uniquement pour les vidéos ────────────────
        if (holder.videoIcon != null)
            holder.videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

        // ── Charger la miniature ──────────────────────────────────────────────
        Object fileObj = currentItem.isApi30()
                ? currentItem.getDocumentFile().getUri()
                : currentItem.getFile();
        // Captured now so the hide button can record the name even after the file has been moved.
        String fileName = currentItem.isApi30()
                ? currentItem.getDocumentFile().getName()
                : currentItem.getFile().getName();

        // thumbnail(0.1f) first shows a copy at 10 percent of the size while the full thumbnail
        // loads.
        Glide.with(context)
                .load(fileObj)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.1f)
                .transform(new CenterCrop())
                .into(holder.thumbnail);

        // ── Supprimer ⋮ ───────────────────────────────────────────────────────
        if (holder.btnDelete != null) {
            holder.btnDelete.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                // Drops clicks on a row that is no longer laid out or whose index is past the end
                // of a list that has shrunk.
                if (pos == RecyclerView.NO_POSITION || pos >= savedFilesList.size()) return;

                // Tries the plain path first; only when no file exists there does an API 30 item
                // fall back to deleting its DocumentFile.
                File f = new File(currentItem.getPath());
                // A failed delete returns before touching the list; a non-API-30 item whose file
                // is already gone falls through and is only removed from the list.
                if (f.exists() ? !f.delete()
                        : currentItem.isApi30() && !currentItem.getDocumentFile().delete()) return;
                savedFilesList.remove(pos);
                // notifyItemRemoved rather than a full refresh keeps the removal animation and the
                // other rows' positions in step.
                notifyItemRemoved(pos);
            });
        }

        // ── Partager ⇪ ───────────────────────────────────────────────────────
        if (holder.btnShare != null) {
            holder.btnShare.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(isVideo ? "video/mp4" : "image/jpg");
                // API 30 items already have a content Uri; plain files go through the app's
                // FileProvider authority to get one.
                intent.putExtra(Intent.EXTRA_STREAM,
                        currentItem.isApi30()
                                ? currentItem.getDocumentFile().getUri()
                                : FileProvider.getUriForFile(context, "com.belvifen.whatsappstatuts.provider", currentItem.getFile()));
                // Lets the app chosen in the chooser read the Uri for this share.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent,
                        context.getString(R.string.share_chooser)));
            });
        }

        // ── btnMonkeyHide 🙈 : masquer le fichier ────────────────────────────
        if (holder.btnMonkeyHide != null) {
            // Afficher seulement si premium + option activée
            holder.btnMonkeyHide.setVisibility((isAppPremium && isBalloonsEnabled) ? View.VISIBLE : View.GONE);
            // Visibility and text are reset on every bind because holders are recycled between
            // rows that may differ.
            holder.btnMonkeyHide.setText("🙈");
            // The listener is only set when the button is visible; a recycled holder may keep a
            // listener from an earlier bind while hidden.
            if (isAppPremium && isBalloonsEnabled) {
                String nameForExclusion = fileName;
                holder.btnMonkeyHide.setOnClickListener(v -> {
                    // Masquer le fichier
                    boolean moved;
                    // hideFile returns whether the move succeeded; on failure the name is not
                    // recorded and the row stays.
                    if (currentItem.isApi30()) {
                        moved = HiddenFilesActivity.hideFile(context,
                                context.getContentResolver(),
                                currentItem.getDocumentFile().getUri(),
                                currentItem.getDocumentFile().getName());
                    } else {
                        moved = HiddenFilesActivity.hideFile(context, currentItem.getFile());
                    }
                    if (moved) {
                        // Enregistrer le nom de fichier comme masqué
                        com.belvifen.whatsappstatuts.Utils.ExclusionTracker
                                .addHidden(context, nameForExclusion);
                        // Retirer de la liste en cours
                        int pos = holder.getAdapterPosition();
                        // The row is removed only if its position is still valid after the move.
                        if (pos != RecyclerView.NO_POSITION && pos < savedFilesList.size()) {
                            savedFilesList.remove(pos);
                            notifyItemRemoved(pos);
                        }
                    }
                });
            }
        }
        // ── Gestion de la sélection (Statuts Téléchargés) ───────────────────────
        boolean isSelected = selectedItems.contains(currentItem);
        holder.thumbnail.setAlpha(isSelected ? 0.5f : 1.0f);
        if (isSelected) {
            holder.thumbnail.setColorFilter(Color.parseColor("#8814B8A6"));
        } else {
            holder.thumbnail.clearColorFilter();
        }

        holder.thumbnail.setOnLongClickListener(v -> {
            // Returning false below leaves the long press unconsumed when the studio is inactive
            // or the context cannot host a support action mode.
            if (com.belvifen.whatsappstatuts.Utils.StudioExport.isStudioActive(context) && context instanceof AppCompatActivity) {
                if (mActionMode == null) {
                    isMultiSelectMode = true;
                    // The mode is started before the first toggle so the title update in
                    // toggleSelection has a mode to write to.
                    mActionMode = ((AppCompatActivity) context).startSupportActionMode(actionModeCallback);
                }
                toggleSelection(currentItem);
                return true;
            }
            return false;
        });

        holder.thumbnail.setOnClickListener(v -> {
            // While selecting, a tap only toggles the item; the viewer cannot be opened until the
            // mode ends.
            if (isMultiSelectMode) {
                toggleSelection(currentItem);
            } else {
                // The current adapter position, not the bind-time one, becomes the viewer's
                // starting index for swipe navigation.
                openFullScreen(currentItem, isVideo, fileObj, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Adds or removes the item, then either ends the mode when nothing is left or updates the
     * title count and redraws all rows.
     */
    private void toggleSelection(Status item) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
        }

        if (selectedItems.isEmpty()) {
            // Finishing the mode runs onDestroyActionMode, which does the reset and redraw, so no
            // notify is needed on this branch; e.g. deselecting the last of three items ends the
            // bar.
            if (mActionMode != null) mActionMode.finish();
        } else {
            if (mActionMode != null) {
                // Shows the count, e.g. "2 sélectionné(s)" after a second item is selected.
                mActionMode.setTitle(selectedItems.size() + " sélectionné(s)");
            }
            notifyDataSetChanged(); // Mettre à jour l'opacité des items
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Ouverture plein écran — effets de zoom + swipe vertical + animations
    // ─────────────────────────────────────────────────────────────────────────

    /** Player of the open full-screen video, read by VideoAdapter to pause and resume it. */
    MediaPlayer[] viewerPlayer;

    /** Opens the viewer on one item of the shared list, for an adapter that shows the same list. */
    void openFullScreen(Context ctx, int position) {
        // Taken from the caller because this adapter may never have created a holder and so may
        // have no context yet.
        context = ctx;
        Status item = savedFilesList.get(position);
        // Derives the video flag and the Uri-or-File source the same way onBindViewHolder does.
        openFullScreen(item, item.isVideo(), item.isApi30() ? item.getDocumentFile().getUri() : item.getFile(), position);
    }

    /**
     * Builds one full-screen dialog whose layout matches the opening item's type; swipes change
     * currentPos and reload content in place, and crossing to the other type dismisses this dialog
     * and reopens a new one.
     */
    private void openFullScreen(Status currentItem, boolean isVideo, Object fileObj, int position) {
        // A fullscreen black no-title theme, so the viewer covers the status bar as well.
        Dialog dialog = new Dialog(context,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // ── Conteneur noir plein écran dans lequel on injecte le layout ──
        android.widget.FrameLayout dialogRoot = new android.widget.FrameLayout(context);
        dialogRoot.setBackgroundColor(Color.BLACK);

        // The layout is chosen once, from the item that opened the dialog. loadCurrentFile looks
        // up its views in this same layout for every later item of the same type.
        View fv = LayoutInflater.from(context).inflate(
                isVideo ? R.layout.view_video_full_screen
                        : R.layout.view_image_full_screen,
                dialogRoot, false);
        // fv is wrapped in a FrameLayout so addVideoControls can stack the seek bar and speed row
        // on top of it.
        dialogRoot.addView(fv, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        dialog.setContentView(dialogRoot);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            // Transparent window background leaves dialogRoot's black as the only backdrop.
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }

        // Boutons
        ImageButton closeBtn = fv.findViewById(isVideo ? R.id.btnCloseVideo : R.id.btnClose);
        // Button ids differ between the two full-screen layouts, so each lookup picks by type.
        ImageButton shareBtn = fv.findViewById(isVideo ? R.id.btnIslandShareVideo : R.id.btnIslandShare);

        // Cacher le bouton d'enregistrement en plein écran
        View wrapperSave = fv.findViewById(isVideo ? R.id.wrapperSaveVideo : R.id.wrapperSaveImage);
        if (wrapperSave != null) wrapperSave.setVisibility(View.GONE);

        // Navigation
        final int[] currentPos = { position };
        // The first video player is created now and configured once the texture surface exists;
        // image viewers hold null.
        final MediaPlayer[] mpHolder = { isVideo ? new MediaPlayer() : null };
        // The field points at the same array, so readers see each replacement made during
        // navigation and the null written on dismiss.
        viewerPlayer = mpHolder;

        // Rayon d'arrondi calculé mais non appliqué
        Math.round(context.getResources().getDisplayMetrics().density * 24);

        // ── Bind content for a given nav position ──
        Runnable loadCurrentFile = () -> {
            // The list may have shrunk while the viewer was open, so an index outside it is
            // ignored.
            if (currentPos[0] < 0 || currentPos[0] >= savedFilesList.size()) return;
            Status curr = savedFilesList.get(currentPos[0]);
            boolean curIsVideo = curr.isVideo();
            Object curFileObj = curr.isApi30()
                    ? curr.getDocumentFile().getUri() : curr.getFile();
            // An item of the other type opens in a viewer with its own layout.
            if (curIsVideo != isVideo) {
                // Dismissing first runs the video dialog's dismiss listener, which releases its
                // player before the new dialog makes its own holder array.
                dialog.dismiss();
                openFullScreen(curr, curIsVideo, curFileObj, currentPos[0]);
                return;
            }

            // Fades to 20 percent and 95 percent scale in 120 ms, swaps content in the end action,
            // then restores in 150 ms.
            fv.animate().alpha(0.2f).scaleX(0.95f).scaleY(0.95f).setDuration(120)
              .withEndAction(() -> {
                if (curIsVideo) {
                    TextureView texture = fv.findViewById(R.id.video_full);
                    // The new video is only loaded when the texture's surface already exists.
                    if (texture != null && texture.isAvailable()) {
                        // The previous player is released before a new one takes the surface.
                        if (mpHolder[0] != null) mpHolder[0].release();
                        mpHolder[0] = new MediaPlayer();
                        try {
                            Surface surface = new Surface(texture.getSurfaceTexture());
                            mpHolder[0].setSurface(surface);
                            surface.release();

                            if (curr.isApi30()) {
                                mpHolder[0].setDataSource(context, curr.getDocumentFile().getUri());
                            } else {
                                mpHolder[0].setDataSource(curr.getFile().getAbsolutePath());
                            }
                            // Preparation runs in the background; playback starts and loops from
                            // the prepared callback.
                            mpHolder[0].prepareAsync();
                            mpHolder[0].setOnPreparedListener(mp -> {
                                mp.start();
                                mp.setLooping(true);
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ImageView img = fv.findViewById(R.id.img);
                    ImageView blurBg = fv.findViewById(R.id.imgBlurBackground);
                    // The view is reused from the previous image, so Glide replaces what it
                    // showed.
                    if (img != null) Glide.with(context).load(curFileObj).into(img);
                    BlurBackgroundUtil.apply(context, blurBg, curFileObj);
                }

                fv.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
              }).start();
        };

        if (isVideo) {
            TextureView t = fv.findViewById(R.id.video_full);
            if (t != null) {
                // Receives the holder array, not a player, so it shares the same slot navigation
                // writes to.
                VideoFit.attach(fv, t, mpHolder, 14, 14);
                t.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                        try {
                            Surface s = new Surface(st);
                            // Configures the player created at the top for the opening item; later
                            // videos are set up in loadCurrentFile.
                            mpHolder[0].setSurface(s);
                            s.release();
                            if (currentItem.isApi30()) {
                                mpHolder[0].setDataSource(context, currentItem.getDocumentFile().getUri());
                            } else {
                                mpHolder[0].setDataSource(currentItem.getFile().getAbsolutePath());
                            }
                            mpHolder[0].prepareAsync();
                            mpHolder[0].setOnPreparedListener(mp -> {
                                mp.start();
                                mp.setLooping(true);
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returning true lets the TextureView release its SurfaceTexture itself.
                    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
                    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
                    @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
                });
            }
            // Ajoute la SeekBar + boutons de vitesse sur le dialogRoot
            // (le listener de fermeture y libère aussi le lecteur)
            addVideoControls(dialogRoot, mpHolder, dialog);
        } else {
            ImageView imgView = fv.findViewById(R.id.img);
            ImageView imgBlurBg = fv.findViewById(R.id.imgBlurBackground);
            // The first image loads without the fade used for later navigation.
            if (imgView != null) Glide.with(context).load(fileObj).into(imgView);
            BlurBackgroundUtil.apply(context, imgBlurBg, fileObj);
        }

        // ── Détecteur de swipe vertical manuel ──────────────────────────────
        final android.view.GestureDetector gestureDetector =
            new android.view.GestureDetector(context,
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(android.view.MotionEvent e1,
                                          android.view.MotionEvent e2,
                                          float velX, float velY) {
                        // Negative dY means the finger moved up the screen.
                        float dY = e2.getY() - e1.getY();

                        // Swipe Up or Down both navigate (Swipe down acts as "previous or close")
                        if (Math.abs(dY) > 120 && Math.abs(velY) > 150) {
                            if (dY < 0) {
                                // Swipe Up → Next
                                if (currentPos[0] < savedFilesList.size() - 1) {
                                    currentPos[0]++;
                                    loadCurrentFile.run();
                                }
                            } else {
                                // Swipe Down → Previous
                                if (currentPos[0] > 0) {
                                    currentPos[0]--;
                                    loadCurrentFile.run();
                                } else {
                                    // At first item, swipe down closes
                                    fv.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f)
                                            .setDuration(200)
                                            .withEndAction(dialog::dismiss).start();
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });

        // Returning true claims the whole touch stream, so the detector sees the down event it
        // needs to report a fling.
        fv.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        // État initial : invisible + légèrement réduit
        fv.setAlpha(0f);
        fv.setScaleX(0.85f);
        fv.setScaleY(0.85f);

        dialog.show();

        // 300 ms with a 1.1 overshoot, so the content slightly passes full size before settling.
        fv.animate()
          .alpha(1f)
          .scaleX(1f)
          .scaleY(1f)
          .setDuration(300)
          .setInterpolator(new android.view.animation.OvershootInterpolator(1.1f))
          .start();

        if (closeBtn != null) {
            // The dismiss at the end of the fade also triggers the video cleanup listener when
            // there is one.
            closeBtn.setOnClickListener(v ->
                fv.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f)
                  .setDuration(200)
                  .withEndAction(dialog::dismiss)
                  .start());
        }

        if (shareBtn != null) {
            shareBtn.setOnClickListener(v -> {
                // Uses currentPos, so it shares the item shown now, not the one that opened the
                // viewer.
                Status curr = savedFilesList.get(currentPos[0]);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(curr.isVideo() ? "video/mp4" : "image/jpg");
                intent.putExtra(Intent.EXTRA_STREAM,
                        curr.isApi30()
                                ? curr.getDocumentFile().getUri()
                                : FileProvider.getUriForFile(context, "com.belvifen.whatsappstatuts.provider", curr.getFile()));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent,
                        context.getString(R.string.share_chooser)));
            });
        }
    }

    // ── Contrôles vidéo : SeekBar + boutons de vitesse 1× 1.5× 2× 5× ───────
    private void addVideoControls(android.widget.FrameLayout dialogRoot,
                                  MediaPlayer[] mpHolder, Dialog dialog) {
        // Main-looper handler so the polling runnable can touch the seek bar directly.
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        float displayDensity = context.getResources().getDisplayMetrics().density;

        // ── SeekBar flottante en bas du dialog ────────────────────────────────
        android.widget.SeekBar seekBar = new android.widget.SeekBar(context);
        seekBar.setProgressTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
        seekBar.setThumbTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
        // Progress is in thousandths of the duration: 30,000 ms into a 120,000 ms video gives 250.
        seekBar.setMax(1000);

        android.widget.FrameLayout.LayoutParams seekLp =
                new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        seekLp.gravity = android.view.Gravity.BOTTOM;
        int m20 = (int)(20 * displayDensity);
        seekLp.setMargins(m20, 0, m20, (int)(80 * displayDensity));
        seekBar.setLayoutParams(seekLp);
        dialogRoot.addView(seekBar);

        // Mise à jour de la position en continu
        Runnable updateSeek = new Runnable() {
            @Override public void run() {
                if (mpHolder[0] != null && mpHolder[0].isPlaying()) {
                    int dur = mpHolder[0].getDuration();
                    // The 1000L makes the multiply long, so positions past about 2,147,483 ms do
                    // not overflow int.
                    if (dur > 0) seekBar.setProgress((int)(1000L * mpHolder[0].getCurrentPosition() / dur));
                }
                // Reposts every 500 ms until the dismiss listener removes it; it only moves the
                // bar while playing.
                handler.postDelayed(this, 500);
            }
        };
        handler.post(updateSeek);

        // Seek par le slider
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar bar, int prog, boolean fromUser) {
                // fromUser filters out the programmatic updates from updateSeek; progress 250 of a
                // 120,000 ms video seeks to 30,000 ms.
                if (fromUser && mpHolder[0] != null && mpHolder[0].getDuration() > 0)
                    mpHolder[0].seekTo((int)((long)prog * mpHolder[0].getDuration() / 1000L));
            }
            @Override public void onStartTrackingTouch(android.widget.SeekBar bar) {}
            @Override public void onStopTrackingTouch(android.widget.SeekBar bar) {}
        });

        // ── Boutons de vitesse (en bas, sous la seekbar) ──────────────────────
        android.widget.LinearLayout speedRow = new android.widget.LinearLayout(context);
        speedRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        speedRow.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

        android.widget.FrameLayout.LayoutParams rowLp =
                new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.gravity = android.view.Gravity.BOTTOM;
        rowLp.setMargins(0, 0, 0, (int)(36 * displayDensity));
        speedRow.setLayoutParams(rowLp);
        dialogRoot.addView(speedRow);

        float[] activeSpeed = { 1.0f };
        float[] speeds = { 1.0f, 1.5f, 2.0f, 5.0f };
        TextView[] speedBtns = new TextView[speeds.length];

        for (int i = 0; i < speeds.length; i++) {
            final float speed = speeds[i];
            final int idx = i;
            TextView btn = new TextView(context);
            // Whole speeds drop the decimal ("2×"), others keep it ("1.5×").
            btn.setText(speed == (int) speed ? ((int)speed + "×") : (speed + "×"));
            btn.setTextSize(12);
            btn.setTypeface(null, android.graphics.Typeface.BOLD);
            int pH = (int)(10 * displayDensity), pV = (int)(5 * displayDensity);
            btn.setPadding(pH, pV, pH, pV);

            android.graphics.drawable.GradientDrawable pill =
                    new android.graphics.drawable.GradientDrawable();
            pill.setColor(android.graphics.Color.parseColor("#CC1E293B"));
            // m20 is 20 dp, the same radius the click handler uses when it repaints.
            pill.setCornerRadius(m20);
            btn.setBackground(pill);
            btn.setTextColor(android.graphics.Color.parseColor("#94A3B8"));

            android.widget.LinearLayout.LayoutParams btnLp =
                    new android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            int m4 = (int)(4 * displayDensity);
            btnLp.setMargins(m4, 0, m4, 0);
            btn.setLayoutParams(btnLp);
            btn.setClickable(true);
            speedBtns[idx] = btn;

            // Applies the speed to whichever player the shared slot holds now, then repaints every
            // button so only the tapped one is highlighted.
            btn.setOnClickListener(v -> {
                activeSpeed[0] = speed;
                if (mpHolder[0] != null) {
                    android.media.PlaybackParams params = new android.media.PlaybackParams();
                    params.setSpeed(speed);
                    mpHolder[0].setPlaybackParams(params);
                }
                // Mettre à jour les couleurs de tous les boutons
                for (int j = 0; j < speedBtns.length; j++) {
                    android.graphics.drawable.GradientDrawable p2 =
                            new android.graphics.drawable.GradientDrawable();
                    p2.setColor(j == idx ? android.graphics.Color.parseColor("#CC14B8A6")
                                        : android.graphics.Color.parseColor("#CC1E293B"));
                    p2.setCornerRadius((int)(20 * displayDensity));
                    speedBtns[j].setBackground(p2);
                    speedBtns[j].setTextColor(j == idx ? android.graphics.Color.WHITE
                                                       : android.graphics.Color.parseColor("#94A3B8"));
                }
            });

            speedRow.addView(btn);
        }

        // Cleanup quand le dialog est fermé
        final Runnable cleanup = updateSeek;
        // Stops the polling and releases the player, then nulls the slot so updateSeek and
        // viewerPlayer readers see no player.
        dialog.setOnDismissListener(d -> {
            handler.removeCallbacks(cleanup);
            if (mpHolder[0] != null) { mpHolder[0].release(); mpHolder[0] = null; }
        });
    }

    @Override
    public int getItemCount() {
        // Shrinks as delete and hide remove rows from the shared list.
        return savedFilesList.size();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FilesHolder — ViewHolder de item_status.xml
    // Réutilise les vues existantes :
    //   btnDownload  → Enregistrer   (save)
    //   btnDelete    → Supprimer     (btnRemove)
    //   btnShare     → Partager      (share)
    //   btnMonkeyHide→ 🙈  Cacher    (btnMonkeyHide)
    // ─────────────────────────────────────────────────────────────────────────
    static class FilesHolder extends RecyclerView.ViewHolder {

        final ImageView     thumbnail;
        final ImageButton   btnDownload;   // Enregistrer (caché)
        final ImageButton   btnDelete;     // Supprimer
        final ImageButton   btnShare;      // Partager
        final TextView      btnMonkeyHide; // 🙈  Cacher (TextView)
        final ImageView     videoIcon;     // visible seulement pour vidéo
        final android.view.View separator1; // séparateur caché

        /**
         * Any id missing from item_status leaves its field null; the bind code null-checks every
         * one except thumbnail.
         */
        FilesHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail      = itemView.findViewById(R.id.ivThumbnail);
            btnDownload    = itemView.findViewById(R.id.save);
            btnDelete      = itemView.findViewById(R.id.btnRemove);
            btnShare       = itemView.findViewById(R.id.share);
            btnMonkeyHide  = itemView.findViewById(R.id.btnMonkeyHide);
            videoIcon      = itemView.findViewById(R.id.videoIcon);
            separator1     = itemView.findViewById(R.id.separator1);
        }
    }
}
