/*
 * Adds a device to the signed-in account from a typed serial number. The add button checks the
 * field with isValidSerial, switches to the progress view and sends an "addNewKuweta" request
 * carrying the serial as "ksid" and the session user id; RequestTask answers through onResult or
 * onCancel. A reply whose JSON has "status" true shows the success view, while a false status,
 * unparsable JSON or an unsuccessful request shows a dialog and returns to the info view.
 */
package ralvefen.smartkitty;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import gbp.smartkitty.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to add new device by entering serial number
 */
public class KuwetaDodajZSystemu extends AppCompatActivity implements ResultListener {

    EditText serialNumberInput;
    private LinearLayout infoLayout;
    private LinearLayout progressLayout;
    private LinearLayout startLayout;
    private LinearLayout successLayout;
    /**
     * Cleared when a request is sent and set again on cancel.
     */
    private Boolean ready = true;

    /**
     * Returns to the info view after a cancelled request.
     */
    @Override
    public void onCancel() {
        this.ready = true;
        this.progressLayout.setVisibility(View.GONE);
        this.infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Handles result received after adding device to account with RequestTask
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onResult(Result result) {
        // result.success separates a completed request from a failed one; only a completed request
        // has its message parsed as JSON.
        if (result.success) {
            try {
                JSONObject response = new JSONObject(result.message);
                // getBoolean throws JSONException when "status" is missing or not a boolean, which
                // leads to the parse error dialog.
                Boolean status = response.getBoolean("status");

                if (status) {
                    this.progressLayout.setVisibility(View.GONE);
                    this.infoLayout.setVisibility(View.GONE);
                    this.successLayout.setVisibility(View.VISIBLE);
                } else {
                    // On a false status the server's "message" text is shown; a missing message
                    // also ends in the parse error branch.
                    String responseMessage = response.getString("message");
                    new AlertDialog.Builder(new ContextThemeWrapper(KuwetaDodajZSystemu.this, R.style.myDialog))
                            .setTitle(R.string.blad)
                            .setMessage(responseMessage)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // continue
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    this.progressLayout.setVisibility(View.GONE);
                    this.infoLayout.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                String message = getString(R.string.blad_parsowania_odpowiedzi_serwera);
                new AlertDialog.Builder(new ContextThemeWrapper(KuwetaDodajZSystemu.this, R.style.myDialog))
                        .setTitle(R.string.blad)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // continue
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                this.progressLayout.setVisibility(View.GONE);
                this.infoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // For a failed request the message is shown as it arrives, without parsing.
            new AlertDialog.Builder(new ContextThemeWrapper(KuwetaDodajZSystemu.this, R.style.myDialog))
                    .setTitle(R.string.blad)
                    .setMessage(result.message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // continue
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            this.progressLayout.setVisibility(View.GONE);
            this.infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts an optional leading plus sign followed by exactly twelve ASCII letters or digits.
     * For example "AB12CD34EF56" and "+AB12CD34EF56" match, while "AB12-CD34EF5" fails on the
     * hyphen and an eleven-character value fails on length.
     */
    private boolean isValidSerial(String serial) {
        String SERIAL_PATTERN = "^[+]?[A-Za-z0-9]{12}$";
        Pattern pattern = Pattern.compile(SERIAL_PATTERN);

        Matcher matcher = pattern.matcher(serial);
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kuweta_dodaj_zsystemu);

        LinearLayout btnZamknij = (LinearLayout) findViewById(R.id.mbt_zamknij);
        btnZamknij.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.infoLayout = (LinearLayout) this.findViewById(R.id.zadanie_info);
        this.progressLayout = (LinearLayout) this.findViewById(R.id.zadanie_progress);
        this.startLayout = (LinearLayout) this.findViewById(R.id.zadanie_info_start);
        this.successLayout = (LinearLayout) this.findViewById(R.id.zadanie_info_poprawne);
        this.serialNumberInput = (EditText) this.findViewById(R.id.nr_seryjny);

        Button addKuweta = (Button) findViewById(R.id.przycisk_dodaj_kuwete);
        addKuweta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serialNumberInput.setError(null);

                View focusView = null;
                boolean cancel = false;

                // The pattern is checked only for non-empty input, so an empty field gets the
                // required-field message instead.
                if (TextUtils.isEmpty(serialNumberInput.getText().toString())) {
                    serialNumberInput.setError(getString(R.string.pole_wymagane));
                    focusView = serialNumberInput;
                    cancel = true;
                } else if (!isValidSerial(serialNumberInput.getText().toString())) {
                    serialNumberInput.setError(getString(R.string.nr_seryjny_powinien_skladac_sie));
                    focusView = serialNumberInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    ready = false;
                    startLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    // The serial is sent exactly as typed, including any leading plus sign.
                    List<Param> params = new ArrayList<>();
                    params.add(new Param("ksid", serialNumberInput.getText().toString()));
                    params.add(new Param("userID", App.getInstance().session.id));

                    new RequestTask(KuwetaDodajZSystemu.this, "addNewKuweta", params, KuwetaDodajZSystemu.this, 2).execute((Void) null);
                }
            }
        });
    }
}
