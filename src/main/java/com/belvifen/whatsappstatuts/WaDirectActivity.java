/*
 * Builds, in code, a form for a country code and a phone number and opens a wa.me chat link for
 * them, aimed at WhatsApp or WhatsApp Business. Both buttons share openWhatsApp, which reads the
 * two fields created by buildLayout and keeps only their digits. When isAppInstalled finds the
 * chosen app, the intent is pinned to that package. The action bar's up arrow acts as back.
 */
package com.belvifen.whatsappstatuts;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class WaDirectActivity extends AppCompatActivity {

    /**
     * Created in buildLayout and read in openWhatsApp, so the layout must be set up before either
     * button can act.
     */
    private EditText etNumber, etCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("WhatsApp Direct");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(buildLayout());
    }

    private ScrollView buildLayout() {
        int pad = dp(20);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        // Titre
        TextView title = new TextView(this);
        title.setText("Envoyer un message sans enregistrer le contact");
        title.setTextSize(16f);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(24));
        root.addView(title);

        // Indicatif pays
        TextView tvCountry = new TextView(this);
        tvCountry.setText("Indicatif pays (ex: 33 pour France, 1 pour USA, 32 pour Belgique)");
        tvCountry.setTextSize(13f);
        root.addView(tvCountry);

        etCountryCode = new EditText(this);
        etCountryCode.setHint("+33");
        etCountryCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etCountryCode.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Prefilled with 33 on a number keyboard; the "+33" hint shows only if the user clears the
        // field.
        etCountryCode.setText("33");
        LinearLayout.LayoutParams lpCountry = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpCountry.bottomMargin = dp(16);
        etCountryCode.setLayoutParams(lpCountry);
        root.addView(etCountryCode);

        // Numéro
        TextView tvNumber = new TextView(this);
        tvNumber.setText("Numéro de téléphone (sans le 0 initial)");
        tvNumber.setTextSize(13f);
        root.addView(tvNumber);

        etNumber = new EditText(this);
        etNumber.setHint("6 12 34 56 78");
        etNumber.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        etNumber.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpNumber.bottomMargin = dp(24);
        etNumber.setLayoutParams(lpNumber);
        root.addView(etNumber);

        // Bouton WhatsApp
        Button btnWa = makeButton("💬  Ouvrir dans WhatsApp", "#25D366");
        btnWa.setOnClickListener(v -> openWhatsApp(false));
        root.addView(btnWa);

        // Bouton WhatsApp Business
        Button btnWaBus = makeButton("💼  Ouvrir dans WhatsApp Business", "#075E54");
        LinearLayout.LayoutParams lpBus = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBus.topMargin = dp(12);
        btnWaBus.setLayoutParams(lpBus);
        btnWaBus.setOnClickListener(v -> openWhatsApp(true));
        root.addView(btnWaBus);

        // Note
        TextView note = new TextView(this);
        // The example matches what openWhatsApp does: the two digit strings are joined with
        // nothing in between.
        note.setText("\n💡 Exemple : indicatif 33 + numéro 612345678\n→ ouvre une conv WA avec +33612345678");
        note.setTextSize(12f);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(24), 0, 0);
        note.setTextColor(0xFF888888);
        root.addView(note);

        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        return sv;
    }

    private void openWhatsApp(boolean business) {
        String indicatif = etCountryCode.getText().toString().trim().replaceAll("[^0-9]", "");
        String numero    = etNumber.getText().toString().trim().replaceAll("[^0-9]", "");

        // A field holding only spaces or symbols is empty after stripping and is refused here.
        if (TextUtils.isEmpty(indicatif) || TextUtils.isEmpty(numero)) {
            Toast.makeText(this, "Remplis l'indicatif et le numéro", Toast.LENGTH_SHORT).show();
            return;
        }

        String phone = indicatif + numero;
        String url   = "https://wa.me/" + phone;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            String pkg = business ? "com.whatsapp.w4b" : "com.whatsapp";
            // When the package is not found the intent stays unpinned, so any app handling the
            // link, such as a browser, may open it. The catch fires only when starting the
            // activity throws, for instance when nothing can handle it.
            if (isAppInstalled(pkg)) intent.setPackage(pkg);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp n'est pas installé sur ce téléphone", Toast.LENGTH_LONG).show();
        }
    }

    private boolean isAppInstalled(String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and any
            // exception here counts as not installed.
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Button makeButton(String text, String hexColor) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(Color.WHITE);
        btn.setBackgroundColor(Color.parseColor(hexColor));
        // Full-width by default. btnWaBus replaces these params to add its top margin, while btnWa
        // keeps them.
        btn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return btn;
    }

    private int dp(int dp) {
        // dp to pixels, truncated toward zero: at density 3, dp(20) gives 60.
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The up arrow enabled in onCreate behaves like the back button and reports the event as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() { onBackPressed(); return true; }
}
