/*
 * Robolectric tests of adding a box, either by typing the serial of one already in the system or
 * by setting up a new one over its Wi-Fi. The Wi-Fi path fakes scan results and the joined network
 * through ShadowWifiManager, sends the matching system broadcasts and advances the main looper's
 * clock. The tests also check that a malformed serial, an unknown serial and a refused home
 * password each leave the screen without the success view.
 */
package ralvefen.smartkitty;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import gbp.smartkitty.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public class AddBoxTest extends ScreenTestBase {

    /**
     * Network name the scan finds next to HOME; the screen must show it as the serial, and the
     * phone joins it during setup.
     */
    private static final String BOX = "SK_0000000009";
    /**
     * Home network offered in the scan and typed into the setup form.
     */
    private static final String HOME = "DomWifi";

    @Test
    public void addsABoxFromTheSystemBySerial() {
        AfterLogin main = logIn(EMAIL, PASSWORD);
        KuwetaDodajZSystemu add = openAdd(main, R.id.mbt_dodaj_kuwete_z_systemu, KuwetaDodajZSystemu.class);

        type(add, R.id.nr_seryjny, "SK0000000003");
        click(add, R.id.przycisk_dodaj_kuwete);
        waitFor(() -> visible(add, R.id.zadanie_info_poprawne));

        click(main, R.id.przycisk_start);
        ViewGroup list = main.findViewById(R.id.lista_kuwet_box);
        // Waits until the list shows three boxes after start, then looks for the added serial.
        waitFor(() -> visible(main, R.id.lista_kuwet) && list.getChildCount() == 3);
        boolean listed = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Reads the serialId argument that ButtonFragment.newInstance stores; |= keeps true
            // once any fragment matches.
            listed |= "SK0000000003".equals(f.getArguments().getString("serialId"));
        }
        assertTrue(listed);
    }

    @Test
    public void setsUpANewBoxOverItsWifi() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        KuwetaDodajNowa add = openAdd(logIn(EMAIL, PASSWORD), R.id.mbt_dodaj_nowa_kuwete, KuwetaDodajNowa.class);

        findBox(add);
        assertEquals(BOX, text(add, R.id.nr_seryjny));
        setUp(add, "haslo1234");
        // Each poll advances the clock by 100 ms, so the steps after the timer can run before the
        // success view is checked.
        waitFor(() -> {
            idleFor(100);
            return visible(add, R.id.zadanie_info_poprawne);
        });
    }

    @Test
    public void refusalsAreShownAndNothingIsAdded() {
        AfterLogin main = logIn(EMAIL, PASSWORD);
        KuwetaDodajZSystemu add = openAdd(main, R.id.mbt_dodaj_kuwete_z_systemu, KuwetaDodajZSystemu.class);

        type(add, R.id.nr_seryjny, "SK000");
        click(add, R.id.przycisk_dodaj_kuwete);
        // Too short a serial is refused on the screen, with no progress view and no dialog.
        assertEquals(add.getString(R.string.nr_seryjny_powinien_skladac_sie), error(add, R.id.nr_seryjny));
        assertFalse(visible(add, R.id.zadanie_progress));
        assertNull(ShadowDialog.getLatestDialog());

        type(add, R.id.nr_seryjny, "SK9999999999");
        click(add, R.id.przycisk_dodaj_kuwete);
        // A well-formed but unknown serial brings the refusal dialog; progress ends without the
        // success view.
        assertEquals("Nie ma kuwety o tym numerze.", dialogMessage());
        assertTrue(visible(add, R.id.zadanie_info));
        assertFalse(visible(add, R.id.zadanie_progress));
        assertFalse(visible(add, R.id.zadanie_info_poprawne));
        // Clears the recorded dialog so the wait below sees only one shown after it.
        ShadowDialog.reset();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        KuwetaDodajNowa nowa = openAdd(main, R.id.mbt_dodaj_nowa_kuwete, KuwetaDodajNowa.class);
        findBox(nowa);
        // A short home password is refused after setup, and the screen stays at the found box.
        setUp(nowa, "krotkie");
        waitFor(() -> {
            idleFor(100);
            return ShadowDialog.getLatestDialog() != null;
        });
        assertTrue(dialogMessage().contains(nowa.getString(R.string.niepoprawna_haslo)));
        assertTrue(visible(nowa, R.id.wyszukano_kuwete));
        assertFalse(visible(nowa, R.id.zadanie_info_poprawne));
    }

    /** AfterLogin's menu, its add item, then the picker's choice. */
    private static <T extends Activity> T openAdd(AfterLogin main, int choice, Class<T> screen) {
        idleFor(1000);
        menu(main, R.id.mbt_dodaj_kuwete);
        KuwetaDodaj picker = follow(main, KuwetaDodaj.class);
        click(picker, choice);
        // The picker closes itself once a choice is made.
        assertTrue(picker.isFinishing());
        return follow(picker, screen);
    }

    private static ShadowWifiManager wifi() {
        // Shadow of the application's WifiManager, where the scan results and connection info set
        // below are kept.
        return shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idles the main looper so receivers have run before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SDK 33+ prints it as SSID: "name", ... */
    private static ScanResult network(String ssid) {
        return new ScanResult.Builder().setWifiSsid(WifiSsid.fromBytes(ssid.getBytes())).build();
    }

    private static void findBox(KuwetaDodajNowa add) {
        click(add, R.id.wyszukaj_kuwety);
        assertTrue(visible(add, R.id.zadanie_progress));
        // The box is listed after another network, so the screen must find it among several.
        wifi().setScanResults(List.of(network(HOME), network(BOX)));
        broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        assertTrue(visible(add, R.id.wyszukano_kuwete));
    }

    /** Home network entered, then the phone joins the box's network and the 15 s timer fires. */
    private static void setUp(KuwetaDodajNowa add, String password) {
        type(add, R.id.home_wifi_ssid, HOME);
        type(add, R.id.home_wifi_password, password);
        click(add, R.id.przycisk_dodaj_kuwete);
        // Reports the phone as joined to the box's network.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(BOX); // getSSID() gives it quoted, as Android does
        wifi().setConnectionInfo(joined);
        broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        assertTrue(visible(add, R.id.zadanie_konfiguracja_progress));
        idleFor(15000);
    }
}
