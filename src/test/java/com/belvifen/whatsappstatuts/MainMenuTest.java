/*
 * Robolectric tests of the main screen's options menu: download all with its bottom sheet and ad
 * gate, viewing and clearing downloads, the quote generator, the write-to-a-number screen and
 * folder picker, switching WhatsApp apps, and the ad that unlocks time without ads. Bottom sheets
 * are found as the latest showing BottomSheetDialog and driven by the text of their views. Toasts
 * are matched by substring. downloadAll() takes a free user through a refused first attempt and a
 * retry once the ad has loaded, and three tests build on the state it leaves.
 */
package com.belvifen.whatsappstatuts;

import static com.belvifen.whatsappstatuts.MainActivityTest.list;
import static com.belvifen.whatsappstatuts.MainActivityTest.start;
import static com.belvifen.whatsappstatuts.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvifen.whatsappstatuts.Utils.Common;
import com.belvifen.whatsappstatuts.Utils.DownloadTracker;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The folder that saves go to; tests check it by its file count.
     */
    private final File downloads = new File(Environment.getExternalStorageDirectory(), "Download/Tous status");

    private static View sheet() {
        // Waits until the newest dialog is a showing BottomSheetDialog, then returns its decor
        // view for searching.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Clicks the first TextView in find's order whose text starts with the label; CheckBox and
     * Button extend TextView, so they match too; with no match the test fails.
     */
    private static void click(View root, String label) {
        for (TextView v : find(root, TextView.class)) {
            if (v.getText().toString().startsWith(label)) { v.performClick(); return; }
        }
        throw new AssertionError("no " + label);
    }

    private static void toast(String text) {
        // A contains match lets the tests give part of a message, such as a count phrase without
        // its number.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
    }

    private static void confirmDownloadAll(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.menu_downloadAll);
        View sheet = sheet();
        List<CheckBox> boxes = find(sheet, CheckBox.class);
        // The sheet counts two images and one video, each label starting with a space.
        assertTrue(boxes.get(0).getText().toString().startsWith(" Images (2)"));
        assertTrue(boxes.get(1).getText().toString().startsWith(" Vidéos (1)"));
        // Robolectric's MediaStore refuses videos under Download/, which a phone accepts.
        boxes.get(1).setChecked(false);
        click(sheet, "Lancer le téléchargement");
    }

    /** A free user's download all: it runs once the simulated ad, loaded 2 s after the tabs ask for it, is watched. */
    private MainActivity downloadAll() throws Exception {
        File dir = statusDir();
        image(dir, "a.jpg");
        image(dir, "b.jpg");
        bytes(dir, "c.mp4", 20000);
        MainActivity a = start();
        list(a, R.id.recyclerViewImage, 2);
        confirmDownloadAll(a);
        // The first try finds no ad loaded, and nothing is copied.
        toast("Publicité pas encore chargée");
        settle();
        assertFalse(DownloadTracker.isDownloaded(ctx, "a.jpg"));
        // After this time the ad is ready, so the retry passes the gate and copies the two checked
        // images.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        confirmDownloadAll(a);
        toast("2 statut(s) dans Téléchargements/Tous status");
        return a;
    }

    @Test
    public void downloadAllCopiesTheStatusFolderAndSkipsWhatIsDownloaded() throws Exception {
        MainActivity a = downloadAll();
        // Two files: both images; the video was unchecked.
        assertEquals(2, downloads.listFiles().length);
        assertTrue(DownloadTracker.isDownloaded(ctx, "b.jpg"));
        shadowOf(a).clickMenuItem(R.id.menu_downloadAll);
        View sheet = sheet();
        // Both images are now marked downloaded, so the sheet offers none and shows a line about
        // the two skipped; click fails if that line is missing.
        assertTrue(find(sheet, CheckBox.class).get(0).getText().toString().startsWith(" Images (0)"));
        click(sheet, "ℹ️ 2 statut(s) déjà téléchargé(s) ignoré(s).");
    }

    @Test
    public void viewDownloadsListsWhatWasDownloaded() throws Exception {
        MainActivity a = downloadAll();
        shadowOf(a).clickMenuItem(R.id.menu_viewDownloads);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The screen is built from the intent the menu started, so any extras it carries reach it.
        TousTelechargesActivity screen = Robolectric.buildActivity(TousTelechargesActivity.class, next).setup().get();
        RecyclerView rv = find(screen.getWindow().getDecorView(), RecyclerView.class).get(0);
        // At least the two images saved by downloadAll must be listed.
        waitFor(() -> rv.getAdapter().getItemCount() >= 2);
    }

    @Test
    public void clearRemovesDownloadsAndTheirMarks() throws Exception {
        MainActivity a = downloadAll();
        shadowOf(a).clickMenuItem(R.id.menu_clearTousStatus);
        View sheet = sheet();
        // Every box is ticked, so every kind of cleanup runs.
        for (CheckBox box : find(sheet, CheckBox.class)) box.setChecked(true);
        click(sheet, "Exécuter le nettoyage");
        toast("élément(s) supprimé(s)");
        // The MediaStore rows go; on a phone their files go with them.
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[]{"Download/Tous status%"}, null)) {
            assertEquals(0, c.getCount());
        }
        // The cleanup also clears the download marks.
        assertFalse(DownloadTracker.isDownloaded(ctx, "a.jpg"));
    }

    @Test
    public void quoteGeneratorMirrorsCyclesAndSharesToWhatsApp() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_quote_generator);
        Intent next = shadowOf(a).getNextStartedActivity();
        QuoteGeneratorActivity q = Robolectric.buildActivity(QuoteGeneratorActivity.class, next).setup().get();
        ((EditText) q.findViewById(R.id.etQuoteInput)).setText("Carpe diem");
        // The typed text must be mirrored into the preview card.
        assertEquals("Carpe diem", ((TextView) q.findViewById(R.id.tvQuoteText)).getText().toString());
        View card = q.findViewById(R.id.cardPreview);
        Object before = card.getBackground();
        q.findViewById(R.id.btnChangeBg).performClick();
        // Changing the background must set a new Drawable object on the card.
        assertNotSame(before, card.getBackground());
        q.findViewById(R.id.btnShareQuote).performClick();
        // The started intent is a chooser; its EXTRA_INTENT is the actual share, addressed to the
        // com.whatsapp package.
        Intent share = shadowOf(q).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PNG goes out through the app's fileprovider authority.
        assertEquals("com.belvifen.whatsappstatuts.fileprovider", png.getAuthority());
        // The PNG is also kept in the app's external Pictures folder and must not be empty.
        File saved = new File(q.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MifiStatut_Quotes")
                .listFiles()[0];
        assertTrue(saved.getName().endsWith(".png") && saved.length() > 0);
    }

    @Test
    public void menuOpensWriteToANumberAndTheFolderPicker() throws Exception {
        image(statusDir(), "a.jpg");
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_waDirect);
        // The menu item opens WaDirectActivity.
        assertEquals(WaDirectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menu_changeFolder);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void switchShowsTheOtherWhatsAppsStatuses() throws Exception {
        image(statusDir(), "n.jpg");
        // The second business folder candidate gets two images and the usual folder one, so the
        // list count shows which folder is read.
        File business = new File(Common.BUSINESS_CANDIDATES[1]);
        business.mkdirs();
        image(business, "w1.jpg");
        image(business, "w2.jpg");
        MainActivity a = start();
        list(a, R.id.recyclerViewImage, 1);
        shadowOf(a).clickMenuItem(R.id.menu_switchWhatsapp);
        settle();
        // The activity is read from the static controller rather than from a.
        list(MainActivityTest.main.get(), R.id.recyclerViewImage, 2);
        assertEquals(Common.MODE_BUSINESS, Common.MODE);
    }

    @Test
    public void theGreenIconsAdGivesTenMinutesWithoutAds() throws Exception {
        image(statusDir(), "t.jpg");
        // The free downloads are used up: the tile's save waits for an ad.
        ctx.getSharedPreferences("ad_gate_prefs", Context.MODE_PRIVATE).edit().putInt("free_actions_count", 3).commit();
        MainActivity a = start();
        RecyclerView rv = list(a, R.id.recyclerViewImage, 1);
        // With three free actions used, the tile's save button is hidden and the menu offers the
        // ad unlock item.
        assertEquals(View.GONE, MainActivityTest.row(rv, 0, R.id.save).getVisibility());
        // A PopupMenu supplies a real Menu, so onCreateOptionsMenu can be called directly and item
        // visibility read.
        android.view.Menu menu = new android.widget.PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_adUnlock).isVisible());

        // Two seconds of looper time let the ad load before the unlock item is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(a).clickMenuItem(R.id.menu_adUnlock);
        tap(latestDialog(), "▶  Regarder la vidéo  ( +10 min )");
        settle();
        assertTrue(MainActivity.isAdFreeActive(a));
        // The ad-free time must bring back the save button, and a save then goes through.
        waitFor(() -> MainActivityTest.row(rv, 0, R.id.save).getVisibility() == View.VISIBLE);
        MainActivityTest.row(rv, 0, R.id.save).performClick();
        waitFor(() -> DownloadTracker.isDownloaded(ctx, "t.jpg"));

        subscribe(ctx);
        // The menu is cleared first, since filling it again without clearing would add a second
        // set of items.
        menu.clear();
        a.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_adUnlock).isVisible());
    }
}
