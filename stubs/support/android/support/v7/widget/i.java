// Stand-in for the Android support library's Button, under the name the app's code uses.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class i extends android.widget.Button {

    public i(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public i(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
