// Stand-in for the Android support library's TextView, under the name the app's code uses.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ab extends android.widget.TextView {

    public ab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
