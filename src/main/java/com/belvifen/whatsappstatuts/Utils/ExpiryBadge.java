package com.belvifen.whatsappstatuts.Utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;

import java.io.File;

/**
 * Bandeau "disparaît" : compte à rebours avant l'effacement automatique + bandeau "NOUVEAU" (bleu).
 *
 * Rouge si le délai est écoulé, ambre s'il reste au plus 2 jours, vert sinon.
 */
public final class ExpiryBadge {

    /**
     * Tags used to find the two badge views inside a wrapped item.
     */
    public static final String TAG = "expiry_badge";
    public static final String NEW_TAG = "new_badge";

    private static final int COLOR_NEW     = 0xEE2563EB; // bleu "nouveau"

    private static final int COLOR_OK      = 0xE614B8A6; // teal
    private static final int COLOR_SOON    = 0xE6F59E0B; // ambre
    private static final int COLOR_EXPIRED = 0xE6EF4444; // rouge

    /**
     * Milliseconds per hour and per day.
     */
    private static final long HOUR = 3_600_000L;
    private static final long DAY  = 86_400_000L;

    private ExpiryBadge() {}

    /**
     * Enveloppe un item d'adapter (la vue contenu) d'un conteneur, puis y ajoute
     * deux vues (tags : expiry_badge, new_badge).
     */
    public static View wrap(View content) {
        // Returns a FrameLayout that takes over the content's layout params. Both badges start
        // GONE until bound.
        Context ctx = content.getContext();
        float d = ctx.getResources().getDisplayMetrics().density;

        FrameLayout container = new FrameLayout(ctx);
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        if (lp != null) {
            container.setLayoutParams(lp);
            // Content fills the width. Its height stays wrap_content only if it was wrap_content;
            // otherwise it fills the container.
            content.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    lp.height == ViewGroup.LayoutParams.WRAP_CONTENT
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : ViewGroup.LayoutParams.MATCH_PARENT));
        }
        container.addView(content);

        TextView badge = new TextView(ctx);
        badge.setTag(TAG);
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(10);
        badge.setTypeface(null, android.graphics.Typeface.BOLD);
        badge.setMaxLines(2);
        int pad = (int) (8 * d);
        int padV = (int) (3 * d);
        badge.setPadding(pad, padV, pad, padV);
        badge.setVisibility(View.GONE);
        // High elevation keeps the badge drawn above any elevated children of the content.
        badge.setElevation(24 * d);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP | Gravity.START;
        blp.setMargins(pad, pad, pad, 0);
        container.addView(badge, blp);

        // "NOUVEAU" même gabarit, en bas à gauche, à 66dp au-dessus du bord inférieur.
        TextView newBadge = new TextView(ctx);
        newBadge.setTag(NEW_TAG);
        newBadge.setText("NOUVEAU");
        newBadge.setTextColor(0xFFFFFFFF);
        newBadge.setTextSize(10);
        newBadge.setTypeface(null, android.graphics.Typeface.BOLD);
        newBadge.setLetterSpacing(0.05f);
        newBadge.setPadding(pad, padV, pad, padV);
        android.graphics.drawable.GradientDrawable nbg = new android.graphics.drawable.GradientDrawable();
        nbg.setColor(COLOR_NEW);
        nbg.setCornerRadius(10 * d);
        newBadge.setBackground(nbg);
        newBadge.setElevation(24 * d);
        newBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.gravity = Gravity.BOTTOM | Gravity.START;
        // 66dp up from the bottom edge, with density 2 that is 132 px.
        nlp.setMargins(pad, 0, 0, (int) (66 * d));
        container.addView(newBadge, nlp);

        // À chaque layout, replace le bandeau d'expiration au-dessus du bouton-singe.
        container.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                placeAboveMonkey(container, content, badge));
        return container;
    }

    // -------------------------------------------------------------------------------------------------------
    // Si le bandeau et le bouton-singe sont visibles, place le bandeau à la position du singe
    // (même bord, bornée dans le conteneur) et décale le singe juste en dessous. Sinon, remet
    // les translations à zéro.
    // -------------------------------------------------------------------------------------------------------
    private static void placeAboveMonkey(FrameLayout container, View content, TextView badge) {
        // Only translations change, never layout params, so resetting them to zero restores the
        // original placement.
        View monkey = content.findViewById(R.id.btnMonkeyHide);
        boolean visible = badge.getVisibility() == View.VISIBLE;
        boolean monkeyVisible = monkey != null && monkey.getVisibility() == View.VISIBLE;
        if (!visible || !monkeyVisible) {
            badge.setTranslationX(0f);
            badge.setTranslationY(0f);
            if (monkey != null) monkey.setTranslationY(0f);
            return;
        }

        android.graphics.Rect mRect = new android.graphics.Rect(
                0, 0, monkey.getWidth(), monkey.getHeight());
        container.offsetDescendantRectToMyCoords(monkey, mRect);

        // A monkey in the right half gets the badge aligned to its right edge; otherwise to its
        // left edge.
        boolean onRight = mRect.centerX() > container.getWidth() / 2;
        float dp = container.getResources().getDisplayMetrics().density;
        float marginF = 4 * dp;
        int margin = (int) marginF;

        int targetX = onRight ? mRect.right - badge.getWidth() : mRect.left;
        // Keeps the badge 4dp inside the container. With a width of 300, a badge of 120 and a
        // margin of 8 px, x stays between 8 and 172.
        float clampedX = Math.max(marginF, Math.min(targetX, container.getWidth() - badge.getWidth() - marginF));
        // Translation is relative to the laid-out position, so the layout offset is subtracted.
        badge.setTranslationX(clampedX - badge.getLeft());
        badge.setTranslationY(mRect.top - badge.getTop());

        // Pushes the monkey just below the badge, plus the margin.
        monkey.setTranslationY(badge.getHeight() + margin);
    }

    /** Bandeau bleu "NOUVEAU" d'un item — affiché tant qu'il n'a pas été vu. */
    public static void bindNew(View content, Context ctx, String name) {
        if (content == null) return;
        View v = content.findViewWithTag(NEW_TAG);
        if (v == null) return;
        // An empty or null name never shows as new.
        boolean isNew = name != null && !name.isEmpty() && !ViewedTracker.isViewed(ctx, name);
        v.setVisibility(isNew ? View.VISIBLE : View.GONE);
    }

    /** Liaison du bandeau d'expiration ; masqué si isVideo est faux ou le statut absent. */
    public static void bind(TextView tv, Context ctx, Status s, boolean isVideo) {
        if (tv == null) return;
        if (!isVideo || s == null) {
            tv.setVisibility(View.GONE);
            return;
        }
        long left = msLeft(ctx, s);
        String text;
        int color;
        // Also reached when the first sighting is unknown, because msLeft then returns 0.
        if (left <= 0) {
            color = COLOR_EXPIRED;
            text = "⌛ Délai terminé · à effacer";
        } else {
            text = "⏱ Disparaît dans " + format(left);
            boolean soon = left <= 2 * DAY;
            color = soon ? COLOR_SOON : COLOR_OK;
        }
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(10 * ctx.getResources().getDisplayMetrics().density);
        tv.setBackground(bg);
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
    }

    /** ms restants avant effacement automatique (≤ 0 = déjà expiré). */
    public static long msLeft(Context ctx, Status s) {
        return msLeft(ctx, s, ExpirySettings.getDays(ctx));
    }

    /**
     * Deadline is first sighting + 1 day on WhatsApp + totalDays. With totalDays = 3, a status
     * first seen at T expires at T + 4 days.
     */
    public static long msLeft(Context ctx, Status s, int totalDays) {
        long first = firstSeen(ctx, s);
        // Callers treat 0 as already expired.
        if (first == 0) return 0L; // inconnu
        long deadline = first + DAY + (long) totalDays * DAY; // reste 24 h sur WhatsApp + la fenêtre
        return deadline - System.currentTimeMillis();
    }

    /** Vrai si le statut a dépassé le jour WhatsApp (24 h après 1re détection). */
    public static boolean isPastWhatsAppDay(Context ctx, Status s) {
        long first = firstSeen(ctx, s);
        // An unknown first sighting (0) never counts as past the day.
        return first > 0 && System.currentTimeMillis() >= first + DAY;
    }

    /** 1re détection du statut (ms), ou 0 si inconnu. */
    public static long firstSeen(Context ctx, Status s) {
        String name = ExpiredStatusLoader.nameOf(s);
        if (name.isEmpty()) return 0L;
        // Fallback order: tracker record, source file mtime, then the backup copy's mtime.
        long first = StatusExpiryManager.getFirstSeenTime(ctx, name);
        if (first == 0L) {
            // secours sans historique : date du fichier source, ou de la sauvegarde
            try {
                if (s.isApi30() && s.getDocumentFile() != null) first = s.getDocumentFile().lastModified();
                else if (s.getFile() != null) first = s.getFile().lastModified();
            } catch (Exception ignored) {}
            if (first == 0L) {
                File b = new File(StatusExpiryManager.getBackupDir(ctx), name);
                if (b.exists()) first = b.lastModified();
            }
        }
        return first;
    }

    /**
     * 90_000_000 ms gives "1 j 1 h" (minutes dropped once there is a day). 5_400_000 gives "1 h 30
     * min". Anything under a minute shows "1 min".
     */
    public static String format(long ms) {
        long days = ms / DAY;
        long hours = (ms % DAY) / HOUR;
        long minutes = (ms % HOUR) / 60_000L;
        if (days >= 1) return days + " j" + (hours > 0 ? " " + hours + " h" : "");
        if (hours >= 1) return hours + " h" + (minutes > 0 ? " " + minutes + " min" : "");
        return Math.max(1, minutes) + " min";
    }
}
