/*
 * Shows a progress panel for 1.5 seconds, then swaps it for an info panel, without starting any
 * request. The ready flag, set by the delayed runnable, gates tap-to-close on the root layout. The
 * close button finishes the activity at any time.
 */
package ralvefen.smartkitty;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gbp.smartkitty.R;

public class KuwetaRequest extends AppCompatActivity
{
    private RelativeLayout rootLayout;
    private LinearLayout progressLayout, infoLayout;
    /**
     * Written by the Handler runnable and read by the root click listener, both on the main
     * thread.
     */
    private Boolean ready = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kuweta_request);

        // Tap do zamykania okna
        rootLayout = (RelativeLayout) findViewById(R.id.activity_account_menu);
        rootLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps on the background before the info panel appears are ignored.
                if(ready) finish();
            }
        });

        // Przycisk zamknięcia
        LinearLayout zamknijButton = (LinearLayout) findViewById(R.id.mbt_zamknij);
        zamknijButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Panel informacji/progress
        infoLayout = (LinearLayout) findViewById(R.id.zadanie_info);
        progressLayout = (LinearLayout) findViewById(R.id.zadanie_progress);

        // Pokaż info po 1,5 sekundy
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ready = true;
                progressLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
            }
        }, 1500);
    }
}
