/*
 * Tests SettingsActivity, opened from MainActivity's menu through ScreensTest.open, by changing
 * its controls and checking where each choice takes effect: the expiry preferences and backup
 * directory, the image tab's favourites, StudioExport and the shortcut menu entries, the cleanup
 * tool and the duplicate remover. The helpers find views by text prefix in the window's decor
 * view, since several labels carry counts or padding after a fixed start. Screens are reopened
 * after changes so that summaries are recomputed from stored state.
 */
package com.belvifen.whatsappstatuts;

import static com.belvifen.whatsappstatuts.MainActivityTest.list;
import static com.belvifen.whatsappstatuts.MainActivityTest.start;
import static com.belvifen.whatsappstatuts.ScreensTest.open;
import static com.belvifen.whatsappstatuts.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.belvifen.whatsappstatuts.Utils.ExpirySettings;
import com.belvifen.whatsappstatuts.Utils.StudioExport;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static SettingsActivity settings(MainActivity a) {
        return open(a, R.id.menu_settings, SettingsActivity.class);
    }

    private static View screen(SettingsActivity s) { return s.getWindow().getDecorView(); }

    /**
     * Flips the first Switch whose label starts with the given text; a label that matches no
     * switch fails the test instead of passing silently.
     */
    private static void toggle(SettingsActivity s, String label) {
        for (Switch sw : find(screen(s), Switch.class)) {
            if (sw.getText().toString().startsWith(label)) { sw.setChecked(!sw.isChecked()); return; }
        }
        throw new AssertionError("no " + label);
    }

    /**
     * Returns the whole text of the first matching view, or null, so waitFor can poll until a
     * summary with the expected counts shows up.
     */
    private static String text(SettingsActivity s, String start) {
        for (TextView t : find(screen(s), TextView.class)) {
            if (t.getText().toString().startsWith(start)) return t.getText().toString();
        }
        return null;
    }

    /**
     * Clicks the first TextView whose text starts with the prefix and fails if none matches.
     */
    private static void tapStarting(View root, String start) {
        for (TextView t : find(root, TextView.class)) {
            if (t.getText().toString().startsWith(start)) { t.performClick(); return; }
        }
        throw new AssertionError("no " + start);
    }

    @Test
    public void expirySettingsDriveBackupsAndTheExpiredListCountsAndDeletes() throws Exception {
        subscribe(ctx);
        File dir = statusDir();
        File old = image(dir, "old.jpg");
        File recent = image(dir, "recent.jpg");
        SettingsActivity s = settings(start());
        toggle(s, "Garder les statuts après 24 h");
        toggle(s, "Isoler les expirés");
        // Both switches start off, so one toggle each stores true for both settings.
        assertTrue(ExpirySettings.isExpireOn(ctx) && ExpirySettings.isZoneOn(ctx));

        // Listing the tab with expiry on backs up both statuses, which the next line waits for.
        list(start(), R.id.recyclerViewImage, 2);
        File backups = new File(ctx.getFilesDir(), ".statut_backup");
        waitFor(() -> backups.list() != null && backups.list().length == 2);
        old.delete();
        recent.delete();
        // old.jpg was first seen ten days ago: past the 7-day window.
        ctx.getSharedPreferences("wa_backup_prefs", Context.MODE_PRIVATE).edit()
                .putLong("old.jpg", System.currentTimeMillis() - 10 * 86_400_000L).commit();

        // Settings is reopened so the expired-zone summary is computed from the two backups.
        s = settings(start());
        // s is reassigned, so the lambdas need this final copy to capture.
        SettingsActivity shown = s;
        waitFor(() -> text(shown, "Zone des expirés : 2 image(s), 0 vidéo(s) — 1 au-delà de 7 jours") != null);
        // Only old.jpg is past 7 days, so this leaves 1 image and 0 beyond the window.
        tapStarting(screen(s), "Supprimer au-delà de 7 jours");
        waitFor(() -> text(shown, "Zone des expirés : 1 image(s), 0 vidéo(s) — 0 au-delà") != null);
        assertArrayEquals(new String[]{"recent.jpg"}, backups.list());
        // Emptying the zone removes the remaining backup, and the count drops to 0.
        tapStarting(screen(s), "Vider la zone des expirés");
        waitFor(() -> text(shown, "Zone des expirés : 0 image(s)") != null);
    }

    @Test
    public void favouritesChosenInSettingsShowInTheImageTab() throws Exception {
        subscribe(ctx);
        image(statusDir(), "f.jpg");
        SettingsActivity s = settings(start());
        // The star button switch is turned on before any category is picked.
        toggle(s, "Bouton ⭐ des favoris");
        tapStarting(screen(s), "Catégories");
        // The category label is shown with four leading spaces, so the prefix has to include them;
        // picking it stores "humour" in slot favori_1.
        tapStarting(latestDialog(), "    😄 Humour");
        tapStarting(screen(s), "Catégories");
        View sheet = latestDialog();
        // The new category is typed as an emoji and the name Fête joined by '|', then added with
        // "Ajouter".
        find(sheet, EditText.class).get(0).setText("🎉|Fête");
        tap(sheet, "Ajouter");
        assertEquals("humour", ExpirySettings.prefs(ctx).getString("favori_1", ""));

        MainActivity a = start();
        list(a, R.id.recyclerViewImage, 1);
        tap(a.getWindow().getDecorView(), "⭐");
        tap(a.getWindow().getDecorView(), "Humour");
        settle();
        // The star is tapped a second time after choosing Humour so that the category list is
        // shown again, where the added Fête can be picked.
        tap(a.getWindow().getDecorView(), "⭐");
        settle();
        tap(a.getWindow().getDecorView(), "Fête");
    }

    @Test
    public void shortcutChoiceReachesStudioExport() {
        assertFalse(StudioExport.isStudioActive(ctx));
        SettingsActivity s = settings(start());
        tapStarting(screen(s), "Raccourci 1");
        tap(latestDialog(), "🎨 Studio Statut");
        // Choosing Studio Statut for slot 1 turns the Studio export on, which was off before.
        assertTrue(StudioExport.isStudioActive(ctx));
        // The second slot is the subscribers': a free user is sent to the offer.
        tapStarting(screen(s), "Raccourci 2");
        tap(latestDialog(), "⭐ Favoris");
        assertEquals(OffreActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // The default passed to getString equals the expected value, so this holds whether slot 2
        // was never written or still holds studio_statut; either way the refused pick was not
        // stored.
        assertEquals("studio_statut", ExpirySettings.prefs(ctx).getString("fragment_shortcut_2", "studio_statut"));
    }

    @Test
    public void aFreeUsersShortcutToASubscriberScreenLeadsToTheOffer() throws Exception {
        MainActivity a = start();
        SettingsActivity s = settings(a);
        tapStarting(screen(s), "Raccourci 1");
        tap(latestDialog(), "🔒 Fichiers cachés");
        assertEquals(OffreActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // The refused pick leaves slot 1 on its default, statuts_enregistres.
        assertEquals("statuts_enregistres", SettingsActivity.shortcut(ctx, 1));
        // A pick kept from a subscription that ended opens the offer, and the screen once subscribed.
        ExpirySettings.prefs(ctx).edit().putString("fragment_shortcut_1", "zone_expires").commit();
        shadowOf(a).clickMenuItem(R.id.menu_shortcut1);
        assertEquals(OffreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        subscribe(ctx);
        shadowOf(a).clickMenuItem(R.id.menu_shortcut1);
        // Once subscribed, the same menu entry opens the screen and names the chosen fragment in
        // the fragment_key extra.
        assertEquals("zone_expires", shadowOf(a).getNextStartedActivity().getStringExtra("fragment_key"));
    }

    /**
     * Inserts an image row under DCIM/WhatsApp Statut with the given DATE_ADDED and writes 3000
     * zero bytes, so every call makes a file with the same size and content.
     */
    private Uri saved(String name, long dateAdded) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/WhatsApp Statut");
        v.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = ctx.getContentResolver().openOutputStream(uri)) { out.write(new byte[3000]); }
        return uri;
    }

    @Test
    public void cleanUpFreesChosenFoldersAndDuplicatesKeepTheOldest() throws Exception {
        // The favourite sits at the path the favourites feature uses, under the external files
        // directory.
        File fav = new File(ctx.getExternalFilesDir(null), "MifiStatut_Favoris/Humour/a.jpg");
        fav.getParentFile().mkdirs();
        bytes(fav.getParentFile(), "a.jpg", 4000);
        File cached = bytes(ctx.getCacheDir(), "thumb.bin", 4000);
        SettingsActivity s = settings(start());
        tapStarting(screen(s), "Nettoyage intelligent");
        waitFor(() -> find(latestDialog(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().equals("🗑️  Nettoyer maintenant")));
        ((View) find(latestDialog(), TextView.class).stream()
                .filter(t -> t.getText().toString().equals("Cache application")).findFirst().get()
                .getParent().getParent()).performClick();
        tap(latestDialog(), "🗑️  Nettoyer maintenant");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("libérés."));
        assertFalse(fav.exists());
        assertTrue(cached.exists());

        saved("one.jpg", 1000);
        saved("copy.jpg", 2000);
        tapStarting(screen(s), "Supprimer les doublons");
        // ProgressDialog extends AlertDialog, so the second check skips the progress dialog and
        // waits for the confirmation.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        // one.jpg (DATE_ADDED 1000) is older than copy.jpg (2000), so the copy is the one deleted
        // and one.jpg remains.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("✓ 1 doublon(s) supprimé(s)"));
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("one.jpg", c.getString(0));
        }
    }
}
