package com.belvifen.whatsappstatuts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import com.belvifen.whatsappstatuts.Utils.Common;
import com.belvifen.whatsappstatuts.Utils.ExpiredStatusLoader;

/** Shared steps of the tests: status files, waiting for the app's worker threads, views. */
final class TestSupport {

    /**
     * The app's status folder, emptied. Common fixes its candidate paths once per class loader,
     * which Robolectric keeps across tests, so they are moved into each test's external storage.
     */
    static File statusDir() {
        // Static pools outlive a test here, unlike the app's process on a phone.
        ExpiredStatusLoader.setPoolImages(null);
        ExpiredStatusLoader.setPoolVideos(null);
        com.belvifen.whatsappstatuts.Utils.AppDialogManager.cancelAll();
        try {   // FileProvider keeps the folders of the first test that used it
            ((java.util.Map<?, ?>) staticField(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
            // An earlier test's folder dialog outlives its screen here, and its simulated ad its load.
            staticField(com.belvifen.whatsappstatuts.Utils.OnboardingHelper.class, "sFolderDialog").set(null, null);
            staticField(com.belvifen.whatsappstatuts.Utils.AdGateManager.class, "sAdReady").set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (String path : concat(Common.NORMAL_CANDIDATES, Common.BUSINESS_CANDIDATES)) {
            File[] old = new File(path).listFiles();
            if (old != null) for (File f : old) f.delete();
        }
        // As on a phone, the status folders lie in this test's external storage.
        for (String[] paths : new String[][]{Common.NORMAL_CANDIDATES, Common.BUSINESS_CANDIDATES}) {
            for (int i = 0; i < paths.length; i++) {
                paths[i] = paths[i].replaceFirst("^.*?(?=/(Android/media/|WhatsApp))",
                        java.util.regex.Matcher.quoteReplacement(Environment.getExternalStorageDirectory().getPath()));
            }
        }
        File dir = new File(Common.NORMAL_CANDIDATES[0]);
        dir.mkdirs();
        return dir;
    }

    private static java.lang.reflect.Field staticField(Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** A real PNG of noise, large enough for the tabs' 5 KB floor. */
    static File image(File dir, String name) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(name.hashCode());
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, r.nextInt());
        File f = new File(dir, name);
        ImageIO.write(img, "png", f);
        return f;
    }

    static File bytes(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[size]); }
        return f;
    }

    /** Tests alone may turn the subscription on (on an install that has run before). */
    static void subscribe(Context c) throws Exception {
        new File(c.getNoBackupFilesDir(), "install_ok").createNewFile();
        c.getSharedPreferences("subscription_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("sub_active", true).putString("sub_code", "TEST").commit();
    }

    /** The phone's primary storage, which the folder picker opens on, with 400 MB free. */
    static void primaryVolume(Context c) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        StorageManager sm = c.getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Stockage", android.os.Process.myUserHandle(), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
    }

    /** Runs the main looper until the condition holds; worker threads run meanwhile. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("timed out");
    }

    static void settle() {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Clicks the first TextView (or button) whose text is exactly label. */
    static void tap(View root, String label) {
        for (android.widget.TextView v : find(root, android.widget.TextView.class)) {
            if (v.getText().toString().equals(label)) { v.performClick(); return; }
        }
        throw new AssertionError("no " + label);
    }

    /** A quick upward fling on v, from its lower part to its upper part. */
    static void swipeUp(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 900, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 20, 600, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 20, 300, 0));
    }

    /** The file a share hands on, behind the chooser that the last started activity shows. */
    static Uri sharedStream(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static View latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(v, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }
}
