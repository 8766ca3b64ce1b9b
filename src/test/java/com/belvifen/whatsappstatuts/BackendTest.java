/*
 * Robolectric tests that start a Backend from a JSON file of push messages and check the
 * subscription code screen, the start-up check of a stored subscription, and how push message
 * dialogs repeat from day to day. Each test starts at most one Backend in the field, and the
 * @After step stops it if one was started. A new day is simulated by rewriting each message's
 * stored date in the wa_push_prefs preferences, not by moving the clock. Rewriting the JSON file
 * between starts changes what the next start of the main screen receives.
 */
package com.belvifen.whatsappstatuts;

import static com.belvifen.whatsappstatuts.MainActivityTest.start;
import static com.belvifen.whatsappstatuts.ScreensTest.open;
import static com.belvifen.whatsappstatuts.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.belvifen.whatsappstatuts.Utils.SubscriptionManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** Subscription check, offer screen and push messages against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that need a server; JUnit makes a new instance per test, so it stays null
     * in the unreachable-server test, hence the null check in stop().
     */
    private Backend backend;

    @After
    public void stop() { if (backend != null) backend.stop(); }

    /** The stand-in with no push message, so that no other dialog comes first. */
    private Backend quietBackend() throws Exception {
        File data = new File(ctx.getCacheDir(), "none.json");
        Files.writeString(data.toPath(), "{\"messages\":[]}");
        return Backend.start(data);
    }

    /**
     * Matches the whole text with equals, and only the latest toast is read, so a later toast with
     * other text keeps it waiting.
     */
    private static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void offerRefusesEmptyAndUnknownCodes() throws Exception {
        backend = Backend.start(Backend.MESSAGES);
        // One status image gives the main screen content before its menu opens the offer screen.
        image(statusDir(), "o.jpg");
        OffreActivity offer = open(start(), R.id.menu_offre, OffreActivity.class);
        // With the code field still empty, the tap must answer with the prompt to enter a code.
        tap(offer.getWindow().getDecorView(), "Activer le code");
        toast("Saisissez votre code membre.");
        // A non-empty code then reaches the Backend, and its refusal appears as the toast; the
        // subscription must stay off.
        find(offer.getWindow().getDecorView(), EditText.class).get(0).setText("abcd-1234");
        tap(offer.getWindow().getDecorView(), "Activer le code");
        toast("Code refusé : ce serveur n'active aucun abonnement.");
        assertFalse(SubscriptionManager.isActive(ctx));
    }

    @Test
    public void offerWithoutTheServerSaysItIsUnreachable() throws Exception {
        // No Backend is started here, so the activation request gets no answer and the screen
        // reports the server as unreachable.
        image(statusDir(), "u.jpg");
        OffreActivity offer = open(start(), R.id.menu_offre, OffreActivity.class);
        find(offer.getWindow().getDecorView(), EditText.class).get(0).setText("abcd-1234");
        tap(offer.getWindow().getDecorView(), "Activer le code");
        toast("Serveur injoignable. Vérifiez la connexion.");
        assertFalse(SubscriptionManager.isActive(ctx));
    }

    @Test
    public void storedCodeIsRefusedAtStartAndTheSubscriptionEnds() throws Exception {
        backend = quietBackend();
        // The user starts out subscribed with a stored code that the Backend will refuse.
        subscribe(ctx);
        // The first launch is marked done before start, so the start takes the returning user's
        // path.
        ctx.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE).edit().putBoolean("first_launch_done", true).commit();
        image(statusDir(), "p.jpg");
        start();
        // First the subscription is switched off, then a dialog showing the text "Abonnement
        // désactivé" must appear.
        waitFor(() -> !SubscriptionManager.isActive(ctx));
        waitFor(() -> find(latestDialog(), android.widget.TextView.class).stream()
                .anyMatch(t -> t.getText().toString().equals("Abonnement désactivé")));
    }

    /**
     * Each call builds a new MainActivity; if the new start showed no dialog, the latest dialog is
     * still the previous one, which is what assertSame checks.
     */
    private Dialog startAndLatest() {
        start();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Both known message ids get a past date, so the next start behaves as on a later day.
     */
    private void nextDay() {
        ctx.getSharedPreferences("wa_push_prefs", Context.MODE_PRIVATE).edit()
                .putString("push_date_m1", "2000-01-01").putString("push_date_m2", "2000-01-01").commit();
    }

    @Test
    public void pushMessagesFollowDayFrequencyHideAndBlock() throws Exception {
        File data = new File(ctx.getCacheDir(), "messages.json");
        Files.writeString(data.toPath(), "{\"messages\":[{\"id\":\"m1\",\"type\":1,\"active\":true,"
                + "\"frequency\":2,\"title\":\"Un\",\"content\":\"Premier\"}]}");
        backend = Backend.start(data);
        image(statusDir(), "q.jpg");

        // m1 may show twice (frequency 2): the first start shows it, a same-day restart adds
        // nothing, the next day shows it again, and the day after adds nothing.
        Dialog first = startAndLatest();
        tap(first.getWindow().getDecorView(), "Un");
        tap(first.getWindow().getDecorView(), "OK");
        assertSame(first, startAndLatest());          // once a day
        nextDay();
        Dialog again = startAndLatest();
        assertNotSame(first, again);
        tap(again.getWindow().getDecorView(), "OK");
        nextDay();
        assertSame(again, startAndLatest());          // no more than its frequency

        // The next start reads the rewritten file; m2 allows five shows, so only the hide choice
        // can explain no dialog on the following day.
        Files.writeString(data.toPath(), "{\"messages\":[{\"id\":\"m2\",\"type\":1,\"active\":true,"
                + "\"frequency\":5,\"title\":\"Deux\",\"content\":\"Second\"}]}");
        Dialog second = startAndLatest();
        tap(second.getWindow().getDecorView(), "Deux");
        // button2 is the dialog's negative button; after it, a new day still brings no m2 dialog,
        // though four shows remain.
        second.findViewById(android.R.id.button2).performClick();
        settle();
        nextDay();
        assertSame(second, startAndLatest());        // "Ne plus afficher"

        // A type 2 message has no frequency; its dialog must not be cancelable, so back or an
        // outside touch cannot close it.
        Files.writeString(data.toPath(), "{\"messages\":[{\"id\":\"b\",\"type\":2,\"active\":true,"
                + "\"title\":\"Mise à jour\",\"content\":\"Installez la nouvelle version.\"}]}");
        Dialog blocking = startAndLatest();
        tap(blocking.getWindow().getDecorView(), "Mise à jour");
        assertFalse(org.robolectric.Shadows.shadowOf(blocking).isCancelable());
    }
}
