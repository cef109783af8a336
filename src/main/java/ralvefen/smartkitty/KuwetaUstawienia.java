/*
 * Edits the settings of the item named by the "kuwetaID" extra. onCreate fills the name and serial
 * fields from intent extras, shows a progress panel and requests "getKuwetaSettings". The save
 * button then sends "getKuwetaSettingsSave" with the spinner index, the two counter texts and the
 * edited name. Both requests report to onResult, which routes by the currentRequest field, so that
 * field must be set before each RequestTask starts. A successful save shows a toast, then after
 * two seconds returns the name under "nazwa_kuwety" with RESULT_OK and finishes.
 */
package ralvefen.smartkitty;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import gbp.smartkitty.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KuwetaUstawienia extends AppCompatActivity implements ResultListener
{
    /**
     * Its selection drives both selectedIndex and passesText through the listener set in onCreate.
     */
    private Spinner litterSpinner;

    /**
     * progressLayout covers the initial load and saveProgressLayout covers the save; each is
     * toggled against settingsLayout by its own show method.
     */
    private LinearLayout progressLayout, settingsLayout, saveProgressLayout;
    private EditText nameEdit;
    private TextView passesText, cleanCountText;
    /**
     * currentRequest holds the name of the last request started and tells onResult which handler
     * to run.
     */
    private String kuwetaId, currentRequest;
    /**
     * Starts at 0 and is reset to 0 when the spinner reports no selection; it is sent as "uz" on
     * save.
     */
    private Integer selectedIndex = 0;


    /**
     * Only a parsed "status" of true counts as success. That branch restores the form at once and
     * posts the delayed close. A false status, parse error or transport failure shows a dialog and
     * leaves the activity open, so the user can save again.
     */
    @SuppressLint("RestrictedApi")
    private void onSaveResult(Result result)
    {
        if(result.success)
        {
            try
            {
                JSONObject json = new JSONObject(result.message);

                Boolean status = json.getBoolean("status");

                if (status)
                {
                    // Zapis ustawień ok
                    Toast.makeText(this, R.string.ustawienia_zapisane_poprawnie, Toast.LENGTH_SHORT).show();

                    showSaveProgress(false);

                    // The two-second delay leaves the toast visible before finish. nameEdit is
                    // read only when the runnable runs, so edits made during the delay are what
                    // get returned.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Zwróć nową nazwę kuwety w wyniku
                            Intent result = new Intent();
                            result.putExtra("nazwa_kuwety", nameEdit.getText().toString());
                            setResult(RESULT_OK, result);

                            // Zamknij okno
                            finish();
                        }
                    }, 2000);

                    // Skips the showSaveProgress(false) at the end, since it was already called
                    // above.
                    return;
                }
                else
                {
                    String message = getString(R.string.pobieranie_niepoprawne);

                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                        .setTitle(R.string.blad)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                }

                // Reached when "status" is false; the return avoids a second call below.
                showSaveProgress(false);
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
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        }

        // Reached after a parse error or transport failure, so the form reappears for another
        // attempt.
        showSaveProgress(false);
    }


    private void showProgress(boolean show)
    {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        settingsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }


    /**
     * Fills the form from the "settings" object: two counter texts, plus the spinner position from
     * the integer "ustawienia_zwirek". Setting the spinner selection can fire onItemSelected,
     * which writes passesText from the index formula.
     */
    @SuppressLint("RestrictedApi")
    private void onLoadResult(Result result)
    {
        if (result.success)
        {
            try
            {
                JSONObject json = new JSONObject(result.message);

                Boolean status = json.getBoolean("status");

                if (status)
                {
                    JSONObject data = json.getJSONObject("settings");

                    // getString converts numeric JSON values to text, so an integer 5 displays as
                    // "5".
                    passesText.setText(data.getString("ustawienia_zwirek_dosypanie"));
                    cleanCountText.setText(data.getString("liczba_czystych_pojemnikow"));

                    // getInt also accepts numeric strings such as "2". A missing key throws
                    // JSONException, which leads to the parse-error dialog.
                    Integer selection = data.getInt("ustawienia_zwirek");
                    litterSpinner.setSelection(selection);
                }
                else
                {
                    String message = getString(R.string.pobieranie_niepoprawne);

                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                        .setTitle(R.string.blad)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                }

                // Shared exit for success and a false "status"; the return keeps the final
                // showProgress(false) from running twice.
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
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        }

        // Also reached after a transport failure or parse error, so the form appears even when
        // nothing was loaded.
        showProgress(false);
    }


    /**
     * Kept separate from showProgress so the save uses its own panel while the load panel stays
     * hidden.
     */
    private void showSaveProgress(boolean show)
    {
        saveProgressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        settingsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }


    @Override
    public void onCancel()
    {
    }


    /**
     * Any currentRequest other than "getKuwetaSettingsSave" is treated as the load reply. onCreate
     * sets the field before the first task runs, so it is not null when a reply comes.
     */
    @Override
    public void onResult(Result result)
    {
        if(currentRequest.equals("getKuwetaSettingsSave"))
        {
            onSaveResult(result);
        }
        else
        {
            onLoadResult(result);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kuweta_ustawienia);

        Intent intent = getIntent();
        kuwetaId = intent.getStringExtra("kuwetaID");
        String kuwetaName = intent.getStringExtra("kuwetaNazwa");
        String kuwetaSerialID = intent.getStringExtra("kuwetaSerialID");

        // Obsługa wyboru ustawienia żwirku
        litterSpinner = (Spinner) findViewById(R.id.wartosc);
        litterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Example: position 0 gives 0*2+5 = 5 and position 3 gives 3*2+5 = 11, so any
                // manual or loaded passes value is replaced.
                selectedIndex = position;

                // Przelicz liczbę przejazdów na podstawie opcji
                Integer passes = (selectedIndex * 2) + 5;
                passesText.setText(passes.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                selectedIndex = 0;
            }
        });

        LinearLayout zamknijButton = (LinearLayout) findViewById(R.id.mbt_zamknij);
        zamknijButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        progressLayout = (LinearLayout) findViewById(R.id.zadanie_progress);
        settingsLayout = (LinearLayout) findViewById(R.id.widok_ustawienia);
        saveProgressLayout = (LinearLayout) findViewById(R.id.zadanie_zapisz_progress);

        passesText = (TextView) findViewById(R.id.liczba_przejazdow_zwirek);
        cleanCountText = (TextView) findViewById(R.id.liczba_czystych_pojemnikow);

        TextView serialIDText = (TextView) findViewById(R.id.serialid_kuweta);
        serialIDText.setText(kuwetaSerialID);

        nameEdit = (EditText) findViewById(R.id.kuweta_nazwa);
        nameEdit.setText(kuwetaName);

        LinearLayout przyciskZapisz = (LinearLayout) findViewById(R.id.przycisk_zapisz);
        przyciskZapisz.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hiding the form while saving keeps the save button out of reach until the reply
                // arrives.
                showSaveProgress(true);

                List<Param> params = new ArrayList<>();
                params.add(new Param("kid", kuwetaId));
                params.add(new Param("uz", selectedIndex.toString()));
                // Both counters are read back from the text views, so they hold whatever was
                // loaded or computed by the spinner listener.
                params.add(new Param("uzd", passesText.getText().toString()));
                params.add(new Param("lcp", cleanCountText.getText().toString()));
                params.add(new Param("nazwa", nameEdit.getText().toString()));

                // Must be set before execute so onResult sends the reply to onSaveResult.
                currentRequest = "getKuwetaSettingsSave";

                new RequestTask(KuwetaUstawienia.this, currentRequest, params, KuwetaUstawienia.this, 2)
                    .execute((Void) null);
            }
        });

        // Loading starts with the form hidden behind the progress panel.
        showProgress(true);

        List<Param> params = new ArrayList<>();
        params.add(new Param("kid", kuwetaId));

        // Set before the task starts, for the same routing reason as in the save handler.
        currentRequest = "getKuwetaSettings";

        new RequestTask(this, currentRequest, params, this, 2)
            .execute((Void) null);
    }
}
