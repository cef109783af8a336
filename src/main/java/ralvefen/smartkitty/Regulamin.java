package ralvefen.smartkitty;

import android.os.Bundle;
import android.view.View;

import gbp.smartkitty.R;

/** The terms of use, with a button that closes them. */
public class Regulamin extends android.support.v7.app.c {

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
