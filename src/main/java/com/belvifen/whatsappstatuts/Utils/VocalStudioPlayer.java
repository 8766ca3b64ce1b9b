/*
 * Shows a full-screen dialog that hosts a generated HTML page (spinning record, progress bar,
 * playlist panel) and plays the chosen audio files through one native MediaPlayer that the page
 * drives via a JavaScript bridge. All state is static and shared: the player, the open dialog and
 * WebView, the current title, the background flag and the application context. show() resets that
 * state and builds the page, the bridge and the outside entry points change it, and
 * releasePlayer() clears it when the dialog is dismissed or stopAll runs. Java calls back into the
 * page by evaluating its named functions, such as onExternalPause or onTrackComplete, while the
 * page polls position and duration every 400 ms. A lifecycle callback pauses playback when the
 * host activity stops, unless the page has turned background mode on.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.belvifen.whatsappstatuts.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/**
 * Studio vocal :
 *  - interface WebView (disque vinyle qui tourne, tête de lecture, contrôles)
 *  - lecteur audio NATIF MediaPlayer piloté via un pont JavaScript
 *  - mode « Écoute en arrière-plan » (bouton) pour continuer la lecture en quittant l'appli
 */
public class VocalStudioPlayer {

    /**
     * The one player shared by the static entry points and the bridge; it is null when nothing is
     * loaded, and each bridge play() replaces it with a fresh instance.
     */
    private static MediaPlayer mp;
    /**
     * Set by show() and cleared by the dismiss listener; stopAll uses it to close the studio.
     */
    private static Dialog activeDialog;
    /**
     * The application and callback are both kept so that releasePlayer can unregister exactly the
     * callback show() registered.
     */
    private static Application lifecycleApp;
    private static Application.ActivityLifecycleCallbacks lifecycleCb;

    /**
     * The target of js(); once the dialog is dismissed it is null, so later callbacks into the
     * page do nothing.
     */
    private static WebView activeWebView;
    /**
     * Read by the lifecycle callback in show(); releasePlayer resets it to false, so each new
     * studio starts with background listening off.
     */
    private static boolean backgroundMode; // true -> on NE met PAS en pause quand l'appli part
    /**
     * Filled by the page through meta(); reset to "" by releasePlayer.
     */
    private static String currentTitle = "";
    /**
     * Captured in show() and never cleared, so audio focus and service calls keep working after
     * the dialog closes; before the first show() those calls are skipped.
     */
    private static Context appCtx = null;

    /* ---------- Accès externe ---------- */

    public static boolean isPlayingNow() {
        // A player that has been released or has failed can throw from isPlaying(); that case is
        // reported as not playing, not as an error.
        try { return mp != null && mp.isPlaying(); } catch (Exception e) { return false; }
    }

    /**
     * The field is never null in the code shown, but callers get "" even if it were.
     */
    public static String currentTitle() { return currentTitle != null ? currentTitle : ""; }

    /**
     * The WebView is copied into a local so the posted lambda still holds it if activeWebView is
     * set to null before the post runs; evaluateJavascript has to run on the WebView's thread,
     * hence the post.
     */
    private static void js(final String code) {
        final WebView w = activeWebView;
        if (w == null) return;
        w.post(() -> w.evaluateJavascript(code, null));
    }

    /** Met en pause depuis l'extérieur (perte du focus audio, sortie de l'appli, etc.). */
    public static void pauseFromOutside() {
        // Callers may be on any thread (the focus listener, the lifecycle callback), so the work
        // is posted to the main looper, the same thread the bridge uses to change the player.
        new Handler(Looper.getMainLooper()).post(() -> {
            try { if (mp != null && mp.isPlaying()) mp.pause(); } catch (Exception ignored) {}
            // The page is told to show the paused state even when the player was already paused or
            // is null, so the play icon and the stopped record stay in step with Java.
            js("onExternalPause()");
            if (appCtx != null) VocalPlaybackService.refresh(appCtx);
        });
    }

