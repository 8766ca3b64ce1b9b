/*
 * Exercises the screens that IsolatedActivity and the story and ghost viewers show: the PIN-locked
 * hidden vault, favourites filled from the image tab, the story viewer's tap zones, the expired
 * zone and ghost mode. Each test writes media into the status directory, starts MainActivity and
 * follows a menu entry. Robolectric records the intent that entry starts, and open() builds the
 * target activity from that intent, so its extras reach the screen. SettingsTest and StudioTest
 * import open() statically, so its signature is shared by all three files.
 */
package com.belvifen.whatsappstatuts;

import static com.belvifen.whatsappstatuts.MainActivityTest.list;
import static com.belvifen.whatsappstatuts.MainActivityTest.row;
import static com.belvifen.whatsappstatuts.MainActivityTest.start;
import static com.belvifen.whatsappstatuts.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvifen.whatsappstatuts.Utils.ExclusionTracker;
import com.belvifen.whatsappstatuts.Utils.ExpirySettings;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens IsolatedActivity hosts, reached from the main menu, and the story viewer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Application context shared by the test and the code under test, so preferences, the files
     * directory and MediaStore rows written here are the ones the activities read.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Follows a menu entry of the main screen to the activity it starts. */
    static <T extends Activity> T open(MainActivity a, int menuId, Class<T> type) {
        shadowOf(a).clickMenuItem(menuId);
        Intent next = shadowOf(a).getNextStartedActivity();
        // setup() runs create, start and resume before settle() lets posted work finish, so the
        // returned screen already shows its content.
        T screen = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return screen;
    }

    /**
     * Types the digits on the keypad dialog that is showing, one key label per character, then
     * presses the "✓" key to submit.
     */
    private static void pin(String digits) {
        View pad = latestDialog();
        for (char c : digits.toCharArray()) tap(pad, String.valueOf(c));
        tap(pad, "✓");
    }

    @Test
    public void hiddenVaultIsLockedByItsPinAndRestoresOrDeletes() throws Exception {
        subscribe(ctx);
        File dir = statusDir();
        image(dir, "vault1.jpg");
        image(dir, "vault2.jpg");
        MainActivity a = start();
        RecyclerView tab = list(a, R.id.recyclerViewImage, 2);
        // Row 0 is tapped twice: hiding the first status removes it from the adapter, so the
        // second status moves up to position 0, and the tab ends with 0 items.
        row(tab, 0, R.id.btnMonkeyHide).performClick();
        row(tab, 0, R.id.btnMonkeyHide).performClick();
        assertEquals(0, tab.getAdapter().getItemCount());

        Activity vault = open(a, R.id.menu_hiddenFiles, IsolatedActivity.class);
        View root = vault.getWindow().getDecorView();
        // Setting a PIN asks for it twice, so "1234" is typed once to enter it and once to confirm
        // it.
        tap(root, "🔑  Définir un code PIN");
        pin("1234");
        pin("1234");
        assertEquals("✅ Code PIN défini !", ShadowToast.getTextOfLatestToast());
        tap(vault.getWindow().getDecorView(), "🔢  Utiliser un code PIN");
        // A wrong code leaves the keypad dialog open with an error line, which is why the correct
        // code can be typed into the same dialog afterwards.
        pin("9999");
        assertNotNull(find(latestDialog(), TextView.class).stream()
                .filter(t -> t.getText().toString().equals("Code incorrect — réessayez")).findFirst().orElse(null));
        pin("1234");
        RecyclerView grid = find(vault.getWindow().getDecorView(), RecyclerView.class).get(0);
        // The grid lists only the two hidden statuses once the right PIN unlocks it.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);

        // The listing is taken before any restore, so the later check can show that both hidden
        // files were kept under files/hidden.
        File[] hidden = new File(ctx.getFilesDir(), "hidden").listFiles();
        // A tap opens the preview dialog and its save button restores that status, so the grid
        // drops from 2 to 1.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        latestDialog().findViewById(R.id.btnIslandSave).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        // A long press asks for confirmation; android.R.id.button1 is the dialog's positive
        // button, which deletes the last hidden file.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        assertEquals(0, new File(ctx.getFilesDir(), "hidden").listFiles().length);

        // The restored status is back in the gallery and in the tab.
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            // The query has no selection, so the single row means the deleted file never reached
            // MediaStore and only the restored one did.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            String restored = c.getString(0);
            assertFalse(ExclusionTracker.isHidden(ctx, restored));
            // Either vault file may have been at position 0, so only the shared prefix is checked.
            assertTrue(restored.startsWith("vault"));
        }
        // The array was captured before the restore and the delete, so it still holds the two
        // entries the vault held at unlock time.
        assertEquals(2, hidden.length);
    }

    @Test
    public void favouritesFilledFromTheTabOpenInTheStoryViewer() throws Exception {
        subscribe(ctx);
        // Turning the favourites option on and putting "humour" in slot 1 is what makes the "⭐"
        // button and the "Humour" choice appear in the tab.
        ExpirySettings.prefs(ctx).edit().putBoolean("favori_enabled", true).putString("favori_1", "humour").commit();
        image(statusDir(), "fav.jpg");
        MainActivity a = start();
        RecyclerView tab = list(a, R.id.recyclerViewImage, 1);
        View screen = a.getWindow().getDecorView();
        tap(screen, "⭐");
        tap(screen, "Humour");
        settle();
        // In favourites mode a thumbnail tap selects the status, and "Valider" then adds the
        // selection to the chosen category.
        row(tab, 0, R.id.ivThumbnail).performClick();
        tap(screen, "Valider");
        waitFor(() -> "1 fichier(s) ajouté(s) à Humour".equals(ShadowToast.getTextOfLatestToast()));

        Activity favorites = open(a, R.id.menu_favorites, IsolatedActivity.class);
        RecyclerView folders = find(favorites.getWindow().getDecorView(), RecyclerView.class).get(0);
        // The favourites screen shows one folder, the Humour category the status was added to.
        waitFor(() -> folders.getAdapter().getItemCount() == 1);
        folders.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        // Tapping the folder opens a dialog whose grid holds that folder's files.
        RecyclerView content = find(latestDialog(), RecyclerView.class).get(0);
        content.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent story = shadowOf(favorites).getNextStartedActivity();
        assertEquals(StoryViewerActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(0, story.getIntExtra("START_INDEX", -1));
        // The viewer receives the copy inside the favourites folder, not the original in the
        // status directory, and starts at index 0.
        assertTrue(story.getStringArrayListExtra("MEDIA_LIST").get(0).endsWith("MifiStatut_Favoris/Humour/fav.jpg"));
    }

    /**
     * Sends a down and an up event 50 ms apart at point (1,1) so the view's touch handling runs;
     * performClick would call only the click listener.
     */
    private static void tapOn(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void storyViewerShowsOneBarPerItemAndTapsMoveThrough() throws Exception {
        File dir = statusDir();
        ArrayList<String> media = new ArrayList<>();
        for (String n : new String[]{"s1.jpg", "s2.jpg", "s3.jpg"}) media.add(image(dir, n).getAbsolutePath());
        StoryViewerActivity story = Robolectric.buildActivity(StoryViewerActivity.class,
                new Intent(ctx, StoryViewerActivity.class).putStringArrayListExtra("MEDIA_LIST", media)
                        .putExtra("START_INDEX", 0)).setup().get();
        LinearLayout bars = story.findViewById(R.id.progressContainer);
        // One progress bar is created per media item: three paths give three bars.
        assertEquals(3, bars.getChildCount());
        View right = story.findViewById(R.id.clickRight);
        tapOn(right);
        // A right tap completes the current item, so bar 0 reads 100 while the viewer moves to
        // item 1.
        assertEquals(100, ((android.widget.ProgressBar) bars.getChildAt(0)).getProgress());
        tapOn(story.findViewById(R.id.clickLeft));
        // A left tap goes back to item 0 and resets its bar to 0.
        assertEquals(0, ((android.widget.ProgressBar) bars.getChildAt(0)).getProgress());
        tapOn(right);
        tapOn(right);
        // From item 0, two right taps reach item 2, the last one, and the viewer stays open.
        assertFalse(story.isFinishing());
        tapOn(right);
        // A right tap on the last item has nowhere to go, so the viewer finishes.
        assertTrue(story.isFinishing());
    }

    @Test
    public void expiredZoneShowsBackedUpStatusesThatLeftTheFolder() throws Exception {
        subscribe(ctx);
        // With expiry turned on, listing the tab copies each status into files/.statut_backup.
        ExpirySettings.putBoolean(ctx, ExpirySettings.KEY_EXP_ON, true);
        File dir = statusDir();
        File gone = image(dir, "gone.jpg");
        image(dir, "live.jpg");
        list(start(), R.id.recyclerViewImage, 2);
        waitFor(() -> new File(ctx.getFilesDir(), ".statut_backup/gone.jpg").exists());
        // Deleting the original after the backup exists makes gone.jpg an expired status that
        // lives only in the backup.
        gone.delete();

        // Zone off: the tab keeps the expired status and explains it once.
        list(start(), R.id.recyclerViewImage, 2);
        // With the zone off, the tab still shows 2 items and a dialog explains the expired one.
        View hint = latestDialog();
        tap(hint, "Fermer");
        settle();
        MainActivity again = start();
        // The dialog is still the same instance after a second start, so the explanation is shown
        // only once.
        assertSame(hint, latestDialog());

        ExpirySettings.putBoolean(ctx, ExpirySettings.KEY_ZONE, true);
        Activity zone = open(again, R.id.menu_expiredZone, IsolatedActivity.class);
        RecyclerView grid = find(zone.getWindow().getDecorView(), RecyclerView.class).get(0);
        // With the zone on, the expired screen lists only gone.jpg, since live.jpg is still in the
        // status folder.
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        TextView badge = grid.findViewHolderForAdapterPosition(0).itemView.findViewWithTag("expiry_badge");
        // A backup made moments ago is within the 7-day window, so its badge counts down from 7
        // days.
        assertTrue(badge.getText().toString().startsWith("⏱ Disparaît dans 7 j"));
    }

    @Test
    public void ghostModeOffersTheFolderNewestFirstAndOpensThePick() throws Exception {
        subscribe(ctx);
        File dir = statusDir();
        // The modification times order the two offered files: newer.mp4 (2,000,000 ms) comes
        // before older.jpg (1,000,000 ms).
        image(dir, "older.jpg").setLastModified(1_000_000L);
        bytes(dir, "newer.mp4", 20000).setLastModified(2_000_000L);
        image(dir, "masked.jpg");
        image(dir, "dropped.jpg");
        // Files on the hidden or removed lists are left out, so 4 files in the folder give 2
        // entries.
        ExclusionTracker.addHidden(ctx, "masked.jpg");
        ExclusionTracker.addRemoved(ctx, "dropped.jpg");
        MainActivity a = start();

        shadowOf(a).clickMenuItem(R.id.menu_ghostViewer);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ListView offered = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, offered.getCount());
        // Each entry is prefixed by its type, 🎬 for video and 🖼 for image.
        assertEquals("🎬 newer.mp4", offered.getItemAtPosition(0));
        assertEquals("🖼 older.jpg", offered.getItemAtPosition(1));
        // Position 1 is older.jpg: an image shows the image view and hides the player, and its
        // absolute path travels in the file_path extra.
        offered.performItemClick(null, 1, 1);
        GhostViewerActivity ghost = Robolectric.buildActivity(GhostViewerActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, ghost.findViewById(R.id.ghostImageView).getVisibility());
        assertEquals(View.GONE, ghost.findViewById(R.id.ghostPlayerView).getVisibility());
        assertEquals(new File(dir, "older.jpg").getAbsolutePath(), ghost.getIntent().getStringExtra("file_path"));
        // Position 0 is the video, which shows the player view.
        offered.performItemClick(null, 0, 0);
        ghost = Robolectric.buildActivity(GhostViewerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, ghost.findViewById(R.id.ghostPlayerView).getVisibility());

        // Switched off in the settings, the entry leaves the menu.
        android.view.Menu menu = new android.widget.PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        // The ghost_mode preference has not been set yet, and the entry is visible.
        assertTrue(menu.findItem(R.id.menu_ghostViewer).isVisible());
        ExpirySettings.putBoolean(ctx, "ghost_mode", false);
        // onPrepareOptionsMenu is run again because visibility is only updated when the menu is
        // prepared.
        a.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_ghostViewer).isVisible());
    }
}
