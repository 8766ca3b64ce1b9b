/*
 * Tests ShareReceiverActivity, which copies files shared to the app into MediaStore under
 * DCIM/WhatsApp Statut and then finishes. share() starts the activity with a send intent and runs
 * the main looper until it finishes, and savedNames() then reads back what landed in that folder.
 * Cases cover a single file, several mixed sources, a configuration change during the copy, an
 * intent without a stream, and a URI from the app's own FileProvider.
 */
package com.belvifen.whatsappstatuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Waits at most 200 × 20 ms, about 4 s, idling the main looper each time so results posted
     * back to it are handled; the activity is returned even when it has not finished, so callers
     * assert on that.
     */
    private ShareReceiverActivity share(Intent intent) throws InterruptedException {
        ActivityController<ShareReceiverActivity> c =
                Robolectric.buildActivity(ShareReceiverActivity.class, intent).setup();
        for (int i = 0; i < 200 && !c.get().isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return c.get();
    }

    /**
     * The LIKE prefix keeps only rows under DCIM/WhatsApp Statut, so the video inserted elsewhere
     * by the test is not counted.
     */
    private List<String> savedNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
                new String[]{"DCIM/WhatsApp Statut%"}, null)) {
            while (c != null && c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private static File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // Each test file holds 2048 zero bytes, which is enough for a copy to have content.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[2048]); }
        return f;
    }

    @Test
    public void sharedFilesAreCopiedIntoDcimWhatsAppStatut() throws Exception {
        // nanoTime makes a fresh directory for each run, so names never clash with an earlier run.
        File dir = new File(System.getProperty("java.io.tmpdir"), "share-" + System.nanoTime());
        dir.mkdirs();
        Intent one = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file(dir, "a.jpg")));
        assertTrue(share(one).isFinishing());
        assertEquals(1, savedNames().size());
        // Copies are renamed: IMG_ followed by 8 digits, 6 digits, 3 digits and 4 digits, keeping
        // the .jpg extension.
        assertTrue(savedNames().get(0).matches("IMG_\\d{8}_\\d{6}_\\d{3}_\\d{4}\\.jpg"));

        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Other");
        // The video is shared as a content URI from MediaStore rather than a file URI, so both
        // kinds of source are copied.
        Uri video = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = ctx.getContentResolver().openOutputStream(video)) { out.write(new byte[4096]); }
        ArrayList<Uri> two = new ArrayList<>();
        two.add(Uri.fromFile(file(dir, "b.jpg")));
        two.add(video);
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
        List<String> names = savedNames();
        // One file from the first share plus two from this one gives 3.
        assertEquals(3, names.size());
        assertTrue(names.stream().anyMatch(n -> n.matches("VID_\\d{8}_\\d{6}_\\d{3}_\\d{4}\\.mp4")));

        // A rotation during the copy keeps the screen, so the file is copied once.
        ActivityController<ShareReceiverActivity> turned = Robolectric.buildActivity(ShareReceiverActivity.class, one).setup();
        android.content.res.Configuration land = new android.content.res.Configuration(ctx.getResources().getConfiguration());
        land.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        turned.configurationChange(land);
        TestSupport.waitFor(() -> turned.get().isFinishing());
        TestSupport.settle();
        // Four names mean the shared file was copied once more, not once per activity instance.
        assertEquals(4, savedNames().size());
    }

    @Test
    public void aShareWithoutFileIsRefused() throws Exception {
        assertTrue(share(new Intent(Intent.ACTION_SEND)).isFinishing());
        assertEquals("Aucun fichier reçu", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownUriIsRefused() throws Exception {
        File mine = file(ctx.getExternalFilesDir(null), "own.jpg");
        // The URI comes from the app's own FileProvider authority, which the receiver refuses:
        // nothing is saved and the toast reports one failure.
        Uri own = FileProvider.getUriForFile(ctx, "com.belvifen.whatsappstatuts.provider", mine);
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, own));
        assertEquals(0, savedNames().size());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1 échec"));
    }
}
