/*
 * Loads and shows three text values for the item named by the "kuwetaID" intent extra. onCreate
 * binds the views, shows the progress panel and starts a RequestTask named "getKuwetaKomunikaty"
 * with this activity as its listener. The task then calls onResult, which parses the JSON reply
 * and either fills the fields or shows an error dialog. Each path through onResult ends with the
 * progress panel hidden. onCancel leaves the views as they are.
 */
package ralvefen.smartkitty;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gbp.smartkitty.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KuwetaKomunikaty extends AppCompatActivity implements ResultListener
{
    /**
     * showProgress toggles these two panels as a pair, so only one of them is visible at a time.
     */
    private LinearLayout progressLayout, contentLayout;
    private TextView lastConnectionText, lastCleaningText, catDetectedText;


    /**
     * Called with true before the request starts and with false once a result arrives. GONE rather
     * than INVISIBLE means the hidden panel takes no layout space.
     */
    private void showProgress(boolean show) 
    {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }


    @Override
    public void onCancel()
    {
    }


    /**
     * There are three outcomes: a transport failure shows result.message in the dialog; a reply
     * whose "status" is false shows a stored generic message; unparseable JSON or a missing key
     * shows the parse-error message. For example, {"status":true,"komunikaty":{...}} fills the
     * three text views from the nested object's strings.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onResult(Result result)
    {
        if (result.success)
        {
            try
            {
                // getBoolean, getJSONObject and getString throw JSONException when a key is
                // missing or can't be converted. A reply missing any field therefore lands in the
                // catch block, possibly after earlier fields were already set.
                JSONObject json = new JSONObject(result.message);
                Boolean status = json.getBoolean("status");

                if (status)
                {
                    JSONObject data = json.getJSONObject("komunikaty");

                    lastConnectionText.setText(data.getString("ostatnie_polaczenie"));
                    lastCleaningText.setText(data.getString("ostatnie_czyszczenie"));
                    catDetectedText.setText(data.getString("ostatnie_wykrycie_kota"));
                }
                else
                {
                    String message = getString(R.string.pobieranie_niepoprawne);

                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                        .setTitle(R.string.blad)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                }

                // The early return keeps the shared showProgress(false) at the end from running a
                // second time.
                showProgress(false);
                return;
            }
            catch(JSONException e)
            {
                String message = getString(R.string.blad_parsowania_odpowiedzi_serwera);

                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                    .setTitle(R.string.blad)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            }
        }
        else
        {
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle(R.string.blad)
                .setMessage(result.message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        }

        // Reached after the catch block or the failure branch, so the content panel comes back
        // even when an error dialog is shown.
        showProgress(false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kuweta_komunikaty);

        Intent intent = getIntent();
        // Null if the starting intent lacks the extra; it is sent as the value of the "kid"
        // parameter.
        String kuwetaID = intent.getStringExtra("kuwetaID");

        lastConnectionText = (TextView) findViewById(R.id.ostatnie_polaczenie);
        lastCleaningText = (TextView) findViewById(R.id.ostatnie_czyszczenie);
        catDetectedText = (TextView) findViewById(R.id.wykrycie_kota);

        contentLayout = (LinearLayout) findViewById(R.id.widok_komunikaty);
        progressLayout = (LinearLayout) findViewById(R.id.zadanie_progress);

        LinearLayout zamknijButton = (LinearLayout) findViewById(R.id.mbt_zamknij);
        zamknijButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The progress panel is shown before the task starts, so the empty fields are hidden while
        // the request runs.
        showProgress(true);

        List<Param> params = new ArrayList<>();
        params.add(new Param("kid", kuwetaID));

        // this acts both as the context and as the ResultListener whose onResult receives the
        // reply.
        new RequestTask(this, "getKuwetaKomunikaty", params, this, 2)
            .execute((Void) null);
    }
}
