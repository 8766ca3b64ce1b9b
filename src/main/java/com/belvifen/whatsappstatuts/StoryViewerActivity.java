/*
 * Shows a list of images and videos one after another as full-screen stories, with a row of
 * progress bars on top, one per item. onCreate reads the list and start position from the Intent,
 * builds the bars and the two touch zones, then calls playMedia, which shows the item and starts a
 * 50 ms repeating task on the main-thread handler that fills the current bar and calls nextMedia
 * when time runs out. The touch zones share the isPaused flag with that task: holding a finger
 * pauses, a quick tap moves back or forward. currentIndex is the shared position, which nextMedia
 * and previousMedia change before calling playMedia.
 */
package com.belvifen.whatsappstatuts;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class StoryViewerActivity extends AppCompatActivity {

    private ImageView storyImageView;
    private VideoView storyVideoView;
    private LinearLayout progressContainer;
    private View clickLeft, clickRight;

    private List<String> mediaList = new ArrayList<>();
    private int currentIndex = 0;

    /**
     * Display time of an image in milliseconds; videos use their own duration instead.
     */
    private final long STORY_DURATION = 5000; // 5 secondes par image
    /**
     * Milliseconds counted by the progress task for the current item; only playMedia resets it, so
     * a pause keeps the count and the bar resumes from the same point.
     */
    private long timeSpent = 0;
    private Runnable progressRunnable;
    private boolean isPaused = false;

    /**
     * Bound to the main looper, so the progress task runs on the UI thread and can touch views and
     * currentIndex without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One bar per mediaList entry in the same order, so progressBars.get(currentIndex) is the bar
     * of the item on screen.
     */
    private List<ProgressBar> progressBars = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_viewer);

        storyImageView = findViewById(R.id.storyImageView);
        storyVideoView = findViewById(R.id.storyVideoView);
        progressContainer = findViewById(R.id.progressContainer);
        clickLeft = findViewById(R.id.clickLeft);
        clickRight = findViewById(R.id.clickRight);

        // 1. Récupération des données
        if (getIntent() != null && getIntent().hasExtra("MEDIA_LIST")) {
            mediaList = getIntent().getStringArrayListExtra("MEDIA_LIST");
        }
        // Both extras are optional; without START_INDEX the viewer begins at the first item.
        if (getIntent() != null && getIntent().hasExtra("START_INDEX")) {
            currentIndex = getIntent().getIntExtra("START_INDEX", 0);
        }

        // With nothing to show there would be no bars to index, so the activity closes before any
        // view setup runs.
        if (mediaList == null || mediaList.isEmpty()) {
            finish(); // On ferme si pas de données
            return;
        }

        // 2. Initialisation de l'interface
        setupProgressBars();
        setupTouchListeners();
        playMedia(currentIndex);
    }

    // --- Barres de progression en haut ---
    private void setupProgressBars() {
        // The weight sum equals the item count and each bar has width 0 with weight 1, so the bars
        // split the row evenly; with 4 items each gets a quarter of the width minus its 4 px side
        // margins.
        progressContainer.setWeightSum(mediaList.size());
        for (int i = 0; i < mediaList.size(); i++) {
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            params.setMargins(4, 0, 4, 0);
            pb.setLayoutParams(params);
            // Progress is a percentage from 0 to 100, matching the formula in startProgressTimer.
            pb.setMax(100);
            pb.setProgress(0);
            progressContainer.addView(pb);
            progressBars.add(pb);
        }
    }

    // --- Gestion des clics (Gauche/Droite) ---
    private void setupTouchListeners() {
        // One listener serves both zones and tells them apart by view id; any id other than
        // clickLeft counts as forward.
        View.OnTouchListener touch = (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // Clic enfoncé : Pause
                    // The progress task skips its increment while this is set but keeps
                    // rescheduling, so the bar freezes rather than the loop stopping.
                    isPaused = true;
                    if (storyVideoView.getVisibility() == View.VISIBLE && storyVideoView.isPlaying()) {
                        storyVideoView.pause();
                    }
                    return true;
                case MotionEvent.ACTION_UP: // Clic relâché : Lecture ou Navigation
                    isPaused = false;
                    if (storyVideoView.getVisibility() == View.VISIBLE) {
                        storyVideoView.start(); // Reprendre la vidéo
                    }

                    // Si c'était un clic rapide (moins de 200ms), on change de story
                    if (event.getEventTime() - event.getDownTime() < 200) {
                        if (v.getId() == R.id.clickLeft) {
                            previousMedia();
                        } else {
                            nextMedia();
                        }
                    }
                    return true;
            }
            return false;
        };

        clickLeft.setOnTouchListener(touch);
        clickRight.setOnTouchListener(touch);
    }

    // --- Logique principale de lecture ---
    private void playMedia(int index) {
        // nextMedia and previousMedia only pass in-range values, so this guard mainly catches a
        // START_INDEX outside the list.
        if (index < 0 || index >= mediaList.size()) {
            finish();
            return;
        }

        // Mise à jour des barres de progression
        for (int i = 0; i < progressBars.size(); i++) {
            // Bars before the index are filled and all others emptied, which also resets bars when
            // moving backward; at index 2 of 5, bars 0 and 1 show 100 and bars 2 to 4 show 0.
            if (i < index) progressBars.get(i).setProgress(100); // Déjà vus
            else progressBars.get(i).setProgress(0); // Pas encore vus
        }

        timeSpent = 0;
        isPaused = false;
        String media = mediaList.get(index);
        // An entry counts as video if, lowercased, it ends in .mp4 or contains "video" anywhere;
        // everything else is loaded as an image.
        boolean isVideo = media.toLowerCase().endsWith(".mp4") || media.toLowerCase().contains("video");

        // Nettoyer l'ancien timer
        if (progressRunnable != null) handler.removeCallbacks(progressRunnable);

        if (isVideo) {
            storyImageView.setVisibility(View.GONE);
            storyVideoView.setVisibility(View.VISIBLE);

            if (media.startsWith("content://")) {
                storyVideoView.setVideoURI(Uri.parse(media));
            } else {
                storyVideoView.setVideoPath(media);
            }

            // For video the timer starts only once the player is prepared, using getDuration in
            // milliseconds, so the bar follows the clip length rather than STORY_DURATION.
            storyVideoView.setOnPreparedListener(mp -> {
                storyVideoView.start();
                // On calcule la durée réelle de la vidéo pour la barre de progression
                startProgressTimer(storyVideoView.getDuration());
            });

            storyVideoView.setOnCompletionListener(mp -> nextMedia());
            // Returning true marks the error as handled, and the viewer moves on to the next item.
            storyVideoView.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(this, "Erreur lecture vidéo", Toast.LENGTH_SHORT).show();
                nextMedia();
                return true;
            });

        } else {
            storyVideoView.setVisibility(View.GONE);
            storyImageView.setVisibility(View.VISIBLE);

            // Glide gère aussi les URI content://
            Glide.with(this).load(media).into(storyImageView);

            // Images start the timer at once with the fixed duration.
            startProgressTimer(STORY_DURATION);
        }
    }

    // --- Gestion du timer pour la barre de progression ---
    private void startProgressTimer(long totalDuration) {
        // Each tick adds 50 ms and sets the bar to timeSpent*100/totalDuration; with 5000 ms,
        // after 40 ticks timeSpent is 2000 and the bar shows 40. When the total is reached it
        // calls nextMedia and does not reschedule, since playMedia posts a fresh task.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isPaused) {
                    timeSpent += 50; // On avance de 50 millisecondes à chaque tour
                    int progress = (int) ((timeSpent * 100) / totalDuration);

                    // currentIndex is read on every tick, not captured when the task is created.
                    progressBars.get(currentIndex).setProgress(progress);

                    if (timeSpent >= totalDuration) {
                        nextMedia(); // Temps écoulé, suivant !
                        return;
                    }
                }
                // Paused ticks also land here, so the loop keeps polling isPaused every 50 ms.
                handler.postDelayed(this, 50); // Boucle toutes les 50ms
            }
        };
        handler.post(progressRunnable);
    }

    private void nextMedia() {
        // At the last index the activity closes instead of wrapping to the start.
        if (currentIndex < mediaList.size() - 1) {
            currentIndex++;
            playMedia(currentIndex);
        } else {
            finish(); // Fin de la liste
        }
    }

    /**
     * At index 0 there is nothing before, so the first item restarts from zero.
     */
    private void previousMedia() {
        if (currentIndex > 0) {
            currentIndex--;
            playMedia(currentIndex);
        } else {
            // Juste relancer la première story
            playMedia(currentIndex);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending task stops the loop from updating bars or calling nextMedia after
        // the activity is gone.
        super.onDestroy();
        // Important : Arrêter la boucle quand on quitte
        if (progressRunnable != null) handler.removeCallbacks(progressRunnable);
    }
}
