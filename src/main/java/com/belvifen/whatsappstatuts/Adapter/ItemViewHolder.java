/*
 * Holds one status row's views: a thumbnail plus save and share buttons, looked up by id.
 */
package com.belvifen.whatsappstatuts.Adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvifen.whatsappstatuts.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;
    public ImageButton share, save;
    public ItemViewHolder(@NonNull View itemView) {
        super(itemView);
        // A TextView row carries no thumbnail or buttons, so all three fields stay null and
        // callers must check them before use.
        if (itemView instanceof TextView) {
            return; // Titre simple
        }
        imageView = itemView.findViewById(R.id.ivThumbnail);
        save = itemView.findViewById(R.id.save);
        share = itemView.findViewById(R.id.share);
    }
}
