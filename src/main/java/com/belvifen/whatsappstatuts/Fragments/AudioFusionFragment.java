/*
 * Lists the audio files found by VocalLibrary and plays them with one MediaPlayer owned by the
 * fragment. onViewCreated sets up the list, then builds views in code on top of the inflated root:
 * a floating button that opens VocalStudioPlayer, a bottom mini-player panel, and a back header.
 * It ends by calling loadFiles, which scans on a worker thread and replaces audioFiles on the main
 * thread. playTrack is the only place that creates a MediaPlayer; row buttons, the mini-player's
 * previous/next controls and track completion all reach it, and it wraps around the ends of the
 * list. The playback state shared by these paths (mp, playingIdx, the position updater and the
 * vinyl animator) is reset by stopPlayer, which playTrack calls before each new player and
 * onDestroyView calls on teardown.
 */
package com.belvifen.whatsappstatuts.Fragments;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.Utils.EmptyStateHelper;
import com.belvifen.whatsappstatuts.Utils.VocalLibrary;
import com.belvifen.whatsappstatuts.Utils.VocalStudioPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * ══════════════════════════════════════════════════════════════════════
 *  AudioFusionFragment — Lecteur Studio intégré
 *
 *  • Cover vinyle : mipmap/ic_launcher → R.mipmap.ic_launcher
 *  • Boutons ◀◀ / ▶▶ : défilement circulaire (dernier ↔ premier)
 *  • Volume 🔇 / 🔊 : sous les contrôles de lecture
 *  • Scroll texte titre  : setSelected(true) + marquee
 * ══════════════════════════════════════════════════════════════════════
 */
public class AudioFusionFragment extends Fragment {

    /**
     * Shown while a scan runs and hidden once its results are posted back.
     */
    private ProgressBar progressBar;
    /**
     * Null only if the layout has no RecyclerView; every caller checks it before notifying.
     */
    private AudioAdapter adapter;

    /**
     * Toggled by loadFiles: it is hidden while a scan runs and shown afterwards only when the list
     * came back empty.
     */
    private EmptyStateHelper emptyStateHelper;
    /**
     * Its refresh gesture calls loadFiles, which stops the spinner once results arrive.
     */
    private SwipeRefreshLayout swipe;

    /**
     * Backing list for the adapter, the circular navigation and the Studio player. It is only
     * replaced on the main thread, in the callback posted by loadFiles.
     */
    private final List<File> audioFiles = new ArrayList<>();

    // ── État lecture ──────────────────────────────────────────────────
    private MediaPlayer mp        = null;
    /**
     * Adapter position of the loaded track, or -1 when nothing is loaded. stopPlayer resets it to
     * -1, so it only holds a real index between a successful start in playTrack and the next stop.
     */
    private int  playingIdx       = -1;
    /**
     * Bound to the main looper, so everything posted through it (scan results, position updates,
     * the delayed Studio opening) runs on the UI thread.
     */
    private Handler  handler      = new Handler(Looper.getMainLooper());
    /**
     * Only ever removed in stopPlayer; the mini-player's position loop uses miniSeekRunner.
     */
    private Runnable seekRunner   = null;

    // ── Mini-player ───────────────────────────────────────────────────
    private View      miniPlayer  = null;
    /**
     * Scaled from 0 to 1000 and not to milliseconds, so the same bar works for any track length.
     */
    private SeekBar   miniSeek    = null;
    /**
     * Shows the file name without its extension and scrolls it as a marquee when it is too long.
     */
    private TextView  miniTitle   = null;
    private TextView  miniTimeCur = null;
    private TextView  miniTimeRem = null;
    /**
     * Its text toggles between play and pause glyphs to match mp, and is also updated from the row
     * buttons and the completion listener.
     */
    private TextView  miniPlayBtn = null;
    /**
     * Kept so startMiniSeek and stopPlayer can remove the pending update before a new one is
     * posted.
     */
    private Runnable  miniSeekRunner = null;

    // ── Animation vinyle ──────────────────────────────────────────────
    private ImageView        vinylView      = null;
    /**
     * Built in buildMiniPlayer but not started there; playTrack starts it from 0°, pause and
     * completion pause it, stopPlayer cancels it.
     */
    private ObjectAnimator   vinylAnimator  = null;

