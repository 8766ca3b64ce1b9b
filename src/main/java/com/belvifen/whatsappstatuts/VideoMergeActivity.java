/*
 * Builds a screen in code for choosing one or two videos, an output quality or audio-only mode, a
 * transition and a watermark flag, then passes them to VideoProcessor.mergeVideoParts. Each picked
 * video is copied through the content resolver into the cache directory on a worker thread. The
 * copy's path is kept in videoPath1 or videoPath2, which startProcessing reads. The radio buttons'
 * ids double as the numeric option codes passed on, so the ids set in onCreate and the check in
 * startProcessing must agree. Progress and the final result come back through a callback and are
 * posted to the UI thread to update a modal dialog.
 */
package com.belvifen.whatsappstatuts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belvifen.whatsappstatuts.Utils.VideoProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class VideoMergeActivity extends AppCompatActivity {

    /**
     * Cache-file paths of the copied picks, null until onActivityResult stores a successful copy.
     * startProcessing refuses to run while videoPath1 is null. videoPath2 may stay null, in which
     * case only one video is passed on.
     */
    private String videoPath1 = null;
    private String videoPath2 = null;

    private TextView tvFile1, tvFile2;
    private RadioGroup rgTransition, rgQuality;
    private CheckBox chkWatermark;

    /**
     * Request codes that tell onActivityResult which slot a picked document fills.
     */
    private static final int REQ_PICK_VIDEO_1 = 101;
    private static final int REQ_PICK_VIDEO_2 = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Fusion & Traitement Vidéo");
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));

        // ── Sélection Vidéo 1 ──
        root.addView(sectionTitle("1️⃣ Vidéo A (Début de la story)"));
        tvFile1 = new TextView(this);
        tvFile1.setText("Aucune vidéo sélectionnée");
        root.addView(tvFile1);

        Button btn1 = makeButton("Choisir la vidéo 1", "#1565C0");
        btn1.setOnClickListener(v -> pickVideo(REQ_PICK_VIDEO_1));
        root.addView(btn1);

        // ── Sélection Vidéo 2 ──
        root.addView(sectionTitle("2️⃣ Vidéo B (Fin de la story)"));
        tvFile2 = new TextView(this);
        tvFile2.setText("Aucune vidéo sélectionnée (Optionnel)");
        root.addView(tvFile2);

        Button btn2 = makeButton("Choisir la vidéo 2", "#1565C0");
        btn2.setOnClickListener(v -> pickVideo(REQ_PICK_VIDEO_2));
        root.addView(btn2);

        // ── Options de Qualité ──
        root.addView(sectionTitle("⚙️ Qualité de sortie"));
        rgQuality = new RadioGroup(this);
        rgQuality.setOrientation(RadioGroup.VERTICAL);

        RadioButton opt480p = new RadioButton(this);
        opt480p.setText("Basse Qualité (Idéal WhatsApp, Rapide, ~480p)");
        // The id is the quality code handed to the processor: 0 to 2 choose a video size, and 3
        // makes startProcessing name the output with .m4a.
        opt480p.setId(0);
        opt480p.setChecked(true);
        rgQuality.addView(opt480p);

        RadioButton opt720p = new RadioButton(this);
        opt720p.setText("Moyenne Qualité (Équilibré, ~720p)");
        opt720p.setId(1);
        rgQuality.addView(opt720p);

        RadioButton opt1080p = new RadioButton(this);
        opt1080p.setText("Haute Qualité (Lourd, Original)");
        opt1080p.setId(2);
        rgQuality.addView(opt1080p);

        RadioButton optAudio = new RadioButton(this);
        optAudio.setText("Convertir en Audio Seulement (Format M4A/MP3)");
        optAudio.setId(3);
        rgQuality.addView(optAudio);

        root.addView(rgQuality);

        // ── Transitions ──
        root.addView(sectionTitle("✨ Effet de Transition"));
        rgTransition = new RadioGroup(this);
        rgTransition.setOrientation(RadioGroup.VERTICAL);

        RadioButton optNone = new RadioButton(this);
        optNone.setText("Aucune (Coupure nette)");
        // The id is the transition code read through getCheckedRadioButtonId: 0 for a plain cut, 1
        // for the flash.
        optNone.setId(0);
        optNone.setChecked(true);
        rgTransition.addView(optNone);

        RadioButton optFlash = new RadioButton(this);
        optFlash.setText("Lueur (Flash lumineux cinématique)");
        optFlash.setId(1);
        rgTransition.addView(optFlash);

        root.addView(rgTransition);

        // ── Watermark ──
        root.addView(sectionTitle("🎨 Options visuelles"));
        chkWatermark = new CheckBox(this);
        chkWatermark.setText("Incruster le logo MifiStatut par défaut");
        chkWatermark.setChecked(true);
        root.addView(chkWatermark);

        // ── Bouton Lancer ──
        Button btnLaunch = makeButton("🚀 Lancer la Création", "#0D47A1");
        LinearLayout.LayoutParams lpLaunch = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLaunch.topMargin = dp(24);
        btnLaunch.setLayoutParams(lpLaunch);
        btnLaunch.setOnClickListener(v -> startProcessing());
        root.addView(btnLaunch);

        setContentView(root);
    }

    private void pickVideo(int requestCode) {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE lists only documents that can be opened as a
        // stream, which copyUriToFile relies on.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // Any code other than REQ_PICK_VIDEO_1 writes video_b.mp4, and picking the same slot
            // again overwrites the same cache file.
            String destName = (requestCode == REQ_PICK_VIDEO_1) ? "video_a.mp4" : "video_b.mp4";
            // A video can weigh hundreds of megabytes, so it is copied off the main thread.
            new Thread(() -> {
                String savedPath = copyUriToFile(uri, destName);
                // Fields and views are touched only back on the UI thread. A failed copy shows a
                // toast and leaves that slot's previous path unchanged.
                runOnUiThread(() -> {
                    if (savedPath == null) {
                        Toast.makeText(this, "❌ Impossible de lire cette vidéo", Toast.LENGTH_LONG).show();
                    } else if (requestCode == REQ_PICK_VIDEO_1) {
                        videoPath1 = savedPath;
                        tvFile1.setText("✅ Vidéo 1 sélectionnée");
                        tvFile1.setTextColor(android.graphics.Color.parseColor("#2E7D32"));
                    } else if (requestCode == REQ_PICK_VIDEO_2) {
                        videoPath2 = savedPath;
                        tvFile2.setText("✅ Vidéo 2 sélectionnée");
                        tvFile2.setTextColor(android.graphics.Color.parseColor("#2E7D32"));
                    }
                });
            }).start();
        }
    }

    private String copyUriToFile(Uri uri, String fileName) {
        try {
            // Copies the document into a cache file so later processing gets a plain filesystem
            // path. Any failure ends in the catch and returns null, including a null stream from
            // the resolver, which makes read throw.
            File outFile = new File(getCacheDir(), fileName);
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            }
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private void startProcessing() {
        if (videoPath1 == null) {
            Toast.makeText(this, "Veuillez sélectionner au moins la première vidéo (1️⃣)", Toast.LENGTH_LONG).show();
            return;
        }

        // Dossier d'export dans le répertoire Movies propre à l'application
        File moviesDir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "MifiStatut_Export");
        if (!moviesDir.exists()) moviesDir.mkdirs();

        // The checked id is the quality code set in onCreate: id 3 gives an .m4a name, every other
        // id gives .mp4.
        int qualityId = rgQuality.getCheckedRadioButtonId();
        String extension = (qualityId == 3) ? ".m4a" : ".mp4";
        // The current time in milliseconds makes each export's name distinct, so earlier exports
        // in the folder are not overwritten.
        String outputPath = new File(moviesDir, "mifistatut_final_" + System.currentTimeMillis() + extension).getAbsolutePath();

        showProgressDialog(outputPath, rgTransition.getCheckedRadioButtonId(), qualityId, chkWatermark.isChecked());
    }

    private void showProgressDialog(String finalOutputPath, int transitionId, int qualityId, boolean watermarkEnabled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Création en cours... ⏳");

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(dp(20), dp(20), dp(20), dp(20));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        dialogLayout.addView(progressBar);

        TextView tvProgress = new TextView(this);
        tvProgress.setText("Initialisation...");
        tvProgress.setPadding(0, dp(10), 0, 0);
        dialogLayout.addView(tvProgress);

        builder.setView(dialogLayout);
        // Back presses and outside taps leave the dialog open. Only the positive button closes it,
        // and nothing here stops the processing when that happens.
        builder.setCancelable(false);
        builder.setPositiveButton("Continuer en arrière-plan", (dialog, which) -> {
            Toast.makeText(this, "Le traitement continue en arrière-plan. Vous serez notifié à la fin.", Toast.LENGTH_LONG).show();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Path of a fixed cache file, the same on every run.
        String tempMergePath = new File(getCacheDir(), "merged_temp.mp4").getAbsolutePath();

        // Every callback hops to the UI thread through runOnUiThread before touching views, so the
        // processor may call them from a worker thread.
        VideoProcessor.mergeVideoParts(this, videoPath1, videoPath2, transitionId, qualityId, watermarkEnabled, finalOutputPath, new VideoProcessor.ProcessingCallback() {
            @Override
            public void onProgress(int progress, String message) {
                runOnUiThread(() -> {
                    progressBar.setProgress(progress);
                    // For example, progress 40 with message m shows "40% terminé." and m on the
                    // next line.
                    tvProgress.setText(progress + "% terminé.\n" + message);
                });
            }

            @Override
            public void onSuccess(String outputPath) {
                runOnUiThread(() -> {
                    // The dialog may already be gone if the user chose to continue in the
                    // background, hence the isShowing check before dismissing.
                    if (alertDialog.isShowing()) alertDialog.dismiss();
                    Toast.makeText(VideoMergeActivity.this, "🎉 Fichier exporté avec succès !\n" + outputPath, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(() -> {
                    if (alertDialog.isShowing()) alertDialog.dismiss();
                    Toast.makeText(VideoMergeActivity.this, "❌ Erreur : " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    // ── Aides d'interface graphique dynamique ──
    private TextView sectionTitle(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setPadding(0, dp(16), 0, dp(4));
        return tv;
    }

    private Button makeButton(String text, String colorStr) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(android.graphics.Color.WHITE);
        // parseColor throws on a malformed string, so colorStr must be a valid "#RRGGBB" value
        // such as the ones passed in onCreate.
        btn.setBackgroundColor(android.graphics.Color.parseColor(colorStr));
        return btn;
    }

    /**
     * Converts dp to pixels by the screen density and truncates: at density 2.625, dp(16) gives 42
     * and dp(20) gives 52 (52.5 cut down).
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
