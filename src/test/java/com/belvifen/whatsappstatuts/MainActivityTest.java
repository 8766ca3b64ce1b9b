/*
 * Robolectric tests of the main screen: the status tabs filled from a prepared status folder,
 * saving and the saved tab, the full-screen viewers, the dialog queue, the hide vault, folder
 * access and the empty-folder dialogs. start(), list() and row() are static so the other test
 * classes reuse them, and start() keeps the controller in the static main so a caller can recreate
 * the screen and reach the new instance. Work finishing off the main thread is awaited by polling
 * with waitFor or settle, and the @After step drains the main looper so delayed posts run before
 * the next test.
 */
package com.belvifen.whatsappstatuts;

import static com.belvifen.whatsappstatuts.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belvifen.whatsappstatuts.Utils.AppDialogManager;
import com.belvifen.whatsappstatuts.Utils.Common;
import com.belvifen.whatsappstatuts.Utils.DownloadTracker;
import com.belvifen.whatsappstatuts.Utils.ExclusionTracker;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The running MainActivity: a recreate replaces the instance. */
    static ActivityController<MainActivity> main;

    /**
     * The worker threads' last posts, and the delayed steps they start, run while their screen
     * lives, not in the next test's set-up.
     */
    @After
    public void runWhatIsLeft() {
        // settle runs what is already queued; the extra second of looper time also fires posts
        // delayed by up to one second.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static MainActivity start() {
        // Called before the activity is built, so its storage setup is in place when onCreate
        // runs.
        primaryVolume(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views exist before settle runs their loads.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main.get();
    }

    static RecyclerView list(Activity a, int id, int count) {
        RecyclerView rv = a.findViewById(id);
        // Polls until the adapter exists and holds exactly count items; the filtering tests depend
        // on this exact match, not on a minimum.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        return rv;
    }

    static View row(RecyclerView rv, int position, int id) {
        // Needs a laid-out holder at that position; for a row with no holder,
        // findViewHolderForAdapterPosition returns null and this throws.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void imageTabShowsOnlyImageStatuses() throws Exception {
        File dir = statusDir();
        image(dir, "a.jpg");
        image(dir, "b.png");
        // Only the two real images are listed: a 1000-byte jpg, the .nomedia marker, a text file
        // and a jpg written by bytes rather than image are all left out.
        bytes(dir, "small.jpg", 1000);
        bytes(dir, ".nomedia", 0);
        bytes(dir, "notes.txt", 9000);
        bytes(dir, "broken.jpg", 9000);
        list(start(), R.id.recyclerViewImage, 2);
    }

    @Test
    public void videoTabShowsVideosAndPlaysOneFullScreen() throws Exception {
        File dir = statusDir();
        bytes(dir, "clip.mp4", 20000);
        // The 500-byte video is left out, as the small jpg is in the image test, so only clip.mp4
        // remains.
        bytes(dir, "tiny.mp4", 500);
        RecyclerView rv = list(start(), R.id.recyclerViewVideo, 1);
        row(rv, 0, R.id.ivThumbnail).performClick();
        settle();
        // Statuses are kept after 24 h only when the setting says so.
        String[] kept = new File(ctx.getFilesDir(), ".statut_backup").list();
        assertTrue(kept == null || kept.length == 0);
        // The player is a dialog holding the full-screen video view.
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        assertNotNull(player.findViewById(R.id.video_full));
    }

    @Test
    public void saveWritesIntoDownloadsAndTheSavedTabListsAndDeletes() throws Exception {
        image(statusDir(), "s.jpg");
        MainActivity a = start();
        RecyclerView rv = list(a, R.id.recyclerViewImage, 1);
        row(rv, 0, R.id.save).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/Tous status");
        // The download mark is polled because the copy completes after the click returns.
        waitFor(() -> DownloadTracker.isDownloaded(ctx, "s.jpg"));
        // One file is expected; its name only has to start with the status's base name, so the
        // saved name may carry more after the s.
        File saved = folder.listFiles()[0];
        assertTrue(saved.getName().startsWith("s"));

        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Page 2 of the pager is the saved tab, whose list reads the download folder.
        RecyclerView savedList = list(a, R.id.recyclerViewFiles, 1);
        row(savedList, 0, R.id.share).performClick();
        // The saved file is shared as a content URI, not a file URI.
        assertEquals("content", sharedStream(a).getScheme());
        // Removing deletes the file on disk and drops the row from the adapter at once, with no
        // reload.
        row(savedList, 0, R.id.btnRemove).performClick();
        assertFalse(saved.exists());
        assertEquals(0, savedList.getAdapter().getItemCount());
    }

    @Test
    public void theImageViewerOffersSavingForTheItemSwipedToAndSharesThroughTheProvider() throws Exception {
        File dir = statusDir();
        image(dir, "new.jpg");
        // One hour older, old.jpg comes second, so row 0 is new.jpg; only old.jpg is marked
        // downloaded.
        image(dir, "old.jpg").setLastModified(System.currentTimeMillis() - 3_600_000);
        DownloadTracker.markDownloaded(ctx, "old.jpg");
        MainActivity a = start();
        RecyclerView rv = list(a, R.id.recyclerViewImage, 2);
        row(rv, 0, R.id.share).performClick();
        assertEquals("content", sharedStream(a).getScheme());
        settle();
        row(rv, 0, R.id.ivThumbnail).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The viewer opens on new.jpg, which is not downloaded, so the save wrapper is visible.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.wrapperSaveImage).getVisibility());
        // The swipe moves to old.jpg, whose save wrapper is hidden because it is already
        // downloaded; 300 ms of looper time lets the swipe's delayed steps run.
        swipeUp(viewer.findViewById(R.id.img));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, viewer.findViewById(R.id.wrapperSaveImage).getVisibility());
    }

    @Test
    public void theSavedTabsViewerSharesAndSwipesFromAVideoToAnImage() throws Exception {
        image(statusDir(), "s.jpg");
        File folder = new File(Environment.getExternalStorageDirectory(), "Download/Tous status");
        folder.mkdirs();
        // The saved folder holds an hour-older image and a newer video, so row 0 is the video.
        image(folder, "older.jpg").setLastModified(System.currentTimeMillis() - 3_600_000);
        bytes(folder, "newer.mp4", 20000);
        MainActivity a = start();
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(2);
        row(list(a, R.id.recyclerViewFiles, 2), 0, R.id.ivThumbnail).performClick();
        Dialog video = ShadowDialog.getLatestDialog();
        video.findViewById(R.id.btnIslandShareVideo).performClick();
        assertEquals("content", sharedStream(a).getScheme());

        // Swiping up on the video's container closes the video dialog and opens an image viewer
        // for older.jpg.
        swipeUp(((android.view.ViewGroup) video.findViewById(R.id.video_full).getParent()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(video.isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.img));
    }

    @Test
    public void queuedDialogsShowOneAtATimeAndEachInTurn() throws Exception {
        image(statusDir(), "q.jpg");
        MainActivity a = start();
        // Clears whatever start() queued, so the queue holds only these three dialogs.
        AppDialogManager.cancelAll();
        Dialog first = new Dialog(a), last = new Dialog(a);
        Dialog[] built = new Dialog[1];
        // show accepts a ready Dialog or a builder that runs when its turn comes; while onboarding
        // mode is on, nothing is shown.
        AppDialogManager.show(a, first);
        AppDialogManager.show(a, () -> built[0] = new android.app.AlertDialog.Builder(a).setMessage("b").show());
        AppDialogManager.show(a, last);
        AppDialogManager.exitOnboardingMode();
        settle();
        // After leaving onboarding mode only first is up: the builder has not run and last is not
        // showing.
        assertNull(built[0]);
        assertFalse(last.isShowing());
        // Dismissing first lets the queue move on; after one settle the built dialog and last are
        // both showing.
        first.dismiss();
        settle();
        assertTrue(built[0].isShowing());
        assertTrue(last.isShowing());
    }

    @Test
    public void hideCopiesIntoTheVaultAndLeavesTheTab() throws Exception {
        // The hide button is used here with the user subscribed.
        subscribe(ctx);
        File dir = statusDir();
        image(dir, "h.jpg");
        image(dir, "k.jpg");
        RecyclerView rv = list(start(), R.id.recyclerViewImage, 2);
        row(rv, 0, R.id.btnMonkeyHide).performClick();
        assertEquals(1, rv.getAdapter().getItemCount());
        // Vault files sit in filesDir/hidden with a prefix ending at the first '_'; the rest is
        // the status name, which ExclusionTracker must report as hidden.
        File[] vault = new File(ctx.getFilesDir(), "hidden").listFiles();
        assertEquals(1, vault.length);
        assertTrue(ExclusionTracker.isHidden(ctx, vault[0].getName().substring(vault[0].getName().indexOf('_') + 1)));
    }

    @Test
    public void withoutAccessTheStartSearchesThenKeepsThePickedTree() {
        // With the status folder gone, start must ask for access through the document tree picker.
        statusDir().delete();
        primaryVolume(ctx);
        MainActivity a = start();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia%2Fcom.whatsapp");
        // The tree returned by the picker must become the persisted status URI.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, Common.getPersistedStatusUri(ctx));
    }

    /** The last dialog shown with the title, once one is showing; the main looper's delays run. */
    private static Dialog dialogTitled(String title) {
        // A one-slot array gives the lambda something it can write to.
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Dialogs that have been dismissed are skipped, and a later matching dialog
                // replaces an earlier one.
                if (d.isShowing() && find(d.getWindow().getDecorView(), TextView.class).stream()
                        .anyMatch(t -> t.getText().toString().equals(title))) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aFirstStartWithAnEmptyFolderLeavesOnboardingMode() {
        // The status folder exists but is empty.
        statusDir();
        start();
        assertFalse(AppDialogManager.isOnboardingMode());
    }

    @Test
    public void aReloadThatFindsNothingShowsTheEmptyFolderTips() throws Exception {
        File status = image(statusDir(), "a.jpg");
        list(start(), R.id.recyclerViewImage, 1);
        // Deleting the only status and sending REFRESH_STATUS_LIST makes the reload find nothing,
        // which must bring up the "Dossier vide" dialog.
        status.delete();
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("REFRESH_STATUS_LIST"));
        dialogTitled("Dossier vide");
    }

    @Test
    public void theFolderDialogShowsAgainOnARecreatedScreen() {
        statusDir().delete();
        start();
        Dialog first = dialogTitled("Aucun statut trouvé");
        // Recreating through the static controller gives a new instance, which must show its own
        // dialog, not keep the old object.
        main.recreate();
        assertNotSame(first, dialogTitled("Aucun statut trouvé"));
    }
}
