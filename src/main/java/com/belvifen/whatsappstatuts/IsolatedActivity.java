/*
 * Hosts a single feature screen chosen by the "fragment_key" extra, inside a container built in
 * code instead of from an XML layout. The background follows day or night mode, and the up button
 * finishes the activity. A missing or unknown key leaves an empty container and a blank title.
 */
package com.belvifen.whatsappstatuts;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belvifen.whatsappstatuts.Fragments.AudioFusionFragment;
import com.belvifen.whatsappstatuts.Fragments.ExpiredStatusFragment;
import com.belvifen.whatsappstatuts.Fragments.FavoritesFragment;
import com.belvifen.whatsappstatuts.Fragments.HiddenFilesFragment;
import com.belvifen.whatsappstatuts.Fragments.StatusStudioFragment;
import com.belvifen.whatsappstatuts.Fragments.VideoMagicFusionFragment;
import com.belvifen.whatsappstatuts.Utils.Common;

/**
 * Activité autonome qui affiche un fragment choisi par la clé "fragment_key",
 * avec sa propre ActionBar et un bouton retour.
 */
public class IsolatedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applique le mode d'affichage enregistré
        Common.loadMode(this);

        // Container pour les fragments
        FrameLayout v = new FrameLayout(this);
        // There is no XML layout, so the container needs an id for the fragment transaction to
        // target. It is fixed, so a fragment restored after recreation finds it again.
        v.setId(R.id.isolated_container);
        // Uses a dark color when the configuration's night bit is UI_MODE_NIGHT_YES and a light
        // color otherwise, so it follows the mode applied just above.
        int bg = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ? Color.parseColor("#0F172A") : Color.parseColor("#F1F5F9");
        v.setBackgroundColor(bg);
        setContentView(v);

        String key = getIntent().getStringExtra("fragment_key");
        Fragment f = null;
        String title = "";

        // A null key is mapped to "" because switching on a null String throws; an unmatched key
        // leaves f null and the title empty.
        switch (key != null ? key : "") {
            case "fichiers_caches":
                title = "🔒 Fichiers cachés";
                f     = new HiddenFilesFragment();
                break;
            case "studio_statut":
                title = "🎨 Studio Statut";
                f     = new StatusStudioFragment();
                break;
            case "video_magique_fusion":
                title = "🎬 Vidéo+";
                f     = new VideoMagicFusionFragment();
                break;
            case "audio_fusion":
                title = "🎵 Audio Fusion";
                f     = new AudioFusionFragment();
                break;
            case "favoris":
                title = "⭐ Favoris";
                f     = new FavoritesFragment();
                break;
            case "zone_expires":
                title = "⏱ Zone des Expirés";
                f     = new ExpiredStatusFragment();
                break;
        }

        // ✅ ActionBar avec bouton retour
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only on first creation: after recreation the fragment manager restores the earlier
        // fragment into the same container id, and committing again would add a second copy.
        if (f != null && savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(v.getId(), f)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this activity instead of navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
