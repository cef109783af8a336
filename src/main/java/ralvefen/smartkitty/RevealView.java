/*
 * Custom view that paints a fixed green rectangle across its full width, with its height set by a
 * clamped percentage.
 */
package ralvefen.smartkitty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Fills the given share of its height, from the bottom up. */
public class RevealView extends View {

    private final Paint fill = new Paint();
    private float percentage;

    public RevealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setColor(Color.rgb(0x2E, 0x7D, 0x32));
    }

    /** Held to 0 to 100. */
    public void setPercentage(float percentage) {
        this.percentage = Math.max(0f, Math.min(100f, percentage));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With height 200 and 25 percent, top is 200 × 0.75 = 150, so rows 150 to 200 are filled;
        // 0 percent draws nothing.
        float top = getHeight() * (1f - percentage / 100f);
        canvas.drawRect(0, top, getWidth(), getHeight(), fill);
    }
}
