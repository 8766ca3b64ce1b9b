/*
 * Decides whether a user action may run without an ad, keeping a free-action count and an
 * ad-earned unlock deadline in SharedPreferences. It also drives a simulated rewarded ad and the
 * two dialogs that offer it. canAct lets through subscribers, an active unlock window or the
 * ad-free flag from MainActivity; otherwise it compares the stored count with FREE_LIMIT, and
 * recordAction raises that count. playAd needs loadAd to have marked an ad ready. Watching the ad
 * either resets the count or sets a new deadline and resets the count, then preloads the next ad
 * and runs the caller's reward callback. The readiness flag and callbacks are static, so every
 * screen shares them.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvifen.whatsappstatuts.MainActivity;
import com.belvifen.whatsappstatuts.R;

/**
 * AdGateManager
 *
 * Gère la logique de blocage des publicités et des limites d'actions gratuites.
 *  - Limite de 3 actions/téléchargements gratuits.
 *  - Déblocage total de 10 minutes après visionnage d'une pub.
 */
public class AdGateManager {

    /**
     * Both keys live in one private preferences file, so the count and the deadline survive
     * process restarts.
     */
    private static final String PREFS       = "ad_gate_prefs";
    /**
     * Absolute wall-clock deadline in milliseconds. A missing key reads as 0, which is already in
     * the past.
     */
    private static final String KEY_UNLOCK  = "ad_unlock_until";
    private static final String KEY_COUNT   = "free_actions_count";

    /**
     * canAct passes while the count is below this, so with 3 the counts 0, 1 and 2 pass and a
     * count of 3 is refused.
     */
    public static final int  FREE_LIMIT        = 3;
    /**
     * 10 × 60 × 1000 = 600 000 ms; the long suffix keeps the product in long arithmetic.
     */
    public static final long UNLOCK_MS         = 10 * 60 * 1000L; // 10 minutes

    /* ── État ──────────────────────────────────────────────── */
    private static volatile boolean   sAdReady   = false;

    /* ── Callback globale de déblocage ──
       Déclenchée après visionnage de la pub 10 min. ── */
    private static volatile Runnable sOnUnlockGlobal = null;

    /* ── Listener de déblocage ── */
    private static Runnable onUnlockListener = null;

    /* ════════════════════════════ GATE ════════════════════ */

    public static boolean canAct(Context ctx) {
        // Each check that returns true skips the rest, and the free count is consulted last.
        if (SubscriptionManager.isActive(ctx)) return true;
        if (isUnlockActive(ctx)) return true;
        
        // Sync avec MainActivity ad-free status
        try {
            // Any exception from this lookup is swallowed and treated as not ad-free, so the
            // decision falls through to the count.
            if (MainActivity.isAdFreeActive(ctx)) return true;
        } catch (Exception ignored) { }
        
        return getCount(ctx) < FREE_LIMIT;
    }

    public static boolean isUnlockActive(Context ctx) {
        // Strict comparison, so at exactly the stored millisecond the unlock already counts as
        // expired.
        return System.currentTimeMillis() < prefs(ctx).getLong(KEY_UNLOCK, 0);
    }

    public static long unlockRemainingMs(Context ctx) {
        // Clamped at 0, so an expired or never-set deadline gives 0 rather than a negative value.
        // For example, a deadline 5 000 ms ahead returns 5000.
        return Math.max(0, prefs(ctx).getLong(KEY_UNLOCK, 0) - System.currentTimeMillis());
    }

    public static int getCount(Context ctx) {
        return prefs(ctx).getInt(KEY_COUNT, 0);
    }

    public static void recordAction(Context ctx) {
        // Subscribers and users inside an unlock window act without using up the free quota, so
        // the count only rises outside those cases.
        if (SubscriptionManager.isActive(ctx)) return;
        if (isUnlockActive(ctx)) return;
        SharedPreferences p = prefs(ctx);
        // apply() makes the new value visible to the next reads at once and writes it to disk in
        // the background.
        p.edit().putInt(KEY_COUNT, p.getInt(KEY_COUNT, 0) + 1).apply();
    }

    private static void onPerDownloadAdWatched(Context ctx) {
        // Resets only the quota and sets no deadline, so the user gets a fresh cycle of FREE_LIMIT
        // actions.
        prefs(ctx).edit().putInt(KEY_COUNT, 0).apply();
    }

    private static void onTenMinAdWatched(Context ctx) {
        // Each 10-minute ad starts a new window from now rather than extending the remaining one.
        // For example, watching with 4 minutes left still ends 10 minutes from now.
        long until = System.currentTimeMillis() + UNLOCK_MS;
        // The deadline and the count reset go into one edit, so both are stored together.
        prefs(ctx).edit()
                .putLong(KEY_UNLOCK, until)
                .putInt(KEY_COUNT, 0)
                .apply();
        if (sOnUnlockGlobal != null) {
            new Handler(Looper.getMainLooper())
                    .post(sOnUnlockGlobal);
        }
    }

