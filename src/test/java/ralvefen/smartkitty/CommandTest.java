/*
 * Checks how AfterLogin handles commands sent over its command socket. The cases are an accepted
 * cleaning, a rename for an offline box that never answers, a session token the server does not
 * know, and the socket task ending when the screen is destroyed. choose logs in and taps a list
 * entry; the list for EMAIL has two boxes with the online one first. AfterLogin keeps
 * requestPending and serverTask in static fields, which ScreenTestBase resets around each test.
 */
package ralvefen.smartkitty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import gbp.smartkitty.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommandTest extends ScreenTestBase {

    /** The main screen with the n-th listed box chosen and the command socket made. */
    private static AfterLogin choose(int n) {
        AfterLogin main = logIn(EMAIL, PASSWORD);
        ViewGroup box = main.findViewById(R.id.lista_kuwet_box);
        // Waiting for both list entries and the socket means commands can be sent as soon as the
        // tap lands; n is 0 for the online box and 1 for the offline one, following the
        // online-first order that MainScreenTest checks.
        waitFor(() -> box.getChildCount() == 2 && main.connection != null);
        box.getChildAt(n).performClick();
        return main;
    }

    @Test
    public void acceptedCleaningIsToastedConfirmedAndHidden() {
        AfterLogin main = choose(0);
        click(main, R.id.przycisk_czyszczenie);
        assertTrue(visible(main, R.id.kuweta_request));
        waitFor(() -> visible(main, R.id.zadanie_info_poprawne));
        assertEquals(main.getString(R.string.rozkaz_przeslany_kuweta_przetwarza_zadanie), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.rozkaz_przyjety_do_realizacji), text(main, R.id.text_zadanie_info_poprane));
        // requestPending stays true while the panel shows; after 3000 ms of looper time the panel
        // hides and the flag is cleared.
        assertTrue(AfterLogin.requestPending);
        idleFor(3000);
        assertFalse(visible(main, R.id.kuweta_request));
        assertFalse(AfterLogin.requestPending);
    }

    @Test
    public void offlineBoxDoesNotRespondAndAnUnknownTokenIsLoggedOut() {
        AfterLogin main = choose(1);
        // renaming the offline box in its settings announces the name with a command
        click(main, R.id.przycisk_ustawienia_i_konfiguracja);
        // The started intent is peeked, not taken, so follow can still take it and the same intent
        // can be passed to receiveResult.
        Intent settings = shadowOf(main).peekNextStartedActivity();
        KuwetaUstawienia s = follow(main, KuwetaUstawienia.class);
        waitFor(() -> visible(s, R.id.widok_ustawienia));
        type(s, R.id.kuweta_nazwa, "Taras");
        click(s, R.id.przycisk_zapisz);
        // Only the presence of a toast is waited for, whatever its text.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        idleFor(2000);
        assertTrue(s.isFinishing());
        shadowOf(main).receiveResult(settings, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        waitFor(() -> visible(main, R.id.zadanie_info));
        // The offline box never replies to the rename command, so main ends on
        // kuweta_nie_odpowiada while already showing the new name.
        assertEquals(main.getString(R.string.kuweta_nie_odpowiada), text(main, R.id.text_zadanie_info));
        assertEquals("Taras", text(main, R.id.kuweta_serial_id));
        // The first screen's socket task is cancelled before the second login builds another
        // AfterLogin.
        AfterLogin.serverTask.cancel(true);

        Login login = submitLogin(EMAIL, PASSWORD, false);
        // The token is replaced after login but before AfterLogin starts, so the screen's first
        // request carries a token the server rejects.
        App.getInstance().session.setAccessToken("unknown");
        AfterLogin blocked = follow(login, AfterLogin.class);
        String message = blocked.getString(R.string.access_blocked);
        AlertDialog[] ab = new AlertDialog[1];
        // Searches every shown dialog for one that is still showing the access_blocked message,
        // rather than taking only the latest dialog.
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && message.equals(message(d)))
                    ab[0] = (AlertDialog) d;
            return ab[0] != null;
        });
        // Confirming the dialog closes the screen and clears the session: both token and email
        // become null.
        ab[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(blocked.isFinishing());
        assertNull(App.getInstance().session.getAccessToken());
        assertNull(App.getInstance().session.email);
    }

    @Test
    public void destroyingTheMainScreenClosesItsCommandSocket() {
        Login login = submitLogin(EMAIL, PASSWORD, false);
        ActivityController<AfterLogin> screen = Robolectric.buildActivity(AfterLogin.class, shadowOf(login).getNextStartedActivity()).setup();
        waitFor(() -> screen.get().connection != null);
        // The task is captured before destroy, so the wait tracks this task even if the static
        // field changes; destroying the screen must bring it to FINISHED within ten seconds.
        AfterLogin.ServerTask task = AfterLogin.serverTask;
        screen.destroy();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }
}
