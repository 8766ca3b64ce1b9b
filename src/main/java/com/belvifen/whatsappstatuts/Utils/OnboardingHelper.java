/*
 * Holds static onboarding state and builds the app's full-screen dialogs in code: a tips dialog
 * when a scan finds nothing, a missing-folder dialog offering a mode switch, and a no-connection
 * dialog. check stores the current Activity and leaves onboarding mode. Callers then run
 * resetContentState before a scan and call notifyContentLoaded once per reporting fragment. After
 * two reports with a zero total, the tips dialog is posted unless the user opted out. A download
 * counter and that opt-out flag share one SharedPreferences file. Every dialog is built the same
 * way: a card from the public view builders, set in a translucent frame inside a full-screen
 * Dialog, coloured by colors().
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class OnboardingHelper {

    /**
     * Both stored values live in this file. Changing the file name or a key makes reads fall back
     * to 0 or false.
     */
    private static final String PREFS            = "onboarding_prefs_v3";
    private static final String KEY_DOWNLOADS    = "total_downloads";
    private static final String KEY_HIDE_TIPS    = "hide_return_tips";

    // Activity de référence — mis à jour à chaque appel de check()
    private static Activity sCurrentActivity = null;

    // État de collecte des résultats de scan
    private static volatile int sContentCount = 0;
    // On attend 2 rapports de fragments avant de décider
    private static volatile int sFragmentsReported = 0;

    // ─────────────────────────────────────────────────────────────────────────
    // POINT D'ENTRÉE
    // ─────────────────────────────────────────────────────────────────────────
    public static void check(Activity activity) {
        // A null or finishing Activity is ignored, and the previously stored Activity stays in
        // place.
        if (activity == null || activity.isFinishing()) return;

        // notifyContentLoaded later reads prefs and shows its dialog through this Activity, which
        // stays stored until the next check.
        sCurrentActivity = activity;

        Log.d("BLEM", "OnboardingHelper - check() appelé. Le Splash a tout géré, accès direct à l'app.");

        // Permettre à l'utilisateur d'interagir directement
        AppDialogManager.exitOnboardingMode();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CYCLE DE VIE DU SCAN — reset, record, logic décisionnelle
    // ─────────────────────────────────────────────────────────────────────────

    /** Réinitialise le compteur avant chaque nouveau lancement de scan. */
    public static void resetContentState() {
        // Must run before each scan. notifyContentLoaded clears only the report count, never the
        // total, so without this an empty rescan after a non-empty one still sees the old total
        // and shows no tips.
        sContentCount         = 0;
        sFragmentsReported    = 0;
    }

    /**
     * Enregistre le résultat d'un fragment.
     * Quand deux fragments ont répondu et que tout est vide, affiche les conseils.
     */
    public static void notifyContentLoaded(int count) {
        sContentCount += count;
        sFragmentsReported++;
        Log.d("BLEM", "OnboardingHelper - notifyContentLoaded : " + count + " items. (Fragments ayant répondu : " + sFragmentsReported + ")");

        // The decision waits for two reports: 0 then 0 gives total 0 and the tips; 0 then 3 gives
        // 3 and no dialog. While no Activity is stored, reports keep counting and the decision is
        // deferred to the next report.
        if (sFragmentsReported >= 2 && sCurrentActivity != null) {
            // Totalement vide
            if (sContentCount == 0) {
                Log.d("BLEM", "OnboardingHelper - Résultat final: VIDE (0 statuts). Déclenchement des Conseils.");
                boolean hideTips = sCurrentActivity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                        .getBoolean(KEY_HIDE_TIPS, false);
                
                if (!hideTips) {
                    // After 800 ms, the tips dialog is routed through AppDialogManager.show. Both
                    // lambdas read sCurrentActivity when they run, so the dialog goes to whichever
                    // Activity is current at that moment.
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                            AppDialogManager.show(sCurrentActivity, () -> showReturnTipsDialog(sCurrentActivity)), 800);
                } else {
                    Log.d("BLEM", "OnboardingHelper - ReturnTips ignoré (Masqué par l'utilisateur)");
                }
            } else {
                Log.d("BLEM", "OnboardingHelper - Résultat final: " + sContentCount + " statuts. Accès DIRECT sans interruption.");
            }
            
            // Reset pour les futurs rechargements
            sFragmentsReported = 0; 
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SETUP & RETURN TIPS
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * POPUP : Dossier vide, aucun statut trouvé.
     */
    private static void showReturnTipsDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        Log.d("BLEM", "OnboardingHelper - showReturnTipsDialog() affiché");

        // dp converts sizes to pixels. c holds the palette in the index order documented on
        // colors().
        float    dp      = dp(activity);
        boolean  dark    = isDark(activity);
        int[]    c       = colors(dark);

        Dialog   dialog  = fullscreenDialog(activity, dark);
        dialog.setCancelable(true);

        LinearLayout card = buildCard(activity, c[0], dp);
        card.addView(emoji(activity,   "💡", dp));
        card.addView(title(activity,   "Dossier vide", c[1], dp));
        card.addView(body(activity,
                "Il n'y a aucun statut pour le moment.\n\n"
                        + "• Allez regarder des statuts sur WhatsApp et revenez ici.\n\n"
                        + "• Si vous vous êtes trompé de version, vous pouvez changer de profil (Normal ↔ Business) depuis les paramètres de l'application.",
                c[2], dp));

        card.addView(space(activity, dp, 16));

        CheckBox cbHide = new CheckBox(activity);
        cbHide.setText("Ne plus afficher ce message");
        cbHide.setTextColor(c[2]);
        cbHide.setTextSize(13);
        LinearLayout.LayoutParams cbHideLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cbHideLp.bottomMargin = (int)(16 * dp);
        cbHide.setLayoutParams(cbHideLp);
        // Saved on every toggle, so unchecking again before closing brings the tips back.
        cbHide.setOnCheckedChangeListener((buttonView, isChecked) -> {
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .edit().putBoolean(KEY_HIDE_TIPS, isChecked).apply();
        });
        card.addView(cbHide);

        // 50dp tall. The button only dismisses and changes no state.
        card.addView(btn(activity, "Compris !", c[3], c[4], dp, (int) (50 * dp), v -> dialog.dismiss()));

        dialog.setContentView(wrap(activity, card, dp, dark));
        dialog.show();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // TELECHARGEMENTS
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * À appeler une fois par statut téléchargé avec succès.
     * Met le compteur en SharedPreferences.
     */
    public static void recordDownload(Context context) {
        if (context == null) return;
        // Read then write. apply() updates the in-memory prefs at once, so an immediate
        // getDownloadCount sees the new value.
        int count = context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .getInt(KEY_DOWNLOADS, 0);
        context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .edit().putInt(KEY_DOWNLOADS, count + 1).apply();
    }

    /** Retourne le nombre total de téléchargements cumulés. */
    public static int getDownloadCount(Context context) {
        // A null context reads as zero downloads.
        if (context == null) return 0;
        return context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .getInt(KEY_DOWNLOADS, 0);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PUBLIC STATIC — SHOW POPUPS
    // ─────────────────────────────────────────────────────────────────────────


    /**
     * POPUP : aucun dossier de statuts pour le WhatsApp courant.
     * Propose de passer à l'autre WhatsApp (Normal ↔ Business) ou de relancer la recherche.
     */
    public static void showWABusinessDialog(@NonNull Activity activity) {
        // Both tabs report the same missing folder: one dialog is enough. One left on a screen
        // that was since recreated doesn't count.
        if (activity.isFinishing() || (sFolderDialog != null && sFolderDialog.isShowing()
                && !sFolderDialog.getOwnerActivity().isDestroyed())) return;

        float   dp    = dp(activity);
        boolean dark  = isDark(activity);
        int[]   c     = colors(dark);
        // Business switches to Normal, and any other mode switches to Business.
        int     other = Common.MODE == Common.MODE_BUSINESS ? Common.MODE_NORMAL : Common.MODE_BUSINESS;

        Dialog dialog = fullscreenDialog(activity, dark);
        dialog.setCancelable(true);

        LinearLayout card = buildCard(activity, c[0], dp);
        card.addView(emoji(activity, "📂", dp));
        card.addView(title(activity, "Aucun statut trouvé", c[1], dp));
        card.addView(body(activity,
                "Le dossier des statuts " + Common.getModeLabel() + " est introuvable.\n\n"
                        + "Utilisez-vous " + Common.getModeLabelFor(other) + " ?",
                c[2], dp));
        card.addView(space(activity, dp, 8));
        // Dismisses, stores the other mode, then searches with that new mode.
        card.addView(btn(activity, "Passer à " + Common.getModeLabelFor(other), c[3], c[4], dp, (int) (52 * dp), v -> {
            dialog.dismiss();
            Common.setMode(activity, other);
            searchStatusFolder(activity);
        }));
        card.addView(space(activity, dp, 10));
        // Searches again without changing the mode.
        card.addView(btn(activity, "Rechercher le dossier", Color.parseColor("#334155"), c[2], dp, (int) (44 * dp), v -> {
            dialog.dismiss();
            searchStatusFolder(activity);
        }));

        dialog.setContentView(wrap(activity, card, dp, dark));
        // The owner Activity lets the duplicate guard at the top ignore a dialog left behind by a
        // destroyed screen.
        dialog.setOwnerActivity(activity);
        sFolderDialog = dialog;
        dialog.show();
    }

    /**
     * The last folder dialog shown. It is read only by the duplicate check in
     * showWABusinessDialog.
     */
    private static Dialog sFolderDialog = null;

    /** Looks for the status folder of the current mode; the picker is the host's. */
    private static void searchStatusFolder(Activity activity) {
        // Hosts that implement PickerLauncher get smartSearch. Any other host is recreated, which
        // reruns its normal startup.
        if (activity instanceof StatusLocator.PickerLauncher) {
            StatusLocator.smartSearch(activity, (StatusLocator.PickerLauncher) activity);
        } else {
            activity.recreate();
        }
    }

    /**
     * POPUP : Aucune connexion (version gratuite).
     * Le dialog se ferme quand on touche le bouton "Activer la connexion".
     */
    public static void showNoInternetDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        float   dp   = dp(activity);
        boolean dark = isDark(activity);
        int[]   c    = colors(dark);

        Dialog dialog = fullscreenDialog(activity, dark);
        dialog.setCancelable(true);

        LinearLayout card = buildCard(activity, c[0], dp);
        card.addView(emoji(activity,  "📶", dp));
        card.addView(title(activity,  "Connexion requise", c[1], dp));
        card.addView(body(activity,
                "La version gratuite nécessite une connexion internet. "
                        + "Activez le WiFi ou vos données mobiles pour continuer.",
                c[2], dp));
        card.addView(space(activity, dp, 8));
        // Dismisses first, then opens the system Wi-Fi settings.
        card.addView(btn(activity, "📡  Activer la connexion", c[3], c[4], dp, (int)(52*dp), v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }));
        card.addView(space(activity, dp, 10));
        card.addView(btn(activity, "Fermer", Color.parseColor("#334155"), c[2], dp, (int)(44*dp), v -> dialog.dismiss()));

        dialog.setContentView(wrap(activity, card, dp, dark));
        dialog.show();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // DIALOG HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    @NonNull
    public static Dialog fullscreenDialog(@NonNull Activity activity, boolean dark) {
        // Full-screen theme with a transparent window, so the tint of the frame from wrap() shows
        // through. Android 12+ adds a 22 px background blur with a light 0.35 dim; older versions
        // use a 0.8 dim instead.
        Dialog d = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Window w = d.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                w.setBackgroundBlurRadius(22);
                w.setDimAmount(0.35f);
            } else {
                w.setDimAmount(0.8f);
            }
        }
        return d;
    }

    @NonNull
    public static FrameLayout wrap(@NonNull Activity activity, @NonNull LinearLayout card, float dp, boolean dark) {
        FrameLayout fr = new FrameLayout(activity);
        // The frame fills the dialog with a translucent tint. The card is centred vertically with
        // 20dp side margins.
        fr.setBackgroundColor(Color.parseColor(dark ? "#B30F172A" : "#B3FFFFFF"));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.setMargins((int)(20*dp), 0, (int)(20*dp), 0);
        card.setLayoutParams(lp);
        fr.addView(card);
        return fr;
    }

    @NonNull
    public static LinearLayout buildCard(@NonNull Activity activity, int bg, float dp) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        // The top padding is 28dp against 24dp elsewhere, e.g. 84 px versus 72 px at density 3.
        card.setPadding(
                (int)(24*dp), (int)(28*dp),
                (int)(24*dp), (int)(24*dp)
        );
        GradientDrawable s = new GradientDrawable();
        s.setColor(bg);
        s.setCornerRadius((int)(24 * dp));
        card.setElevation(16 * dp);
        card.setBackground(s);
        return card;
    }

    /** Emoji centré au-dessus du titre. */
    @NonNull
    public static TextView emoji(@NonNull Activity activity, @NonNull String meow, float dp) {
        TextView tv = new TextView(activity);
        tv.setText(meow);
        // 40sp, centred across the full card width, with 14dp below it before the title.
        tv.setTextSize(40);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int)(14 * dp);
        tv.setLayoutParams(lp);
        return tv;
    }

    @NonNull
    public static TextView title(@NonNull Activity activity, @NonNull String t, int color, float dp) {
        TextView tv = new TextView(activity);
        tv.setText(t);
        tv.setTextSize(20);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        // Gravity already centres the text on older versions, so the alignment call is only made
        // on API 17+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int)(12 * dp);
        tv.setLayoutParams(lp);
        return tv;
    }

    @NonNull
    public static TextView body(@NonNull Activity activity, @NonNull String t, int color, float dp) {
        TextView tv = new TextView(activity);
        tv.setText(t);
        tv.setTextSize(14);
        // Adds 50% extra line height, which spaces out the multi-paragraph messages.
        tv.setLineSpacing(0, 1.5f);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int)(8 * dp);
        tv.setLayoutParams(lp);
        return tv;
    }

    @NonNull
    public static TextView btn(@NonNull Activity activity, @NonNull String label,
                                int bgColor, int textColor, float dp, int heightPx,
                                @NonNull View.OnClickListener listener) {
        TextView tv = new TextView(activity);
        tv.setText(label);
        tv.setTextSize(15);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER);
        GradientDrawable s = new GradientDrawable();
        s.setColor(bgColor);
        // The 28dp radius is more than half of the 44–52dp heights passed in this file, which
        // gives rounded ends.
        s.setCornerRadius((int)(28 * dp));
        tv.setBackground(s);
        // heightPx is already in pixels, unlike the other sizes here, so callers pass values like
        // (int)(52 * dp).
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, heightPx));
        // Marked clickable and focusable so the TextView acts as a button.
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setOnClickListener(listener);
        return tv;
    }

    /** Espace vertical fixe entre les éléments. */
    @NonNull
    public static View space(@NonNull Activity activity, float dp, int sizeDp) {
        Space sp = new Space(activity);
        // sizeDp is converted here: 16 at density 2.75 gives 44 px.
        sp.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int)(sizeDp * dp)));
        return sp;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // UTILITAIRES
    // ─────────────────────────────────────────────────────────────────────────

    private static boolean isDark(@NonNull Context ctx) {
        // Masks the night bits of uiMode from this context's configuration. Any other value,
        // including undefined, counts as light.
        return (ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    public static float dp(@NonNull Activity activity) {
        // Pixels per dp, e.g. 3.0 on a 480 dpi screen, used to scale every size above.
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Indices de couleurs retournés :
     * [0] card bg
     * [1] title
     * [2] body
     * [3] accent (button bg)
     * [4] text on accent
     */
    public static int[] colors(boolean dark) {
        // Returns a new array on each call, and all callers rely on this index order. The accent
        // [3] and on-accent [4] entries are the same in both themes.
        if (dark) {
            return new int[]{
                    Color.parseColor("#1E293B"),   // [0] card bg
                    Color.parseColor("#F1F5F9"),   // [1] title
                    Color.parseColor("#94A3B8"),   // [2] body
                    Color.parseColor("#14B8A6"),   // [3] accent
                    Color.parseColor("#0F172A")    // [4] on-accent
            };
        }
        return new int[]{
                Color.WHITE,                       // [0]
                Color.parseColor("#0F172A"),       // [1]
                Color.parseColor("#64748B"),       // [2]
                Color.parseColor("#14B8A6"),       // [3]
                Color.parseColor("#0F172A")        // [4]
        };
    }
}
