/*
 * Shows a one-time bottom sheet, built entirely in code, that explains the badges on expired
 * statuses; one button opens SettingsActivity and the other closes the sheet. maybeShow checks the
 * expiry settings and a stored flag, and records that flag before showing the sheet. A static flag
 * makes a second call during display do nothing. button and dp are local helpers for the two
 * styled buttons and for dp-to-pixel sizes.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belvifen.whatsappstatuts.R;
import com.belvifen.whatsappstatuts.SettingsActivity;

/**
 * Sheet d'information sur les statuts WhatsApp expirés (> 24 h), affichée
 * une seule fois. Elle explique le badge de durée et propose (si pas déjà
 * activée) la section dédiée aux expirés.
 */
public final class ExpiredHintDialog {

    private static final String KEY_SHOWN = "expired_hint_shown";
    /**
     * True from the moment the sheet is shown until the dismiss listener clears it; unlike
     * KEY_SHOWN, it lives only in memory.
     */
    private static boolean showing = false;

    private ExpiredHintDialog() {}

    public static void maybeShow(Activity activity) {
        if (activity == null || activity.isFinishing() || showing) return;
        // The sheet is shown only when expiry handling is on and the dedicated expired section is
        // off, since the sheet suggests turning that section on.
        if (!ExpirySettings.isExpireOn(activity)) return;
        if (ExpirySettings.isZoneOn(activity)) return;

        SharedPreferences prefs = ExpirySettings.prefs(activity);
        if (prefs.getBoolean(KEY_SHOWN, false)) return;

        // On mémorise immédiatement pour ne jamais réafficher
        prefs.edit().putBoolean(KEY_SHOWN, true).commit();
        showing = true;

        float d = activity.getResources().getDisplayMetrics().density;
        int cTeal = ContextCompat.getColor(activity, R.color.brand_teal);
        int cMain = ContextCompat.getColor(activity, R.color.text_main);
        int cMuted = ContextCompat.getColor(activity, R.color.text_muted);

        BottomSheetDialog sheet = new BottomSheetDialog(activity, R.style.BottomSheetTheme);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20, d), dp(24, d), dp(20, d), dp(24, d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ContextCompat.getColor(activity, R.color.bg_card));
        // Eight values, two per corner, in top-left, top-right, bottom-right, bottom-left order.
        // The top corners are rounded by 32 dp and the bottom corners stay square.
        bg.setCornerRadii(new float[]{dp(32, d), dp(32, d), dp(32, d), dp(32, d), 0, 0, 0, 0});
        root.setBackground(bg);

        TextView title = new TextView(activity);
        title.setText("⏱ Vos premiers statuts expirés");
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(cTeal);
        title.setPadding(0, 0, 0, dp(12, d));
        root.addView(title);

        TextView body = new TextView(activity);
        body.setText("Certains statuts ont dépassé les 24 h de WhatsApp. Ils restent visibles ici, avec un badge indiquant le temps avant leur disparition.\n\n"
                + "Pour garder vos galeries légères, vous pouvez les basculer vers une section dédiée : activez « Isoler les expirés » dans les Paramètres.");
        body.setTextSize(15);
        body.setTextColor(cMain);
        body.setLineSpacing(0, 1.3f);
        body.setPadding(0, 0, 0, dp(24, d));
        root.addView(body);

        TextView openSettings = button(activity, "Ouvrir les paramètres", cTeal,
                Color.parseColor("#0F172A"), d);
        openSettings.setOnClickListener(v -> {
            // The sheet is dismissed before the activity starts, and the dismiss listener also
            // clears the showing flag.
            sheet.dismiss();
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        });
        root.addView(openSettings);

        TextView close = button(activity, "Fermer", Color.parseColor("#334155"), cMuted, d);
        ((LinearLayout.LayoutParams) close.getLayoutParams()).topMargin = dp(8, d);
        close.setOnClickListener(v -> sheet.dismiss());
        root.addView(close);

        // Fires on every dismissal, whether by a button or by swipe or back, so later calls are
        // not blocked.
        sheet.setOnDismissListener(dialog -> showing = false);
        sheet.setContentView(root);
        sheet.show();
    }

    private static TextView button(Activity a, String text, int bg, int fg, float d) {
        TextView button = new TextView(a);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(15);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(fg);
        button.setPadding(0, dp(16, d), 0, dp(16, d));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bg);
        shape.setCornerRadius(dp(16, d));
        button.setBackground(shape);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with a height set by the text
        // plus 16 dp of padding above and below.
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    /**
     * Truncates toward zero: 20 dp at density 2.75 gives 55 px, and 12 dp at 1.5 gives 18 px.
     */
    private static int dp(int v, float d) { return (int)(v * d); }
}
