/*
 * Shows the terms layout; its close button calls finish, so the screen leaves the back stack.
 */
package ralvefen.smartkitty;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import gbp.smartkitty.R;

/** The terms of use, with a button that closes them. */
public class Regulamin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regulamin);

        findViewById(R.id.mbt_zamknij).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
