/*
 * Shows a grid of media thumbnails from a list of path strings and lets the user check several of
 * them. Glide loads each thumbnail, and a path that looks like a video also gets a video icon. A
 * click either goes to the listener as an open request or, in selection mode, toggles that index
 * in a set of checked positions; that set decides each row's overlay when the row is rebound.
 * Selection mode starts with the first check and ends when the set empties, unless
 * setForceSelectionMode keeps it on.
 */
package com.belvifen.whatsappstatuts.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belvifen.whatsappstatuts.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderDetailsAdapter extends RecyclerView.Adapter<FolderDetailsAdapter.MediaHolder> {

    /**
     * Callbacks to the host: a click made outside selection mode, and the new checked count after
     * every toggle.
     */
    public interface MediaActionListener {
        void onMediaClicked(int position);
        void onSelectionChanged(int selectedCount);
    }

    private final Context context;
    private final List<String> mediaList;
    private final MediaActionListener listener;

    /**
     * Turned on by the first check and off when no position stays checked; clicks also toggle
     * while forceSelectionMode is on.
     */
    private boolean isSelectionMode = false;
    private boolean forceSelectionMode = false;

    // Utilisation d'un Set pour stocker les positions cochées
    private final Set<Integer> selectedPositions = new HashSet<>();

    public FolderDetailsAdapter(Context context, List<String> mediaList, MediaActionListener listener) {
        this.context = context;
        this.mediaList = mediaList;
        this.listener = listener;
    }

    /**
     * Both flags are set together, so turning force off also leaves selection mode even if
     * positions are still checked; the full redraw refreshes every row.
     */
    public void setForceSelectionMode(boolean force) {
        this.forceSelectionMode = force;
        this.isSelectionMode = force;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_folder_media, parent, false);
        return new MediaHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaHolder holder, int position) {
        String mediaPath = mediaList.get(position);
        // Both tests ignore case: "clip.MP4" ends with ".mp4" and "/Videos/a.jpg" contains
        // "video", so both rows get the icon.
        boolean isVideo = mediaPath.toLowerCase().endsWith(".mp4") || mediaPath.toLowerCase().contains("video");

        Glide.with(context).load(mediaPath).into(holder.imgThumbnail);
        holder.imgVideoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

        // L'overlay s'affiche si l'élément est coché (utilise l'index brut)
        holder.viewSelectionOverlay.setVisibility(selectedPositions.contains(position) ? View.VISIBLE : View.GONE);

        // LOGIQUE DE CLIC (Utilisation de la position réelle de l'adapter)
        holder.itemView.setOnClickListener(v -> {
            // Reads the position at click time rather than the one captured at bind; NO_POSITION
            // means the row is being removed or is not laid out yet.
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;

            if (isSelectionMode || forceSelectionMode) {
                toggleSelection(pos);
            } else {
                listener.onMediaClicked(pos);
            }
        });
    }

    // GESTION DE LA SÉLECTION
    public void toggleSelection(int position) {
        // A second toggle on the same index unchecks it. A check enters selection mode.
        if (selectedPositions.contains(position)) {
            // Set has only remove(Object), so the int is boxed and the matching element is
            // removed, not an index.
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
            isSelectionMode = true;
        }

        // Si la sélection est vide, on quitte le mode sauf si forcé
        if (selectedPositions.isEmpty() && !forceSelectionMode) {
            isSelectionMode = false;
        }

        // Rebinding just this row is enough to show or hide its overlay.
        notifyItemChanged(position);
        listener.onSelectionChanged(selectedPositions.size());
    }

    // Fournit la liste des index sélectionnés
    public Set<Integer> getSelectedPositions() {
        // The adapter's own set is returned, not a copy.
        return selectedPositions;
    }

    public void clearSelection() {
        selectedPositions.clear();
        if (!forceSelectionMode) isSelectionMode = false;
        // Any number of rows may have lost their overlay, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() { return mediaList.size(); }

    static class MediaHolder extends RecyclerView.ViewHolder {
        ImageView imgThumbnail, imgVideoIcon;
        View viewSelectionOverlay;
        public MediaHolder(@NonNull View itemView) {
            super(itemView);
            imgThumbnail = itemView.findViewById(R.id.imgMediaThumbnail);
            imgVideoIcon = itemView.findViewById(R.id.imgVideoIcon);
            viewSelectionOverlay = itemView.findViewById(R.id.viewSelectionOverlay);
        }
    }
}
