/*
 * Adapter that fills a RecyclerView grid with status images from a caller-owned list. Each cell
 * has a thumbnail, a download/share strip, delete and hide buttons, and badges. Binding reads
 * subscription and ad-quota state to choose which strip to show. Taps and long-presses go to the
 * favorites selection held by FavoriteFabHelper, or to the adapter's own multi-select, which runs
 * through an ActionMode and selectedItems. A plain tap opens a full-screen dialog viewer that
 * moves between items on vertical flings. Delete and hide remove entries from the shared list in
 * place, and every method that touches context relies on onCreateViewHolder having run first.
 */
package com.belvifen.whatsappstatuts.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.belvifen.whatsappstatuts.HiddenFilesActivity;
import com.belvifen.whatsappstatuts.MainActivity;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.OffreActivity;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.AdGateManager;
import com.belvifen.whatsappstatuts.Utils.DownloadTracker;
import com.belvifen.whatsappstatuts.Utils.ExclusionTracker;
import com.belvifen.whatsappstatuts.Utils.FavoriteFabHelper;
import com.belvifen.whatsappstatuts.Utils.SubscriptionManager;
import com.belvifen.whatsappstatuts.Utils.TousStatusManager;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {
    /**
     * Set from the parent view in onCreateViewHolder and null before the first holder is created.
     * Binding, the viewer, sharing, saving and the action-mode callback all read it.
     */
    private Context context;

    /**
     * The caller's own list, kept by reference. deleteItem and hideItem remove from it directly,
     * so the owner sees those removals without a callback.
     */
    private final List<Status> imagesList;

    private final RelativeLayout container;

    /**
     * Non-null only while the adapter's contextual bar is open. onDestroyActionMode resets it to
     * null, so a later long-press can start a new bar.
     */
    public ActionMode mActionMode;
    public boolean isMultiSelectMode = false;
    /**
     * Membership is checked with contains and remove, so Status equality decides whether two
     * entries count as the same selection. The list is emptied whenever the action mode is
     * destroyed.
     */
    public ArrayList<Status> selectedItems = new ArrayList<>();

    // Mode zone d'expiration : cache le bouton 🙈 et affiche le badge
    // d'expiration sur les éléments non téléchargés.
    private boolean expiredZoneMode = false;

    /**
     * Rebinds every cell because both the hide button's visibility and the expiry badge condition
     * in onBindViewHolder read this flag.
     */
    public void setExpiredZoneMode(boolean expired) {
        this.expiredZoneMode = expired;
        notifyDataSetChanged();
    }

    /**
     * Stores the list reference and the container view as given. Nothing is loaded here; cells are
     * built lazily by the RecyclerView.
     */
    public ImageAdapter(List<Status> imagesList, RelativeLayout container) {
        this.imagesList = imagesList;
        this.container  = container;
    }

    @NonNull
    @Override
    public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The context is refreshed on every holder creation, and the rest of the adapter uses it
        // from then on.
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_status, parent, false);
        // Coins arrondis (22dp) sur la cellule.
        float r = 22 * context.getResources().getDisplayMetrics().density;
        // The outline reads the view's size each time it is computed, so the corners stay rounded
        // after the cell is resized.
        view.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        // Without clipping, the outline only shapes the shadow, and the thumbnail would still draw
        // square corners.
        view.setClipToOutline(true);
        // Enveloppe la cellule pour y poser les badges.
        return new ImageHolder(com.belvifen.whatsappstatuts.Utils.ExpiryBadge.wrap(view));
    }

    @Override
    public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
        // A layout without the thumbnail view is left completely unbound: no image, listeners or
        // badges.
        if (holder.thumbnail == null) return;
        Status status   = imagesList.get(position);
        // Subscription only. This gates long-press multi-select and the hide button, while the
        // download strip below also accepts ad-gate credit.
        final boolean canAct    = SubscriptionManager.isActive(context);

        android.content.SharedPreferences statutPrefs =
                context.getSharedPreferences("wa_statut_prefs", Context.MODE_PRIVATE);
        // Defaults to true when the preference has never been written, so the hide button shows on
        // a fresh install.
        boolean showHideBtn = statutPrefs.getBoolean("show_hide_btn", true);

        // Glide gets a content Uri for document-file statuses and a plain File otherwise; the
        // display name comes from the same source.
        Object uri      = status.isApi30() ? status.getDocumentFile().getUri() : status.getFile();
        String fileName = status.isApi30() ? status.getDocumentFile().getName()  : status.getFile().getName();

        // Chemin unique du fichier : le nom de fichier n'est pas unique entre
        // dossiers différents.
        final String filePath = status.isApi30() && status.getDocumentFile() != null
                ? status.getDocumentFile().getUri().toString()
                : (status.getFile() != null ? status.getFile().getAbsolutePath() : "");

        // thumbnail(0.1f) draws a 10%-scale preview first, and DiskCacheStrategy.ALL caches both
        // the source and the center-cropped result for rebinding.
        Glide.with(context)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.1f)
                .transform(new CenterCrop())
                .into(holder.thumbnail);

        // Forcer les boutons en BLANC
        int whiteColor = android.graphics.Color.WHITE;
        // The three bar buttons are re-tinted on each bind because recycled holders may carry a
        // tint set elsewhere.
        ColorStateList whiteTint = ColorStateList.valueOf(whiteColor);

        if (holder.btnDownload  != null) holder.btnDownload.setImageTintList(whiteTint);
        if (holder.btnShare     != null) holder.btnShare.setImageTintList(whiteTint);
        if (holder.btnDelete   != null) holder.btnDelete.setImageTintList(whiteTint);

        // Bandeau selon l'état du fichier (téléchargé ou non)
        boolean isDown = DownloadTracker.isDownloaded(context, fileName);
        // Downloaded state is looked up by file name. The strip is unlocked by either an active
        // subscription or ad-gate credit, which differs from canAct above.
        applyDownloadState(holder, status, isDown,
                SubscriptionManager.isActive(context) || AdGateManager.canAct(context),
                position);

        // Gestion de la sélection
        if (selectedItems.contains(status)) {
            // a) On baisse l'opacité pour traverser l'image
            holder.thumbnail.setAlpha(0.5f);
            // b) On applique un filtre bleu semi-transparent
            holder.thumbnail.setColorFilter(android.graphics.Color.parseColor("#884488FF"));
        } else if (favHelper != null && favHelper.isSelected(filePath)) {
            // Sélection des favoris : orangé + léger estompé
            holder.thumbnail.setAlpha(0.75f);
            // The adapter's multi-select highlight is checked first, so an item in both selections
            // shows the multi-select look. The final branch resets alpha and filter, because
            // recycled holders keep the previous item's styling.
            holder.thumbnail.setColorFilter(android.graphics.Color.parseColor("#99F59E0B"));
        } else {
            // a) On remet l'opacité normale
            holder.thumbnail.setAlpha(1.0f);
            // b) IMPORTANT : On enlève le filtre de couleur !
            holder.thumbnail.clearColorFilter();
        }

        // ── LONG-CLIC ──────────────────────────────────────────────────
        holder.thumbnail.setOnLongClickListener(v -> {
            // Favorites selection mode takes priority over every other long-press behaviour;
            // notifyItemChanged redraws only this cell's highlight.
            if (favHelper != null && favHelper.isInSelectionMode()) {
                favHelper.toggleSelection(filePath);
                notifyItemChanged(holder.getAdapterPosition());
                return true;
            }
            // Without a subscription, a long-press shows a toast and opens the offer screen
            // instead of selecting.
            if (!canAct) {
                Toast.makeText(context, "⭐ Sélection multiple Premium",
                        Toast.LENGTH_SHORT).show();
                context.startActivity(new Intent(context, OffreActivity.class));
            } else if (mActionMode == null && context instanceof AppCompatActivity) {
                // Starting the bar also selects the pressed item, so the title begins at "1
                // sélectionné(s)".
                mActionMode = ((AppCompatActivity) context).startSupportActionMode(actionModeCallback);
                isMultiSelectMode = true;
                selectedItems.add(status);
                mActionMode.setTitle(selectedItems.size() + " sélectionné(s)");
                // Every cell is rebound so the first highlight appears and later taps see
                // isMultiSelectMode.
                notifyDataSetChanged();
            } else if (isMultiSelectMode) {
                // Once the bar is open, further long-presses behave like taps and toggle
                // membership.
                toggleSelection(status);
            }
            // Returning true consumes the long-press, so the click listener does not also fire and
            // open the viewer.
            return true;
        });

        // ── CLIC SIMPLE ────────────────────────────────────────────────
        holder.thumbnail.setOnClickListener(v -> {
            // Tap priority is favorites selection first, then multi-select, then opening the
            // viewer.
            if (favHelper != null && favHelper.isInSelectionMode()) {
                favHelper.toggleSelection(filePath);
                notifyItemChanged(holder.getAdapterPosition());
            } else if (isMultiSelectMode || MainActivity.isMultiSelectGloballyEnabled) {
                // The bar is started only on the first such tap; afterwards isMultiSelectMode is
                // already true.
                if (!isMultiSelectMode && context instanceof AppCompatActivity) {
                    isMultiSelectMode = true;
                    mActionMode = ((AppCompatActivity) context).startSupportActionMode(actionModeCallback);
                }
                toggleSelection(status);
            } else {
                // The viewed mark is written before bindNew runs again, so the NEW badge is gone
                // by the time the viewer opens.
                com.belvifen.whatsappstatuts.Utils.ViewedTracker.markViewed(context, fileName);
                // Retire le "NEW" de cette cellule immédiatement à l'observation.
                com.belvifen.whatsappstatuts.Utils.ExpiryBadge.bindNew(holder.itemView, context, fileName);
                // The holder is passed so the viewer can start from this cell's current adapter
                // position.
                openFullScreen(status, uri, fileName, holder);
            }
        });

        // ── SUPPRIMER ──────────────────────────────────────────────────
        if (holder.btnDelete != null) {
            // The listener captures this bind's file name and status; deleteItem re-reads the
            // position when tapped.
            holder.btnDelete.setOnClickListener(v -> deleteItem(holder, fileName, status));
        }

        // ── ZONE BACKUP (état par chemin ; "NEW" géré sur la vue racine) ─
        final boolean isBackup = com.belvifen.whatsappstatuts.Utils.ExpirySettings.isExpireOn(context)
                && com.belvifen.whatsappstatuts.Utils.StatusExpiryManager.isBackup(context, filePath);

        // ── MASQUER ────────────────────────────────────────────────────
        if (holder.btnMonkeyHide != null) {
            // Masqué hors abonnement, si désactivé dans les préférences,
            // ou dans la zone d'expiration.
            boolean showMonkey = canAct && showHideBtn && !expiredZoneMode;
            // Visible only when the user is subscribed, the preference allows it, and the adapter
            // is not showing the expiry zone.
            if (showMonkey) {
                holder.btnMonkeyHide.setVisibility(View.VISIBLE);
                holder.btnMonkeyHide.setGravity(android.view.Gravity.CENTER);
                holder.btnMonkeyHide.setClickable(true);
                holder.btnMonkeyHide.setText("🙈");
                holder.btnMonkeyHide.setTextSize(16);
                holder.btnMonkeyHide.setTextColor(Color.WHITE);
                // Reapplied on each bind because a recycled holder may have been hidden or
                // restyled for another item.
                holder.btnMonkeyHide.setOnClickListener(v -> hideItem(holder, fileName, status));
            } else {
                // The listener is cleared as well as the button hidden, so a recycled cell cannot
                // hide an item while the button is gone.
                holder.btnMonkeyHide.setVisibility(View.GONE);
                holder.btnMonkeyHide.setOnClickListener(null);
            }
        }

        // ── BADGES ─────────────────────────────────────────────────────
        // NEW = "pas encore vu" ; le badge d'expiration ne s'affiche que sur
        // les éléments en zone d'expiration (ou dans cette zone) non téléchargés.
        com.belvifen.whatsappstatuts.Utils.ExpiryBadge.bindNew(holder.itemView, context, fileName);
        // The expiry badge shows only for items that are in the backup set or shown in the expiry
        // zone, and only while they are not downloaded.
        com.belvifen.whatsappstatuts.Utils.ExpiryBadge.bind(holder.expiryBadge, context,
                status, (isBackup || expiredZoneMode) && !isDown);
        // Diagnostic EXPZ : élément de backup affiché dans la liste principale
        // alors que la zone d'expiration est active.
        if (isBackup && !expiredZoneMode && !isDown
                && com.belvifen.whatsappstatuts.Utils.ExpirySettings.isZoneOn(context)) {
            // Logs the case where a backup item is still shown in the main list while the zone is
            // on, with the list size and an identity hash to tell adapters apart.
            android.util.Log.e("EXPZ", "[ADAPTER] badge affiché dans le MAIN malgré zoneOn : "
                    + fileName + " | liste de " + imagesList.size()
                    + " | adapter " + Integer.toHexString(System.identityHashCode(this)));
        }
    }

    /**
     * Toggles membership. Emptying the selection finishes the action mode, and onDestroyActionMode
     * then clears state and rebinds. For example, with two items selected, tapping one retitles
     * the bar to "1 sélectionné(s)", and tapping the other ends the bar.
     */
    private void toggleSelection(Status status) {
        if (selectedItems.contains(status)) selectedItems.remove(status);
        else selectedItems.add(status);

        // The empty branch needs no rebind here, because finishing the mode triggers one in
        // onDestroyActionMode.
        if (selectedItems.isEmpty()) {
            if (mActionMode != null) mActionMode.finish();
        } else {
            if (mActionMode != null) mActionMode.setTitle(selectedItems.size() + " sélectionné(s)");
            notifyDataSetChanged();
        }
    }

    /**
     * Sends every selected item in one ACTION_SEND_MULTIPLE chooser. The MIME type is taken from
     * the first selected item alone.
     */
    private void shareMultiple() {
        if (selectedItems.isEmpty()) return;

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(selectedItems.get(0).isVideo() ? "video/mp4" : "image/jpeg");

        ArrayList<android.net.Uri> uris = new ArrayList<>();
        for (Status s : selectedItems) {
            // On gère les URI selon la version d'Android
            android.net.Uri uri = s.isApi30() ? s.getDocumentFile().getUri()
                    : androidx.core.content.FileProvider.getUriForFile(context, "com.belvifen.whatsappstatuts.provider", s.getFile());
            uris.add(uri);
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The read grant lets the receiving app open the content and provider URIs passed in
        // EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Partager..."));
    }

    // Transforme un bouton en rond gris foncé semi-transparent, icône
    // blanche.
    private static void styleCircleViewerBtn(ImageButton btn) {
        // Null buttons are skipped, so layouts without a given viewer button still work.
        if (btn == null) return;
        android.graphics.drawable.GradientDrawable oval = new android.graphics.drawable.GradientDrawable();
        oval.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        oval.setColor(android.graphics.Color.parseColor("#44000000"));
        btn.setBackground(oval);
        btn.setImageTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.WHITE));
        // Padding is 10dp in pixels; at density 2.0 that is 20px on each side.
        int p = (int)(10 * btn.getContext().getResources().getDisplayMetrics().density);
        btn.setPadding(p, p, p, p);
    }

    /**
     * Builds a full-screen dialog for one item. Swiping moves through the same imagesList the grid
     * uses, so the share and save buttons act on whatever item is shown when they are tapped.
     */
    void openFullScreen(Status status, Object uri, String fileName, ImageHolder holder) {
        try {
            // 1. Préparation du Dialog et de la Vue
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View view = LayoutInflater.from(context).inflate(R.layout.view_image_full_screen, null);
            // The view is inflated without a parent and then becomes the dialog's whole content.
            dialog.setContentView(view);

            // 2. Configuration de la fenêtre
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Assombrit l'arrière-plan.
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // Dims what is behind the dialog to 60%, which shows through the transparent
                // window background.
                window.setDimAmount(0.6f);
            }

            // 3. Récupération des vues
            ImageView imgView = view.findViewById(R.id.img);
            ImageButton btnClose = view.findViewById(R.id.btnClose);
            ImageButton btnIslandSave = view.findViewById(R.id.btnIslandSave);
            ImageButton btnIslandShare = view.findViewById(R.id.btnIslandShare);

            // 4. Logique de navigation swipe
            int[] currentPos = {holder.getAdapterPosition()};

            // Chargement initial de l'image via Glide
            if (imgView != null) {
                // Only the first item is loaded here; later items are swapped in by
                // reloadFullScreen.
                Glide.with(context).load(uri).into(imgView);
            }

            // 5. Gestion de l'état du bouton Download
            boolean alreadyDown = DownloadTracker.isDownloaded(context, fileName);
            final boolean unlimitedDown = SubscriptionManager.isActive(context)
                    || AdGateManager.canAct(context);
            android.view.View wrapperSave = view.findViewById(R.id.wrapperSaveImage);

            if (wrapperSave != null) {
                if (alreadyDown) {
                    // Déjà téléchargé : on cache tout le conteneur.
                    wrapperSave.setVisibility(View.GONE);
                } else if (!unlimitedDown && btnIslandSave != null) {
                    // Quota atteint : le bouton passe par la pub
                    wrapperSave.setVisibility(View.VISIBLE);
                    btnIslandSave.setImageResource(R.drawable.ic_video_play);
                    btnIslandSave.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                } else {
                    // Non téléchargé : on affiche pour proposer le téléchargement
                    wrapperSave.setVisibility(View.VISIBLE);
                }
            }

            // 6. Détecteur de Swipe custom
            GestureDetector swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent se1, MotionEvent se2, float vX, float vY) {
                    // A negative vertical difference is an upward fling and moves to the next
                    // item. For example, a fling from y=800 to y=600 gives -200, which passes the
                    // 100px threshold and advances one position.
                    float diffY = se2.getY() - se1.getY();
                    if (Math.abs(diffY) > 100) {
                        // An upward fling on the last item, or a downward fling that is not on the
                        // first item, stays within the list bounds checked here.
                        if (diffY < 0 && currentPos[0] < imagesList.size() - 1) {
                            currentPos[0]++;
                            reloadFullScreen(view, currentPos[0]);
                        } else if (diffY > 0 && currentPos[0] > 0) {
                            currentPos[0]--;
                            reloadFullScreen(view, currentPos[0]);
                        } else if (diffY > 0) { // Swipe bas sur le premier élément → fermeture
                            view.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f).setDuration(200)
                                    .withEndAction(dialog::dismiss).start();
                        }
                        return true;
                    }
                    // Flings of 100px or less vertically are not handled, so horizontal or short
                    // gestures do nothing.
                    return false;
                }
            });

            if (imgView != null) {
                // Every touch on the image is consumed after going to the detector, so the image
                // view gets no other click handling.
                imgView.setOnTouchListener((v, event) -> { swipeDetector.onTouchEvent(event); return true; });
            }

            // 7. Animation d'ouverture douce (Pop + Alpha)
            view.setAlpha(0f);
            view.setScaleX(0.85f);
            view.setScaleY(0.85f);
            dialog.show();
            view.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(300)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.1f))
                    .start();

            // 8. Listeners sur les boutons du Viewer : rond noir semi-
            // transparent, icône blanche.
            styleCircleViewerBtn(btnClose);
            // Each button gets its own GradientDrawable, so styling one does not change the
            // others.
            styleCircleViewerBtn(btnIslandSave);
            styleCircleViewerBtn(btnIslandShare);

            if (btnClose != null) {
                // Même transition de sortie qu'un swipe vers le bas.
                btnClose.setOnClickListener(v -> view.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f)
                        .setDuration(200).withEndAction(dialog::dismiss).start());
            }

            if (btnIslandShare != null) {
                // Reads currentPos when tapped, so after swiping it shares the item now displayed,
                // not the one that was opened.
                btnIslandShare.setOnClickListener(v -> shareItem(imagesList.get(currentPos[0])));
            }

            if (btnIslandSave != null) {
                btnIslandSave.setOnClickListener(v -> {
                    // The item is resolved when tapped for the same reason, so saving follows
                    // swipes.
                    Status currentItem = imagesList.get(currentPos[0]);
                    // Named listener, but it holds whether a subscription is active.
                    boolean listener = SubscriptionManager.isActive(context);
                    boolean allowed = listener
                            || AdGateManager.canAct(context);
                    // Saves asynchronously. On completion it records the action against the ad
                    // quota, hides the save area, and rebinds the grid so the cell's strip
                    // switches to the downloaded state.
                    Runnable doSave = () ->
                            TousStatusManager.saveSingleStatusAsync(context, currentItem, () -> {
                                AdGateManager.recordAction(context);
                                if (wrapperSave != null) wrapperSave.setVisibility(View.GONE);
                                notifyDataSetChanged();
                            });
                    // When neither a subscription nor ad credit allows the save, it runs only
                    // through the per-download ad dialog. If context is not an Activity, nothing
                    // happens.
                    if (!allowed) {
                        if (context instanceof android.app.Activity) {
                            AdGateManager.showPerDownloadDialog(
                                    (android.app.Activity) context, context, doSave);
                        }
                    } else {
                        // Subscribers inside MainActivity go through requestSingleDownloadAdCheck,
                        // which receives doSave. Non-subscribers with ad credit, or any other
                        // host, save immediately.
                        if (listener && context instanceof com.belvifen.whatsappstatuts.MainActivity) {
                            ((com.belvifen.whatsappstatuts.MainActivity) context)
                                    .requestSingleDownloadAdCheck(doSave);
                        } else {
                            doSave.run();
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Any exception while building the viewer is printed and shown as a short toast
            // instead of crashing the grid.
            e.printStackTrace();
            Toast.makeText(context, "Erreur d'affichage.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores out-of-range positions. It dims and shrinks the content for 100ms, swaps in the new
     * image and save-area visibility at the end of that animation, then restores it over 150ms.
     */
    private void reloadFullScreen(View view, int position) {
        if (position < 0 || position >= imagesList.size()) return;
        Status status = imagesList.get(position);
        // The source is resolved the same way as in binding: a document Uri or a File.
        Object uri = status.isApi30() ? status.getDocumentFile().getUri() : status.getFile();

        view.animate().alpha(0.3f).scaleX(0.95f).scaleY(0.95f).setDuration(100).withEndAction(() -> {
            ImageView imgView = view.findViewById(R.id.img);
            if (imgView != null) Glide.with(context).load(uri).into(imgView);
            // The save button follows the item now shown, as it did for the first one.
            View wrapperSave = view.findViewById(R.id.wrapperSaveImage);
            String name = status.isApi30() ? status.getDocumentFile().getName() : status.getFile().getName();
            if (wrapperSave != null)
                wrapperSave.setVisibility(DownloadTracker.isDownloaded(context, name) ? View.GONE : View.VISIBLE);
            view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
        }).start();
    }

    private void deleteItem(ImageHolder holder, String fileName, Status status) {
        // The position is read when tapped rather than captured at bind time, because earlier
        // removals shift the indices of later cells.
        final int position = holder.getAdapterPosition();
        // A holder no longer attached to the adapter reports NO_POSITION (-1); that case, and
        // stale indices past the end, are ignored.
        if (position != RecyclerView.NO_POSITION && position < imagesList.size()) {
            // The name is recorded as removed before the file is deleted. Any delete exception is
            // swallowed, and the entry is taken out of the list either way.
            ExclusionTracker.addRemoved(context, fileName);
            try {
                if (status.isApi30() && status.getDocumentFile() != null) {
                    status.getDocumentFile().delete();
                } else if (status.getFile() != null) {
                    status.getFile().delete();
                }
            } catch (Exception ignored) {
            }
            imagesList.remove(position);
            // notifyItemRemoved animates just this cell out instead of rebinding the whole grid.
            notifyItemRemoved(position);
        }
    }

    /**
     * Moves the file through HiddenFilesActivity.hideFile. Only when that reports success is the
     * name recorded as hidden and the cell removed.
     */
    private void hideItem(ImageHolder holder, String fileName, Status status) {
        boolean hidden;
        // Document-file statuses are hidden by content Uri and display name through the content
        // resolver; file statuses by File.
        if (status.isApi30()) {
            hidden = HiddenFilesActivity.hideFile(context,
                    context.getContentResolver(),
                    status.getDocumentFile().getUri(),
                    status.getDocumentFile().getName());
        } else {
            hidden = HiddenFilesActivity.hideFile(context, status.getFile());
        }

        if (hidden) {
            ExclusionTracker.addHidden(context, fileName);
            final int position = holder.getAdapterPosition();
            // Same position guard as deleteItem, so a detached holder leaves the list unchanged
            // even after a successful hide.
            if (position != RecyclerView.NO_POSITION && position < imagesList.size()) {
                imagesList.remove(position);
                notifyItemRemoved(position);
            }
        }
    }

    // PARTAGER UN SEUL ÉLÉMENT
    private void shareItem(Status status) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // A single item's MIME type comes from its own video flag.
        shareIntent.setType(status.isVideo() ? "video/mp4" : "image/jpg");

        // On utilise l'URI pour partager directement le fichier original
        // sans créer de copie dans la galerie
        android.net.Uri uri = status.isApi30() ? status.getDocumentFile().getUri()
                : androidx.core.content.FileProvider.getUriForFile(context, "com.belvifen.whatsappstatuts.provider", status.getFile());

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser title comes from a string resource, unlike the fixed text used for
        // multi-share.
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_chooser)));
    }

    /**
     * While null, the favorites branches in binding and taps are skipped entirely.
     */
    private FavoriteFabHelper favHelper = null;
    public void setFavHelper(FavoriteFabHelper helper) { favHelper = helper; }

    // Bandeau d'actions selon l'état : déjà téléchargé, quota atteint,
    // ou téléchargement possible.
    private void applyDownloadState(ImageHolder holder, Status status,
                                    boolean isDown, boolean canAct, int position) {
        // Chooses one of three strips. Downloaded shows share only. No permission shows a play
        // icon leading to an ad dialog. Otherwise download and share both show. Visibility and
        // listeners are set in every branch because holders are recycled.
        if (holder == null) return;
        // Named listener, but it holds whether a subscription is active; only the
        // download-available branch reads it.
        boolean listener = SubscriptionManager.isActive(context);
        int white = android.graphics.Color.WHITE;

        if (isDown) {
            // 1) Séparateur coupé net
            if (holder.separator1 != null) holder.separator1.setVisibility(View.GONE);
            // 2) Logo Download totalement supprimé
            if (holder.btnDownload != null) holder.btnDownload.setVisibility(View.GONE);
            // 3) Logo Partage seul
            if (holder.btnShare != null) {
                holder.btnShare.setVisibility(View.VISIBLE);
                holder.btnShare.setImageResource(R.drawable.ic_menu_share);
                holder.btnShare.setImageTintList(ColorStateList.valueOf(white));
                // Sharing a downloaded item also counts against the ad quota and as a download for
                // onboarding, then may prompt for a rating and rebinds.
                holder.btnShare.setOnClickListener(v -> {
                    shareItem(status);
                    AdGateManager.recordAction(context);
                    com.belvifen.whatsappstatuts.Utils.OnboardingHelper.recordDownload(context);
                    if (context instanceof android.app.Activity)
                        com.belvifen.whatsappstatuts.Utils.RatingHelper.showIfEligible(
                                (android.app.Activity) context);
                    notifyDataSetChanged();
                });
            }
        } else if (!canAct) {
            // Quota atteint : séparateur coupé net, logo Download
            // supprimé, logo Partage remplacé par l'icône lecture qui
            // ouvre le dialogue de pub.
            if (holder.separator1 != null) holder.separator1.setVisibility(View.GONE);
            if (holder.btnDownload != null) holder.btnDownload.setVisibility(View.GONE);
            if (holder.btnShare != null) {
                holder.btnShare.setVisibility(View.VISIBLE);
                holder.btnShare.setImageResource(R.drawable.ic_video_play);
                holder.btnShare.setImageTintList(ColorStateList.valueOf(white));
                // Captured when binding. If the context is not an Activity, the play button does
                // nothing when tapped.
                android.app.Activity act = context instanceof android.app.Activity
                        ? (android.app.Activity) context : null;
                holder.btnShare.setOnClickListener(v -> {
                    if (act == null) return;
                    Runnable go = () -> TousStatusManager.saveSingleStatusAsync(
                            context, status, () -> {
                                AdGateManager.recordAction(context);
                                com.belvifen.whatsappstatuts.Utils.OnboardingHelper.recordDownload(context);
                                if (context instanceof android.app.Activity)
                                    com.belvifen.whatsappstatuts.Utils.RatingHelper.showIfEligible(
                                            (android.app.Activity) context);
                                notifyDataSetChanged();
                            });
                    // The ad dialog receives the save runnable and decides whether it runs.
                    AdGateManager.showPerDownloadDialog(act, context, go);
                });
            }
        } else {
            // Téléchargement disponible : bandeau plein
            if (holder.btnDownload != null) {
                holder.btnDownload.setVisibility(View.VISIBLE);
                holder.btnDownload.setImageResource(R.drawable.ic_file_download_black);
                holder.btnDownload.setImageTintList(ColorStateList.valueOf(white));
                // Download also records the action, counts it for onboarding, may prompt for a
                // rating, and rebinds so this cell switches to the downloaded strip.
                holder.btnDownload.setOnClickListener(v -> {
                    Runnable go = () -> TousStatusManager.saveSingleStatusAsync(
                            context, status, () -> {
                                AdGateManager.recordAction(context);
                                com.belvifen.whatsappstatuts.Utils.OnboardingHelper.recordDownload(context);
                                if (context instanceof android.app.Activity)
                                    com.belvifen.whatsappstatuts.Utils.RatingHelper.showIfEligible(
                                            (android.app.Activity) context);
                                notifyDataSetChanged();
                            });
                    // Same routing as the viewer's save: subscribers in MainActivity go through
                    // the ad check, everyone else saves at once.
                    if (listener && context instanceof com.belvifen.whatsappstatuts.MainActivity) {
                        ((com.belvifen.whatsappstatuts.MainActivity) context)
                                .requestSingleDownloadAdCheck(go);
                    } else {
                        go.run();
                    }
                });
            }
            // Remise en naturel de la maquette d'origine
            if (holder.separator1 != null) holder.separator1.setVisibility(View.VISIBLE);
            // The share icon and listener are restored because a recycled holder may still carry
            // the play icon and ad listener from the no-permission state.
            if (holder.btnShare != null) {
                holder.btnShare.setVisibility(View.VISIBLE);
                holder.btnShare.setImageResource(R.drawable.ic_menu_share);
                holder.btnShare.setImageTintList(ColorStateList.valueOf(white));
                holder.btnShare.setOnClickListener(v -> {
                    shareItem(status);
                    AdGateManager.recordAction(context);
                    com.belvifen.whatsappstatuts.Utils.OnboardingHelper.recordDownload(context);
                    if (context instanceof android.app.Activity)
                        com.belvifen.whatsappstatuts.Utils.RatingHelper.showIfEligible(
                                (android.app.Activity) context);
                    notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Drives the contextual bar started by long-press or by the global multi-select flag.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item id 1 is the id onActionItemClicked looks for.
            menu.add(0, 1, 0, "Partager").setIcon(android.R.drawable.ic_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
        // Returning false tells the framework the menu was not changed on prepare.
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Sharing finishes the mode, which in turn clears the selection through
            // onDestroyActionMode.
            if (item.getItemId() == 1) { shareMultiple(); mode.finish(); return true; }
            return false;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the bar closes, whether by back, done, share or an emptied selection.
            // It resets all multi-select state and rebinds so highlights disappear.
            mActionMode = null; isMultiSelectMode = false; selectedItems.clear(); notifyDataSetChanged();
        }
    };

    @Override
    public int getItemCount() { return imagesList.size(); }

    /**
     * Caches the cell's views once per holder. Any field may be null if the layout lacks that id,
     * which is why binding checks each before use.
     */
    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView  thumbnail;
        final ImageButton btnDownload, btnDelete, btnShare;

        final TextView btnMonkeyHide;
        final View separator1;
        final TextView expiryBadge;

        ImageHolder(@NonNull View v) {
            super(v);
            thumbnail    = v.findViewById(R.id.ivThumbnail);
            btnDownload  = v.findViewById(R.id.save);
            btnDelete    = v.findViewById(R.id.btnRemove);
            btnShare     = v.findViewById(R.id.share);
            btnMonkeyHide = v.findViewById(R.id.btnMonkeyHide);
            separator1    = v.findViewById(R.id.separator1);
            // The expiry badge is found by tag rather than id, since it belongs to the wrapper
            // added by ExpiryBadge.wrap in onCreateViewHolder.
            expiryBadge   = v.findViewWithTag("expiry_badge");
        }
    }

}
