/*
 * Shows a choice screen with three tappable layouts: one closes it, and the other two open
 * KuwetaDodajNowa or KuwetaDodajZSystemu.
 */
package ralvefen.smartkitty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import gbp.smartkitty.R;

public class KuwetaDodaj extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kuweta_dodaj);

        ((LinearLayout) findViewById(R.id.mbt_zamknij)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to the screen that started this one.
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.mbt_dodaj_nowa_kuwete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KuwetaDodaj.this, KuwetaDodajNowa.class);
                startActivity(intent);
                // Calling finish after startActivity removes this chooser from the back stack, so
                // going back from the opened screen skips it.
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.mbt_dodaj_kuwete_z_systemu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KuwetaDodaj.this, KuwetaDodajZSystemu.class);
                startActivity(intent);
                // As with the other option, the chooser closes once the next screen is launched.
                finish();
            }
        });
    }
}