    /** Bascule play/pause depuis l'extérieur. */
    public static void toggleFromOutside() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Without a player there is nothing to resume, and the notification service is not
            // refreshed either.
            if (mp == null) return;
            try {
                // Resuming asks for audio focus before start(), matching the page-driven resume
                // path, so another app's loss of focus reaches focusListener.
                if (mp.isPlaying()) { mp.pause(); js("onExternalPause()"); }
                else { requestFocus(); mp.start(); js("onExternalResume()"); }
            } catch (Exception ignored) {}
            if (appCtx != null) VocalPlaybackService.refresh(appCtx);
        });
    }

    /** Arrêt COMPLET : ferme le studio et libère le lecteur. */
    public static void stopAll(Context ctx) {
        // Posted to the main thread, like the other entry points. Dismissing fires the dismiss
        // listener, which also calls releasePlayer; a second call is harmless because the player
        // is checked for null, and the remaining steps only reset fields.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
            } catch (Exception ignored) {}
            releasePlayer();
        });
    }

    /* ---------- Audio / notification ---------- */

    private static void requestFocus() {
        // Without a context captured by show(), no focus is requested and playback goes on anyway.
        if (appCtx == null) return;
        AudioManager am = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
        // The same focusListener instance is passed to abandonAudioFocus in releasePlayer; the
        // focus request is matched by that listener, so both calls must use this one field.
        if (am != null) am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Frees the player, gives up audio focus, stops the notification service, clears the title and
     * background flag, then unregisters the lifecycle callback. show() calls it first, so opening
     * the studio again never leaves a second callback registered or an old player running.
     */
    private static void releasePlayer() {
        if (mp != null) {
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        if (appCtx != null) {
            AudioManager am = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocus(focusListener);
            VocalPlaybackService.stop(appCtx);
        }
        backgroundMode = false;
        currentTitle = "";
        if (lifecycleApp != null && lifecycleCb != null) {
            lifecycleApp.unregisterActivityLifecycleCallbacks(lifecycleCb);
        }
        lifecycleApp = null;
        lifecycleCb = null;
    }

    /**
     * A permanent or transient loss pauses through pauseFromOutside, so the page is updated on the
     * main thread too. A duck request lowers the volume to 25 %, and a regained focus restores
     * full volume. Nothing here restarts playback after a transient loss; the user has to press
     * play again.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pauseFromOutside();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                try { if (mp != null) mp.setVolume(1f, 1f); } catch (Exception ignored) {}
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try { if (mp != null) mp.setVolume(0.25f, 0.25f); } catch (Exception ignored) {}
                break;
        }
    };

    /**
     * Draws the launcher icon into a 256×256 ARGB bitmap, encodes it as PNG and returns it as a
     * base64 data URI for the CSS label background. On a missing drawable or any exception it
     * returns "", which leaves the label with its plain background colour.
     */
    private static String logoDataUri(Context ctx) {
        try {
            Drawable d = ContextCompat.getDrawable(ctx, R.mipmap.ic_launcher);
            if (d == null) return "";
            // The bounds match the bitmap, so the drawable is scaled to fill it whatever its own
            // size.
            Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, 256, 256);
            d.draw(c);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // NO_WRAP keeps the base64 on one line, because a line break would split the CSS
            // url('...') string the result is pasted into.
            return "data:image/png;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Opens the studio for the given files in the order given; index 0 becomes the first track
     * shown. A null or finishing activity returns before any state changes.
     */
    public static void show(final Activity activity, List<File> files) {
        if (activity == null || activity.isFinishing()) return;

        // The library's player and any earlier studio player are stopped first, so two sources
        // never play at once and stale lifecycle state is cleared before new state is set.
        VocalLibrary.stopPlayer();
        releasePlayer();
        // The application context outlives the activity and is what the focus and service calls
        // use after the dialog closes.
        appCtx = activity.getApplicationContext();

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog = dialog;

        // Quand l'utilisateur quitte l'appli ET que le mode arrière-plan est désactivé,
        // on met en pause.
        lifecycleApp = activity.getApplication();
        // Only this activity's stop counts; other activities of the app stopping do not pause
        // playback.
        lifecycleCb = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStopped(Activity a) {
                if (a == activity && !backgroundMode) pauseFromOutside();
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        };
        // Registered on the Application, so it stays active until releasePlayer unregisters it,
        // which happens on dismiss or stopAll.
        lifecycleApp.registerActivityLifecycleCallbacks(lifecycleCb);

        WebView webView = new WebView(activity);
        activeWebView = webView;
        WebSettings settings = webView.getSettings();
        // Scripts must run because the whole player UI is script-driven; sound is produced
        // natively, and the page only hands file paths to the bridge.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        // The name "AudioBridge" is the global object the page script calls; renaming either side
        // breaks every control.
        webView.addJavascriptInterface(new AudioBridge(activity, webView), "AudioBridge");
        // A plain WebViewClient keeps any navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // The same dark colour as the page and the window, so no white frame shows before the HTML
        // has painted.
        webView.setBackgroundColor(Color.parseColor("#0D0D0F"));

        final String html = buildHtml(files, logoDataUri(activity));
        webView.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null);

        Window window = dialog.getWindow();
        if (window != null) {
            // The full-screen theme alone does not size the window, so the layout is forced to
            // fill the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0D0D0F")));
        }
        dialog.setContentView(webView);
        // References are cleared before the player is released, so focus or completion callbacks
        // that arrive later find no WebView and do nothing; the WebView is destroyed last.
        dialog.setOnDismissListener(d -> {
            activeWebView = null;
            activeDialog = null;
            releasePlayer();
            webView.destroy();   // its page's timers stop with it
        });
        dialog.show();
    }

    /* ---------- Pont Java ↔ JavaScript ---------- */

    static class AudioBridge {
        /**
         * The activity is used for runOnUiThread and toasts, and the WebView to post completion
         * and error calls back into the page.
         */
        private final Activity activity;
        private final WebView wv;

        AudioBridge(Activity a, WebView w) { activity = a; wv = w; }

        @JavascriptInterface
        public void play(final String path) {
            // Any previous player is released and a new one built, so switching tracks never
            // leaves two players alive. prepare() is synchronous and loads the file before
            // start(). Any exception (missing file, bad format) calls the page's onPlayError,
            // which only resets the play button.
            activity.runOnUiThread(() -> {
                try {
                    if (mp != null) { mp.release(); mp = null; }
                    mp = new MediaPlayer();
                    // A partial wake lock held by the player keeps the CPU running while audio
                    // plays with the screen off, which background listening depends on.
                    mp.setWakeMode(activity.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    mp.setDataSource(path);
                    mp.prepare();
                    requestFocus();
                    mp.start();
                    if (appCtx != null) VocalPlaybackService.refresh(appCtx);
                    // Completion runs the page's onTrackComplete, which picks the next track
                    // according to repeat and shuffle and calls play() again.
                    mp.setOnCompletionListener(player ->
                            wv.post(() -> wv.evaluateJavascript("onTrackComplete()", null)));
                } catch (Exception e) {
                    wv.post(() -> wv.evaluateJavascript("onPlayError()", null));
                }
            });
        }

        @JavascriptInterface public void pause() {
            activity.runOnUiThread(() -> {
                // Pausing only when playing avoids the exception pause() raises in invalid states;
                // the service is refreshed either way so the notification matches.
                if (mp != null && mp.isPlaying()) mp.pause();
                if (appCtx != null) VocalPlaybackService.refresh(appCtx);
            });
        }

        @JavascriptInterface public void resume() {
            activity.runOnUiThread(() -> {
                // Only a paused player is started; with no player the call changes nothing except
                // the service refresh.
                if (mp != null && !mp.isPlaying()) { requestFocus(); mp.start(); }
                if (appCtx != null) VocalPlaybackService.refresh(appCtx);
            });
        }

        /** Le JS transmet le titre du morceau courant pour la notification. */
        @JavascriptInterface
        public void meta(String t) {
            // This runs directly on the bridge thread, not on the UI thread, and stores the title
            // the notification reads.
            currentTitle = t != null ? t : "";
            if (appCtx != null) VocalPlaybackService.refresh(appCtx);
        }

        /** Active/désactive le mode « écoute en arrière-plan ». */
        @JavascriptInterface
        public void background(final boolean on) {
            // The flag decides whether the lifecycle callback pauses on leaving the app; turning
            // it on starts the playback service, turning it off stops it, and a toast confirms
            // either way.
            activity.runOnUiThread(() -> {
                backgroundMode = on;
                if (on) {
                    VocalPlaybackService.start(activity.getApplicationContext());
                    android.widget.Toast.makeText(activity,
                            "🎧 Écoute en arrière-plan activée : vous pouvez quitter ou verrouiller l'appli.",
                            android.widget.Toast.LENGTH_LONG).show();
                } else {
                    VocalPlaybackService.stop(activity.getApplicationContext());
                    android.widget.Toast.makeText(activity,
                            "Écoute en arrière-plan désactivée.",
                            android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface public void stop() {
            activity.runOnUiThread(() -> {
                // Stops and frees the player without changing focus, title, background mode or the
                // service; the next play() creates a new player.
                if (mp != null) {
                    try { mp.stop(); mp.release(); } catch (Exception ignored) {}
                    mp = null;
                }
            });
        }

        /**
         * The seek runs on the UI thread, like the calls that release the player.
         */
        @JavascriptInterface public void seekTo(int ms) { activity.runOnUiThread(() -> { if (mp != null) mp.seekTo(ms); }); }
        /**
         * These getters read the player directly on the bridge thread. A missing player gives 0,
         * which the page's play button takes to mean "start the track from the beginning".
         */
        @JavascriptInterface public int getPosition() { try { return mp != null ? mp.getCurrentPosition() : 0; } catch (Exception e) { return 0; } }
        /**
         * 0 is also what the page gets before duration is known; it then skips the progress update
         * and ignores seek clicks.
         */
        @JavascriptInterface public int getDuration() { try { return mp != null ? mp.getDuration() : 0; } catch (Exception e) { return 0; } }
        @JavascriptInterface public boolean isPlaying() { try { return mp != null && mp.isPlaying(); } catch (Exception e) { return false; } }
    }

    /* ---------- Construction HTML ---------- */

    private static String buildHtml(List<File> files, String logoDataUri) {
        // Builds a JS array literal of objects with t (title), p (absolute path) and s (size
        // text), embedded in the page script as PL.
        StringBuilder pl = new StringBuilder("[");
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            // Échappement pour un littéral de chaîne JS placé dans un bloc <script>
            String name = f.getName().replaceAll("\\.(opus|mp3|ogg|m4a|wav|aac)$", "")
                    .replace("\"", "").replace("'", "")
                    .replace("\\", "\\\\").replace("<", "\\u003c");
            String path = f.getAbsolutePath().replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("<", "\\u003c");
            // For example 2048 bytes gives "2 Ko"; see fmtSize.
            String size = fmtSize(f.length());
            // A comma goes before every entry except the first, so an empty list yields "[]".
            if (i > 0) pl.append(",");
            pl.append("{\"t\":\"").append(name).append("\",\"p\":\"")
              .append(path).append("\",\"s\":\"").append(size).append("\"}");
        }
        pl.append("]");

        // Sized for the long page so the builder does not have to grow many times while the CSS
        // and script are appended.
        StringBuilder sb = new StringBuilder(32768);

        // Adding the class "playing" to #W swings the tonearm from -28° to 2° and spins the record
        // once every 8 s; the playlist panel slides in when it gets the class "open"; the icon
        // data URI becomes the centre label's background image.
        sb.append("<!DOCTYPE html><html lang='fr'><head>")
          .append("<meta charset='UTF-8'>")
          .append("<meta name='viewport' content='width=device-width,initial-scale=1,user-scalable=no'>")
          .append("<title>Studio Vocal</title>")
          .append("<style>")
          .append("*{box-sizing:border-box;margin:0;padding:0;-webkit-tap-highlight-color:transparent;")
              .append("font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;}")
          .append("html,body{width:100%;height:100%;overflow:hidden;background:#0d0d0f;}")
          .append(".wrap{width:100%;height:100vh;background:#141417;display:flex;flex-direction:column;overflow:hidden;position:relative;}")
          .append(".topbar{display:flex;justify-content:space-between;align-items:center;padding:20px 24px 12px;flex-shrink:0;}")
          .append(".topbar-time{font-size:13px;font-weight:500;color:#71717a;}")
          .append(".btn-lib{background:#1f1f23;border:1px solid #27272a;color:#a1a1aa;padding:6px 14px;")
              .append("border-radius:20px;font-size:12px;font-weight:500;cursor:pointer;}")
          .append(".track-info{text-align:center;padding:4px 24px 8px;flex-shrink:0;}")
          .append(".track-title{font-size:17px;font-weight:600;color:#f4f4f5;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;}")
          .append(".track-sub{font-size:12px;color:#71717a;margin-top:3px;}")
          .append(".turntable{flex:1;min-height:0;display:flex;justify-content:center;align-items:center;position:relative;}")
          .append(".tonearm{position:absolute;top:8px;right:calc(50% - 125px);width:80px;height:120px;")
              .append("transform-origin:14px 14px;transform:rotate(-28deg);transition:transform .7s cubic-bezier(.4,0,.2,1);pointer-events:none;z-index:5;}")
          .append(".wrap.playing .tonearm{transform:rotate(2deg);}")
          .append(".arm-base{position:absolute;top:0;left:0;width:28px;height:28px;border-radius:50%;")
              .append("background:radial-gradient(circle at 40% 35%,#6b7280,#374151);box-shadow:0 3px 8px rgba(0,0,0,.7);}")
          .append(".arm-stick{position:absolute;top:13px;left:12px;width:4px;height:90px;border-radius:2px;")
              .append("background:linear-gradient(to bottom,#9ca3af,#4b5563);}")
          .append(".arm-cartridge{position:absolute;bottom:0;left:5px;width:14px;height:22px;border-radius:3px;background:#18181b;box-shadow:0 2px 4px rgba(0,0,0,.6);}")
          .append(".vinyl{width:240px;height:240px;border-radius:50%;position:relative;box-shadow:0 20px 50px rgba(0,0,0,.8),0 0 0 2px #000;}")
          .append("@keyframes spin{from{transform:rotate(0deg)}to{transform:rotate(360deg)}}")
          .append(".wrap.playing .vinyl{animation:spin 8s linear infinite;}")
          .append(".disc{width:100%;height:100%;border-radius:50%;background:radial-gradient(circle,#09090b 0%,#09090b 30%,#1a1a1d 31%,#09090b 33%,#1a1a1d 38%,#09090b 40%,#1a1a1d 47%,#09090b 49%,#1a1a1d 56%,#09090b 58%,#1a1a1d 66%,#09090b 68%,#121214 80%,#000 100%);overflow:hidden;position:relative;}")
          .append(".label{position:absolute;top:50%;left:50%;transform:translate(-50%,-50%);width:90px;height:90px;border-radius:50%;")
              .append("background:#0f172a url('").append(logoDataUri).append("') center/cover no-repeat;")
              .append("border:2px solid #0d9488;overflow:hidden;display:flex;flex-direction:column;align-items:center;justify-content:center;box-shadow:inset 0 2px 4px rgba(0,0,0,.4);}")
          .append(".label-initial{display:none;}")
          /* Bouton arrière-plan */
          .append(".btn-bg{display:flex;align-items:center;gap:6px;background:#1f1f23;border:1px solid #27272a;color:#a1a1aa;padding:6px 12px;border-radius:20px;font-size:12px;font-weight:500;cursor:pointer;}")
          .append(".btn-bg svg{width:16px;height:16px;fill:currentColor;}")
          .append(".btn-bg.on{background:#0f2a27;border-color:#14b8a6;color:#14b8a6;}")
          .append(".top-right{display:flex;gap:8px;align-items:center;}")
          .append(".label-dot{position:absolute;top:50%;left:50%;transform:translate(-50%,-50%);width:10px;height:10px;border-radius:50%;background:#0d0d0f;pointer-events:none;}")
          .append(".progress-wrap{padding:12px 28px 10px;flex-shrink:0;}")
          .append(".time-row{display:flex;justify-content:space-between;font-size:11px;color:#52525b;margin-bottom:8px;font-variant-numeric:tabular-nums;}")
          .append(".prog-bg{width:100%;height:4px;background:#27272a;border-radius:2px;cursor:pointer;position:relative;}")
          .append(".prog-fill{height:100%;width:0%;background:#e4e4e7;border-radius:2px;transition:width .2s linear;pointer-events:none;}")
          .append(".prog-thumb{position:absolute;top:50%;transform:translate(-50%,-50%);width:12px;height:12px;border-radius:50%;background:#f4f4f5;left:0%;pointer-events:none;transition:left .2s linear;}")
          .append(".dock{background:#141417;border-top:1px solid #1f1f23;padding:20px 28px 24px;display:flex;justify-content:space-between;align-items:center;flex-shrink:0;}")
          .append(".ctrl{background:none;border:none;color:#52525b;cursor:pointer;display:flex;align-items:center;justify-content:center;padding:10px;border-radius:50%;transition:color .2s;}")
          .append(".ctrl svg{width:22px;height:22px;fill:currentColor;}")
          .append(".ctrl.on{color:#e4e4e7;}")
          .append(".play-btn{width:60px;height:60px;border-radius:50%;border:none;cursor:pointer;background:#f4f4f5;color:#0d0d0f;display:flex;align-items:center;justify-content:center;box-shadow:0 0 20px rgba(244,244,245,.12);transition:transform .1s;}")
          .append(".play-btn:active{transform:scale(.94);}")
          .append(".play-btn svg{width:24px;height:24px;fill:currentColor;}")
          .append(".lib-panel{position:absolute;inset:0;background:#141417;transform:translateX(100%);transition:transform .35s cubic-bezier(.16,1,.3,1);z-index:50;display:flex;flex-direction:column;padding:20px 20px 28px;}")
          .append(".lib-panel.open{transform:translateX(0);}")
          .append(".lib-hd{display:flex;justify-content:space-between;align-items:center;padding-bottom:14px;border-bottom:1px solid #27272a;margin-bottom:14px;}")
          .append(".lib-title{font-size:16px;font-weight:600;color:#f4f4f5;}")
          .append(".lib-close{background:none;border:none;color:#71717a;font-size:20px;cursor:pointer;padding:4px;}")
          .append(".lib-list{flex:1;overflow-y:auto;display:flex;flex-direction:column;gap:8px;}")
          .append(".song{display:flex;align-items:center;gap:12px;background:#18181b;padding:12px 14px;border-radius:12px;cursor:pointer;border:1px solid transparent;transition:background .15s,border-color .15s;}")
          .append(".song.now{border-color:#14b8a6;background:#0f1f1e;}")
          .append(".song:active{background:#1f1f23;}")
          .append(".song-ico{font-size:20px;flex-shrink:0;}")
          .append(".song-info{flex:1;min-width:0;}")
          .append(".song-name{font-size:13px;font-weight:500;color:#f4f4f5;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;}")
          .append(".song-meta{font-size:11px;color:#52525b;margin-top:2px;}")
          .append(".song-dur{font-size:11px;color:#52525b;flex-shrink:0;}")
          .append("</style></head><body>");

        // The script finds every control by these ids (CLK, BG, OPNLIB, TT, TS, CT, DT, PBG, PF,
        // PT, SHUF, PRV, PP, NXT, REP, LIB, CLLIB, SONGS, W); renaming one here means renaming it
        // in the script too.
        sb.append("<div class='wrap' id='W'>")
          .append("<div class='topbar'>")
          .append("<span class='topbar-time' id='CLK'></span>")
          .append("<div class='top-right'>")
          .append("<button class='btn-bg' id='BG' title='Écouter en arrière-plan'>")
          .append("<svg viewBox='0 0 24 24'><path d='M12 1c-4.97 0-9 4.03-9 9v7c0 1.66 1.34 3 3 3h3v-8H5v-2c0-3.87 3.13-7 7-7s7 3.13 7 7v2h-4v8h3c1.66 0 3-1.34 3-3v-7c0-4.97-4.03-9-9-9z'/></svg>")
          .append("<span>Arrière-plan</span></button>")
          .append("<button class='btn-lib' id='OPNLIB'>&#128193; Playlist</button>")
          .append("</div></div>")

          .append("<div class='track-info'>")
          .append("<div class='track-title' id='TT'>Choisissez un morceau</div>")
          .append("<div class='track-sub' id='TS'>MifiStatut Studio</div>")
          .append("</div>")

          .append("<div class='turntable'>")
          .append("<div class='tonearm' id='ARM'>")
          .append("<div class='arm-base'></div>")
          .append("<div class='arm-stick'></div>")
          .append("<div class='arm-cartridge'></div>")
          .append("</div>")
          .append("<div class='vinyl' id='VNL'>")
          .append("<div class='disc'>")
          .append("<div class='label'><div class='label-initial' id='LI'>&#127925;</div></div>")
          .append("<div class='label-dot'></div>")
          .append("</div></div></div>")

          .append("<div class='progress-wrap'>")
          .append("<div class='time-row'><span id='CT'>0:00</span><span id='DT'>0:00</span></div>")
          .append("<div class='prog-bg' id='PBG'>")
          .append("<div class='prog-fill' id='PF'></div>")
          .append("<div class='prog-thumb' id='PT'></div>")
          .append("</div></div>")

          .append("<div class='dock'>")
          .append("<button class='ctrl' id='SHUF' title='Aléatoire'><svg viewBox='0 0 24 24'><path d='M10.59 9.17L5.41 4 4 5.41l5.17 5.17 1.42-1.41zM14.5 4l2.04 2.04L4 18.59 5.41 20 17.96 7.46 20 9.5V4h-5.5zm.33 9.41l-1.42 1.41 5.17 5.17L20 19.59l-5.17-5.18z'/></svg></button>")
          .append("<button class='ctrl' id='PRV' title='Précédent'><svg viewBox='0 0 24 24'><path d='M6 6h2v12H6zm3.5 6 8.5 6V6z'/></svg></button>")
          .append("<button class='play-btn' id='PP'>")
          .append("<svg id='ICO_PLAY' viewBox='0 0 24 24'><path d='M8 5v14l11-7z'/></svg>")
          .append("<svg id='ICO_PAUSE' viewBox='0 0 24 24' style='display:none'><path d='M6 19h4V5H6v14zm8-14v14h4V5h-4z'/></svg>")
          .append("</button>")
          .append("<button class='ctrl' id='NXT' title='Suivant'><svg viewBox='0 0 24 24'><path d='M6 18l8.5-6L6 6v12zM16 6v12h2V6h-2z'/></svg></button>")
          .append("<button class='ctrl' id='REP' title='Répéter'><svg viewBox='0 0 24 24'><path d='M7 7h10v3l4-4-4-4v3H5v6h2V7zm10 10H7v-3l-4 4 4 4v-3h12v-6h-2v4z'/></svg></button>")
          .append("</div>")

          .append("<div class='lib-panel' id='LIB'>")
          .append("<div class='lib-hd'><span class='lib-title'>Playlist</span>")
          .append("<button class='lib-close' id='CLLIB'>&#10005;</button></div>")
          .append("<div class='lib-list' id='SONGS'></div>")
          .append("</div>")
          .append("</div>");

        // The script keeps idx, playing, shuffle, repeat and the poll timer. fmt turns 75000 ms
        // into "1:15". The poll sets width to pos/dur×100, so 30000 of 120000 gives 25 %. At track
        // end, repeat replays idx, shuffle picks any index (the same one included), otherwise
        // idx+1 plays, and after the last track it stops. Previous and next wrap: from 0 of 5
        // tracks, previous gives (0−1+5)%5 = 4. A click halfway along the bar seeks 0.5×duration,
        // so 90000 ms for 180000. The play button restarts the track when getPosition() is 0 and
        // resumes otherwise.
        sb.append("<script>")
          .append("var PL=").append(pl).append(";")
          .append("var idx=0,playing=false,shuffle=false,repeat=false,timer=null;")
          .append("function clk(){var d=new Date(),hh=d.getHours(),mm=d.getMinutes();")
              .append("document.getElementById('CLK').textContent=(hh<10?'0':'')+hh+':'+(mm<10?'0':'')+mm;}")
          .append("setInterval(clk,1000);clk();")
          .append("function fmt(ms){var s=Math.floor(ms/1000),m=Math.floor(s/60);s=s%60;return m+':'+(s<10?'0':'')+s;}")
          .append("function updateUI(){if(!PL.length)return;var s=PL[idx];")
              .append("document.getElementById('TT').textContent=s.t;")
              .append("document.getElementById('TS').textContent=s.s||'MifiStatut Audio';")
              .append("try{AudioBridge.meta(s.t);}catch(e){}")
              .append("buildPlaylist();}")
          .append("function playTrack(i){if(i<0||i>=PL.length)return;idx=i;")
              .append("AudioBridge.play(PL[i].p);setPlay(true);updateUI();startProg();}")
          .append("function setPlay(p){playing=p;var w=document.getElementById('W');")
              .append("if(p){w.classList.add('playing');document.getElementById('ICO_PLAY').style.display='none';")
                  .append("document.getElementById('ICO_PAUSE').style.display='block';}")
              .append("else{w.classList.remove('playing');document.getElementById('ICO_PLAY').style.display='block';")
                  .append("document.getElementById('ICO_PAUSE').style.display='none';}}")
          .append("function startProg(){if(timer)clearInterval(timer);")
              .append("timer=setInterval(function(){try{var pos=AudioBridge.getPosition(),dur=AudioBridge.getDuration();")
                  .append("if(dur>0){var pct=pos/dur*100;")
                      .append("document.getElementById('PF').style.width=pct+'%';")
                      .append("document.getElementById('PT').style.left=pct+'%';")
                      .append("document.getElementById('CT').textContent=fmt(pos);")
                      .append("document.getElementById('DT').textContent=fmt(dur);}")
                  .append("}catch(e){}},400);}")
          .append("function onTrackComplete(){if(repeat){playTrack(idx);return;}")
              .append("if(shuffle){playTrack(Math.floor(Math.random()*PL.length));return;}")
              .append("if(idx<PL.length-1)playTrack(idx+1);else{setPlay(false);if(timer)clearInterval(timer);}}")
          .append("function onPlayError(){setPlay(false);}")
          .append("function onExternalPause(){setPlay(false);}")
          .append("function onExternalResume(){setPlay(true);startProg();}")
          /* Bouton arrière-plan */
          .append("var bgOn=false;")
          .append("document.getElementById('BG').addEventListener('click',function(){")
              .append("bgOn=!bgOn;this.classList.toggle('on',bgOn);AudioBridge.background(bgOn);});")
          /* Contrôles */
          .append("document.getElementById('PP').addEventListener('click',function(){")
              .append("if(!PL.length)return;")
              .append("if(!playing){if(AudioBridge.getPosition()===0)playTrack(idx);")
                  .append("else{AudioBridge.resume();setPlay(true);startProg();}}")
              .append("else{AudioBridge.pause();setPlay(false);}});")
          .append("document.getElementById('PRV').addEventListener('click',function(){")
              .append("playTrack((idx-1+PL.length)%PL.length);});")
          .append("document.getElementById('NXT').addEventListener('click',function(){")
              .append("if(shuffle)playTrack(Math.floor(Math.random()*PL.length));")
              .append("else playTrack((idx+1)%PL.length);});")
          .append("document.getElementById('SHUF').addEventListener('click',function(){")
              .append("shuffle=!shuffle;this.classList.toggle('on');});")
          .append("document.getElementById('REP').addEventListener('click',function(){")
              .append("repeat=!repeat;this.classList.toggle('on');});")
          .append("document.getElementById('PBG').addEventListener('click',function(e){")
              .append("var r=this.getBoundingClientRect();var pct=(e.clientX-r.left)/r.width;")
              .append("var dur=AudioBridge.getDuration();if(dur>0)AudioBridge.seekTo(Math.floor(pct*dur));});")
          .append("document.getElementById('OPNLIB').addEventListener('click',function(){")
              .append("document.getElementById('LIB').classList.add('open');buildPlaylist();});")
          .append("document.getElementById('CLLIB').addEventListener('click',function(){")
              .append("document.getElementById('LIB').classList.remove('open');});")
          .append("function buildPlaylist(){var c=document.getElementById('SONGS');c.innerHTML='';")
              .append("PL.forEach(function(s,i){var d=document.createElement('div');")
                  .append("d.className='song'+(i===idx?' now':'');")
                  .append("var ico=document.createElement('span');ico.className='song-ico';ico.textContent='\\u266B';")
                  .append("var info=document.createElement('div');info.className='song-info';")
                  .append("var nm=document.createElement('div');nm.className='song-name';nm.textContent=s.t;")
                  .append("var mt=document.createElement('div');mt.className='song-meta';mt.textContent=s.s||'';")
                  .append("info.appendChild(nm);info.appendChild(mt);")
                  .append("d.appendChild(ico);d.appendChild(info);")
                  .append("d.addEventListener('click',function(){playTrack(i);")
                      .append("document.getElementById('LIB').classList.remove('open');});")
                  .append("c.appendChild(d);});}")
          .append("if(PL.length>0){updateUI();}else{document.getElementById('TT').textContent='Aucun vocal trouvé';}")
          .append("</script></body></html>");

        // The page is built once per show(); after that, every change goes through bridge calls
        // from the script or through js() and posted evaluateJavascript calls from Java.
        return sb.toString();
    }

    /**
     * Uses binary steps of 1024 and the French unit letters shown in the playlist.
     */
    private static String fmtSize(long b) {
        // Below 1024 the raw byte count is shown, so 500 gives "500 o".
        if (b < 1024L) return b + " o";
        // Integer division truncates: 1536 bytes gives "1 Ko", not 1.5.
        if (b < 1024L * 1024) return (b / 1024L) + " Ko";
        // Locale.ROOT keeps a dot as the decimal separator on every device; 1572864 bytes gives
        // "1.5 Mo".
        return String.format(java.util.Locale.ROOT, "%.1f Mo", b / (1024.0 * 1024));
    }
}
