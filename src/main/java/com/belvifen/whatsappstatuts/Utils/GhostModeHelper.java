package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvifen.whatsappstatuts.GhostViewerActivity;
import com.belvifen.whatsappstatuts.Models.Status;

/**
 * ============================================================
 * GhostModeHelper.java
 * ============================================================
 *
 * BUT :
 *   Centraliser la logique du mode Ghost Viewer et le badge
 *   associé.
 * ============================================================
 */
public final class GhostModeHelper {

    /**
     * Same preferences file as FavoriteFabHelper, so both flags are stored side by side.
     */
    private static final String PREFS_NAME       = "wa_statut_prefs";
    private static final String PREF_GHOST_MODE  = "ghost_mode";

    private GhostModeHelper() {}

    // ─────────────────────────────────────────────────────────
    // LANCEMENT DU MODE GHOST
    // ─────────────────────────────────────────────────────────

    /**
     * Lance {@link GhostViewerActivity} pour afficher {@code status}.
     *
     * @param context  Contexte de lancement.
     * @param status   Statut à révéler.
     * @param isVideo  {@code true} si le statut est une vidéo.
     */
    public static void launch(Context context,
                              Status status,
                              boolean isVideo) {
        // A null context or status makes this a no-op.
        if (context == null || status == null) return;
        String filePath;
        try {
            // "file_path" holds either a content URI string or an absolute path, and the viewer
            // has to accept both forms. Any failure while resolving the path cancels the launch
            // silently.
            if (status.isApi30() && status.getDocumentFile() != null) {
                filePath = status.getDocumentFile().getUri().toString();
            } else {
                filePath = status.getFile().getAbsolutePath();
            }
        } catch (Exception ignored) {
            return;
        }

        Intent intent = new Intent(context, GhostViewerActivity.class);
        intent.putExtra("file_path", filePath);
        intent.putExtra("is_video",  isVideo);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ─────────────────────────────────────────────────────────
    // BADGE GHOST SUR UN ITEM
    // ─────────────────────────────────────────────────────────

    /**
     * Ajoute, met à jour ou retire le badge "👻" sur {@code rootView}.
     *
     * Le badge est affiché seulement si le statut n'a pas été ouvert,
     * n'est pas supprimé, est éligible et que le mode ghost est activé.
     *
     * La préférence est relue depuis les SharedPreferences à chaque appel.
     *
     * @param rootView     View racine à laquelle accrocher le badge (doit être ViewGroup).
     * @param context      Contexte pour lire les préférences.
     * @param isViewed     Ce statut a-t-il été ouvert par l'utilisateur ?
     * @param isDeleted    Ce statut a-t-il été supprimé ?
     * @param isEligible   Ce statut est-il viéwable en mode ghost ?
     */
    public static void updateGhostBadge(View rootView,
                                        Context context,
                                        boolean isViewed,
                                        boolean isDeleted,
                                        boolean isEligible) {
        if (!(rootView instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) rootView;
        // The tag lookup lets recycled item views reuse their badge instead of stacking a new one
        // on each bind.
        View existingBadge = vg.findViewWithTag("ghost_badge");

        // ── Condition d'affichage ──────────────────────────────
        boolean show = !isViewed
                && !isDeleted
                && isEligible
                && isEnabled(context);

        if (show) {
            if (existingBadge != null) {
                existingBadge.setVisibility(View.VISIBLE);
            } else {
                // ── Création unique du badge ───────────────
                float density = context.getResources().getDisplayMetrics().density;
                int dp4 = (int)(4 * density);
                int dp8 = (int)(8 * density);

                TextView badge = new TextView(context);
                badge.setTag("ghost_badge");
                badge.setText("👻");
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                // The horizontal padding is in dp, but the vertical value 2 is in raw pixels.
                badge.setPadding(dp4, 2, dp4, 2);

                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0x99000000);   // fond noir semi-transparent
                bg.setCornerRadius(dp8);
                badge.setBackground(bg);

                badge.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                badge.setTranslationX(dp8);
                badge.setTranslationY(dp8);
                badge.setElevation(6 * density);

                vg.addView(badge);
                // Drawn above siblings that were added before the badge.
                badge.bringToFront();
            }
        } else {
            // ── Cacher sans détruire (évite la recréation) ─
            if (existingBadge != null) {
                // Hidden rather than removed so the next bind can show it again without rebuilding
                // it.
                existingBadge.setVisibility(View.GONE);
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // UTILITAIRE : lecture de la préférence
    // ─────────────────────────────────────────────────────────

    /**
     * Retourne {@code true} si le mode Ghost Viewer est activé
     * (activé par défaut, y compris sans contexte).
     */
    public static boolean isEnabled(Context context) {
        // Defaults to enabled, even with no context, while FavoriteFabHelper's flag defaults to
        // disabled.
        if (context == null) return true;
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_GHOST_MODE, true);
    }
}