    // ─────────────────────────────────────────────────────────────────
    // LIFECYCLE
    // ─────────────────────────────────────────────────────────────────
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle s) {
        // Reuses the saved-files layout; the Studio button, the mini-player and the header are
        // added later in code.
        return inf.inflate(R.layout.fragment_saved_files, c, false);
    }

    /**
     * Wiring order matters: the list gets its bottom padding before addBackHeader runs, because
     * addBackHeader reads that padding back and only replaces the top.
     */
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        super.onViewCreated(v, s);
        RecyclerView rv = v.findViewById(R.id.recyclerViewFiles);
        progressBar = v.findViewById(R.id.progressBar);
        swipe       = v.findViewById(R.id.swipeRefreshLayoutFiles);

        emptyStateHelper = new EmptyStateHelper();
        ViewGroup rootForHelper = (ViewGroup) v;
        // The root is cast to ViewGroup so the helper can place its empty-state view alongside the
        // list.
        emptyStateHelper.setup(rootForHelper, (TextView) v.findViewById(R.id.no_files_found),
                "Aucun vocal.\nVos fichiers .opus/.mp3 fusionnés apparaissent ici.\n\nDossier : Music/MifiStatut_Audio/");

        if (swipe != null) {
            swipe.setColorSchemeColors(Color.parseColor("#14B8A6"));
            swipe.setOnRefreshListener(this::loadFiles);
        }

        if (rv != null) {
            rv.setHasFixedSize(true);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new AudioAdapter();
            rv.setAdapter(adapter);
            // Padding bas pour que la dernière carte ne soit pas cachée
            // derrière le mini-player et le bouton Lecteur Studio
            rv.setPadding(0, 0, 0, dp(220));
            rv.setClipToPadding(false);
        }

        // Bouton Lecteur Studio et mini-player, puis le header
        addStudioButton(v);
        // Children added later are drawn over earlier ones, so the mini-player sits above the
        // Studio button and the header goes on top of both.
        if (v instanceof ViewGroup) miniPlayer = buildMiniPlayer((ViewGroup) v);
        if (v instanceof ViewGroup) addBackHeader((ViewGroup) v, rv, "Audio+");

        // The first scan runs right after the views exist, so the adapter and helper are already
        // set when results are posted.
        loadFiles();
    }

    // ─────────────────────────────────────────────────────────────────
    // BOUTON LECTEUR STUDIO — ouvre le lecteur Studio
    // ─────────────────────────────────────────────────────────────────
    private void addStudioButton(@NonNull View root) {
        // The button is positioned with FrameLayout params, so nothing is added when the root is
        // not a container.
        if (!(root instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) root;

        TextView btn = new TextView(getContext());
        btn.setText("🎵  Lecteur Studio");
        btn.setTextSize(13f);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextColor(Color.parseColor("#0F172A"));
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#14B8A6"));
        btnBg.setCornerRadius(dp(20));
        btn.setBackground(btnBg);
        btn.setClickable(true);
        btn.setFocusable(true);

        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchored bottom-right; the mini-player's 58 dp bottom margin keeps it above this button.
        btnLp.gravity = Gravity.BOTTOM | Gravity.END;
        btnLp.setMargins(0, 0, dp(16), dp(16));
        btn.setLayoutParams(btnLp);
        btn.setElevation(dp(6));

        // Stops inline playback first so the Studio player does not overlap with a track that is
        // still playing here.
        btn.setOnClickListener(click -> {
            if (getActivity() == null) return;
            // Arrêter le mini-player existant
            stopPlayer();
            // Spinner de chargement
            ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage("Préparation du lecteur Studio...");
            pd.setCancelable(false);
            pd.show();
            // Ouvrir après 300 ms
            new Thread(() -> {
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                handler.post(() -> {
                    // Posted work can still run after the fragment is detached, when getActivity()
                    // would be null.
                    if (!isAdded()) return;   // the screen was left meanwhile
                    pd.dismiss();
                    // The Studio player gets audioFiles as it stands when the delay ends.
                    VocalStudioPlayer.show(getActivity(), audioFiles);
                });
            }).start();
        });

        // The add may throw; in that case the screen simply has no Studio button.
        try { vg.addView(btn, btnLp); } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────────────────────────
    // MINI-PLAYER
    // ─────────────────────────────────────────────────────────────────
    @Nullable
    private View buildMiniPlayer(@NonNull ViewGroup parent) {
        // Returns null without a context; onViewCreated then keeps miniPlayer null and
        // showMiniPlayer does nothing.
        Context ctx = getContext();
        if (ctx == null) return null;

        // ── Container principal (masqué par défaut) ───────────────────
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#E50D0D0F")); // 90% opaque
        bg.setCornerRadius(dp(24));
        bg.setStroke(dp(1), Color.parseColor("#33FFFFFF"));
        panel.setBackground(bg);
        panel.setElevation(dp(16));
        // Hidden until the first successful playTrack; showMiniPlayer reveals it and stopPlayer
        // never hides it again.
        panel.setVisibility(View.GONE);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.BOTTOM;
        panelLp.setMargins(dp(12), 0, dp(12), dp(58));
        panel.setLayoutParams(panelLp);

        // ── Row : cover + titre ───────────────────────────────────────
        LinearLayout row1 = new LinearLayout(ctx);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout coverWrap = new FrameLayout(ctx);
        // Fond circulaire vinyle
        GradientDrawable vinylBg = new GradientDrawable();
        vinylBg.setShape(GradientDrawable.OVAL);
        vinylBg.setColor(Color.parseColor("#1A1A1A"));
        vinylBg.setStroke(dp(2), Color.parseColor("#14B8A6"));
        coverWrap.setBackground(vinylBg);
        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(dp(64), dp(64));
        coverLp.setMargins(0, 0, dp(14), 0);
        coverWrap.setLayoutParams(coverLp);

        ImageView cover = new ImageView(ctx);
        try { cover.setImageResource(R.mipmap.ic_launcher); } catch (Exception ignored) {}
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(dp(52), dp(52));
        imgLp.gravity = Gravity.CENTER;
        cover.setLayoutParams(imgLp);
        // Cercle parfait
        cover.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // Clips the cover to a circle whose size is read at draw time, so it follows the
                // 52 dp layout size.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        cover.setClipToOutline(true);
        coverWrap.addView(cover);
        // Stocker la référence
        vinylView = cover;
        // Préparer l'animateur — ne PAS démarrer ici
        vinylAnimator = ObjectAnimator.ofFloat(cover, "rotation", 0f, 360f);
        vinylAnimator.setDuration(4000);
        vinylAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        vinylAnimator.setInterpolator(new LinearInterpolator());

        LinearLayout infoCol = new LinearLayout(ctx);
        infoCol.setOrientation(LinearLayout.VERTICAL);
        infoCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        miniTitle = new TextView(ctx);
        miniTitle.setText("—");
        miniTitle.setTextSize(14);
        miniTitle.setTypeface(null, Typeface.BOLD);
        miniTitle.setTextColor(Color.WHITE);
        miniTitle.setSingleLine(true);
        miniTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        miniTitle.setMarqueeRepeatLimit(-1); // défilement infini
        // Marquee text only scrolls while the view is selected, which is why it is selected here
        // once.
        miniTitle.setSelected(true);
        miniTitle.setFocusable(true);
        miniTitle.setFocusableInTouchMode(true);
        infoCol.addView(miniTitle);

        miniTimeCur = new TextView(ctx);
        miniTimeCur.setTextSize(11);
        miniTimeCur.setTextColor(Color.parseColor("#94A3B8"));
        LinearLayout.LayoutParams tcLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tcLp.topMargin = dp(3);
        miniTimeCur.setLayoutParams(tcLp);
        infoCol.addView(miniTimeCur);

        row1.addView(coverWrap);
        row1.addView(infoCol);
        panel.addView(row1);

        // ── SeekBar ───────────────────────────────────────────────────
        miniSeek = new SeekBar(ctx);
        // With 1000 steps, a 3-minute track (180000 ms) moves the bar by one step every 180 ms.
        miniSeek.setMax(1000);
        miniSeek.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#14B8A6")));
        miniSeek.setThumbTintList(   ColorStateList.valueOf(Color.parseColor("#14B8A6")));
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekLp.topMargin = dp(10);
        miniSeek.setLayoutParams(seekLp);
        miniSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Only touches by the user seek; the position loop's own setProgress calls pass
                // false here, which avoids a feedback loop. The long cast keeps p × duration from
                // overflowing: p = 500 on a 180000 ms track seeks to 90000 ms.
                if (u && mp != null && mp.getDuration() > 0)
                    mp.seekTo((int)((long)p * mp.getDuration() / 1000));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s)  {}
        });
        panel.addView(miniSeek);

        // ── Row : temps écoulé / restant ──────────────────────────────
        LinearLayout row2 = new LinearLayout(ctx);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams r2Lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        r2Lp.topMargin = dp(2);
        row2.setLayoutParams(r2Lp);

        TextView t1 = new TextView(ctx);
        t1.setTextSize(10); t1.setTextColor(Color.parseColor("#94A3B8")); t1.setText("0:00");
        t1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // This row's left label is the field that startMiniSeek writes the elapsed time into.
        miniTimeCur = t1;

        miniTimeRem = new TextView(ctx);
        miniTimeRem.setTextSize(10); miniTimeRem.setTextColor(Color.parseColor("#94A3B8")); miniTimeRem.setText("−0:00");
        miniTimeRem.setGravity(Gravity.END);
        miniTimeRem.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        row2.addView(t1);
        row2.addView(miniTimeRem);
        panel.addView(row2);

        // ── Row principal : ◀◀  ▶  ▶▶ ───────────────────────────────
        LinearLayout row3 = new LinearLayout(ctx);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        row3.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams r3Lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        r3Lp.topMargin = dp(8);
        row3.setLayoutParams(r3Lp);

        // Bouton ◀◀ — revient en arrière (circulaire)
        TextView prevBtn = makeControlBtn(ctx, "◀◀");
        // Bouton principal ▶ — plus grand, texte turquoise
        miniPlayBtn = makeControlBtn(ctx, "▶");
        miniPlayBtn.setTextColor(Color.parseColor("#14B8A6"));
        miniPlayBtn.setTextSize(26);
        // Bouton ▶▶ — avance (circulaire)
        TextView nextBtn = makeControlBtn(ctx, "▶▶");

        // Circular navigation
        prevBtn.setOnClickListener(v -> playTrack(playingIdx - 1));
        miniPlayBtn.setOnClickListener(v -> {
            // Does nothing when no track is loaded, for example before the first play or after a
            // file failed to open.
            if (mp == null) return;
            if (mp.isPlaying()) {
                mp.pause();
                miniPlayBtn.setText("▶");
                if (vinylAnimator != null) vinylAnimator.pause();
            } else {
                mp.start();
                miniPlayBtn.setText("⏸");
                // The position loop stops itself while paused, so it has to be restarted on
                // resume.
                startMiniSeek();
                if (vinylAnimator != null) {
                    // A paused animator resumes at its current angle; after stopPlayer cancelled
                    // it, it is not paused and starts from the beginning.
                    if (vinylAnimator.isPaused()) vinylAnimator.resume();
                    else vinylAnimator.start();
                }
            }
        });
        // With nothing loaded, playingIdx + 1 is 0, so next starts the first file.
        nextBtn.setOnClickListener(v -> playTrack(playingIdx + 1));

        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(dp(56), dp(56));
        pbLp.setMargins(dp(24), 0, dp(24), 0);
        miniPlayBtn.setLayoutParams(pbLp);

        row3.addView(prevBtn);
        row3.addView(miniPlayBtn);
        row3.addView(nextBtn);
        panel.addView(row3);

        // ── Row volume : 🔇 [SeekBar] 🔊 ────────────────────────────
        LinearLayout volRow = new LinearLayout(ctx);
        volRow.setOrientation(LinearLayout.HORIZONTAL);
        volRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams volLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        volLp.topMargin = dp(10);
        volRow.setLayoutParams(volLp);

        TextView mutedIcon = new TextView(ctx);
        mutedIcon.setText("🔇"); mutedIcon.setTextSize(14);

        SeekBar volSeek = new SeekBar(ctx);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        final AudioManager amFinal = am;
        // Without an AudioManager the bar falls back to a 0–15 scale at 10; these values are then
        // only shown, since the listener needs amFinal to change anything.
        int maxVol  = am != null ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15;
        int curVol  = am != null ? am.getStreamVolume(AudioManager.STREAM_MUSIC)    : 10;
        volSeek.setMax(maxVol);
        volSeek.setProgress(curVol);
        // Couleur grise neutre
        volSeek.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#94A3B8")));
        volSeek.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        volSeek.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        volSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Flag 0 changes the music stream volume without showing the system volume UI;
                // programmatic setProgress passes false for the user flag, so the initial value is
                // not written back.
                if (u && amFinal != null) amFinal.setStreamVolume(AudioManager.STREAM_MUSIC, p, 0);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s)  {}
        });

        TextView volIcon = new TextView(ctx);
        volIcon.setText("🔊"); volIcon.setTextSize(14);

        volRow.addView(mutedIcon);
        LinearLayout.LayoutParams vs = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        vs.setMargins(dp(8), 0, dp(8), 0);
        volSeek.setLayoutParams(vs);
        volRow.addView(volSeek);
        volRow.addView(volIcon);

        panel.addView(volRow);

        // The panel is added to the root directly; onViewCreated stores the returned view in
        // miniPlayer.
        parent.addView(panel);
        return panel;
    }

    /** Bouton de contrôle rond */
    private TextView makeControlBtn(Context ctx, String label) {
        // Shared look for the three transport buttons: a 48 dp round translucent disc with a
        // centered white glyph. Callers override size and colour for the main play button.
        TextView btn = new TextView(ctx);
        btn.setText(label);
        btn.setTextSize(20);
        btn.setTextColor(Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setClickable(true);
        btn.setFocusable(true);
        GradientDrawable r = new GradientDrawable();
        r.setShape(GradientDrawable.OVAL);
        r.setColor(Color.parseColor("#22FFFFFF"));
        btn.setBackground(r);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
        lp.setMargins(dp(8), 0, dp(8), 0);
        btn.setLayoutParams(lp);
        return btn;
    }

    // ── Formatage temps ───────────────────────────────────────────────
    private static String fmtMs(int ms) {
        // Truncates to whole seconds: 125400 ms gives "2:05"; Locale.ROOT keeps the digits Western
        // whatever the device language.
        int s = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    private static String fmtSize(long bytes) {
        // Uses integer division below 1 MiB, so 1536 bytes shows "1 Ko"; larger sizes get one
        // decimal, 2621440 bytes showing "2.5 Mo".
        if (bytes < 1024)                  return bytes + " o";
        if (bytes < 1024*1024)             return (bytes/1024) + " Ko";
        return String.format(Locale.ROOT,
                "%.1f Mo", bytes / (1024.0*1024.0));
    }

    // ─────────────────────────────────────────────────────────────────
    // LECTURE — navigation circulaire
    // ─────────────────────────────────────────────────────────────────
    private void playTrack(int idx) {
        // With an empty list the request is dropped before any wrapping or stopping, so a playing
        // track keeps going.
        if (audioFiles.isEmpty()) return;
        // Navigation circulaire
        if (idx < 0) idx = audioFiles.size() - 1;
        if (idx >= audioFiles.size()) idx = 0;

        // Must run before playingIdx is set, because stopPlayer resets it to -1.
        stopPlayer();
        playingIdx = idx;
        // Rebinding every row moves the visible seek bar and pause glyph to the new track and
        // clears them from the old one.
        if (adapter != null) adapter.notifyDataSetChanged();

        File f = audioFiles.get(idx);
        try {
            mp = new MediaPlayer();
            mp.setDataSource(f.getAbsolutePath());
            // prepare() is synchronous, so opening the file happens on the UI thread before
            // playback begins.
            mp.prepare();
            mp.start();

            showMiniPlayer(f, idx);
            startMiniSeek();
            // Démarrer la rotation du vinyle
            if (vinylAnimator != null) {
                // Cancel, reset the angle to 0 and start again, so each new track spins from the
                // same position.
                vinylAnimator.cancel();
                if (vinylView != null) vinylView.setRotation(0f);
                vinylAnimator.start();
            }

            // The listener reads playingIdx when it fires, so it advances from whichever track
            // just ended and wraps from the last back to the first.
            mp.setOnCompletionListener(m -> {
                if (miniPlayBtn != null) miniPlayBtn.setText("▶");
                if (vinylAnimator != null) vinylAnimator.pause();
                // Auto-next avec navigation circulaire
                playTrack(playingIdx + 1);
            });
        } catch (Exception e) {
            // A player that failed to load is released, so the mini-player's play does nothing.
            stopPlayer();
            // stopPlayer set playingIdx to -1, so this rebind clears the row highlight of the file
            // that failed.
            if (adapter != null) adapter.notifyDataSetChanged();
            Toast.makeText(getContext(), "Impossible de lire.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the mini-player for a started track: it sets the title and pause glyph each time, but
     * runs the slide-up only on first reveal.
     */
    private void showMiniPlayer(File f, int idx) {
        if (miniPlayer == null) return;
        // Only one known extension at the very end is removed, so "memo.v2.opus" becomes "memo.v2"
        // and an unknown extension is kept.
        String title = f.getName()
                .replaceAll("\\.(opus|mp3|ogg|m4a|wav|aac)$", "");
        if (miniTitle != null) miniTitle.setText(title);
        if (miniPlayBtn != null) miniPlayBtn.setText("⏸");
        if (miniPlayer.getVisibility() != View.VISIBLE) {
            miniPlayer.setVisibility(View.VISIBLE);
            // Starts 120 dp below its spot and eases up to it over 320 ms.
            miniPlayer.setTranslationY(dp(120));
            miniPlayer.animate().translationY(0f).setDuration(320)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    private void startMiniSeek() {
        // Removing the previous runnable first keeps a single update loop running however many
        // times this is called.
        if (miniSeekRunner != null) handler.removeCallbacks(miniSeekRunner);
        miniSeekRunner = new Runnable() {
            @Override public void run() {
                try {
                    // The loop reschedules itself every 300 ms only while mp is playing, so
                    // pausing, completion or stopPlayer ends it without a separate stop.
                    if (mp != null && mp.isPlaying()) {
                        int dur = mp.getDuration(), pos = mp.getCurrentPosition();
                        // Maps the position into the bar's 0–1000 range: 45000 ms into a 180000 ms
                        // track gives 250; the dur > 0 check avoids dividing by zero.
                        if (miniSeek != null && dur > 0) miniSeek.setProgress((int)((long)pos*1000/dur));
                        if (miniTimeCur != null)  miniTimeCur.setText(fmtMs(pos));
                        if (miniTimeRem != null)  miniTimeRem.setText("−" + fmtMs(dur - pos));
                        handler.postDelayed(this, 300);
                    }
                } catch (Exception ignored) {}
            }
        };
        handler.post(miniSeekRunner);
    }

    // ─────────────────────────────────────────────────────────────────
    // CHARGEMENT
    // ─────────────────────────────────────────────────────────────────
    private void loadFiles() {
        // Without a context the scan is skipped and the spinner stays as it was.
        if (getContext() == null) return;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // Hides the empty-state text while scanning so it does not show over a list that is about
        // to fill.
        emptyStateHelper.show(false);
        // A new single-thread executor per call; shutdown() below lets the submitted scan finish
        // and then lets its thread end.
        java.util.concurrent.ExecutorService scan = Executors.newSingleThreadExecutor();
        scan.execute(() -> {
            List<File> result = VocalLibrary.scanVocalFiles();
            // The result is posted back to the main looper so the list seen by the adapter is only
            // changed on the UI thread.
            handler.post(() -> {
                // Toujours muter audioFiles AVANT d'utiliser la liste
                audioFiles.clear();
                audioFiles.addAll(result);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (swipe != null) swipe.setRefreshing(false);
                // Evaluated after the list has been replaced, so the empty state reflects this
                // scan's result.
                emptyStateHelper.show(audioFiles.isEmpty());
            });
        });
        scan.shutdown();
    }

    // ─────────────────────────────────────────────────────────────────
    // LIFECYCLE FIN
    // ─────────────────────────────────────────────────────────────────
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the MediaPlayer and stops the position updates and animation once the views
        // they drive are gone.
        stopPlayer();
    }

    /**
     * Public and idempotent: every step checks for null, so calling it with nothing playing only
     * resets playingIdx.
     */
    public void stopPlayer() {
        if (seekRunner     != null) { handler.removeCallbacks(seekRunner); }
        if (miniSeekRunner != null) { handler.removeCallbacks(miniSeekRunner); }
        // Released and nulled together, so every later mp != null check treats the player as gone.
        if (mp != null) {
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        // Annuler l'animation vinyle
        if (vinylAnimator != null) { vinylAnimator.cancel(); }
        // Leaves the mini-player's title, seek position and play glyph as they were; callers
        // rebind the adapter when the row state must change.
        playingIdx = -1;
        // Le mini-player reste visible (ne pas cacher)
    }

    // ─────────────────────────────────────────────────────────────────
    // ADAPTER
    // ─────────────────────────────────────────────────────────────────
    private class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {

        /**
         * Looks up the views by the tags set in onCreateViewHolder, so the tags there and here
         * must stay in sync.
         */
        class AudioViewHolder extends RecyclerView.ViewHolder {
            final TextView tvName, tvSub, btnPlay;
            final android.widget.SeekBar seek;

            AudioViewHolder(@NonNull View iv) {
                super(iv);
                tvName  = iv.findViewWithTag("au_name");
                tvSub   = iv.findViewWithTag("au_sub");
                btnPlay = iv.findViewWithTag("au_play");
                seek    = iv.findViewWithTag("au_seek");
            }
        }

        /**
         * Builds each card in code: an icon, a name and size column and a round play button in one
         * row, with a seek bar under it that is hidden by default.
         */
        @NonNull @Override
        public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            Context ctx = p.getContext();

            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable d = new GradientDrawable();
            d.setColor(Color.parseColor("#1E293B"));
            d.setCornerRadius(dp(12));
            card.setBackground(d);
            card.setPadding(dp(14), dp(12), dp(14), dp(10));
            RecyclerView.LayoutParams cp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins(dp(12), dp(4), dp(12), dp(4));
            card.setLayoutParams(cp);

            // ── Row 1 : icône note + nom + bouton ▶/⏸ ───────────────
            LinearLayout row1 = new LinearLayout(ctx);
            row1.setOrientation(LinearLayout.HORIZONTAL);
            row1.setGravity(Gravity.CENTER_VERTICAL);

            TextView icon = new TextView(ctx);
            icon.setText("🎵"); icon.setTextSize(22); icon.setGravity(Gravity.CENTER);
            icon.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));

            LinearLayout vc = new LinearLayout(ctx);
            vc.setOrientation(LinearLayout.VERTICAL);
            vc.setPadding(dp(10), 0, 0, 0);
            vc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView tvN = new TextView(ctx);
            tvN.setTextSize(13); tvN.setTypeface(null, Typeface.BOLD);
            tvN.setTextColor(Color.parseColor("#F4F4F5"));
            tvN.setMaxLines(1); tvN.setEllipsize(TextUtils.TruncateAt.END);
            tvN.setTag("au_name"); vc.addView(tvN);

            TextView tvS = new TextView(ctx);
            tvS.setTextSize(11); tvS.setTextColor(Color.parseColor("#94A3B8"));
            LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sp2.topMargin = dp(2); tvS.setLayoutParams(sp2);
            tvS.setTag("au_sub"); vc.addView(tvS);

            TextView pb = new TextView(ctx);
            pb.setText("▶"); pb.setTextSize(18); pb.setGravity(Gravity.CENTER);
            pb.setTextColor(Color.parseColor("#14B8A6"));
            GradientDrawable pr = new GradientDrawable();
            pr.setShape(GradientDrawable.OVAL);
            pr.setColor(Color.parseColor("#1A14B8A6"));
            pb.setBackground(pr);
            pb.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
            pb.setClickable(true); pb.setFocusable(true);
            pb.setTag("au_play");

            row1.addView(icon); row1.addView(vc); row1.addView(pb);

            // ── SeekBar — masquée par défaut ──────────────────────────
            android.widget.SeekBar seek = new android.widget.SeekBar(ctx);
            seek.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#14B8A6")));
            seek.setThumbTintList(   ColorStateList.valueOf(Color.parseColor("#14B8A6")));
            LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            seekLp.topMargin = dp(6);
            seek.setLayoutParams(seekLp);
            // Only the row at playingIdx shows this bar; onBindViewHolder toggles it.
            seek.setVisibility(View.GONE);
            seek.setTag("au_seek");

            card.addView(row1);
            card.addView(seek);

            return new AudioViewHolder(card);
        }

        @Override
        public void onBindViewHolder(@NonNull AudioViewHolder h, int pos) {
            // Every bind resets text, bar visibility and listener, because recycled holders keep
            // state from a previous position.
            File f = audioFiles.get(pos);
            String name = f.getName().replaceAll("\\.(opus|mp3|ogg|m4a|wav|aac)$", "");

            if (h.tvName  != null) h.tvName.setText(name);
            if (h.tvSub   != null) h.tvSub.setText(fmtSize(f.length()));
            if (h.seek    != null) h.seek.setVisibility(pos == playingIdx ? View.VISIBLE : View.GONE);
            if (h.btnPlay != null) h.btnPlay.setText(
                    pos == playingIdx && mp != null && mp.isPlaying() ? "⏸" : "▶");

            if (h.btnPlay != null) {
                h.btnPlay.setOnClickListener(v -> {
                    // The position is read at click time, because the bound pos may be stale after
                    // the list changes.
                    int clickPos = h.getAdapterPosition();
                    // A click on the loaded row toggles pause in place and keeps the mini-player's
                    // glyph in step; any other row goes through playTrack, which rebinds all rows.
                    if (clickPos == playingIdx) {
                        if (mp != null && mp.isPlaying()) {
                            mp.pause();
                            h.btnPlay.setText("▶");
                            if (miniPlayBtn != null) miniPlayBtn.setText("▶");
                        } else if (mp != null) {
                            mp.start();
                            h.btnPlay.setText("⏸");
                            if (miniPlayBtn != null) miniPlayBtn.setText("⏸");
                            // Restarts the mini-player's position loop, which ended when playback
                            // was paused.
                            startMiniSeek();
                        }
                    } else {
                        playTrack(clickPos);
                    }
                });
            }

        }

        @Override public int getItemCount() { return audioFiles.size(); }
    }

    // ─────────────────────────────────────────────────────────────────
    private int dp(int val) {
        // Truncates toward zero: at density 2.75, dp(16) is 44 px.
        return (int) (val * getResources().getDisplayMetrics().density);
    }

    /** Ajoute un header "‹ Retour" cliquable en haut du fragment. */
    private void addBackHeader(@NonNull ViewGroup root, @Nullable RecyclerView rv, @NonNull String title) {
        // Builds a floating back pill in code and makes room for it above the list.
        Context ctx = getContext();
        if (ctx == null) return;

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(8), dp(14), dp(8));
        header.setClickable(true);
        header.setFocusable(true);
        header.setOnClickListener(v -> {
            // Delegates to the activity's back handling, so the fragment never pops itself.
            if (getActivity() != null) getActivity().onBackPressed();
        });

        GradientDrawable hBg = new GradientDrawable();
        hBg.setColor(Color.parseColor("#D00F172A"));
        hBg.setStroke(dp(1), Color.parseColor("#6614B8A6"));
        hBg.setCornerRadius(dp(20));
        header.setBackground(hBg);

        TextView arrow = new TextView(ctx);
        arrow.setText("‹");
        arrow.setTextSize(22); arrow.setTypeface(null, Typeface.BOLD);
        arrow.setTextColor(Color.parseColor("#14B8A6"));
        arrow.setPadding(0, 0, dp(3), dp(1));
        header.addView(arrow);

        TextView label = new TextView(ctx);
        label.setText("Retour");
        label.setTextSize(13); label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(Color.parseColor("#14B8A6"));
        header.addView(label);

        // Position absolue en haut à gauche
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.setMargins(dp(12), dp(14), 0, 0);
        header.setLayoutParams(lp);
        // The high elevation keeps the header drawn over the Studio button and the mini-player,
        // which have lower elevation.
        header.setElevation(dp(40));
        root.addView(header);

        // Corrige la position après les mesures
        header.post(() -> {
            header.setX(dp(12));
            header.setY(dp(14));
        });

        // Espace en haut de la liste
        if (rv != null) {
            // Only the top padding changes to 56 dp; the 220 dp bottom padding set earlier in
            // onViewCreated is read back and kept.
            rv.setPadding(rv.getPaddingLeft(), dp(56), rv.getPaddingRight(), rv.getPaddingBottom());
        }
    }
}
