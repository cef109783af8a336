/*
 * Exercises AfterLogin's main screen: the box list and its order, the no-box and single-box
 * layouts, logout, and the side menu with its swipes and back handling. Accounts and boxes are
 * added by posting straight to the server's API, and swipes are fed in as raw touch events. Each
 * menu step idles the main looper for 1000 ms so the screen settles before the checks.
 */
package ralvefen.smartkitty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import gbp.smartkitty.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ralvefen.smartkitty.storage.CredentialStore;

public class MainScreenTest extends ScreenTestBase {

    private static ViewGroup boxes(AfterLogin a) {
        ViewGroup box = a.findViewById(R.id.lista_kuwet_box);
        // Waits until the list is shown and holds two buttons; every caller is logged in as EMAIL,
        // whose account lists two boxes.
        waitFor(() -> box.getChildCount() == 2 && visible(a, R.id.lista_kuwet));
        return box;
    }

    /**
     * Sends body as a form POST, with a bearer token only when token is non-null, and returns the
     * raw reply; callers look for "\"status\":true" in it rather than parsing it.
     * setDoOutput(true) makes HttpURLConnection use POST.
     */
    private static String post(String endpoint, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.adres_api) + endpoint).openConnection();
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(body.getBytes());
        return new String(c.getInputStream().readAllBytes());
    }

    private static void swipe(AfterLogin a, float from, float to) {
        // Each row pairs a touch action with 0 for the from position or 1 for the to position:
        // down at from, then move and up at to, all at y 1. For example, swipe(main, w - 5, 5)
        // drags from near the right edge to near the left.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}})
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1] == 0 ? from : to, 1, 0));
        idleFor(1000);
    }

    @Test
    public void listsBoxesOnlineFirstAndATapOpensTheControls() {
        AfterLogin main = logIn(EMAIL, PASSWORD);
        ViewGroup box = boxes(main);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PK0") instanceof ButtonFragment);
        assertEquals("Lazienka", ((Button) box.getChildAt(0)).getText().toString());
        assertEquals("Balkon", ((Button) box.getChildAt(1)).getText().toString());
        // Lazienka is online, activated and listed first; Balkon is offline, so its title gets the
        // "[OFFLINE] " prefix and przycisk_czyszczenie, przycisk_bazowanie and
        // przycisk_pozycja_serwis are disabled, while przycisk_stan_kuwety stays enabled.
        assertTrue(box.getChildAt(0).isActivated());
        assertFalse(box.getChildAt(1).isActivated());

        box.getChildAt(1).performClick();
        assertEquals("[OFFLINE] Balkon", text(main, R.id.kuweta_serial_id));
        assertTrue(visible(main, R.id.kuweta_sterowanie));
        assertFalse(visible(main, R.id.lista_kuwet));
        for (int id : new int[]{R.id.przycisk_czyszczenie, R.id.przycisk_bazowanie, R.id.przycisk_pozycja_serwis})
            assertFalse(main.findViewById(id).isEnabled());
        assertTrue(main.findViewById(R.id.przycisk_stan_kuwety).isEnabled());

        click(main, R.id.przycisk_start);
        boxes(main).getChildAt(0).performClick();
        assertEquals("Lazienka", text(main, R.id.kuweta_serial_id));
        assertTrue(main.findViewById(R.id.przycisk_czyszczenie).isEnabled());
    }

    @Test
    public void noBoxShowsBrakKuwetyAndOneBoxItsControlsAtOnce() throws Exception {
        // A newly registered account has no boxes, so the screen shows brak_kuwety instead of the
        // list or the controls.
        assertTrue(post("register", null, "imie=Ala&nazwisko=Nowak&email=ala@example.com&haslo=Kot12345").contains("\"status\":true"));
        AfterLogin main = logIn("ala@example.com", "Kot12345");
        assertTrue(visible(main, R.id.brak_kuwety));
        assertFalse(visible(main, R.id.kuweta_sterowanie));
        assertFalse(visible(main, R.id.lista_kuwet));

        Session s = App.getInstance().session;
        // Once one box is added and the list refreshed, the screen opens that box's controls
        // directly, without the list, and titles it with the serial.
        assertTrue(post("addNewKuweta", s.getAccessToken(), "ksid=SK0000000003&userID=" + s.id).contains("\"status\":true"));
        click(main, R.id.odswiez_liste_kuwet);
        waitFor(() -> visible(main, R.id.kuweta_sterowanie));
        assertEquals("SK0000000003", text(main, R.id.kuweta_serial_id));
        assertFalse(visible(main, R.id.brak_kuwety));
        assertFalse(visible(main, R.id.lista_kuwet));
        assertTrue(main.findViewById(R.id.przycisk_czyszczenie).isEnabled());
    }

    @Test
    public void logoutForgetsTheUserAndReturnsToLogin() throws Exception {
        // Remember me is ticked so the test can show that logout also wipes the saved credentials.
        Login login = submitLogin(EMAIL, PASSWORD, true);
        AfterLogin main = mainScreen(login);

        menu(main, R.id.mbt_wyloguj);
        assertTrue(main.isFinishing());
        // Logout finishes only the main screen; the Login beneath it stays.
        assertFalse(login.isFinishing());
        assertNull(App.getInstance().session.getAccessToken());
        assertNull(App.getInstance().session.getLogin());
        // Opens the credential store directly to check that no saved row is left.
        CredentialStore store = new CredentialStore(main);
        store.open();
        Cursor saved = store.getSavedCredentials();
        assertEquals(0, saved.getCount());
        saved.close();
        store.close();

        freshStart();
        Login next = startLogin();
        idleFor(1000);
        // After a fresh start nothing is remembered, so the box is unticked and no automatic login
        // starts AfterLogin.
        assertFalse(((CheckBox) next.findViewById(R.id.zapamietaj)).isChecked());
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void menuOpensAndClosesAndBackStepsOut() {
        AfterLogin main = logIn(EMAIL, PASSWORD);
        View screen = main.findViewById(R.id.ekran_layout);
        // The width must be known after setup, because the swipes below are placed relative to it.
        int w = screen.getWidth();
        assertTrue(w > 0);
        boxes(main);

        click(main, R.id.przycisk_menu);
        idleFor(1000);
        assertTrue(main.menuOpen);
        // Opening the menu moves ekran_layout to a negative x; closing it puts the layout back at
        // 0.
        assertTrue(screen.getX() < 0);
        assertEquals(main.getString(R.string.em_wersja_aplikacji) + " 1.0", text(main, R.id.menu_wersja_aplikacji));
        // Both dates are shown as two-digit day, two-digit month and four-digit year, separated by
        // dots.
        assertTrue(text(main, R.id.menu_data_instalacji).matches(main.getString(R.string.em_data_instalacji) + " \\d\\d\\.\\d\\d\\.\\d{4}"));
        assertTrue(text(main, R.id.menu_data_aktualizacji).matches(main.getString(R.string.em_data_aktualizacji) + " \\d\\d\\.\\d\\d\\.\\d{4}"));
        main.onBackPressed();
        idleFor(1000);
        assertFalse(main.menuOpen);
        assertEquals(0, screen.getX(), 0);

        // A right-to-left swipe opens the menu and a left-to-right swipe closes it again.
        swipe(main, w - 5, 5);
        assertTrue(main.menuOpen);
        swipe(main, 5, w - 5);
        assertFalse(main.menuOpen);
        assertEquals(0, screen.getX(), 0);

        // Opening a page from the menu leaves the menu closed once that page is shut.
        menu(main, R.id.mbt_regulamin);
        Regulamin terms = follow(main, Regulamin.class);
        click(terms, R.id.mbt_zamknij);
        assertTrue(terms.isFinishing());
        idleFor(1000);
        assertFalse(main.menuOpen);

        // After mbt_stan_konta, tapping a listed box leaves the menu closed.
        menu(main, R.id.mbt_stan_konta);
        boxes(main).getChildAt(0).performClick();
        assertFalse(main.menuOpen);

        // Back steps out one level at a time: from the controls to the list, then from the list to
        // a started intent in CATEGORY_HOME.
        main.onBackPressed();
        assertFalse(visible(main, R.id.kuweta_sterowanie));
        boxes(main);
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
