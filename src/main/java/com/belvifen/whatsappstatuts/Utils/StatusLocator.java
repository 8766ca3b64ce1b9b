/*
 * Finds the folder that holds status media for the current Common.MODE. smartSearch shows a
 * blocking progress dialog and scans every candidate path on a background thread. It picks the
 * readable folder with the most media files, then, back on the main thread, either saves that path
 * and recreates the activity, opens the system folder picker through the caller's PickerLauncher
 * on Android 10+, or shows a toast. The picker intent is built to open at the status folder and to
 * request persistable read and write access.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatusLocator {

    /**
     * Callback supplied by the caller to start the picker, so the chosen folder comes back through
     * the caller's own result handling.
     */
    public interface PickerLauncher {
        void launchPicker(Intent intent);
    }

    //point d'entrée principal
    //lance la recherche automatique
    public static void smartSearch(Activity activity, PickerLauncher launcher) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Recherche du dossier " + Common.getModeLabel() + "...");
        // Not cancellable, so the screen stays blocked until the background scan posts its result.
        progress.setCancelable(false);
        progress.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //on teste tous les chemins candidats un par un
            List<Candidate> candidates = testAllCandidates();

            //on garde le meilleur : le plus de fichiers media trouves
            Candidate best = null;
            for (Candidate c : candidates) {
                // The strict '>' keeps the earlier candidate on a tie, so the order of the
                // candidate array decides; unreadable entries never win.
                if (c.readable && (best == null || c.mediaCount > best.mediaCount)) {
                    best = c;
                }
            }

            // Effectively-final copy, needed to capture the result in the lambda posted to the
            // main thread.
            final Candidate finalBest = best;

            // Dismissing the dialog, showing toasts and recreating the activity have to happen on
            // the main looper, not on the executor thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                progress.dismiss();

                // A readable folder with zero media still counts as not found and falls through to
                // the picker or toast branch.
                if (finalBest != null && finalBest.mediaCount > 0) {
                    //trouve avec contenu
                    Common.saveDirectPath(activity, finalBest.path);
                    Toast.makeText(activity,
                            "✓ Statuts trouvés (" + finalBest.mediaCount + " fichier(s))",
                            Toast.LENGTH_SHORT).show();
                    activity.recreate();

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //rien trouvé : aucun dossier lisible sur Android 10+
                    launcher.launchPicker(buildPreNavigatedIntent(activity));

                } else {
                    // rien trouve avant Android 10 : WhatsApp non installe
                    Toast.makeText(activity,
                            "Dossier introuvable. Vérifie que "
                                    + Common.getModeLabel() + " est installé et a des statuts.",
                            Toast.LENGTH_LONG).show();
                }
            });
        });
        executor.shutdown();
    }

    //construit l'intent du selecteur de fichiers
    //avec le chemin deja navigue jusqu'au dossier statuts
    //Android 10+ uniquement

    public static Intent buildPreNavigatedIntent(Context context) {
        // createOpenDocumentTreeIntent needs API 29, which is why smartSearch only calls this on
        // Android 10 and up.
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = sm.getPrimaryStorageVolume();

        Intent intent = volume.createOpenDocumentTreeIntent();

        //on construit l'URI qui designe directement le dossier statuts cible
        String statutPath = Common.getStatusPathQ();

        // The volume's intent carries an initial URI for the volume root; if it has none, the
        // picker opens at its default location.
        Uri currentUri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
        if (currentUri != null) {
            String uriStr = currentUri.toString();
            //on remplace /root/ par /document/ et on ajoute le chemin des statuts
            String targetUri = uriStr
                    .replace("/root/",
                            "/document/") +
                    "%3A" + statutPath;
            Uri target = Uri.parse(targetUri);
            Log.d("WA_STATUT", "Sélecteur pré-navigué : " + target);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, target);
        }

        // setFlags replaces whatever flags the volume intent already carried.
        intent.setFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION           //droit de lecture
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION        //droit d'ecriture
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); //rend le droit durable apres fermeture de l'app

        return intent;
    }

    //teste chaque chemin candidat et compte les medias lisibles

    private static List<Candidate> testAllCandidates() {
        // Each existing directory yields a Candidate, while missing paths are skipped and errors
        // only logged, so the returned list can be empty.
        List<Candidate> results = new ArrayList<>();
        // mode 1 : WhatsApp Business
        String[] paths = Common.MODE == 1
                ? Common.BUSINESS_CANDIDATES
                : Common.NORMAL_CANDIDATES;

        Log.d("WA_STATUT", "Recherche mode : " + Common.getModeLabel());

        for (String path : paths) {
            try {
                File dir = new File(path);
                if (!dir.exists() || !dir.isDirectory()) {
                    Log.d("WA_STATUT", "ABSENT : " + path);
                    continue;
                }

                File[] files = dir.listFiles();

                // listFiles returns null when the directory can't be listed, for instance without
                // storage access on newer Android; this is recorded as unreadable.
                if (files == null) {
                    results.add(new Candidate(path, 0, false));
                    continue;
                }

                //compte les vrais media et detecte le .nomedia
                int mediaCount = 0;
                boolean hasNomedia = false;
                for (File f : files) {
                    String n = f.getName().toLowerCase();
                    // Only .jpg, .jpeg, .png and .mp4 are counted; any other file only makes the
                    // folder non-empty.
                    if (n.equals(".nomedia")) {
                        hasNomedia = true;
                    } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")
                            || n.endsWith(".png") || n.endsWith(".mp4")) {
                        mediaCount++;
                    }
                }

                //dossier vide : considere comme non lisible
                if (files.length == 0 && !hasNomedia) {
                    results.add(new Candidate(path, 0, false));
                } else {
                    Log.d("WA_STATUT", "LISIBLE : " + path + " -> " + mediaCount + " média(s)");
                    results.add(new Candidate(path, mediaCount, true));
                }

            } catch (Exception e) {
                // An exception for one path is logged and that path is left out, so the scan goes
                // on with the next.
                Log.d("WA_STATUT", "ERREUR : " + path + " : " + e.getMessage());
            }
        }

        return results;
    }

    //dialogue special pour le 2eme WhatsApp
    @SuppressWarnings("unused")
    private static void showDualVolumeChoices(Activity activity, PickerLauncher launcher) {
        // Builds one tree-picker intent per storage volume, kept at the same index as its label so
        // the list item chosen maps to its intent.
        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = sm.getStorageVolumes();

        List<String> labels  = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();

        for (StorageVolume vol : volumes) {
            Intent intent = vol.createOpenDocumentTreeIntent();
            intent.setFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            String name = vol.getDescription(activity);
            // A volume with no description gets a generic label, and the primary volume is marked.
            if (name == null) name = "Volume";
            if (vol.isPrimary()) name += " (principal)";
            labels.add(name);
            intents.add(intent);
        }

        new AlertDialog.Builder(activity)
                .setTitle("Deuxième WhatsApp")
                .setMessage("Le dossier du 2e WhatsApp n'est pas accessible directement.\n\n"
                        + "Ouvre le panneau ☰ et cherche \"Dual Messenger\" ou \"App jumelle\".\n"
                        + "Sinon, utilise Partager → WhatsApp Statut depuis le 2e WhatsApp.")
                .setPositiveButton("Sélecteur complet", (d, w) -> {
                    // Plain ACTION_OPEN_DOCUMENT_TREE with no initial URI, so the user browses
                    // from wherever the picker starts.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.setFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    launcher.launchPicker(intent);
                })
                .setNeutralButton("Choisir un volume", (d, w) -> {
                    // With a single volume, its picker opens directly instead of showing a second
                    // list dialog.
                    if (labels.size() == 1) {
                        launcher.launchPicker(intents.get(0));
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle("Volumes de stockage")
                                .setItems(labels.toArray(new String[0]),
                                        (dv, i) -> launcher.launchPicker(intents.get(i)))
                                .setNegativeButton("Annuler", null)
                                .show();
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * Result of scanning one path: readable is false when listing failed or the folder was empty.
     */
    private static class Candidate {
        String  path;
        int     mediaCount;
        boolean readable;

        Candidate(String path, int mediaCount, boolean readable) {
            this.path       = path;
            this.mediaCount = mediaCount;
            this.readable   = readable;
        }
    }
}
