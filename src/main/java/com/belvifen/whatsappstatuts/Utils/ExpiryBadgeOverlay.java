package com.belvifen.whatsappstatuts.Utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Overlays a days-left badge on specific RecyclerView rows by drawing directly
 * on each row's own View overlay.
 *
 *   - The badge is attached to the ROW, so it scrolls / recycles / animates in
 *     sync with the item.
 *   - Per-row decisions are defensive: an exception from the provider at a
 *     given adapterPosition just means no badge on that row.
 *   - Badges are re-evaluated in onPreDraw on every frame, so the "days left"
 *     value stays current without any adapter notification.
 */
public final class ExpiryBadgeOverlay {

    /**
     * Supplies the days-left value for the item currently at {@code adapterPosition},
     * or null to show no badge for it.
     */
    public interface Provider {
        Long daysLeftAt(int adapterPosition);
    }

    private ExpiryBadgeOverlay() {
    }

    /**
     * Registers a pre-draw listener on the RecyclerView; it removes itself once
     * the view is detached from its window.
     */
    public static void attach(RecyclerView recyclerView, Provider provider) {
        // Weak keys let row views that have been garbage-collected drop out without explicit
        // cleanup. A recycled row keeps its badge and is re-evaluated for whatever position it now
        // holds.
        final Map<View, Badge> badges = new WeakHashMap<>();
        // Both values are read once at attach time. The density sizes margins, padding and
        // corners, while scaledDensity sizes the text so it follows the user's font scale.
        final float density = recyclerView.getResources().getDisplayMetrics().density;
        final float scaledDensity = recyclerView.getResources().getDisplayMetrics().scaledDensity;

        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            /** The window's observer: a detached view hands out another one. */
            private ViewTreeObserver owner;

            @Override
            public boolean onPreDraw() {
                // Once detached, the listener unregisters itself but still returns true so this
                // last frame draws.
                if (!recyclerView.isAttachedToWindow()) {
                    (owner != null ? owner : recyclerView.getViewTreeObserver()).removeOnPreDrawListener(this);
                    return true;
                }
                owner = recyclerView.getViewTreeObserver();

                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View child = recyclerView.getChildAt(i);
                    int adapterPosition = recyclerView.getChildAdapterPosition(child);

                    Long daysLeft = null;
                    // Rows being removed or laid out can report NO_POSITION, and those rows are
                    // treated as having no badge.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        try {
                            daysLeft = provider.daysLeftAt(adapterPosition);
                        } catch (Exception ignored) {
                            // Never break drawing because of a bad position — just skip this row.
                        }
                    }

                    Badge badge = badges.get(child);
                    // A null value, a throwing provider and a missing position all end here. The
                    // old badge is removed so a recycled row never shows the previous item's
                    // count.
                    if (daysLeft == null) {
                        if (badge != null) {
                            child.getOverlay().remove(badge);
                            badges.remove(child);
                            child.invalidate();
                        }
                        continue;
                    }

                    if (badge == null) {
                        badge = new Badge(density, scaledDensity);
                        badges.put(child, badge);
                        child.getOverlay().add(badge);
                    }
                    // update returns false while days and width are unchanged, so steady frames
                    // trigger no extra invalidation.
                    if (badge.update(daysLeft, child.getWidth())) {
                        child.invalidate();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Drawn straight onto a row's View overlay. Rounded chip (color depends on
     * urgency) + text ("⏱ Disparaît dans N jour(s)", or a shorter label if too
     * wide).
     */
    private static final class Badge extends Drawable {
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float margin;
        private final float padH;
        private final float padV;
        private final float radius;

        private String label = "";
        /**
         * These start values can never match a real call because getWidth is never -1, so the
         * first update always computes the label and bounds.
         */
        private long lastDays = Long.MIN_VALUE;
        private int lastWidth = -1;

        Badge(float density, float scaledDensity) {
            margin = 8f * density;
            padH = 8f * density;
            padV = 4f * density;
            radius = 10f * density;
            text.setColor(Color.WHITE);
            text.setTextSize(11f * scaledDensity);
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /** @return true if the days value or row width changed and a redraw is needed. */
        boolean update(long daysLeft, int rowWidth) {
            if (daysLeft == lastDays && rowWidth == lastWidth) {
                return false;
            }
            lastDays = daysLeft;
            lastWidth = rowWidth;

            String longLabel;
            String shortLabel;
            // Zero and negative values both count as expired.
            if (daysLeft <= 0) {
                longLabel = "⌛ Délai terminé · à effacer";
                shortLabel = "⌛ À effacer";
                bg.setColor(COLOR_EXPIRED);
            } else {
                longLabel = daysLeft == 1 ? "⏱ Disparaît dans 1 jour" : "⏱ Disparaît dans " + daysLeft + " jours";
                shortLabel = "⏱ J-" + daysLeft;
                // A value of 1 or 2 gets COLOR_SOON and 3 or more gets COLOR_OK.
                bg.setColor(daysLeft <= 2 ? COLOR_SOON : COLOR_OK);
            }

            // At density 2 on a 360 px row, the text gets 360 - 32 - 32 = 296 px. Beyond that the
            // short label is used, even if it is also too wide.
            float maxTextWidth = rowWidth - margin * 2 - padH * 2;
            label = (text.measureText(longLabel) <= maxTextWidth) ? longLabel : shortLabel;

            Paint.FontMetrics fm = text.getFontMetrics();
            float chipWidth = text.measureText(label) + padH * 2;
            float chipHeight = (fm.descent - fm.ascent) + padV * 2;
            // The chip is pinned at the top-left margin, and its edges are truncated to whole
            // pixels.
            setBounds((int) margin, (int) margin, (int) (margin + chipWidth), (int) (margin + chipHeight));
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            rect.set(getBounds());
            canvas.drawRoundRect(rect, radius, radius, bg);
            Paint.FontMetrics fm = text.getFontMetrics();
            // The ascent is negative, so subtracting it places the baseline where the text top
            // sits exactly padV below the chip top.
            canvas.drawText(label, rect.left + padH, rect.top + padV - fm.ascent, text);
        }

        @Override
        public void setAlpha(int alpha) {
            text.setAlpha(alpha);
            bg.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static final int COLOR_OK = Color.parseColor("#E614B8A6");      // more than 2 days left
    private static final int COLOR_SOON = Color.parseColor("#E6F59E0B");    // 1-2 days left
    private static final int COLOR_EXPIRED = Color.parseColor("#E6EF4444"); // no days left
}
