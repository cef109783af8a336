// Stand-in for the Android support library's ContextCompat/ActivityCompat permission calls, under
// the short names the app's code calls.
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;

public class a {

    /** Checks a permission. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Requests permissions. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
