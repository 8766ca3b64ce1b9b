/*
 * Shows one status full screen from the intent's "file_path" extra, and finishes at once when that
 * extra is missing. When "is_video" is true, it hides the image view and plays the path in a
 * VideoView once it is prepared. Otherwise Glide loads the path into the image view.
 */
package com.belvifen.whatsappstatuts;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/** Shows one status opened by GhostModeHelper.launch: "file_path" is a content Uri string or an absolute path. */
public class GhostViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghost_viewer);

        String path = getIntent().getStringExtra("file_path");
        if (path == null) {
            finish();
            return;
        }
        if (getIntent().getBooleanExtra("is_video", false)) {
            VideoView player = findViewById(R.id.ghostPlayerView);
            findViewById(R.id.ghostImageView).setVisibility(View.GONE);
            player.setVisibility(View.VISIBLE);
            if (path.startsWith("content://")) player.setVideoURI(Uri.parse(path));
            else player.setVideoPath(path);
            // Playback starts only after the video is prepared.
            player.setOnPreparedListener(mp -> player.start());
        } else {
            // Glide takes both forms.
            Glide.with(this).load(path).into((ImageView) findViewById(R.id.ghostImageView));
        }
    }
}
