/*
 * Accepts media shared from other apps and copies each item into a public DCIM subfolder. onCreate
 * collects one URI from ACTION_SEND or several from ACTION_SEND_MULTIPLE, and it finishes with a
 * toast if there are none. saveAll shows a progress dialog the user cannot cancel, copies the
 * items one by one on a background thread, then posts a summary toast and finishes. saveOne first
 * refuses URIs that point into this app's own providers or data directories. It then writes
 * through MediaStore on Android 10 and later, or straight to the folder with a media scan on older
 * versions.
 */
package com.belvifen.whatsappstatuts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.belvifen.whatsappstatuts.Utils.SingleMediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class ShareReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<Uri> uris = new ArrayList<>();
        String action  = getIntent().getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) uris.add(uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> list =
                getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) uris.addAll(list);
        }

        // Any other action, or a send with no stream extra, ends up here.
        if (uris.isEmpty()) {
            Toast.makeText(this, "Aucun fichier reçu", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        saveAll(uris);
    }

    private void saveAll(List<Uri> uris) {
        // Dialog de progression
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(uris.size() > 1
                ? "Enregistrement de " + uris.size() + " fichiers..."
                : "Enregistrement...");
        pd.setCancelable(false);
        pd.show();

        Handler main = new Handler(Looper.getMainLooper());

        // A single thread copies the files in order. Calling shutdown right after execute lets the
        // queued task finish but accepts no new tasks, so the thread ends when the task is done.
        java.util.concurrent.ExecutorService copier = Executors.newSingleThreadExecutor();
        copier.execute(() -> {
            int ok = 0, fail = 0;

            // Each URI has its own try block, so one failure does not stop the rest. For example,
            // with three URIs where the second throws, the result is ok = 2, fail = 1, and the
            // message ends with "(1 échec(s))".
            for (Uri uri : uris) {
                try {
                    saveOne(uri);
                    ok++;
                } catch (Exception e) {
                    e.printStackTrace();
                    fail++;
                }
            }

            // The lambda below can only capture effectively final variables, and ok and fail
            // change inside the loop.
            final int finalOk   = ok;
            final int finalFail = fail;
            // Dismissing the dialog and showing the toast have to run on the main thread.
            main.post(() -> {
                pd.dismiss();
                String msg = "✓ " + finalOk + " fichier(s) enregistré(s) dans DCIM/WhatsApp Statut";
                if (finalFail > 0) msg += " (" + finalFail + " échec(s))";
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                finish();
            });
        });
        copier.shutdown();
    }

    /**
     * Returns true if the URI leads back into this app. For a content URI, that means its
     * authority resolves to a provider owned by this package; a missing authority also counts as
     * private. For a file URI, it means the canonical path, with "..", and symlinks resolved, lies
     * inside the app's data directory or the parent of its files or external files directory. Any
     * other scheme, and any authority that no provider resolves, returns false.
     */
    private boolean isPrivateToApp(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String authority = uri.getAuthority();
            if (authority == null) return true;
            ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            return info != null && getPackageName().equals(info.packageName);
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            if (uri.getPath() == null) return true;
            String target = new File(uri.getPath()).getCanonicalPath();
            List<File> roots = new ArrayList<>();
            roots.add(new File(getApplicationInfo().dataDir));
            roots.add(getFilesDir().getParentFile());
            File ext = getExternalFilesDir(null);
            if (ext != null) roots.add(ext.getParentFile());
            for (File root : roots) {
                if (root == null) continue;
                String base = root.getCanonicalPath();
                // Adding the separator stops a sibling with the same prefix from matching. A root
                // of /data/x/app matches /data/x/app/f but not /data/x/app2/f.
                if (target.equals(base) || target.startsWith(base + File.separator)) return true;
            }
        }
        return false;
    }

    private void saveOne(Uri uri) throws Exception {
        // saveAll counts this exception as one failure.
        if (isPrivateToApp(uri)) {
            throw new SecurityException("URI non autorisée : " + uri);
        }
        String mime    = getContentResolver().getType(uri);
        // A missing type becomes empty, so anything not reported as video is stored as an image
        // with a .jpg name.
        if (mime == null) mime = "";
        boolean isVideo = mime.startsWith("video");

        long now       = System.currentTimeMillis();
        String stamp   = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date(now));
        // Gives a four-digit number from 1000 to 9999. Together with the millisecond stamp, it
        // keeps names apart when several files are saved in the same millisecond.
        int  rand      = new Random().nextInt(9000) + 1000;
        String ext     = isVideo ? ".mp4" : ".jpg";
        String prefix  = isVideo ? "VID_" : "IMG_";
        String filename = prefix + stamp + "_" + rand + ext;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM + "/WhatsApp Statut");

            // DATE_ADDED and DATE_MODIFIED are in seconds, while DATE_TAKEN below is in
            // milliseconds. For example, now = 5000123 gives 5000.
            long nowSeconds = now / 1000L;
            values.put(MediaStore.Files.FileColumns.DATE_ADDED,    nowSeconds);
            values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, nowSeconds);

            android.net.Uri collection;
            if (isVideo) {
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.DATE_TAKEN, now);
                collection = MediaStore.Video.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATE_TAKEN, now);
                collection = MediaStore.Images.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY);
            }

            // insert creates the gallery row first, and the copy then fills the stream behind that
            // row.
            android.net.Uri newUri = getContentResolver().insert(collection, values);
            try (InputStream  in  = getContentResolver().openInputStream(uri);
                 OutputStream out = getContentResolver().openOutputStream(newUri)) {
                IOUtils.copy(in, out);
            } catch (Exception e) {
                // The row is removed if the copy fails, so no empty gallery entry is left behind.
                // The exception is thrown again so the caller counts the failure.
                getContentResolver().delete(newUri, null, null);   // no empty gallery entry
                throw e;
            }

        } else {
            // API < 29 : écriture directe
            File dir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "WhatsApp Statut");
            if (!dir.exists()) dir.mkdirs();

            File dest = new File(dir, filename);

            // On older versions the file is written directly. Its modified time is then set to
            // now, and a media scan makes it show up in the gallery.
            try (InputStream  in  = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(dest)) {
                IOUtils.copy(in, out);
            }

            // setLastModified en millisecondes
            dest.setLastModified(now);

            // Scan média
            new SingleMediaScanner(this, dest);
        }
    }
}
