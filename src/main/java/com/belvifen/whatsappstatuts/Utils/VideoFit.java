package com.belvifen.whatsappstatuts.Utils;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.belvifen.whatsappstatuts.R;

/**
 * VideoFit — helper partage par les lecteurs video. Un bouton en haut a
 * droite bascule entre :
 *  - "Plein ecran" : la video remplit tout l'ecran en rognant
 *  - "Vue normale" : la video entiere est visible, avec bandes noires
 *
 * On detecte les vrais changements (dimensions video + taille view
 * + etat fill/fit) et on n'appelle setTransform() QUE si quelque chose a
 * change.
 */
public final class VideoFit {

    /**
     * The tag lets a second attach on the same container find and replace the old button, so there
     * is only one button per container.
     */
    private static final String BTN_TAG = "video_fit_btn";

    /** Intervalle de polling - 200ms = 5fps visuel, suffisant pour de la UI */
    private static final int POLL_MS = 200;

    private VideoFit() {}

    /**
     * Attache le bouton plein ecran / vue normale a un TextureView video.
     * @param container FrameLayout racine du lecteur
     * @param textureView le TextureView video
     * @param mpHolder tableau de 1 case contenant le MediaPlayer courant
     * @param topDp marge haut en dp
     * @param rightDp marge droite en dp
     */
    public static void attach(View container, TextureView textureView,
                              MediaPlayer[] mpHolder, int topDp, int rightDp) {
        // Only FrameLayout containers are handled, because the button is placed by gravity. Any
        // other container is silently ignored.
        if (!(container instanceof FrameLayout) || textureView == null || mpHolder == null) return;
        FrameLayout parent = (FrameLayout) container;
        float density = parent.getResources().getDisplayMetrics().density;

        // Nettoyer un eventuel ancien bouton
        View prev = parent.findViewWithTag(BTN_TAG);
        // Removing the old button also ends its poll loop, because that loop stops once its button
        // is detached after having been attached.
        if (prev != null) parent.removeView(prev);

        // One-element arrays give the lambdas shared state they can change.
        final boolean[] fillMode = {false};

        ImageButton btn = new ImageButton(parent.getContext());
        btn.setTag(BTN_TAG);

        // Background circle semi-transparent avec bordure teal
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#99000000"));
        // The stroke is at least 1px, even when density is below 1.
        bg.setStroke((int) Math.max(1, density), Color.parseColor("#8814B8A6"));
        btn.setBackground(bg);

        btn.setImageResource(R.drawable.ic_pl_fullscreen);
        btn.setColorFilter(Color.WHITE);
        int padPx = (int) (11 * density);
        btn.setPadding(padPx, padPx, padPx, padPx);
        btn.setElevation(12 * density);
        btn.setContentDescription("Plein écran");

        int sizePx = (int) (46 * density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.setMargins(0, (int) (topDp * density), (int) (rightDp * density), 0);
        parent.addView(btn, lp);

        // Polling tracking sizes/dimensions
        final Handler handler = new Handler(Looper.getMainLooper());
        // These hold the last applied values. Zeros mean nothing has been applied yet, so the
        // first tick with all sizes non-zero always applies.
        final int[] lastVW = {0}, lastVH = {0}, lastTW = {0}, lastTH = {0};
        final int[] lastFillFlag = {0}; // 0 = fit, 1 = fill
        final boolean[] everAttached = {false};
        final Runnable[] pollRef = {null};
        pollRef[0] = () -> {
            // Arrete le loop si le bouton a ete detache de la fenetre.
            if (btn.isAttachedToWindow()) {
                everAttached[0] = true;
            } else if (everAttached[0]) {
                // Bouton attache precedemment mais maintenant detache -> stop
                return;
            }
            // Any exception from the player or the view is swallowed, so the loop still
            // reschedules.
            try {
                MediaPlayer mp = mpHolder[0];
                if (mp != null) {
                    int vW = mp.getVideoWidth();
                    int vH = mp.getVideoHeight();
                    int tW = textureView.getWidth();
                    int tH = textureView.getHeight();
                    int curFill = fillMode[0] ? 1 : 0;

                    // Recalcul UNIQUEMENT si quelque chose a change
                    boolean changed = vW > 0 && vH > 0 && tW > 0 && tH > 0
                            && (vW != lastVW[0] || vH != lastVH[0] ||
                                tW != lastTW[0] || tH != lastTH[0] ||
                                curFill != lastFillFlag[0]);
                    if (changed) {
                        apply(textureView, vW, vH, fillMode[0]);
                        lastVW[0] = vW;
                        lastVH[0] = vH;
                        lastTW[0] = tW;
                        lastTH[0] = tH;
                        lastFillFlag[0] = curFill;
                    }
                }
            } catch (Exception ignored) {}
            // Each tick schedules the next, so this runs on the main thread every 200ms.
            handler.postDelayed(pollRef[0], POLL_MS);
        };
        handler.post(pollRef[0]);

        btn.setOnClickListener(v -> {
            // Toggling only flips state. The new transform is applied on the next poll tick, up to
            // 200ms later, and setting lastFillFlag to -1 makes that tick apply it.
            fillMode[0] = !fillMode[0];
            int icon = fillMode[0]
                    ? R.drawable.ic_pl_fullscreen_exit
                    : R.drawable.ic_pl_fullscreen;
            btn.setImageResource(icon);
            btn.setContentDescription(fillMode[0] ? "Vue normale" : "Plein écran");
            // Force un recalcul au prochain tick (changement evident d'etat)
            lastFillFlag[0] = -1;
        });
    }

    /**
     * Applique le scale via Matrix sur le TextureView.
     * fill=true : scale = max(wRatio, hRatio) -> bandes rognees
     * fill=false : scale = min(wRatio, hRatio) -> bandes noires
     */
    private static void apply(TextureView tv, int vW, int vH, boolean fill) {
        float tW = tv.getWidth();
        float tH = tv.getHeight();
        float scaleX, scaleY;
        if (fill) {
            // The scales undo the default stretch of the frame to the view. With view 1080x1920
            // and video 1920x1080, fit uses s = 0.5625, giving scaleX 1.0 and scaleY 0.316. Fill
            // uses s = 1.778, giving scaleX 3.16 and scaleY 1.0.
            float s = Math.max(tW / vW, tH / vH);
            scaleX = s * vW / tW;
            scaleY = s * vH / tH;
        } else {
            float s = Math.min(tW / vW, tH / vH);
            scaleX = s * vW / tW;
            scaleY = s * vH / tH;
        }
        Matrix m = new Matrix();
        // The pivot is at the view centre, so the bars or the crop are split equally on both
        // sides.
        m.setScale(scaleX, scaleY, tW / 2f, tH / 2f);
        tv.setTransform(m);
    }
}
