/*
 * Checks that the app's launcher entry opens Login, and that the fully started screen shows its
 * login form with the email field drawn in the cached SourceSansPro font.
 */
package ralvefen.smartkitty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import gbp.smartkitty.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends ScreenTestBase {

    @Test
    public void launcherStartsLoginWithItsFormInTheAppFont() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when no activity declares the launcher category, which would make the next line
        // throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());

        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();

        assertTrue(visible(login, R.id.login_form));
        TextView email = login.findViewById(R.id.email);
        assertTrue(email instanceof MyCustomEditText);
        // An identity check, so the field must reuse the cache's instance rather than load its
        // own.
        assertSame(TypefaceCache.getTypeface(login, "fonts/SourceSansPro-Regular.ttf"), email.getTypeface());
    }
}
