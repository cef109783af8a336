/*
 * Covers the Login screen against the test server: fetching its configuration and logging in,
 * refusals that leave the form in place, and "remember me" surviving a fresh start. freshStart
 * clears App's instance, so a remembered login has to be read back from storage.
 */
package ralvefen.smartkitty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import gbp.smartkitty.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends ScreenTestBase {

    @Test
    public void configuresItselfAndLogsInToTheMainScreen() {
        AfterLogin main = logIn(EMAIL, PASSWORD);

        // The port and device URL come from the configuration fetched when Login starts, not from
        // the login reply.
        assertEquals(8181, App.getInstance().getPort());
        assertEquals("http://127.0.0.1:8180/urzadzenie/", App.getInstance().getDeviceUrl());
        assertEquals("Jan", App.getInstance().session.firstname);
        assertEquals("Kowalski", App.getInstance().session.lastname);
        assertNotNull(App.getInstance().session.getAccessToken());
        assertTrue(visible(main, R.id.lista_kuwet));
    }

    @Test
    public void refusalsAreShownAndTheFormStays() throws Exception {
        Login login = startLogin();

        type(login, R.id.email, EMAIL);
        // An empty password is caught before sending: the field gets an error and no dialog
        // appears.
        type(login, R.id.password, "");
        click(login, R.id.przycisk_logowania);
        assertEquals(login.getString(R.string.wprowadz_poprane_haslo),
                error(login, R.id.password));
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.password, "zle-haslo");
        click(login, R.id.przycisk_logowania);
        // A wrong password and an unknown email get different messages; ShadowDialog.reset clears
        // each one so the next dialogMessage waits for a new dialog.
        assertEquals(login.getString(R.string.logowanie_niepoprawne_1), dialogMessage());
        ShadowDialog.reset();

        type(login, R.id.email, "nikt@example.com");
        click(login, R.id.przycisk_logowania);
        assertEquals(login.getString(R.string.logowanie_niepoprawne_2), dialogMessage());
        ShadowDialog.reset();

        // With the server stopped the login cannot connect, so the form stays shown and no
        // activity is started.
        stopServer();
        click(login, R.id.przycisk_logowania);
        assertEquals(login.getString(R.string.brak_polaczenia), dialogMessage());
        assertTrue(visible(login, R.id.login_form));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedCredentialsLogInOnTheNextStart() throws Exception {
        submitLogin(EMAIL, PASSWORD, true);

        freshStart();
        Login next = startLogin();
        assertTrue(((CheckBox) next.findViewById(R.id.zapamietaj)).isChecked());
        // The new Login starts AfterLogin by itself with the remembered credentials; the test only
        // waits for that to happen.
        waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(AfterLogin.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoginOpenedAfterConfigurationAlsoRemembers() throws Exception {
        startLogin();
        // The first Login already configured the App, so the second one reuses that configuration
        // and must still save the credentials.
        submitLogin(EMAIL, PASSWORD, true); // a second Login: api-auth is not fetched again

        freshStart();
        assertTrue(((CheckBox) startLogin().findViewById(R.id.zapamietaj)).isChecked());
    }
}
