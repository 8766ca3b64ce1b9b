package com.belvifen.whatsappstatuts.Adapter;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;

import java.util.List;

/**
 * Video statuses: the rows and their save, share, delete, hide, badge and favourite rules are
 * ImageAdapter's; a tap plays the video full screen in FilesAdapter's player over the same list.
 */
public class VideoAdapter extends ImageAdapter {

    private final FilesAdapter player;
    /** True while the viewer's video is held by stopPlayback. */
    private boolean paused = false;

    public VideoAdapter(List<Status> videoList, RelativeLayout container) {
        super(videoList, container);
        player = new FilesAdapter(videoList, container);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        View icon = holder.itemView.findViewById(R.id.videoIcon);
        if (icon != null) icon.setVisibility(View.VISIBLE);
    }

    @Override
    void openFullScreen(Status status, Object uri, String fileName, ImageHolder holder) {
        player.openFullScreen(holder.itemView.getContext(), holder.getAdapterPosition());
    }

    /** Pauses the full-screen video, if one is playing. */
    public void stopPlayback() {
        MediaPlayer mp = player.viewerPlayer == null ? null : player.viewerPlayer[0];
        if (mp != null && mp.isPlaying()) {
            mp.pause();
            paused = true;
        }
    }

    /** Plays on the video that stopPlayback paused. */
    public void resumePlayback() {
        MediaPlayer mp = player.viewerPlayer == null ? null : player.viewerPlayer[0];
        if (mp != null && paused) mp.start();
        paused = false;
    }
}
