// Stand-in for the Android support library's delegate, under the short name the app's code calls.
package android.support.v7.app;

public class e {

    /** Vector drawables from resources: the framework already draws them, so nothing to switch on. */
    public static void a(boolean enabled) {
    }
}
