/*
 * Holds app-wide static state and helpers for finding the status folder, remembering storage
 * access per mode, and copying statuses into shared storage. The static MODE field (normal or
 * business) is read from and written to preferences. It selects which granted URI, direct path,
 * background file and candidate folders the other helpers use, so loadMode should run before those
 * lookups. hasAccess checks a readable saved direct path first, then persisted document-tree
 * grants. A per-process counter sends a local ad broadcast on every third user action.
 */
package com.belvifen.whatsappstatuts.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.belvifen.whatsappstatuts.Models.Status;
import com.belvifen.whatsappstatuts.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

public class Common {

    /**
     * Returned by getStatusDirectory in normal mode when none of the normal candidates exists.
     */
    public static final File STATUS_DIRECTORY = new File(
            Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses"
    );

    /**
     * Returned by getStatusDirectory in business mode when none of the business candidates exists.
     */
    public static final File STATUS_DIRECTORY_BUSINESS = new File(
            Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses"
    );

    /**
     * Checked in array order in business mode; the first path that exists wins.
     */
    public static final String[] BUSINESS_CANDIDATES = new String[]{
            Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses",
            Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"
    };

    /**
     * Checked in array order in normal mode; the first path that exists wins.
     */
    public static final String[] NORMAL_CANDIDATES = new String[]{
            Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses",
            Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses"
    };

    public static final int MODE_NORMAL = 0;
    public static final int MODE_BUSINESS = 1;
    /**
     * Mutable and shared by the whole process; it stays normal until loadMode reads the stored
     * value, and its number is appended to the per-mode preference keys.
     */
    public static int MODE = MODE_NORMAL;

    /**
     * Relative path with '/' percent-encoded as %2F, the form used inside a storage-document URI;
     * getStatusPathQ picks this one or the business one by mode.
     */
    public static final String STATUS_PATH_Q =
            "Android%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia%2F.Statuses";

    public static final String STATUS_PATH_Q_BUSINESS =
            "Android%2Fmedia%2Fcom.whatsapp.w4b%2FWhatsApp%20Business%2FMedia%2F.Statuses";

    private static final String PREFS_NAME = "status_saver_prefs";
    private static final String KEY_MODE = "whatsapp_mode";
    /**
     * Suffixed with the mode number, e.g. granted_uri_mode_0 and granted_uri_mode_1, so each mode
     * keeps its own grant.
     */
    private static final String KEY_URI_PREFIX = "granted_uri_mode_";
    private static final String KEY_DIRECT_PATH_PREFIX = "direct_path_mode_";
    private static final String KEY_ONBOARDING_DONE = "onboarding_done";

    /** Broadcast action sent locally to ask for an interstitial ad to be shown. */
    public static final String ACTION_SHOW_AD = "com.belvifen.whatsappstatuts.SHOW_AD";

    /**
     * Not persisted, so the count restarts at zero with each new process.
     */
    private static int sessionActionCount = 0;
    private static final int AD_TRIGGER_THRESHOLD = 3;

