/*
 * Lists the audio files found in two public folders and plays them inside a dialog built entirely
 * in code. show() scans the folders on a worker thread, then openDialog() builds the rows on the
 * UI thread. All rows share one static MediaPlayer, the index of the row it belongs to, and a
 * main-thread Handler that moves the SeekBar. Closing the dialog in any way goes through the
 * dismiss listener, which calls stopPlayer(), so audio never outlives the dialog.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class VocalLibrary {

    /**
     * The one player shared by every row, or null when nothing is loaded; a new file always
     * releases the previous player first through stopPlayer().
     */
    private static MediaPlayer mp = null;
    /**
     * Row index whose file is loaded in mp, or -1; the click listener compares it with its own
     * index to choose between toggling and switching files.
     */
    private static int         playingIdx = -1;
    /**
     * Bound to the main looper, so seek updates run on the UI thread that owns the SeekBar.
     */
    private static final Handler handler   = new Handler(Looper.getMainLooper());
    /**
     * Kept so the running update loop can be removed before a new one starts or when the player
     * stops.
     */
    private static Runnable    seekUpdater = null;
    // Référence au Dialog courant
    private static Dialog currentDialog = null;

    // ── API publique ──────────────────────────────────────────────────────

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // Dismissing fires the dismiss listener set in openDialog, which also stops any playback
        // from the previous dialog.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        // Scan en background thread, résultat posté sur UI thread
        java.util.concurrent.ExecutorService scan = Executors.newSingleThreadExecutor();
        // Only the directory scan runs off the UI thread; the dialog and its rows must be built on
        // the UI thread, so the result is posted back.
        scan.execute(() -> {
            List<File> files = scanVocalFiles();
            activity.runOnUiThread(() -> openDialog(activity, files));
        });
        // shutdown() lets the queued scan finish and then lets the thread end, so each call leaves
        // no idle executor.
        scan.shutdown();
    }

    /**
     * Runs on the UI thread after the scan; the activity may have started finishing while the scan
     * ran, hence the check.
     */
    private static void openDialog(Activity activity, List<File> files) {
        // Vérification activité encore valide avant d'afficher
        if (activity.isFinishing()) return;

        currentDialog = new Dialog(activity);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is passed in so the header buttons can dismiss it.
        currentDialog.setContentView(buildContent(activity, files, currentDialog));

        Window w = currentDialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 88% of the screen; on a 1080 px screen that gives (int) 950.4 = 950 px,
            // with height following the content.
            w.setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.88f),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.CENTER);
            w.setDimAmount(0.6f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Every close path (close button, outside tap, studio button) ends here, clearing the
        // static reference and releasing the player.
        currentDialog.setOnDismissListener(d -> {
            currentDialog = null;
            stopPlayer();
        });

        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.show();
    }

    // ── Construction UI ───────────────────────────────────────────────────

    private static LinearLayout buildContent(Activity ctx, List<File> files, Dialog dlg) {
        // Builds header, then either the empty message or a scrollable list of rows, inside a
        // rounded dark card.
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#1E293B"));
        bg.setCornerRadius(dp(ctx, 24));
        bg.setStroke(dp(ctx, 1), Color.parseColor("#27272A"));
        root.setBackground(bg);
        root.setPadding(dp(ctx, 20), dp(ctx, 20), dp(ctx, 20), dp(ctx, 20));

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.bottomMargin = dp(ctx, 16);
        header.setLayoutParams(hlp);

        TextView title = new TextView(ctx);
        title.setText("🎵  Mes vocaux  (" + files.size() + ")");
        title.setTextSize(16f);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#F4F4F5"));
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(title);

        // ── Bouton Studio complet ─────────────────────────────────────────
        TextView studioBtn = new TextView(ctx);
        studioBtn.setText("⬆");
        studioBtn.setTextSize(18f);
        studioBtn.setGravity(Gravity.CENTER);
        studioBtn.setTextColor(Color.parseColor("#14B8A6"));
        GradientDrawable studioBtnBg = new GradientDrawable();
        studioBtnBg.setColor(Color.parseColor("#1A14B8A6"));
        studioBtnBg.setCornerRadius(dp(ctx, 10));
        studioBtn.setBackground(studioBtnBg);
        studioBtn.setPadding(dp(ctx, 10), dp(ctx, 6), dp(ctx, 10), dp(ctx, 6));
        studioBtn.setClickable(true); studioBtn.setFocusable(true);
        // Capturer files par valeur pour la lambda (effectivement final)
        final java.util.List<java.io.File> studioFiles = files;
        // Dismissing first stops this dialog's player through the dismiss listener before the same
        // file list is handed to VocalStudioPlayer.show.
        studioBtn.setOnClickListener(v -> {
            dlg.dismiss();
            VocalStudioPlayer.show(ctx, studioFiles);
        });
        header.addView(studioBtn);

        TextView closeBtn = new TextView(ctx);
        closeBtn.setText("  ✕");
        closeBtn.setTextSize(18f);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setTextColor(Color.parseColor("#94A3B8"));
        closeBtn.setClickable(true); closeBtn.setFocusable(true);
        closeBtn.setOnClickListener(v -> dlg.dismiss());
        header.addView(closeBtn);
        root.addView(header);

        // An empty scan shows only a message; no ScrollView or rows are created.
        if (files.isEmpty()) {
            TextView empty = new TextView(ctx);
            empty.setText("Aucun vocal.\nFusionnez des vocaux dans l'application.");
            empty.setTextColor(Color.parseColor("#94A3B8"));
            empty.setTextSize(13f);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(ctx, 20), 0, dp(ctx, 20));
            root.addView(empty);
        } else {
            ScrollView scroll = new ScrollView(ctx);
            scroll.setVerticalScrollBarEnabled(false);
            // Hauteur max calculée depuis DisplayMetrics
            final int maxScrollHeight = (int)(ctx.getResources().getDisplayMetrics().heightPixels * 0.60f);
            scroll.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            // After each layout pass, a scroll view taller than the cap gets its layout height set
            // to the cap; shorter lists keep wrap_content.
            scroll.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (scroll.getHeight() > maxScrollHeight)
                    scroll.getLayoutParams().height = maxScrollHeight;
            });

            LinearLayout list = new LinearLayout(ctx);
            list.setOrientation(LinearLayout.VERTICAL);
            // Each row keeps its index, which becomes its identity in playingIdx.
            for (int i = 0; i < files.size(); i++)
                list.addView(buildFileRow(ctx, files, i));
            scroll.addView(list);
            root.addView(scroll);
        }
        return root;
    }

    /**
     * Builds one row: a horizontal bar (icon, name and metadata, play button) above a hidden
     * SeekBar, and wires play, pause and seeking for that file.
     */
    private static View buildFileRow(Context ctx, List<File> files, int index) {
        File   file = files.get(index);
        // Strips a trailing lowercase audio extension for display, e.g. "voice.mp3" becomes
        // "voice"; the match is case-sensitive.
        String name = file.getName().replaceAll("\\.(opus|mp3|ogg|m4a|wav|aac)$", "");
        // Duration is read from file metadata while the row is built, on the UI thread.
        String dur  = getDuration(file);
        String size = fmtSize(file.length());

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.bottomMargin = dp(ctx, 8);
        row.setLayoutParams(rlp);

        // Layout order matters: resetAll expects rowTop as the row's child 0, the SeekBar as child
        // 1, and the play button as rowTop's last child.
        LinearLayout rowTop = new LinearLayout(ctx);
        rowTop.setOrientation(LinearLayout.HORIZONTAL);
        rowTop.setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12));
        rowTop.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable rowBg = new GradientDrawable();
        rowBg.setColor(Color.parseColor("#0F172A"));
        rowBg.setCornerRadius(dp(ctx, 12));
        rowTop.setBackground(rowBg);

        TextView icon = new TextView(ctx);
        icon.setText("🎵");
        icon.setTextSize(20f);
        icon.setGravity(Gravity.CENTER);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)));
        rowTop.addView(icon);

        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(ctx, 10), 0, 0, 0);
        info.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

        TextView tvName = new TextView(ctx);
        tvName.setText(name);
        tvName.setTextSize(13f);
        tvName.setTypeface(null, Typeface.BOLD);
        tvName.setTextColor(Color.parseColor("#F4F4F5"));
        tvName.setMaxLines(1);
        tvName.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(tvName);

        TextView tvMeta = new TextView(ctx);
        tvMeta.setText(dur + "  ·  " + size);
        tvMeta.setTextSize(11f);
        tvMeta.setTextColor(Color.parseColor("#94A3B8"));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-2, -2);
        mlp.topMargin = dp(ctx, 2);
        tvMeta.setLayoutParams(mlp);
        info.addView(tvMeta);
        rowTop.addView(info);

        SeekBar seekBar = new SeekBar(ctx);
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#14B8A6")));
        seekBar.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#14B8A6")));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.setMargins(dp(ctx, 12), dp(ctx, 4), dp(ctx, 12), dp(ctx, 2));
        seekBar.setLayoutParams(slp);
        // Stays hidden until this row starts playing.
        seekBar.setVisibility(View.GONE);

        TextView playBtn = new TextView(ctx);
        playBtn.setText("▶");
        playBtn.setTextSize(16f);
        playBtn.setGravity(Gravity.CENTER);
        playBtn.setTextColor(Color.parseColor("#14B8A6"));
        GradientDrawable playBg = new GradientDrawable();
        playBg.setShape(GradientDrawable.OVAL);
        playBg.setColor(Color.parseColor("#1A14B8A6"));
        playBtn.setBackground(playBg);
        playBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, 42), dp(ctx, 42)));
        playBtn.setClickable(true); playBtn.setFocusable(true);
        rowTop.addView(playBtn);

        row.addView(rowTop);
        row.addView(seekBar);

        playBtn.setOnClickListener(v -> {
            // Same row: toggles pause and resume. Resume restarts the seek loop because the loop
            // ends on its own once the player is not playing.
            if (playingIdx == index) {
                if (mp != null && mp.isPlaying()) {
                    mp.pause(); playBtn.setText("▶");
                } else if (mp != null) {
                    mp.start(); playBtn.setText("⏸");
                    startSeekUpdate(seekBar);
                }
            } else {
                // Different row: every row in the list (this row's parent) is reset to ▶ with its
                // SeekBar hidden, and the old player is released before this index is claimed.
                resetAll((LinearLayout) row.getParent());
                stopPlayer();
                playingIdx = index;
                seekBar.setVisibility(View.VISIBLE);

                try {
                    mp = new MediaPlayer();
                    mp.setDataSource(file.getAbsolutePath());
                    // Synchronous prepare; a missing or unreadable file throws here and lands in
                    // the catch.
                    mp.prepare();
                    // Max is the duration in milliseconds, the same unit getCurrentPosition()
                    // reports, so progress maps directly onto position.
                    seekBar.setMax(mp.getDuration());
                    mp.start();
                    playBtn.setText("⏸");
                    startSeekUpdate(seekBar);
                    // On natural end only the UI and index are reset; the player object stays in
                    // mp until stopPlayer() releases it.
                    mp.setOnCompletionListener(m -> {
                        playBtn.setText("▶");
                        seekBar.setProgress(0);
                        seekBar.setVisibility(View.GONE);
                        playingIdx = -1;
                    });
                } catch (Exception e) {
                    // A file that fails to open or prepare leaves no player behind, and a toast.
                    stopPlayer();
                    seekBar.setVisibility(View.GONE);
                    Toast.makeText(ctx, "Impossible de lire.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags (u true) seek; programmatic progress set by the update loop is
            // ignored, so it does not seek back into itself.
            public void onProgressChanged(SeekBar s, int p, boolean u) { if (u && mp != null) mp.seekTo(p); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });

        return row;
    }

    // Mise à jour de la SeekBar toutes les 200ms, arrêt automatique
    // quand la lecture s'arrête
    private static void startSeekUpdate(SeekBar seek) {
        // Removing the previous loop keeps a single updater posting, even when playback switches
        // rows.
        if (seekUpdater != null) handler.removeCallbacks(seekUpdater);
        seekUpdater = new Runnable() {
            @Override public void run() {
                try {
                    // The loop stops rescheduling as soon as the player is paused, stopped or
                    // null; any exception also ends it silently.
                    if (mp != null && mp.isPlaying()) {
                        seek.setProgress(mp.getCurrentPosition());
                        // Reposts itself every 200 ms while playing.
                        handler.postDelayed(this, 200);
                    }
                } catch (Exception ignored) {}
            }
        };
        handler.post(seekUpdater);
    }

    // Remet toutes les lignes dans l'état "arrêté" (SeekBar masquée, bouton ▶)
    private static void resetAll(LinearLayout parent) {
        // Walks the list's children and undoes the playing state of each row, using the layout
        // order set in buildFileRow.
        if (parent == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) child;
            // Child 1 is the row's SeekBar.
            if (row.getChildCount() >= 2) row.getChildAt(1).setVisibility(View.GONE);
            if (row.getChildCount() >= 1 && row.getChildAt(0) instanceof LinearLayout) {
                LinearLayout top = (LinearLayout) row.getChildAt(0);
                // The last child of the top bar is the play button.
                View last = top.getChildAt(top.getChildCount() - 1);
                if (last instanceof TextView) ((TextView) last).setText("▶");
            }
        }
    }

    /**
     * Public, so callers outside the dialog can also halt playback; the seek loop is removed first
     * so it cannot touch a released player.
     */
    public static void stopPlayer() {
        if (seekUpdater != null) handler.removeCallbacks(seekUpdater);
        if (mp != null) {
            // stop() only when playing, but release() always; errors are swallowed so mp is
            // cleared and the index reset regardless.
            try { if (mp.isPlaying()) mp.stop(); mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        playingIdx = -1;
    }

    /**
     * Returns audio files from the Music and DCIM subfolders. Each folder is sorted newest first
     * on its own, so Music files come before DCIM files; a missing folder is skipped and an empty
     * list means none found.
     */
    public static List<File> scanVocalFiles() {
        List<File> result = new ArrayList<>();
        String[] dirs = {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                        .getAbsolutePath() + "/MifiStatut_Audio",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        .getAbsolutePath() + "/MifiStatut_Audio"
        };
        for (String path : dirs) {
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) continue;
            // listFiles returns null on an I/O error, which is checked below.
            File[] files = dir.listFiles(f -> f.isFile() && isAudio(f.getName()));
            if (files != null) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                // File equality is by path, so the same path is added once.
                for (File f : files) if (!result.contains(f)) result.add(f);
            }
        }
        return result;
    }

    /**
     * Case-insensitive extension test, e.g. "A.OPUS" counts as audio.
     */
    private static boolean isAudio(String n) {
        n = n.toLowerCase(Locale.ROOT);
        return n.endsWith(".opus") || n.endsWith(".mp3") || n.endsWith(".ogg")
                || n.endsWith(".m4a")  || n.endsWith(".wav")  || n.endsWith(".aac");
    }

    /**
     * Formats duration as minutes and seconds, e.g. 125000 ms gives 2 and 5000/1000 = 5, so
     * "2:05"; missing metadata or any error gives "--:--".
     */
    private static String getDuration(File f) {
        try {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            r.setDataSource(f.getAbsolutePath());
            String s = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            r.release();
            if (s == null) return "--:--";
            long ms = Long.parseLong(s);
            return String.format(Locale.ROOT, "%d:%02d", ms/60000, (ms%60000)/1000);
        } catch (Exception e) { return "--:--"; }
    }

    /**
     * Binary units, integer below a megabyte: 1023 gives "1023 o", 2048 gives "2 Ko", 1572864
     * gives "1.5 Mo".
     */
    private static String fmtSize(long b) {
        if (b < 1024)    return b + " o";
        if (b < 1048576) return (b/1024) + " Ko";
        return String.format(Locale.ROOT, "%.1f Mo", b/1_048_576.0);
    }

    /**
     * Converts dp to pixels, truncating, e.g. 24 dp at density 2.75 gives 66 px.
     */
    private static int dp(Context ctx, int v) {
        return (int)(v * ctx.getResources().getDisplayMetrics().density);
    }
}
