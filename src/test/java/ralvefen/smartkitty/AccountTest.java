/*
 * Robolectric tests of the account screens reached from AfterLogin's slide-out menu: changing the
 * name, changing the password with remembered credentials, and the password form's field checks.
 * Each test drives the screens through ScreenTestBase helpers and reads the outcome from field
 * errors, dialogs, view visibility and finishing state.
 */
package ralvefen.smartkitty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import gbp.smartkitty.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends ScreenTestBase {

    /** Opens the slide-out menu, taps the entry and starts the screen it asks for. */
    private static <T extends Activity> T fromMenu(AfterLogin main, int entry, Class<T> screen) {
        menu(main, entry);
        return follow(main, screen);
    }

    /**
     * Fills the current, new and repeated password fields and presses the submit button, whose id
     * is the same one the registration screen uses.
     */
    private static void passwords(Activity a, String old, String neu, String repeat) {
        type(a, R.id.stare_haslo, old);
        type(a, R.id.haslo, neu);
        type(a, R.id.haslo2, repeat);
        click(a, R.id.przycisk_zarejestruj_sie);
    }

    @Test
    public void nameChangeIsSavedAndShownNextTime() {
        AfterLogin main = logIn(EMAIL, PASSWORD);
        AccountChangeData data = fromMenu(main, R.id.mbt_ustawienia_konta, AccountChangeData.class);
        type(data, R.id.imie, "Janusz");
        click(data, R.id.przycisk_zarejestruj_sie);
        assertEquals(data.getString(R.string.twoje_dane_zostaly_zmienione), dialogMessage());
        pressOk();
        // OK on the success dialog closes the screen.
        assertTrue(data.isFinishing());

        AccountChangeData again = fromMenu(main, R.id.mbt_ustawienia_konta, AccountChangeData.class);
        // The reopened form is filled with the saved name.
        assertEquals("Janusz", text(again, R.id.imie));
        type(again, R.id.imie, "J");
        click(again, R.id.przycisk_zarejestruj_sie);
        assertEquals(again.getString(R.string.wprowadz_poprawne_imie), error(again, R.id.imie));
        // A failed check leaves the form in view.
        assertTrue(visible(again, R.id.login_form));
        shadowOf(again).clickMenuItem(R.id.mbt_anuluj);
        assertTrue(again.isFinishing());
        // Cancelling through the close menu item raises no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The session still holds the first saved name, not the rejected one.
        assertEquals("Janusz", App.getInstance().session.firstname);
    }

    @Test
    public void passwordChangeReplacesStoredCredentialsAndLogsIn() throws Exception {
        AfterLogin main = mainScreen(submitLogin(EMAIL, PASSWORD, true));
        AccountChangePassword change = fromMenu(main, R.id.mbt_zmien_haslo, AccountChangePassword.class);

        passwords(change, "zle1234", "nowe1234", "nowe1234");
        // A wrong current password shows the server's text, and the screen stays open.
        assertEquals("Zle aktualne haslo.", dialogMessage());
        pressOk();
        assertFalse(change.isFinishing());

        passwords(change, PASSWORD, "nowe1234", "nowe1234");
        assertEquals(change.getString(R.string.haslo_zostalo_zmienione), dialogMessage());
        pressOk();
        assertTrue(change.isFinishing());

        freshStart();
        Login next = startLogin();
        // After a fresh start the login form shows the new password, so the stored credentials
        // were replaced.
        assertEquals("nowe1234", text(next, R.id.password));
        // Login opens the next screen by itself; the test waits until a started activity is
        // queued.
        waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        follow(next, AfterLogin.class);
    }

    @Test
    public void passwordFormChecksSendNothing() {
        AfterLogin main = logIn(EMAIL, PASSWORD);
        AccountChangePassword change = fromMenu(main, R.id.mbt_zmien_haslo, AccountChangePassword.class);
        String required = change.getString(R.string.pole_wymagane);

        // All empty: each of the three fields gets the required message.
        passwords(change, "", "", "");
        assertEquals(required, error(change, R.id.stare_haslo));
        assertEquals(required, error(change, R.id.haslo));
        assertEquals(required, error(change, R.id.haslo2));

        // Reusing the current password passes the first field and fails the second on the
        // must-differ rule.
        passwords(change, PASSWORD, PASSWORD, PASSWORD);
        assertNull(error(change, R.id.stare_haslo));
        assertEquals(change.getString(R.string.nowe_haslo_musi_roznic_sie_od_aktualnego), error(change, R.id.haslo));

        // A too-short new password fails; the repeat field, though equal, shows no error.
        passwords(change, PASSWORD, "ab", "ab");
        assertEquals(change.getString(R.string.wprowadz_poprane_haslo), error(change, R.id.haslo));
        assertNull(error(change, R.id.haslo2));

        // Only the mismatched repeat is marked.
        passwords(change, PASSWORD, "nowe1234", "nowe4321");
        assertNull(error(change, R.id.haslo));
        assertEquals(change.getString(R.string.hasla_sa_rozne), error(change, R.id.haslo2));
        assertTrue(visible(change, R.id.login_form));

        type(change, R.id.haslo2, "nowe1234");
        shadowOf(change).clickMenuItem(R.id.mbt_anuluj);
        assertTrue(change.isFinishing());
        // Cancel leaves the form in view and raises no dialog, so nothing was sent.
        assertTrue(visible(change, R.id.login_form));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
