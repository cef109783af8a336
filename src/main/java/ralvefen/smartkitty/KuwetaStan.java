/*
 * Shows a status screen and a close button that finishes the activity. At creation the RevealView
 * is given a fixed value of 120f. Both ResultListener callbacks are empty, so no result changes
 * the screen.
 */
package ralvefen.smartkitty;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import gbp.smartkitty.R;

public class KuwetaStan extends AppCompatActivity implements ResultListener
{
    @Override
    public void onCancel()
    {
    }


    @Override
    public void onResult(Result result)
    {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kuweta_stan);

        RevealView revealView = (RevealView) findViewById(R.id.status_ikona);
        // invalidate asks the view to redraw, so the new value appears on the next draw pass.
        revealView.setPercentage(120f);
        revealView.invalidate();

        LinearLayout zamknijButton = (LinearLayout) findViewById(R.id.mbt_zamknij);
        zamknijButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
