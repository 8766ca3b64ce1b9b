/*
 * Lets the user type a quote, shows it live on a preview card, switches the card's background
 * through a fixed list, and shares the card as a PNG image. The text watcher copies each edit into
 * the card's text view. The background button advances an index that wraps around the array. The
 * share button draws the card as it currently looks into a bitmap, saves it under the app's
 * external pictures directory, and sends it through a FileProvider content URI in a chooser. Any
 * failure while saving or sharing is shown in a toast.
 */
package com.belvifen.whatsappstatuts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public class QuoteGeneratorActivity extends AppCompatActivity {

    private FrameLayout cardPreview;
    private TextView tvQuoteText;
    private EditText etQuoteInput;
    private Button btnChangeBg, btnShareQuote;
    /**
     * Starts at 0, so the first click shows backgrounds[1]. With two entries, later clicks
     * alternate between index 0 and 1.
     */
    private int currentBgIndex = 0;
    
    // Ressources pour les fonds préchargés
    private final int[] backgrounds = {
        R.drawable.bg_quote_gradient,
        android.R.drawable.screen_background_dark
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_generator);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Générateur de Citations ✍️");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        cardPreview = findViewById(R.id.cardPreview);
        tvQuoteText = findViewById(R.id.tvQuoteText);
        etQuoteInput = findViewById(R.id.etQuoteInput);
        btnChangeBg = findViewById(R.id.btnChangeBg);
        btnShareQuote = findViewById(R.id.btnShareQuote);

        etQuoteInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows a placeholder instead, so the card is never blank, not even
                // after the user clears the text.
                if (s.toString().isEmpty()) {
                    tvQuoteText.setText("Écrivez votre citation ici...");
                } else {
                    tvQuoteText.setText(s.toString());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        btnChangeBg.setOnClickListener(v -> {
            // The modulo keeps the index inside the array: with length 2, index 1 becomes (1 + 1)
            // % 2 = 0.
            currentBgIndex = (currentBgIndex + 1) % backgrounds.length;
            cardPreview.setBackgroundResource(backgrounds[currentBgIndex]);
        });

        btnShareQuote.setOnClickListener(v -> generateAndShareImage());
    }

    private void generateAndShareImage() {
        // Enabling the cache and building it must happen before getDrawingCache, and the cache is
        // turned off again once the bitmap has been copied out of it.
        cardPreview.setDrawingCacheEnabled(true);
        cardPreview.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(cardPreview.getDrawingCache());
        cardPreview.setDrawingCacheEnabled(false);

        try {
            File cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MifiStatut_Quotes");
            if (!cachePath.exists()) cachePath.mkdirs();
            
            // The millisecond timestamp gives each export its own file name. Earlier exports are
            // not deleted.
            File file = new File(cachePath, "quote_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream stream = new FileOutputStream(file)) {   // closed on failure too
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
            }

            // The authority string must match a FileProvider declared for this package, or
            // getUriForFile throws and the catch shows a toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Créé avec MifiStatut WhatsApp !");
            // Limits the share targets to one fixed package instead of every app that accepts
            // images.
            shareIntent.setPackage("com.whatsapp");
            // Without this flag, the receiving app could not read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Partager la citation"));

        } catch (Exception e) {
            Toast.makeText(this, "Erreur lors de la génération : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
