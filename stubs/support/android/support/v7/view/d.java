// Stand-in for the Android support library's ContextThemeWrapper, under the short name the app's
// code calls.
package android.support.v7.view;

import android.content.Context;
import android.view.ContextThemeWrapper;

public class d extends ContextThemeWrapper {

    public d(Context base, int themeResId) {
        super(base, themeResId);
    }
}