    /* ════════════════════════════ PUB ════════════════════ */

    public static void loadAd(Context ctx) {
        // Skips loading while an ad is ready. playAd clears the flag before showing, so the next
        // loadAd starts a fresh load.
        if (sAdReady) return;
        loadAdImpl(ctx);
    }

    // Chargement simulé : la pub est marquée prête après 2 secondes
    private static void loadAdImpl(Context ctx) {
        // After 2000 ms on the main thread the ad becomes ready, and any pending readiness
        // callback runs once and is then cleared.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            sAdReady = true;
            if (sAdReadyCb != null) {
                sAdReadyCb.run();
                sAdReadyCb = null;
            }
        }, 2000);
    }

    public static boolean isAdReady() {
        return sAdReady;
    }

    public static void setOnUnlockListener(Runnable l) { onUnlockListener = l; }

    public static void resetCount(Context ctx) {
        // Uses the same file and mode as prefs(). The reset is applied before the listener is
        // posted, so the listener reads a count of 0.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_COUNT, 0).apply();
        if (onUnlockListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> onUnlockListener.run());
        }
    }
    /**
     * Holds at most one pending readiness notice; each playAd call made while no ad is ready
     * replaces it.
     */
    private static volatile Runnable sAdReadyCb = null;

    /**
     * When no ad is ready, it shows a notice, arms a one-shot readiness toast, starts loading and
     * returns. onRewarded does not run on that path, so the user has to try again.
     */
    public static void playAd(Activity act, Context ctx, boolean isTenMin, Runnable onRewarded) {
        if (!sAdReady) {
            Toast.makeText(ctx, "⏳ Publicité pas encore chargée. Réessayez dans quelques secondes.", Toast.LENGTH_SHORT).show();
            sAdReadyCb = () -> Toast.makeText(ctx, "✅ La publicité est prête !", Toast.LENGTH_SHORT).show();
            loadAd(ctx);
            return;
        }

        // Cleared before showing, so a second playAd during this ad finds no ready ad and does not
        // play it twice.
        sAdReady = false;
        // The reward is applied before the next ad is preloaded and before onRewarded runs, so the
        // callback already sees the reset count or the new deadline.
        showAdImpl(act, () -> {
            if (isTenMin) {
                onTenMinAdWatched(ctx);
            } else {
                onPerDownloadAdWatched(ctx);
            }
            loadAd(ctx);
            if (onRewarded != null) onRewarded.run();
        });
    }

    /**
     * Shows nothing and only posts the reward callback to the main thread, so the reward is
     * granted on a later turn of the main loop.
     */
    private static void showAdImpl(Activity act, Runnable onRewarded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onRewarded != null) onRewarded.run();
        });
    }

    /* ════════════════════════════════════════════════════════
       DIALOGUE 1 — Déblocage par téléchargement
       Adapté aux modes sombre et clair
       ════════════════════════════════════════════════════════ */
    public static void showPerDownloadDialog(Activity act, Context ctx, Runnable onRewarded) {
        // A null or finishing activity gets no dialog, and onRewarded does not run in that case.
        if (act == null || act.isFinishing()) return;
        // Sizes below are dp values multiplied by this density. For example, 48 dp at density 2.0
        // becomes 96 px.
        float d = act.getResources().getDisplayMetrics().density;
        boolean dk = isDark(ctx);
        // From their use here, t[0] is the card background, t[1] the title, t[2] the body and dim
        // text, t[3] the accent and t[4] the button text.
        int[] t = OnboardingHelper.colors(dk);

        Dialog dlg = OnboardingHelper.fullscreenDialog(act, dk);
        dlg.setCancelable(true);

        LinearLayout card = OnboardingHelper.buildCard(act, t[0], d);

        ImageView playIcon = new ImageView(act);
        playIcon.setImageResource(R.drawable.ic_video_play);
        playIcon.setColorFilter(t[3], PorterDuff.Mode.SRC_IN);
        int iconSec = (int)(48 * d);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(iconSec, iconSec);
        ip.gravity = Gravity.CENTER_HORIZONTAL;
        ip.bottomMargin = (int)(14 * d);
        playIcon.setLayoutParams(ip);
        card.addView(playIcon);

        card.addView(OnboardingHelper.title(act, "Publicité requise", t[1], d));
        card.addView(OnboardingHelper.body(act,
                "Regardez une courte vidéo publicitaire pour débloquer ce téléchargement " +
                "et repartir sur un nouveau cycle gratuit.\n\n" +
                "💡 Conseil : regardez plutôt une pub via l'icône en vert pour bénéficier de 10 minutes sans pub !", t[2], d));

        card.addView(OnboardingHelper.space(act, d, 16));

        // Dismisses first and then plays a per-download ad, which on reward resets the free count
        // before onRewarded runs.
        card.addView(OnboardingHelper.btn(act, "▶  Regarder la vidéo",
                t[3], t[4], d,
                (int)(54 * d), v -> {
                    dlg.dismiss();
                    playAd(act, ctx, false, onRewarded);
                }));

        card.addView(OnboardingHelper.space(act, d, 10));
        // Cancel only dismisses the dialog; onRewarded does not run and the count is unchanged.
        card.addView(OnboardingHelper.btn(act, "Annuler",
                Color.parseColor("#334155"), t[2], d,
                (int)(44 * d), v -> dlg.dismiss()));

        View contentWrap = OnboardingHelper.wrap(act, card, d, dk);
        dlg.setContentView(contentWrap);
        dlg.show();
    }

    /* ════════════════════════════════════════════════════════
       DIALOGUE 2 — Déblocage 10 min
       ════════════════════════════════════════════════════════ */
    public static void showTenMinDialog(Activity act, Context ctx, Runnable onRewarded) {
        // Same guard as the per-download dialog: nothing is shown for a null or finishing
        // activity.
        if (act == null || act.isFinishing()) return;
        float d  = act.getResources().getDisplayMetrics().density;
        boolean dk = isDark(ctx);
        int[] t  = OnboardingHelper.colors(dk);
        int amber = Color.parseColor("#F59E0B");

        Dialog dlg = OnboardingHelper.fullscreenDialog(act, dk);
        dlg.setCancelable(true);

        LinearLayout card = OnboardingHelper.buildCard(act, t[0], d);

        card.addView(OnboardingHelper.emoji(act, "⚡", d));
        card.addView(OnboardingHelper.title(act, "10 min de téléchargement gratuit", t[1], d));
        card.addView(OnboardingHelper.body(act,
                "Regardez une courte vidéo et profitez de 10 minutes " +
                "de téléchargement et d'envoi sans limitation.", t[2], d));

        card.addView(OnboardingHelper.space(act, d, 16));
        // Passes isTenMin true, so a reward sets a fresh unlock deadline as well as resetting the
        // count.
        card.addView(OnboardingHelper.btn(act, "▶  Regarder la vidéo  ( +10 min )", 
                amber, t[4], d, (int)(54*d), v -> {
            dlg.dismiss();
            playAd(act, ctx, true, onRewarded);
        }));

        card.addView(OnboardingHelper.space(act, d, 10));
        card.addView(OnboardingHelper.btn(act, "Plus tard", 
                Color.parseColor("#334155"), t[2], d, (int)(44*d), v -> dlg.dismiss()));

        dlg.setContentView(OnboardingHelper.wrap(act, card, d, dk));
        dlg.show();
    }

    /* ════════════════════════════════════════════════════════
       Garde globale — TÉLÉCHARGER TOUT
       ════════════════════════════════════════════════════════ */
    public static void checkForDownloadAll(Activity act, Context ctx, Runnable onSuccess) {
        // Subscribers and active unlock windows skip the ad. Otherwise a per-download ad is
        // required even when free actions remain, because the count is not checked here.
        if (SubscriptionManager.isActive(ctx) || isUnlockActive(ctx)) {
            if (onSuccess != null) onSuccess.run();
        } else {
            playAd(act, ctx, false, onSuccess);
        }
    }

    /* ════════════════════ UTILS PRIVÉS ═════════════════════ */

    private static SharedPreferences prefs(Context c) {
        // Opens the same file and mode that resetCount opens directly.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean isDark(Context c) {
        // Masks uiMode down to the night bits, so only an explicit night configuration counts as
        // dark and an undefined night mode reads as light.
        return (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    // ── Builders UI ───────────────

    private static LinearLayout buildCard(
            Activity act, int bgColor, float d) {
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        int hp = (int)(22*d), vp = (int)(24*d);
        card.setPadding(hp, vp, hp, (int)(20*d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(hp);
        card.setBackground(bg);
        return card;
    }

    private static TextView makeTv(
            Activity act, String text, int size,
            int color, int gravity, int style, int bottomPx) {
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setGravity(gravity);
        tv.setLineSpacing(0f, 1.4f);
        if (style != Typeface.NORMAL) tv.setTypeface(null, style);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = bottomPx;
        tv.setLayoutParams(p);
        return tv;
    }

    private static TextView makeBtn(
            Activity act, String label, int bg, int fg, float d) {
        TextView btn = new TextView(act);
        btn.setText(label);
        btn.setTextSize(15f);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextColor(fg);
        btn.setGravity(Gravity.CENTER);
        GradientDrawable bgd = new GradientDrawable();
        bgd.setColor(bg);
        bgd.setCornerRadius((int)(26*d));
        btn.setBackground(bgd);
        btn.setClickable(true);
        btn.setFocusable(true);
        return btn;
    }

    private static TextView makeCancelBtn(
            Activity act, int dim, float d, Dialog dlg) {
        TextView btn = new TextView(act);
        btn.setText("Annuler");
        btn.setTextSize(14f);
        btn.setTextColor(dim);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(0, (int)(8*d), 0, (int)(4*d));
        btn.setClickable(true);
        btn.setFocusable(true);
        btn.setOnClickListener(v -> dlg.dismiss());
        return btn;
    }
}
