/*
 * Text field whose typeface follows its android:textStyle attribute. The constructors read that
 * value, defaulting to normal, and applyTextStyle maps normal, bold and italic to matching font
 * files under fonts/, loaded through TypefaceCache. This mapping runs only outside the layout
 * editor.
 */
package ralvefen.smartkitty;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class MyCustomEditText extends AppCompatEditText {

    public MyCustomEditText(Context context, AttributeSet attrs) {

        super(context, attrs);
        if (!isInEditMode()) {
            int textStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
            applyTextStyle(getContext(), textStyle);
        }
    }

    public MyCustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            int textStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
            applyTextStyle(getContext(), textStyle);
        }
    }

    /**
     * A combined style such as bold|italic (value 3) hits the default case and returns before the
     * cache is asked, leaving the inherited typeface in place.
     */
    private void applyTextStyle(Context context, int textStyle) {
        if (!isInEditMode()) {
            String fontPath = null;
            switch (textStyle) {
                case Typeface.NORMAL:
                    fontPath = "fonts/SourceSansPro-Regular.ttf";
                    break;
                case Typeface.BOLD:
                    fontPath = "fonts/SourceSansPro-Bold.ttf";
                    break;
                case Typeface.ITALIC:
                    fontPath = "fonts/SourceSansPro-Italic.ttf";
                    break;
                default:
                    return;
            }

            Typeface tf = TypefaceCache.getTypeface(context, fontPath);
            super.setTypeface(tf);
        }
    }


}
