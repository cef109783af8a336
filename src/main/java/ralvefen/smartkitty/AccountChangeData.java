/*
 * Lets a signed-in user edit their first and last name. onCreate fills the form from App's
 * session, and the save button runs attemptSave. attemptSave checks both names locally and, if
 * they pass, hides the form behind a progress view and sends an accountChangeData request through
 * RequestTask, with this activity as the listener. onResult receives the reply, copies the names
 * the server returns into the session on success, and in each of its four branches shows a dialog
 * and restores the form. The email field is filled from the session but is neither checked nor
 * sent.
 */
package ralvefen.smartkitty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import gbp.smartkitty.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountChangeData extends AppCompatActivity implements ResultListener {

    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    Button saveButton;

    private View formView;
    private View progressView;

    /**
     * Accepts only names longer than two characters, with no trimming. So "Al" fails, while "Ala"
     * and even three spaces pass.
     */
    static boolean isValidName(String name) {
        return name.length()>2;
    }

    private void attemptSave() {
        // Errors from an earlier attempt are cleared first, so only the problems found in this
        // attempt stay marked.
        firstNameField.setError(null);
        lastNameField.setError(null);
        emailField.setError(null);

        String imie = firstNameField.getText().toString();
        String nazwisko = lastNameField.getText().toString();

        boolean cancel = false;
        // Each failing check overwrites focusView, so focus lands on the last invalid field. With
        // both names empty, both show errors and the last-name field gets focus.
        View focusView = null;

        // Emptiness is checked before length, so an empty field gets the required-field message
        // rather than the invalid-name one.
        if (TextUtils.isEmpty(imie)) {
            firstNameField.setError(getString(R.string.pole_wymagane));
            focusView = firstNameField;
            cancel = true;

        } else if (!isValidName(imie)) {
            firstNameField.setError(getString(R.string.wprowadz_poprawne_imie));
            focusView = firstNameField;
            cancel = true;
        }

        if (TextUtils.isEmpty(nazwisko)) {
            lastNameField.setError(getString(R.string.pole_wymagane));
            focusView = lastNameField;
            cancel = true;

        } else if (!isValidName(nazwisko)) {
            lastNameField.setError(getString(R.string.wprowadz_poprawne_nazwisko));
            focusView = lastNameField;
            cancel = true;
        }


        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets focusView.
        if (cancel) focusView.requestFocus();
        else {

            // The form stays hidden from here until onResult calls showProgress(false).
            showProgress(true);

            //1. Ustawiamy parametry zapytania
            List<Param> params = new ArrayList<>();
            params.add(new Param("imie", imie));
            params.add(new Param("nazwisko", nazwisko));

            //2. Wysyłamy zapytanie
            RequestTask requestTask = new RequestTask(this, "accountChangeData", params, this, 2);
            // The reply comes back through onResult because this activity is passed as the
            // listener.
            requestTask.execute((Void) null);

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Fade the form and the progress spinner in or out with the ViewPropertyAnimator APIs.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is switched at once and applied again in each end listener, so the final
        // state holds once the alpha fade to 0 or 1 finishes. The form and the progress view
        // always end in opposite states.
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onResult(Result result) {
        // For a failed request, result.message holds error text that is shown as-is in the last
        // branch. For a successful one, it holds the server's JSON body, which is parsed here.
        if(result.success) {
            try {
                JSONObject jsonObject = new JSONObject(result.message);
                // getBoolean and the getString calls below throw JSONException when a key is
                // missing or has the wrong type, which leads to the parse-error dialog.
                if (jsonObject.getBoolean("status")) {
                    //1. Ustawiamy dane uzytkownika w parametrach sesji
                    JSONObject userObject = jsonObject.getJSONObject("user_data");
                    // The session takes the names as returned in user_data rather than the typed
                    // values, so the next time this activity opens it shows what the server
                    // stored.
                    App.getInstance().session.firstname = userObject.getString("imie");
                    App.getInstance().session.lastname = userObject.getString("nazwisko");

                    showProgress(false);

                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                            .setTitle(R.string.sukces)
                                    .setMessage(R.string.twoje_dane_zostaly_zmienione)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The activity closes only after the user confirms the
                                            // success dialog; the error dialogs leave the form
                                            // open for another try.
                                            finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();

                } else {
                    String mess = jsonObject.getString("mess");
                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                            .setTitle(R.string.blad)
                                    .setMessage(mess)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                    showProgress(false);
                }
            } catch (JSONException e) {
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                        .setTitle(R.string.blad)
                                .setMessage(getString(R.string.blad_parsowania_odpowiedzi_serwera))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                showProgress(false);
            }
        } else {
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                    .setTitle(R.string.blad)
                            .setMessage(result.message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
            showProgress(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which look up views inside
        // it.
        setContentView(R.layout.activity_account_change_data);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        saveButton = (Button) findViewById(R.id.przycisk_zarejestruj_sie);
        // The listener is registered before the fields are looked up. This works because clicks
        // are only delivered after onCreate returns, by which time attemptSave can use every
        // field.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        firstNameField = (EditText) findViewById(R.id.imie);
        lastNameField = (EditText) findViewById(R.id.nazwisko);
        emailField = (EditText) findViewById(R.id.email);

        // The form starts with the current session values, so saving without edits resends the
        // existing names.
        firstNameField.setText(App.getInstance().session.firstname);
        lastNameField.setText(App.getInstance().session.lastname);
        emailField.setText(App.getInstance().session.email);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item is handled here; any other item goes to the default handling.
        switch ( item.getItemId() ) {
            case R.id.mbt_anuluj: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
