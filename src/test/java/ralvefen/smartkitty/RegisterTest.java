/*
 * Tests registration and password restore, both opened from Login and both answered by dialogs
 * from the test server. register fills every field of the form, with nazwisko always "Nowak", and
 * submits it. Each test then reads the dialog and presses OK, which also clears it. A refusal
 * keeps the screen open for another try, while success closes it after OK.
 */
package ralvefen.smartkitty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import gbp.smartkitty.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RegisterTest extends ScreenTestBase {

    /** Register opened from Login, its form filled in and sent. */
    private static Register register(Login login, String imie, String email, String haslo, String haslo2) {
        click(login, R.id.przycisk_rejestracja);
        Register reg = follow(login, Register.class);
        type(reg, R.id.imie, imie);
        type(reg, R.id.nazwisko, "Nowak");
        type(reg, R.id.email, email);
        type(reg, R.id.haslo, haslo);
        type(reg, R.id.haslo2, haslo2);
        click(reg, R.id.przycisk_zarejestruj_sie);
        return reg;
    }

    @Test
    public void newAccountRegistersAndLogsIn() {
        Login login = startLogin();
        Register reg = register(login, "Ala", EMAIL, "ala12345", "ala12345");
        // EMAIL already has an account, so the first try is refused with the server's own text,
        // which is compared literally rather than through a string resource.
        assertEquals("Konto z tym adresem e-mail juz istnieje.", dialogMessage());
        pressOk();
        assertFalse(reg.isFinishing());
        assertTrue(visible(reg, R.id.login_form));

        // Only the email changes; the other fields keep their typed values for the second try.
        type(reg, R.id.email, "ala@example.com");
        click(reg, R.id.przycisk_zarejestruj_sie);
        assertEquals(reg.getString(R.string.rejestracja_udana), dialogMessage());
        pressOk();
        assertTrue(reg.isFinishing());

        // Logging in with the new account shows it was stored, and the last name "Nowak" typed in
        // by register reaches the session.
        type(login, R.id.email, "ala@example.com");
        type(login, R.id.password, "ala12345");
        click(login, R.id.przycisk_logowania);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        follow(login, AfterLogin.class);
        assertEquals("Nowak", App.getInstance().session.lastname);
    }

    @Test
    public void fieldChecksStopTheFormBeingSent() {
        // "Al" is rejected for imie while every other field passes, so only imie carries an error
        // and the form is not sent.
        Register reg = register(startLogin(), "Al", "ala@example.com", "ala12345", "ala12345");
        assertEquals(reg.getString(R.string.wprowadz_poprawne_imie), error(reg, R.id.imie));
        assertNull(error(reg, R.id.email));
        assertNull(error(reg, R.id.haslo));
        assertTrue(visible(reg, R.id.login_form));

        type(reg, R.id.imie, "Ala");
        // An empty email, a password containing a space and a different repeat each get their own
        // error in one pass, and no dialog appears, so the form was not sent.
        type(reg, R.id.email, "");
        type(reg, R.id.haslo, "ala 12345");
        type(reg, R.id.haslo2, "ala12345");
        click(reg, R.id.przycisk_zarejestruj_sie);
        assertNull(error(reg, R.id.imie));
        assertEquals(reg.getString(R.string.pole_wymagane), error(reg, R.id.email));
        assertEquals(reg.getString(R.string.wprowadz_poprane_haslo), error(reg, R.id.haslo));
        assertEquals(reg.getString(R.string.hasla_sa_rozne), error(reg, R.id.haslo2));
        assertTrue(visible(reg, R.id.login_form));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void restoresKnownEmailAndRefusesUnknown() {
        Login login = startLogin();
        click(login, R.id.przycisk_przywroc_haslo);
        RestorePassword restore = follow(login, RestorePassword.class);
        type(restore, R.id.email, "nikt@example.com");
        click(restore, R.id.przycisk_przywroc_haslo);
        // An unknown email gets the server's literal text and the screen stays open; a known email
        // gets haslo_przywrocone and the screen closes after OK.
        assertEquals("Nie ma konta z tym adresem e-mail.", dialogMessage());
        pressOk();
        assertFalse(restore.isFinishing());

        type(restore, R.id.email, EMAIL);
        click(restore, R.id.przycisk_przywroc_haslo);
        assertEquals(restore.getString(R.string.haslo_przywrocone), dialogMessage());
        pressOk();
        assertTrue(restore.isFinishing());
    }
}
