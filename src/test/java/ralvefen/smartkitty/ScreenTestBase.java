package ralvefen.smartkitty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import gbp.smartkitty.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stand-in server for each test and begins every test as a fresh start of the app:
 * a new App (as in a new process) and no command request pending.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

    /**
     * An account the test server already knows.
     */
    static final String EMAIL = "jan@example.com";
    static final String PASSWORD = "kot1234";

    private Object server;

    @Before
    public void startServer() throws Exception {
        // The stand-in has no package (it also runs as `java KuwetaServer.java`), so it is reached by name.
        server = Class.forName("KuwetaServer").getConstructor().newInstance();
        // 8180 serves the HTTP API and 8181 the command socket, as LoginTest expects.
        server.getClass().getMethod("start", int.class, int.class).invoke(server, 8180, 8181);
        freshStart();
    }

    /** What a new process of the app starts from. */
    static void freshStart() throws Exception {
        // Clearing the singleton makes the next getInstance build a new App.
        Field instance = App.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static fields survive between tests in the same JVM.
        AfterLogin.requestPending = false;
    }

    @After
    public void stopServer() throws Exception {
        // Also called partway through a test; nulling both fields makes the later @After call do
        // nothing.
        if (AfterLogin.serverTask != null) {
            AfterLogin.serverTask.cancel(true);
            AfterLogin.serverTask = null;
        }
        if (server != null) {
            server.getClass().getMethod("stop").invoke(server);
            server = null;
        }
    }

    /** Runs the UI thread's due work until the condition holds, while requests go on in the background. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Only the main looper is run here; background threads run freely, and the sleep gives
            // them time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the UI thread's clock run on, firing what was posted with a delay. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity the given one asked for, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Taking the intent removes it from the queue, so each started activity is followed once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Login as the launcher starts it, once it has its configuration from api-auth. */
    static Login startLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // A dialog also ends the wait, so a failed configuration fetch does not run into the
        // timeout.
        waitFor(() -> App.getInstance().isConfigured() || ShadowDialog.getLatestDialog() != null);
        return login;
    }

    static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
    }

    /** Opens AfterLogin's side menu and taps the entry. */
    static void menu(AfterLogin main, int entry) {
        click(main, R.id.przycisk_menu);
        idleFor(1000);
        click(main, entry);
        idleFor(1000);
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The field's error, or null. */
    static String error(Activity activity, int fieldId) {
        CharSequence error = ((EditText) activity.findViewById(fieldId)).getError();
        return error == null ? null : error.toString();
    }

    static boolean visible(Activity activity, int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The message of the dialog on screen, once there is one. */
    static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return message(ShadowDialog.getLatestDialog());
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the dialog's OK and clears it. */
    static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted; the reset then keeps getLatestDialog from returning this
        // dialog again.
        idleFor(0);
        ShadowDialog.reset();
    }

    /** Logs in from a fresh Login, "remember me" ticked or not, until it asks for the main screen. */
    static Login submitLogin(String email, String password, boolean remember) {
        Login login = startLogin();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        ((CheckBox) login.findViewById(R.id.zapamietaj)).setChecked(remember);
        click(login, R.id.przycisk_logowania);
        // peek leaves the intent queued for follow.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Logs in from a fresh Login and returns the main screen with its list loaded. */
    static AfterLogin logIn(String email, String password) {
        return mainScreen(submitLogin(email, password, false));
    }

    static AfterLogin mainScreen(Login login) {
        AfterLogin main = follow(login, AfterLogin.class);
        // The hidden progress marks the end of the list load.
        waitFor(() -> !visible(main, R.id.zadanie_progress));
        return main;
    }
}
