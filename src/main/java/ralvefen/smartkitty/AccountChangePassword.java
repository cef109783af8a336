/*
 * Lets a signed-in user change their password. attemptSave checks the current, new and repeated
 * entries, then hides the form and sends a changePassword request through RequestTask, with this
 * activity as the listener. On a positive server reply, onResult stores the new password in App's
 * session. If a credential row was already saved in CredentialStore, it also rewrites that row
 * with the session login and the new password, then shows a success dialog whose OK closes the
 * screen. Every other reply, including malformed JSON, shows an error dialog and brings the form
 * back.
 */
package ralvefen.smartkitty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.database.Cursor;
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

import ralvefen.smartkitty.storage.CredentialStore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountChangePassword extends AppCompatActivity implements ResultListener {

    EditText oldPasswordField;
    EditText newPasswordField;
    EditText repeatPasswordField;
    Button saveButton;

    private View formView;
    private View progressView;

    private Integer lastErrorCode = 0;

    /**
     * For example, "ab1!" and "+abcd" match, "abc" is too short, and "ab c1" fails because a space
     * is outside the allowed set. Since '+' is also in the class, "+abc" matches too, with the
     * plus counted among the four. The pattern is compiled again on every call.
     */
    static boolean isValidPassword(String password) {
        // Optional leading '+', then at least 4 letters, digits or @#$%^&+=! characters
        String regex = "^[+]?[A-Za-z0-9@#$%^&+=!]{4,}$";
        return Pattern.compile(regex).matcher(password).matches();
    }

    private void attemptSave() {
        // Error marks from the last attempt are cleared so only this attempt's problems show.
        oldPasswordField.setError(null);
        newPasswordField.setError(null);
        repeatPasswordField.setError(null);

        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String repeatedPassword = repeatPasswordField.getText().toString();

        boolean cancel = false;
        // Later checks overwrite focusView, so focus goes to the last failing field in the order
        // current, new, repeated.
        View focusView = null;

        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordField.setError(getString(R.string.pole_wymagane));
            focusView = oldPasswordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newPasswordField.setError(getString(R.string.pole_wymagane));
            focusView = newPasswordField;
            cancel = true;
        } else if (newPassword.equals(oldPassword)) {
            newPasswordField.setError(getString(R.string.nowe_haslo_musi_roznic_sie_od_aktualnego));
            focusView = newPasswordField;
            cancel = true;
        } else if (!isValidPassword(newPassword)) {
            newPasswordField.setError(getString(R.string.wprowadz_poprane_haslo));
            focusView = newPasswordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(repeatedPassword)) {
            repeatPasswordField.setError(getString(R.string.pole_wymagane));
            focusView = repeatPasswordField;
            cancel = true;
        } else if (!repeatedPassword.equals(newPassword)) {
            repeatPasswordField.setError(getString(R.string.hasla_sa_rozne));
            focusView = repeatPasswordField;
            cancel = true;
        }


        // cancel is only set together with focusView, so focusView is non-null here.
        if (cancel) focusView.requestFocus();
        else {

            // The form stays hidden until one of onResult's branches calls showProgress(false).
            showProgress(true);

            //1. Ustawiamy parametry zapytania
            List<Param> params = new ArrayList<>();
            params.add(new Param("aktualne_haslo", oldPassword));
            params.add(new Param("nowe_haslo", newPassword));

            //2. Wysyłamy zapytanie
            RequestTask requestTask = new RequestTask(this, "changePassword", params, this, 2);
            // The reply is delivered to onResult because this activity is passed as the listener.
            requestTask.execute((Void) null);

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility changes at once and is applied again when each fade ends, so the form and
            // the progress view finish in opposite states.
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
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onResult(Result result) {
        // On failure, result.message holds displayable error text; on success, it holds the JSON
        // reply that is parsed below.
        if(result.success) {
            try {
                JSONObject jsonObject = new JSONObject(result.message);
                // A missing or non-boolean status throws JSONException and ends in the parse-error
                // dialog. On success, the new password is read back from its field, which still
                // holds the sent value because the form was hidden during the request.
                if (jsonObject.getBoolean("status")) {
                    //1. Ustawiamy nowe hasło uzytkownika w sesji
                    App.getInstance().session.setPassword(newPasswordField.getText().toString());
                    //2. Ustawiamy ewentualnie nowe hasło w CredentialStore
                    CredentialStore credentialStore = new CredentialStore(getBaseContext());
                    // The store is opened before querying and is closed after both cursor
                    // branches.
                    credentialStore.open();

                    Cursor localuser = credentialStore.getSavedCredentials();
                    // A row is rewritten only when credentials were already saved; with an empty
                    // cursor nothing is stored. The cursor is closed on both paths, and the
                    // finally block closes it even if saving throws.
                    if(localuser.moveToFirst()) {
                        try {
                            credentialStore.clearCredentials();
                            credentialStore.saveCredentials(App.getInstance().session.getLogin(), App.getInstance().session.getPassword());
                        } finally {
                            localuser.close();
                        }
                    } else {
                        localuser.close();
                    }
                    credentialStore.close();

                    showProgress(false);

                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                            .setTitle(R.string.sukces)
                                    .setMessage(R.string.haslo_zostalo_zmienione)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the success dialog closes the activity when
                                            // confirmed.
                                            finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();

                } else {
                    // getInt throws JSONException when kod is absent or not a number, so such a
                    // reply shows the parse-error dialog instead of mess.
                    int kod = jsonObject.getInt("kod");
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
                // Every error path restores the form so the user can retry.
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
        // This must come before the findViewById calls, which look up views in this layout.
        setContentView(R.layout.activity_account_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        saveButton = (Button) findViewById(R.id.przycisk_zarejestruj_sie);
        // Clicks arrive only after onCreate returns, so the fields assigned below are set by the
        // time attemptSave runs.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        // The password fields start empty; nothing is prefilled from the session.
        oldPasswordField = (EditText) findViewById(R.id.stare_haslo);
        newPasswordField = (EditText) findViewById(R.id.haslo);
        repeatPasswordField = (EditText) findViewById(R.id.haslo2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close item finishes without saving; other items fall back to the default handling.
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
