/*
 * Tests the Studio screen that IsolatedActivity shows from the story creator menu entry. Folders
 * are created from the saved-files tab, added, renamed and deleted on screen, or written straight
 * into the StudioPrefs folders_data JSON, and the tests reopen the screen to check what was
 * stored. They also cover sending a folder, its repeat reminder alarm and notification, selection
 * in the details dialog, and stopping the card countdown when the screen is destroyed.
 */
package com.belvifen.whatsappstatuts;

import static com.belvifen.whatsappstatuts.MainActivityTest.list;
import static com.belvifen.whatsappstatuts.MainActivityTest.row;
import static com.belvifen.whatsappstatuts.MainActivityTest.start;
import static com.belvifen.whatsappstatuts.ScreensTest.open;
import static com.belvifen.whatsappstatuts.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import com.belvifen.whatsappstatuts.Adapter.FolderDetailsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudioTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * In these tests the count is the number of folders plus one row: two stored folders give 3,
     * and with none stored, tapping the last row adds a folder. settle() runs after the count
     * matches so view holders are bound before callers read them.
     */
    private static RecyclerView studio(IsolatedActivity a, int count) {
        RecyclerView rv = a.findViewById(R.id.recyclerViewStudio);
        waitFor(() -> rv.getAdapter().getItemCount() == count);
        settle();
        return rv;
    }

    private static String field(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void savedFilesExportedToANewFolderShowInTheStudio() throws Exception {
        subscribe(ctx);
        image(statusDir(), "s.jpg");
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/Tous status");
        saved.mkdirs();
        image(saved, "kept.jpg");
        MainActivity a = start();
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(2);
        RecyclerView files = list(a, R.id.recyclerViewFiles, 1);
        // A long press starts selection mode, and its action bar offers "Vers Studio".
        row(files, 0, R.id.ivThumbnail).performLongClick();
        find(a.getWindow().getDecorView(), ActionMenuItemView.class).stream()
                .filter(v -> "Vers Studio".contentEquals(v.getItemData().getTitle())).findFirst().get().performClick();
        ListView folders = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first entry of the folder list leads to a name prompt, where "Mon dossier" is
        // entered and confirmed with the positive button.
        folders.performItemClick(null, 0, 0);
        settle();
        Dialog name = ShadowDialog.getLatestDialog();
        find(name.getWindow().getDecorView(), EditText.class).get(0).setText("Mon dossier");
        name.findViewById(android.R.id.button1).performClick();
        waitFor(() -> "1 statut(s) ajouté(s) au Studio".equals(ShadowToast.getTextOfLatestToast()));

        RecyclerView rv = studio(open(a, R.id.menu_story_creator, IsolatedActivity.class), 2);
        assertEquals("Mon dossier", field(rv, 0, R.id.etFolderName));
        // The new folder is the first row and holds the one exported status.
        assertEquals("1 Média(s)", field(rv, 0, R.id.tvFolderMeta));
    }

    @Test
    public void addRenameAndDeleteSurviveAReload() throws Exception {
        image(statusDir(), "r.jpg");
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_story_creator);
        ActivityController<IsolatedActivity> first =
                Robolectric.buildActivity(IsolatedActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        first.recreate();   // a rotation: the restored screen finds its container
        RecyclerView rv = studio(first.get(), 1);
        // With no folders, position 0 is the row that adds a folder; the new folder takes position
        // 0 and pushes that row to 1, where the second tap adds another folder.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        ((EditText) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.etFolderName)).setText("Vacances");
        // The first screen is torn down before reopening, so the 3 rows and the new name must have
        // been stored by then.
        first.pause().stop().destroy();

        rv = studio(open(a, R.id.menu_story_creator, IsolatedActivity.class), 3);
        assertEquals("Vacances", field(rv, 1, R.id.etFolderName));
        // The folder at 0 is deleted after its confirmation dialog, so Vacances moves to position
        // 0 and the count drops to 2.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDeleteFolder).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        rv = studio(open(a, R.id.menu_story_creator, IsolatedActivity.class), 2);
        assertEquals("Vacances", field(rv, 0, R.id.etFolderName));
    }

    @Test
    public void sendSharesTheFolderAndRepeatRemindsWhenTheDayEnds() throws Exception {
        File exports = new File(ctx.getFilesDir(), "studio_export");
        exports.mkdirs();
        File media = image(exports, "m.jpg");
        File second = image(exports, "n.jpg");
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("StudioPrefs", Context.MODE_PRIVATE);
        // Promo (id 7) holds two images; Hier (id 8) repeats with expirationTimeMs 1000, one
        // second after the epoch, so its countdown is long over.
        prefs.edit().putString("folders_data",
                "[{\"id\":7,\"name\":\"Promo\",\"repeat\":false,\"expirationTimeMs\":0,\"images\":[\""
                        + media.getAbsolutePath() + "\",\"" + second.getAbsolutePath() + "\"]},"
                        + "{\"id\":8,\"name\":\"Hier\",\"repeat\":true,\"expirationTimeMs\":1000,\"images\":[]}]").commit();
        image(statusDir(), "t.jpg");
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.menu_story_creator);
        ActivityController<IsolatedActivity> screen =
                Robolectric.buildActivity(IsolatedActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        IsolatedActivity s = screen.get();
        RecyclerView rv = studio(s, 3);
        // A countdown that ran out while the screen was closed is stored as ended.
        assertFalse(prefs.getString("folders_data", "").contains("\"expirationTimeMs\":1000"));
        // Repeat is turned on before sending, so the send schedules a reminder.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnRepeatFolder).performClick();
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSendFolder).performClick();

        Intent send = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The send targets the package set on the intent and carries both images of Promo.
        assertEquals("com.whatsapp", send.getPackage());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());

        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
        long inADay = System.currentTimeMillis() + 24 * 3600_000L;
        // The reminder is expected within one minute of 24 hours after now, allowing for the time
        // the test takes.
        assertTrue(Math.abs(reminder.triggerAtTime - inADay) < 60_000L);
        PendingIntent operation = reminder.operation;
        // Firing the alarm's PendingIntent posts one notification, whose id equals the folder id 7
        // and whose text names 'Promo'.
        operation.send();
        settle();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(shadowOf(shadowOf(nm).getNotification(7)).getContentText().toString().contains("'Promo'"));

        // A row checked by the details' caller puts them in selection mode: a tap checks another.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        RecyclerView details = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerFolderDetails);
        settle();
        ((FolderDetailsAdapter) details.getAdapter()).toggleSelection(0);
        details.findViewHolderForAdapterPosition(1).itemView.performClick();
        // With a row already checked, the tap on row 1 checks it instead of starting a viewer, so
        // no activity is started.
        assertNull(shadowOf(s).getNextStartedActivity());
        assertEquals(2, ((FolderDetailsAdapter) details.getAdapter()).getSelectedPositions().size());

        // Closing the screen stops the card's countdown.
        java.lang.reflect.Field timer = rv.findViewHolderForAdapterPosition(0).getClass().getDeclaredField("timer");
        timer.setAccessible(true);
        android.os.CountDownTimer running = (android.os.CountDownTimer) timer.get(rv.findViewHolderForAdapterPosition(0));
        screen.pause().stop().destroy();
        // Destroying the screen cancels that countdown.
        assertTrue(shadowOf(running).isCancelled());
    }
}
