/*
 * Drives the box screens reached from AfterLogin's control panel, using the server that
 * ScreenTestBase starts for each test. It covers the messages and state screens, the settings
 * screen with its save-and-rename round trip, and the request screen on its own. Each test logs
 * in, opens a box by the text of its list button and waits for the command socket. It then takes
 * each started activity with follow and checks views, toasts and result intents. waitFor polls the
 * main looper so background replies land before checks, and idleFor moves the looper clock past
 * delayed closes.
 */
package ralvefen.smartkitty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import gbp.smartkitty.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BoxScreensTest extends ScreenTestBase {

    /**
     * Four-digit year, then two-digit month and day joined by dashes, one space, then two-digit
     * hour, minute and second joined by colons; String.matches needs the whole text to fit, so any
     * prefix or suffix fails.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    /** The list's button for the box with this name, or null. */
    private static Button listButton(AfterLogin main, String name) {
        ViewGroup box = main.findViewById(R.id.lista_kuwet_box);
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            if (v instanceof Button && name.contentEquals(((Button) v).getText())) return (Button) v;
        }
        return null;
    }

    private static void openBox(AfterLogin main, String name) {
        // The list is filled in the background after login, so this polls until the button exists
        // before it is looked up again and clicked.
        waitFor(() -> listButton(main, name) != null);
        listButton(main, name).performClick();
        assertTrue(visible(main, R.id.kuweta_sterowanie));
    }

    private static void waitForReply(AfterLogin main) {
        // A reply counts as arrived once zadanie_info_poprawne inside AfterLogin's requestView is
        // shown; if only another outcome is shown, waitFor fails after ten seconds.
        waitFor(() -> main.requestView.findViewById(R.id.zadanie_info_poprawne).getVisibility() == View.VISIBLE);
    }

    @Test
    public void messagesShowTheLastCleaningAndUnknownBoxIsRefused() {
        AfterLogin main = logIn(EMAIL, PASSWORD);
        openBox(main, "Lazienka");
        // The cleaning command goes over the command socket, so the test waits for connection
        // before clicking.
        waitFor(() -> main.connection != null);
        click(main, R.id.przycisk_czyszczenie);
        // Cleaning runs first so the messages screen has a last-cleaning time to show.
        waitForReply(main);

        click(main, R.id.przycisk_komunikaty_i_wiadomosci);
        KuwetaKomunikaty msgs = follow(main, KuwetaKomunikaty.class);
        // The checks wait until the screen's progress view is hidden, which marks the fetch as
        // done.
        waitFor(() -> !visible(msgs, R.id.zadanie_progress));
        assertTrue(text(msgs, R.id.ostatnie_czyszczenie).matches(TIME));
        assertTrue(text(msgs, R.id.ostatnie_polaczenie).matches(TIME));
        click(msgs, R.id.mbt_zamknij);
        assertTrue(msgs.isFinishing());

        click(main, R.id.przycisk_stan_kuwety);
        KuwetaStan stan = follow(main, KuwetaStan.class);
        click(stan, R.id.mbt_zamknij);
        assertTrue(stan.isFinishing());

        // Started directly with box id "999", which the test server does not know, so the screen
        // must report pobieranie_niepoprawne in a dialog and hide its progress.
        KuwetaKomunikaty unknown = Robolectric.buildActivity(KuwetaKomunikaty.class,
                new Intent().putExtra("kuwetaID", "999")).setup().get();
        assertEquals(unknown.getString(R.string.pobieranie_niepoprawne), dialogMessage());
        assertFalse(visible(unknown, R.id.zadanie_progress));
    }

    @Test
    public void settingsAndRenameAreSavedAnnouncedAndUnknownBoxIsRefused() {
        AfterLogin main = logIn(EMAIL, PASSWORD);
        openBox(main, "Lazienka");
        waitFor(() -> main.connection != null);
        click(main, R.id.przycisk_ustawienia_i_konfiguracja);
        // Settings is started for a result with request code 1; the result fed back below is what
        // makes AfterLogin show and send the new name.
        assertEquals(1, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        KuwetaUstawienia set = follow(main, KuwetaUstawienia.class);
        waitFor(() -> visible(set, R.id.widok_ustawienia));
        ((Spinner) set.findViewById(R.id.wartosc)).setSelection(3);
        waitFor(() -> "11".equals(text(set, R.id.liczba_przejazdow_zwirek)));
        type(set, R.id.kuweta_nazwa, "Kuchnia");
        click(set, R.id.przycisk_zapisz);
        // The save is confirmed by a toast, and the screen closes after a delay, which
        // idleFor(2000) covers before isFinishing is checked.
        waitFor(() -> set.getString(R.string.ustawienia_zapisane_poprawnie).equals(ShadowToast.getTextOfLatestToast()));
        idleFor(2000);
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        Intent data = shadowOf(set).getResultIntent();
        assertEquals("Kuchnia", data.getStringExtra("nazwa_kuwety"));

        // Robolectric does not route the settings result back by itself, so receiveResult delivers
        // it to main's onActivityResult along with the saved name.
        shadowOf(main).receiveResult(set.getIntent(), Activity.RESULT_OK, data);
        // Main shows the new name at once and sends it as a command, whose accepted reply gives
        // the toast and the text checked next.
        assertEquals("Kuchnia", text(main, R.id.kuweta_serial_id));
        waitForReply(main);
        assertEquals(main.getString(R.string.rozkaz_przeslany_kuweta_przetwarza_zadanie), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.rozkaz_przyjety_do_realizacji), text(main, R.id.text_zadanie_info_poprane));

        // After 3000 ms of looper time the request panel has closed, as CommandTest also checks,
        // so going back to the list and reopening the renamed box starts from a settled screen.
        idleFor(3000);
        click(main, R.id.przycisk_start);
        openBox(main, "Kuchnia");
        click(main, R.id.przycisk_ustawienia_i_konfiguracja);
        KuwetaUstawienia again = follow(main, KuwetaUstawienia.class);
        waitFor(() -> visible(again, R.id.widok_ustawienia));
        // Reopening settings must read the saved values back from the server: spinner position 3,
        // count "11" and the name "Kuchnia".
        assertEquals(3, ((Spinner) again.findViewById(R.id.wartosc)).getSelectedItemPosition());
        assertEquals("11", text(again, R.id.liczba_przejazdow_zwirek));
        assertEquals("Kuchnia", text(again, R.id.kuweta_nazwa));

        // The settings screen also refuses an unknown box id with the same dialog.
        KuwetaUstawienia unknown = Robolectric.buildActivity(KuwetaUstawienia.class,
                new Intent().putExtra("kuwetaID", "999")).setup().get();
        assertEquals(unknown.getString(R.string.pobieranie_niepoprawne), dialogMessage());
    }

    @Test
    public void requestScreenClosesOnTapOnlyOnceReady() {
        // Built without an intent or a login; activity_account_menu serves as the tap target.
        KuwetaRequest req = Robolectric.buildActivity(KuwetaRequest.class).setup().get();
        // A tap before the panel is ready is ignored: the screen stays open and zadanie_info stays
        // hidden.
        click(req, R.id.activity_account_menu);
        assertFalse(req.isFinishing());
        assertFalse(visible(req, R.id.zadanie_info));

        // After 1500 ms of looper time the info view is shown and the progress view hidden, and
        // only then does a tap close the screen.
        idleFor(1500);
        assertTrue(visible(req, R.id.zadanie_info));
        assertFalse(visible(req, R.id.zadanie_progress));
        click(req, R.id.activity_account_menu);
        assertTrue(req.isFinishing());
    }
}
