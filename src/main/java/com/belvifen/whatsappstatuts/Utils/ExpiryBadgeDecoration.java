/*
 * Draws a rounded label directly on the canvas at the top-left of each visible RecyclerView child.
 * Text and color depend on the days left, which the Provider returns for each adapter position.
 * Children without a position, or whose provider returns null or throws, get no label. The Paints
 * and RectF are reused for every child on each draw pass.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Dessine un bandeau "Disparaît dans x jours" sur les items d'un RecyclerView.
 * - x ≤ 2 jours : ambre
 * - sinon       : vert
 * - déjà expiré : rouge
 * Simple dessin, pas de TextView ajouté.
 */
public class ExpiryBadgeDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by the adapter owner to map an adapter position to days left. Returning null
     * suppresses the label for that item.
     */
    public interface Provider {
        /** Jours restants avant effacement pour la position donnée, ou null si non applicable. */
        Long daysLeftAt(int position);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Provider provider;
    private final float d;

    private static final int COLOR_OK      = 0xE614B8A6; // teal doux
    private static final int COLOR_SOON    = 0xE6F59E0B; // ambre
    private static final int COLOR_EXPIRED = 0xE6EF4444; // rouge

    public ExpiryBadgeDecoration(Context context, Provider provider) {
        this.provider = provider;
        this.d = context.getResources().getDisplayMetrics().density;
        // Scaled density makes the 11 sp text follow the user's font-size setting.
        float sp = context.getResources().getDisplayMetrics().scaledDensity;
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(11 * sp);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final float margin = 8 * d;
        final float padH = 8 * d;
        final float padV = 4 * d;
        final float r = 10 * d;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(child);
            if (pos == RecyclerView.NO_POSITION) continue;

            Long daysLeft = null;
            // A provider exception is treated like null, so that item gets no label.
            try { daysLeft = provider.daysLeftAt(pos); } catch (Exception ignored) {}
            if (daysLeft == null) continue;

            int bg; String t1; String t1short;
            if (daysLeft <= 0) {
                bg = COLOR_EXPIRED;
                t1 = "⌛ Délai terminé · à effacer";
                t1short = "⌛ À effacer";
            } else {
                t1 = "⏱ Disparaît dans " + daysLeft + (daysLeft == 1 ? " jour" : " jours");
                t1short = "⏱ J-" + daysLeft;
                // Zero or less is red, 1 or 2 days is amber, and more is teal. For example, 1
                // gives "⏱ Disparaît dans 1 jour" on amber, and 5 gives teal.
                bg = daysLeft <= 2 ? COLOR_SOON : COLOR_OK;
            }

            // Choisit la forme compacte si le texte long dépasse la largeur de la miniature
            float maxText = child.getWidth() - 2 * margin - 2 * padH;
            // With d = 2 and a child 200 px wide, the limit is 200 − 32 − 32 = 136 px. A longer
            // text switches to the short form, such as "⏱ J-5", and the short form is kept even if
            // it is also wider.
            String line;
            if (textPaint.measureText(t1) <= maxText) line = t1;
            else line = t1short;

            float textW = textPaint.measureText(line);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float textH = fm.descent - fm.ascent;
            float totalH = textH + 2 * padV;

            // Adding translation keeps the label attached to items during move or swipe
            // animations.
            float left = child.getLeft() + child.getTranslationX() + margin;
            float top = child.getTop() + child.getTranslationY() + margin;

            rect.set(left, top, left + textW + 2 * padH, top + totalH);

            // Suit le fondu de la vue (alpha)
            int a = (int) (child.getAlpha() * 255);
            bgPaint.setColor(bg);
            // With child alpha 0.5, a = 127, which is below the color's own 0xE6 alpha, so 127 is
            // used. Both alphas are reset for each child, so one faded item does not affect the
            // next.
            bgPaint.setAlpha(Math.min(a, Color.alpha(bg)));
            textPaint.setAlpha(a);

            c.drawRoundRect(rect, r, r, bgPaint);
            // ascent is negative, so top + padV − ascent puts the baseline where the text's top
            // sits padV below the rectangle's top.
            c.drawText(line, left + padH, top + padV - fm.ascent, textPaint);
        }
    }
}
