package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.File;

/**
 * RatingHelper — demande une note si l'utilisateur a effectué
 * au moins 200 téléchargements, avec 30 jours minimum entre chaque affichage.
 *
 * Activé uniquement après l'onboarding.
 */
public class RatingHelper {

    private static final String PREFS          = "rating_prefs_v_final";
    private static final String KEY_RATED      = "user_has_rated";
    private static final String KEY_LAST       = "last_shown_time";

    public static final int  MIN_DOWNLOADS     = 200;
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. This exceeds the int maximum (2,147,483,647),
     * so the leading 30L is required.
     */
    public static final long SHOW_INTERVAL     = 30L * 24 * 60 * 60 * 1000; // 30 jours

    // ── Point d'entrée principal ──────────────────────────────────────────
    public static void showIfEligible(Activity a) {
        Log.d("BLEM", "RatingHelper - Vérification de l'éligibilité...");
        // A finishing activity cannot host a dialog.
        if (a == null || a.isFinishing()) return;

        // Verrou anti-clean install : ne se déclenche pas si l'application vient d'être installée/réinitialisée
        try {
            // Android's auto backup excludes the no-backup directory. After a reinstall the lock
            // is absent even if the preferences were restored.
            java.io.File noBackupDir = a.getNoBackupFilesDir();
            if (!noBackupDir.exists()) noBackupDir.mkdirs(); // Crée le dossier s'il manque (rare)
            
            java.io.File lock = new java.io.File(noBackupDir, "rating_lock_secure_v1");
            
            // The first call only creates the lock and returns. The earliest possible prompt is on
            // a later call at least 24 h afterwards.
            if (!lock.exists()) {
                // C'est la toute première fois qu'on arrive ici (première installation ou premier clean)
                try { lock.createNewFile(); } catch (Exception ignored) {}
                Log.d("BLEM", "RatingHelper - Nouveau verrou créé ! Blocage forcé pour 24h.");
                return; // ON ANNULE TOUT. LA NOTE N'EST PAS DEMANDÉE ICI !
            } else {
                // Le verrou existe déjà. On vérifie son âge depuis la création.
                long createdAt = lock.lastModified();
                // 24 heures = 86400000 ms
                if (System.currentTimeMillis() - createdAt < 86400000L) {
                    Log.d("BLEM", "RatingHelper - Annulé : L'application a été installée/réinitialisée il y a moins de 24h.");
                    return; // ANNULE ! C'EST UNE INSTALLATION FRAÎCHE.
                }
            }
        } catch (Exception e) {
            // Sécurité : si Android bloque l'écriture, on laisse passer
            Log.e("BLEM", "Erreur avec le verrou anti-backup", e);
        }

        // Ne pas afficher si onboarding en cours ou si un dialog est affiché
        if (AppDialogManager.isOnboardingMode()) {
             Log.d("BLEM", "RatingHelper - Annulé : Onboarding en cours");
             return;
        }
        if (AppDialogManager.isDialogShowing()) {
             Log.d("BLEM", "RatingHelper - Annulé : Un autre dialog est déjà affiché");
             return;
        }

        // KEY_RATED is set only by the "Noter" button.
        SharedPreferences prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Déjà noté → ne plus jamais demander
        if (prefs.getBoolean(KEY_RATED, false)) {
             Log.d("BLEM", "RatingHelper - Annulé : L'utilisateur a déjà noté");
             return;
        }

        // Vérifier le seuil de téléchargements
        int downloads = OnboardingHelper.getDownloadCount(a);
        if (downloads < MIN_DOWNLOADS) {
             Log.d("BLEM", "RatingHelper - Annulé : Téléchargements insuffisants (" + downloads + "/" + MIN_DOWNLOADS + ")");
             return;
        }

        // Vérifier l'intervalle de 30 jours
        long lastShown = prefs.getLong(KEY_LAST, 0);
        // A value of 0 means never shown. If the clock moves backwards the difference becomes
        // negative, which still counts as too soon.
        if (lastShown > 0 && (System.currentTimeMillis() - lastShown) < SHOW_INTERVAL) {
             Log.d("BLEM", "RatingHelper - Annulé : Délai de 30 jours non écoulé");
             return;
        }

        Log.d("BLEM", "RatingHelper - Éligible ! Affichage du dialogue de notation.");
        // The timestamp is saved before the dialog appears. Dismissing it or pressing "Plus tard"
        // still starts the 30-day wait.
        prefs.edit().putLong(KEY_LAST, System.currentTimeMillis()).apply();
        AppDialogManager.show(a, () -> showRatingDialog(a));
    }

    public static void showIfEligible(Context ctx) {
        // Non-activity contexts are ignored silently.
        if (ctx instanceof Activity) showIfEligible((Activity) ctx);
    }

    /**
     * Kept as a no-op for existing callers.
     */
    public static void incrementLaunchCount(Context ctx) {
        // Plus utilisé
    }

    // ── Dialog UI ─────────────────────────────────────────────────────────
    private static void showRatingDialog(Activity a) {
        Log.d("BLEM", "RatingHelper - showRatingDialog() affiché à l'écran");
        float dp   = OnboardingHelper.dp(a);
        boolean dk = (a.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int[] C    = OnboardingHelper.colors(dk);
        int AMBER  = Color.parseColor("#F59E0B");

        Dialog d = OnboardingHelper.fullscreenDialog(a, dk);
        // Back or an outside tap closes it like "Plus tard", leaving KEY_RATED unset.
        d.setCancelable(true);

        LinearLayout card = OnboardingHelper.buildCard(a, C[0], dp);

        // Icône étoile
        card.addView(OnboardingHelper.emoji(a, "⭐", dp));
        card.addView(OnboardingHelper.title(a, "Vous aimez MifiStatut ?", C[1], dp));
        card.addView(OnboardingHelper.body(a,
            "Votre avis nous aide à améliorer l'application.\nCela ne prend que quelques secondes !",
            C[2], dp));

        card.addView(OnboardingHelper.space(a, dp, 20));

        // Bouton principal : Noter maintenant
        card.addView(OnboardingHelper.btn(a, "⭐  Noter l'application", AMBER, Color.parseColor("#0F172A"), dp, (int)(54f*dp), v -> {
            // The flag is written before leaving, so the prompt never returns even if opening the
            // store fails.
            a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_RATED, true).apply();
            d.dismiss();
            // The market: scheme needs a store app. Without one, startActivity throws and the web
            // page is opened instead.
            try { a.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + a.getPackageName()))); }
            catch (Exception e) { a.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + a.getPackageName()))); }
        }));

        card.addView(OnboardingHelper.space(a, dp, 10));

        // Bouton secondaire : Pas maintenant
        card.addView(OnboardingHelper.btn(a, "Plus tard", Color.parseColor("#334155"), C[2], dp, (int)(46f*dp), v -> {
            d.dismiss();
        }));

        d.setContentView(OnboardingHelper.wrap(a, card, dp, dk));
        d.show();
    }
}