    /** Call this when the user performs an action (download, save). Triggers ad every 3rd action. */
    public static void onUserAction(android.content.Context context) {
        sessionActionCount++;
        // Worked example: calls 3, 6 and 9 broadcast, calls 1, 2, 4 and 5 do not; a local
        // broadcast reaches only receivers inside this app.
        if (sessionActionCount % AD_TRIGGER_THRESHOLD == 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SHOW_AD));
        }
    }

    // ── Persistence ──────────────────────────────────────────────

    public static void loadMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Any stored value other than MODE_BUSINESS, including a missing key, maps to normal.
        MODE = prefs.getInt(KEY_MODE, MODE_NORMAL) == MODE_BUSINESS
                ? MODE_BUSINESS
                : MODE_NORMAL;
    }

    public static void setMode(Context context, int mode) {
        // Stores the value as given; loadMode later maps anything but MODE_BUSINESS back to
        // normal.
        MODE = mode;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_MODE, mode).apply();
    }

    public static String getModeLabel() {
        return getModeLabelFor(MODE);
    }

    public static String getModeLabelFor(int mode) {
        return mode == MODE_BUSINESS ? "WhatsApp Business" : "WhatsApp";
    }

    public static boolean isOnboardingDone(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_ONBOARDING_DONE, false);
    }

    public static void setOnboardingDone(Context context, boolean done) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ONBOARDING_DONE, done).apply();
    }

    public static void saveGrantedUri(Context context, Uri uri) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A new URI grant replaces any direct path chosen earlier for this mode, so usesDirectPath
        // no longer takes precedence.
        prefs.edit()
                .putString(KEY_URI_PREFIX + MODE, uri.toString())
                .remove(KEY_DIRECT_PATH_PREFIX + MODE)
                .apply();
    }

    public static void forgetGrantedUri(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Clears both access records for the current MODE only; the persisted URI permission
        // itself is not released here.
        prefs.edit()
                .remove(KEY_URI_PREFIX + MODE)
                .remove(KEY_DIRECT_PATH_PREFIX + MODE)
                .apply();
    }

    private static String getSavedUriFor(Context context, int mode) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_URI_PREFIX + mode, null);
    }

    public static void saveDirectPath(Context context, String path) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Leaves the saved URI in place; hasAccess still prefers the direct path while that folder
        // stays readable.
        prefs.edit().putString(KEY_DIRECT_PATH_PREFIX + MODE, path).apply();
    }

    public static String getDirectPath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_DIRECT_PATH_PREFIX + MODE, null);
    }

    public static boolean usesDirectPath(Context context) {
        String path = getDirectPath(context);
        if (path == null) return false;
        File dir = new File(path);
        // A stored path that was deleted or is no longer readable counts as no direct path, which
        // sends hasAccess on to the URI grant.
        return dir.exists() && dir.canRead();
    }

    public static File getBackgroundFile(Context context, int mode) {
        // One file per mode in app-private storage, e.g. mode 1 gives background_mode_1.jpg.
        return new File(context.getFilesDir(), "background_mode_" + mode + ".jpg");
    }

    public static File getBackgroundFile(Context context) {
        return getBackgroundFile(context, MODE);
    }

    public static boolean hasBackground(Context context) {
        return getBackgroundFile(context).exists();
    }

    public static void deleteBackground(Context context, int mode) {
        // The delete result is ignored, so a missing file is not an error.
        getBackgroundFile(context, mode).delete();
    }

    public static File getStatusDirectory() {
        // When no candidate exists, the fixed fallback is returned even though it does not exist,
        // so callers still need to check it.
        String[] candidates = MODE == MODE_BUSINESS ? BUSINESS_CANDIDATES : NORMAL_CANDIDATES;
        for (String candidate : candidates) {
            File dir = new File(candidate);
            if (dir.exists()) {
                return dir;
            }
        }
        return MODE == MODE_BUSINESS ? STATUS_DIRECTORY_BUSINESS : STATUS_DIRECTORY;
    }

    public static String getStatusPathQ() {
        return MODE == MODE_BUSINESS ? STATUS_PATH_Q_BUSINESS : STATUS_PATH_Q;
    }

    public static Uri getPersistedStatusUri(Context context) {
        // An empty list means no folder was ever granted, so the saved keys are not consulted at
        // all.
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        if (permissions.isEmpty()) return null;

        String savedUri = getSavedUriFor(context, MODE);
        // First choice is the exact URI saved for this mode, returned only while its permission is
        // still persisted.
        if (savedUri != null) {
            for (UriPermission permission : permissions) {
                if (permission.getUri().toString().equals(savedUri)) {
                    return permission.getUri();
                }
            }
        }

        // Fall back to an unassigned permission that matches the current mode, and remember it.
        String normalUri = getSavedUriFor(context, MODE_NORMAL);
        String businessUri = getSavedUriFor(context, MODE_BUSINESS);
        // Skips grants already assigned to either mode, so one grant is never claimed by both
        // modes.
        for (UriPermission permission : permissions) {
            String uri = permission.getUri().toString();
            if (uri.equals(normalUri) || uri.equals(businessUri)) {
                continue;
            }

            // The mode of an unassigned grant is inferred from its URI text: one containing
            // com.whatsapp.w4b is taken only in business mode. The first match is saved for the
            // current mode, which also drops that mode's direct path.
            boolean isBusinessUri = uri.contains("com.whatsapp.w4b");
            boolean wantsBusiness = MODE == MODE_BUSINESS;
            if (wantsBusiness == isBusinessUri) {
                saveGrantedUri(context, permission.getUri());
                return permission.getUri();
            }
        }

        // Null when no grant fits; hasAccess then reports no access on API 29 and later.
        return null;
    }

    public static boolean hasAccess(Context context) {
        if (usesDirectPath(context)) return true;
        // Below API 29 (Q), plain file access is treated as enough, so no URI grant is required.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || getPersistedStatusUri(context) != null;
    }

    /**
     * Set lazily by copyFile below API 29 and read by showNotification for its text; it stays null
     * until the first such save.
     */
    public static String APP_DIR;

    public static final String SAVE_FOLDER = "WhatsApp Statut";
    public static final int GRID_COUNT = 2;

    /**
     * Copies one status into a save folder and asks the media scanner to index it. API 29 and
     * later use a folder under public DCIM, while older versions use SavedStatuts under the app's
     * external files. Every exception is caught and logged, so the caller gets no failure signal.
     */
    public static void copyFile(Status status,
                                Context context,
                                ViewGroup viewGroup) {
        try {
            File saveDir;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveDir = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        "WhatsAppStatuts_Saved"
                );
            } else {
                if (APP_DIR == null) {
                    // getExternalFilesDir returns null when shared storage is unavailable; the
                    // exception this raises is caught by the outer handler.
                    APP_DIR = context.getExternalFilesDir(null).getAbsolutePath() + "/SavedStatuts";
                }
                saveDir = new File(APP_DIR);
            }

            // The mkdirs result is ignored; if it fails, opening the output stream throws and the
            // copy is logged as an error.
            if (!saveDir.exists()) saveDir.mkdirs();

            String fileName;
            // The name comes from the document file for API 30 statuses, else from the plain file,
            // else from the current time in milliseconds plus .mp4.
            if (status.isApi30() && status.getDocumentFile() != null) {
                fileName = status.getDocumentFile().getName();
            } else if (status.getFile() != null) {
                fileName = status.getFile().getName();
            } else {
                fileName = System.currentTimeMillis() + ".mp4";
            }

            // FileOutputStream truncates an existing file, so a same-named earlier save is
            // overwritten.
            File destinationFile = new File(saveDir, fileName);

            // Both streams are closed on a failure too.
            try (InputStream in = status.isApi30()
                        ? context.getContentResolver().openInputStream(status.getDocumentFile().getUri())
                        : new FileInputStream(status.getFile());
                 OutputStream out = new FileOutputStream(destinationFile)) {
                // Uses an 8 KiB buffer; read returns -1 only at end of stream, and only the len
                // bytes actually read are written each time.
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }

            // Scans just the new file so gallery apps can list it; no callback is passed, so
            // completion is not observed.
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{destinationFile.getAbsolutePath()},
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("COPY_ERROR", "Erreur lors de la sauvegarde : " + e.getMessage());
        }
    }

    /**
     * Inserts an entry under DCIM/SAVE_FOLDER on the primary external volume and returns its
     * content URI, which may be null if the insert fails. RELATIVE_PATH and
     * VOLUME_EXTERNAL_PRIMARY exist only from API 29.
     */
    private static Uri insertMediaStore(Context context,
                                        Status status,
                                        String fileName,
                                        long dateTakenMillis) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/" + SAVE_FOLDER
        );

        // DATE_ADDED and DATE_MODIFIED are in seconds but DATE_TAKEN is in milliseconds; e.g.
        // 1,234,567 ms becomes 1,234 s.
        long dateTakenSeconds = dateTakenMillis / 1000L;
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateTakenSeconds);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTakenSeconds);

        Uri collection;
        // The video flag chooses both the MIME type and the collection; every non-video status is
        // labelled JPEG.
        if (status.isVideo()) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATE_TAKEN, dateTakenMillis);
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTakenMillis);
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }

        return context.getContentResolver().insert(collection, values);
    }

    /**
     * Serves as the channel id in both makeChannel and the builder; the two must match for
     * notifications to appear on API 26 and later.
     */
    private static final String CHANNEL_NAME = "WhatsApp Statut";

    /**
     * Posts a notification that opens the saved media in a viewer, then shows a snackbar with the
     * save location in the given layout.
     */
    private static void showNotification(Context context,
                                         RelativeLayout relativeLayout,
                                         Status status,
                                         String fileName,
                                         Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from API 26 (O); creating one again with the same id does not
            // duplicate it.
            makeChannel(context);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, status.isVideo() ? "video/*" : "image/*");
        // Lets the viewer app read the content URI without holding its own permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A random request code makes each save's PendingIntent very likely distinct, so
        // FLAG_UPDATE_CURRENT does not rewrite an earlier notification's intent; FLAG_IMMUTABLE is
        // required when targeting API 31 and later.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                new Random().nextInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Below API 29 this shows APP_DIR, which is null unless copyFile has run in this process.
        String folderText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Environment.DIRECTORY_DCIM + "/" + SAVE_FOLDER
                : APP_DIR;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_NAME)
                .setSmallIcon(R.drawable.ic_file_download_black)
                .setContentTitle(fileName)
                .setContentText("Sauvegardé dans " + folderText)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // A random id lets successive saves stack as separate notifications instead of
            // replacing one another.
            manager.notify(new Random().nextInt(), builder.build());
        }

        Snackbar.make(relativeLayout, "Sauvegardé dans " + folderText, Snackbar.LENGTH_LONG).show();
    }

    private static void makeChannel(Context context) {
        // Default importance plays sound without a heads-up popup.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_NAME,
                "Fichiers sauvegardés",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setShowBadge(true);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
