/*
 * Shows what the Premium offer unlocks and activates a member code on this device. The screen is
 * built in code: a code field, a radio group whose buttons carry a mode constant as their tag, and
 * an activate button. Tapping the button sends the code, the chosen slot and this device's key and
 * info to SubscriptionValidator.connectDevice. The code is stored locally through
 * SubscriptionManager.activateVerified, and the pack details through DeviceHelper.savePackInfo,
 * only in the success callback. Both failure callbacks re-enable the button so the user can try
 * again.
 */
package com.belvifen.whatsappstatuts;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belvifen.whatsappstatuts.Utils.DeviceHelper;
import com.belvifen.whatsappstatuts.Utils.SubscriptionManager;
import com.belvifen.whatsappstatuts.Utils.SubscriptionValidator;

/**
 * Offre Premium : ce qu'elle débloque et la saisie du code membre. Le code n'est activé que si le
 * serveur accepte de connecter cet appareil à l'emplacement choisi.
 */
public class OffreActivity extends AppCompatActivity {

    /**
     * Kept as fields because activate() reads the code and slot and toggles the button long after
     * onCreate returns.
     */
    private EditText etCode;
    private RadioGroup rgSlot;
    private Button btnActivate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.offer_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Padding is given in dp and converted to pixels once, so the layout keeps the same
        // physical spacing at every screen density.
        int pad = dp(20);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView offer = new TextView(this);
        offer.setText("⭐ Premium\n\n"
                + "• Sélection multiple et partage groupé\n"
                + "• Bouton 🙈 et coffre des fichiers cachés\n"
                + "• Favoris par catégories\n"
                + "• Statuts conservés après 24 h et zone des expirés\n"
                + "• Téléchargements sans publicité\n\n"
                + "Vous avez un code membre ? Saisissez-le ci-dessous.");
        offer.setTextSize(15);
        offer.setPadding(0, 0, 0, dp(20));
        root.addView(offer);

        etCode = new EditText(this);
        etCode.setHint(R.string.settings_sub_code_hint);
        etCode.setSingleLine(true);
        root.addView(etCode);

        TextView slotLabel = new TextView(this);
        slotLabel.setText("Emplacement de cet appareil");
        slotLabel.setPadding(0, dp(16), 0, dp(4));
        root.addView(slotLabel);

        // The slot is the WhatsApp the code is used with on this device.
        rgSlot = new RadioGroup(this);
        // Each button's tag holds the SubscriptionManager mode that activate() sends as the slot;
        // the label is only what the user sees.
        rgSlot.addView(slot(SubscriptionManager.MODE_WA, "WhatsApp"));
        rgSlot.addView(slot(SubscriptionManager.MODE_WAB, "WhatsApp Business"));
        // Checking the first button up front means a slot is always selected, because the user
        // cannot uncheck a radio button. The lookup in activate() therefore never gets an empty
        // id.
        rgSlot.check(rgSlot.getChildAt(0).getId());
        root.addView(rgSlot);

        btnActivate = new Button(this);
        btnActivate.setText(R.string.settings_sub_validate);
        btnActivate.setAllCaps(false);
        btnActivate.setTextColor(Color.WHITE);
        btnActivate.setBackgroundColor(Color.parseColor("#14B8A6"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(24);
        root.addView(btnActivate, lp);
        btnActivate.setOnClickListener(v -> activate());

        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
    }

    private RadioButton slot(String mode, String label) {
        RadioButton rb = new RadioButton(this);
        // RadioGroup.check and getCheckedRadioButtonId work through view ids, so each code-built
        // button needs a generated, unique id.
        rb.setId(android.view.View.generateViewId());
        rb.setText(label);
        rb.setTag(mode);
        return rb;
    }

    private void activate() {
        // Surrounding spaces are trimmed, so a code typed as "  ABC " is sent as "ABC". A field
        // holding only spaces counts as empty and stops here with a toast.
        String code = etCode.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, R.string.settings_sub_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reads the mode tag of the checked button back from the view tree.
        String slot = (String) findViewById(rgSlot.getCheckedRadioButtonId()).getTag();
        // Disabling the button keeps a second tap from sending another request while this one is
        // pending. onError and onNetworkError turn it back on. After success it stays off until
        // the dialog closes the screen.
        btnActivate.setEnabled(false);
        SubscriptionValidator.connectDevice(this, code, slot,
                DeviceHelper.getDeviceKey(this), DeviceHelper.getDeviceInfo(this),
                new SubscriptionValidator.ConnectCallback() {
                    @Override
                    public void onSuccess(String pack, String packLabel, String slotLabel) {
                        // The code is saved as active only once the server has accepted this
                        // device for the slot.
                        SubscriptionManager.activateVerified(OffreActivity.this, code, slot);
                        DeviceHelper.savePackInfo(OffreActivity.this, pack, packLabel, slotLabel);
                        // The dialog cannot be cancelled, so the only way out is OK, which closes
                        // the offer screen.
                        new AlertDialog.Builder(OffreActivity.this)
                                .setTitle(R.string.settings_sub_activated_title)
                                .setMessage(getString(R.string.settings_sub_activated_msg) + "\n\n" + packLabel + " — " + slotLabel)
                                .setPositiveButton(R.string.ok, (d, w) -> finish())
                                .setCancelable(false)
                                .show();
                    }

                    @Override
                    public void onError(String message) {
                        // A refused code shows the server's own message for longer, so the user
                        // can read why.
                        btnActivate.setEnabled(true);
                        Toast.makeText(OffreActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNetworkError() {
                        btnActivate.setEnabled(true);
                        Toast.makeText(OffreActivity.this, "Serveur injoignable. Vérifiez la connexion.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Converts dp to pixels, truncating the result. For example, 20 dp at density 2.75 gives 55
     * px.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onSupportNavigateUp() { onBackPressed(); return true; }
}
