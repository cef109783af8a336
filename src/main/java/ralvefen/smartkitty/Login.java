/*
 * Signs a user in to the server and, before that, fetches the app's connection settings. onResume
 * sends an api-auth request while the App singleton is not configured. onResult decrypts that
 * reply into App settings, and restoreSavedCredentials then fills the form from CredentialStore
 * and logs in automatically if a saved pair exists. attemptLogin checks the fields, stores the
 * pair in the session and sends a login request. handleLoginResponse turns the reply into session
 * data and the AfterLogin screen, or into an error dialog, and showProgress swaps form and spinner
 * around requests.
 */
package ralvefen.smartkitty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gbp.smartkitty.R;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import ralvefen.smartkitty.storage.CredentialStore;

public class Login extends AppCompatActivity implements ResultListener {

    /**
     * Built in onCreate and opened only around each use: every read or write in this class sits
     * between open() and close().
     */
    private CredentialStore credentialStore;

    // UI references.
    private EditText emailEditText;
    private EditText passwordEditText;

    /**
     * After a successful login, a checked box makes the typed pair replace the stored one;
     * restoreSavedCredentials ticks it when a pair is found and clears it when none is.
     */
    private CheckBox zapamietaj;

    private View progressView;
    private View formView;

    /**
     * Calling getInstance here ensures the singleton exists before onResume and the result
     * handlers read settings and session data from it.
     */
    public Login() {
        // Make sure the application singleton exists.
        App.getInstance();
    }

    /**
     * Only the length counts, so a single space is accepted as a password.
     */
    private boolean isPasswordFilled(String psw) {
        if (psw.length() > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reads the first stored row, taking column 1 as the email and column 2 as the password. With
     * a row, the form is filled, the box ticked and, once the store is closed, attemptLogin runs
     * at once; with no row, both fields and the box are reset and nothing is sent.
     */
    private void restoreSavedCredentials() {
        credentialStore.open();
        Cursor cursor = credentialStore.getSavedCredentials();
        Boolean restored = false;
        if (cursor.moveToFirst()) {
            try {
                emailEditText.setText(cursor.getString(1));
                passwordEditText.setText(cursor.getString(2));
                zapamietaj.setChecked(true);
                restored = true;
            } finally {
                cursor.close();
            }
        } else {
            emailEditText.setText("");
            passwordEditText.setText("");
            zapamietaj.setChecked(false);
            cursor.close();
        }
        credentialStore.close();


        if (restored == true) {
            attemptLogin();
        }
    }

    /**
     * If both fields pass, shows the spinner, records the pair in the session and sends params
     * login and haslo to the login endpoint, whose reply reaches onResult. On failure nothing is
     * sent, and both fields can show errors at once.
     */
    private void attemptLogin() {
        // Reset errors.
        emailEditText.setError(null);
        passwordEditText.setError(null);

        // Store values at the time of the login attempt.
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // Both checks always run; because the email check comes second, focusView ends on the
        // email field when both fields fail.
        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (!isPasswordFilled(password)) {
            passwordEditText.setError(getString(R.string.wprowadz_poprane_haslo));
            focusView = passwordEditText;
            cancel = true;
        }

        // Check that an email address was entered.
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.pole_wymagane));
            focusView = emailEditText;
            cancel = true;
        } else if (!isNotEmpty(email)) {
            emailEditText.setError(getString(R.string.wprowadz_poprawny_email));
            focusView = emailEditText;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // The session gets the pair before the request starts, so it holds it even when the
            // login is then refused.
            App.getInstance().session.setCredentials(email, password);
            List<Param> params = new ArrayList<>();
            params.add(new Param("login", email));
            params.add(new Param("haslo", password));

            RequestTask request = new RequestTask(this, "login", params, this, 1);
            request.execute((Void) null);
        }

    }

    private boolean isNotEmpty(String email) {
        if (email.length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Fades the form out and the spinner in when show is true, and the reverse when false, over
     * the platform's short animation time. Visibility is set at once and again in each
     * onAnimationEnd, so after the fade the hidden view is GONE and the shown one VISIBLE.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Fade the login form and the progress spinner in or out.

        // in milliseconds
        int mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate().setDuration(mShortAnimationDuration).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(mShortAnimationDuration).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Only restores the form; no dialog is shown, and session and settings stay as they are.
     */
    @Override
    public void onCancel() {
        showProgress(false);
    }

    @Override
    public void onResult(Result result) {
        if (result.endpoint.equals("login")) {
            handleLoginResponse(result);
        } else if (result.endpoint.equals("api-auth")) {
            AlertDialog.Builder builder;


            if (result.success) {
                try {
                    JSONObject jobj = new JSONObject(result.message);
                    // Only status true with kod 2 carries settings; status true with kod 5 shows
                    // the server's message and closes the activity on OK. Any other combination,
                    // such as status false, shows nothing and leaves the configuration unset.
                    if (jobj.getBoolean("status") && jobj.getInt("kod") == 2) {

                        String message = jobj.getString("m");


                        try {
                            // The AES key is the raw bytes of the session id that onResume sent as
                            // s; its length must be 16, 24 or 32 bytes, or init throws
                            // InvalidKeyException, which is caught below.
                            SecretKeySpec key = new SecretKeySpec(App.getInstance().getSessionId().getBytes(), "AES");
                            // ECB without padding needs the decoded data to be a whole number of
                            // 16-byte blocks, otherwise doFinal throws IllegalBlockSizeException;
                            // trim then strips surrounding characters up to space from the
                            // plaintext before JSON parsing.
                            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                            cipher.init(Cipher.DECRYPT_MODE, key);
                            // Malformed Base64 throws IllegalArgumentException, which the catch
                            // below also takes.
                            byte[] data = Base64.decode(message, Base64.DEFAULT);
                            byte[] decryptedData = cipher.doFinal(data);
                            String decryptedString = new String(decryptedData);
                            // A JSONException here or from any key below is not caught by the
                            // crypto catch but by the outer one, which shows the parse-error
                            // dialog.
                            JSONObject json = new JSONObject(decryptedString.trim());

                            // Every key is required and settings are stored one by one, so
                            // setConfigured(true) is reached only when all seven were read.
                            App.getInstance().setUserAgent(json.getString("api-user-agent"));
                            App.getInstance().setApiKey(json.getString("api-key"));
                            App.getInstance().setDeviceUrl(json.getString("api-address"));
                            App.getInstance().setServerHost(json.getString("sys-address"));
                            App.getInstance().setPort(json.getInt("sys-port"));
                            App.getInstance().setSysVersion(json.getString("sys-version"));
                            App.getInstance().setSysKey(json.getString("sys-key"));
                            App.getInstance().setConfigured(true);

                            // onResume did not show the spinner, so with no saved pair the form
                            // simply stays up; with a pair, a login starts without user input.
                            restoreSavedCredentials();


                        } catch (BadPaddingException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | IllegalArgumentException e) {
                            // Decryption failed; the configuration is left unset.
                        }



                    } else if (jobj.getBoolean("status") && jobj.getInt("kod") == 5) {

                        String message = jobj.getString("m");


                        builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                                .setTitle(R.string.blad)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Login.this.finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert);

                        builder.show();
                        showProgress(false);

                    }

                } catch (JSONException e) {
                    // Reached for invalid JSON in the reply or in the decrypted payload, or for a
                    // missing status, kod, m or settings key; OK only closes the dialog.
                    String message = getString(R.string.blad_parsowania_odpowiedzi_serwera);

                    builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                            .setTitle(R.string.blad)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert);

                    builder.show();
                    showProgress(false);
                }


            } else {
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                        .setTitle(R.string.blad)
                        .setMessage(result.message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);

                builder.show();
                showProgress(false);
            }
        }


    }

    /**
     * Starts AfterLogin on top of this activity without finishing it, so back navigation returns
     * to the form.
     */
    public void openMainScreen() {
        Intent intent = new Intent(this, AfterLogin.class);
        startActivity(intent);
    }


    /**
     * Status true with kod 1 fills the session from user_data and the token fields, saves the
     * typed pair if zapamietaj is checked and opens the main screen. Status true with kod 5 shows
     * the server's message and finishes on OK. Anything else maps kod to a fixed message, and
     * every path ends by hiding the spinner.
     */
    public void handleLoginResponse(Result result) {

        AlertDialog.Builder builder;

        if (result.success) {
            try {
                JSONObject jobj = new JSONObject(result.message);

                Boolean status = jobj.getBoolean("status");

                if (status && jobj.getInt("kod") == 1) {
                    App.getInstance().session.setLoggedIn(true);
                    // User fields are copied from the keys id, imie, nazwisko and email; a missing
                    // key throws JSONException and skips the rest of this branch, including saving
                    // and opening the main screen.
                    JSONObject userData = jobj.getJSONObject("user_data");
                    App.getInstance().session.id = userData.getString("id");
                    App.getInstance().session.firstname = userData.getString("imie");
                    App.getInstance().session.lastname = userData.getString("nazwisko");
                    App.getInstance().session.email = userData.getString("email");
                    App.getInstance().session.setAccessToken(jobj.getString("accessToken"));
                    App.getInstance().session.setRefreshToken(jobj.getString("refreshToken"));

                    // Clearing first keeps only the latest pair, and the values come from the
                    // fields as they are now. An unchecked box leaves any earlier saved pair in
                    // place.
                    if (zapamietaj.isChecked()) {
                        credentialStore.open();
                        credentialStore.clearCredentials();
                        credentialStore.saveCredentials(emailEditText.getText().toString(), passwordEditText.getText().toString());
                        credentialStore.close();
                    }

                    openMainScreen();

                } else if (status && jobj.getInt("kod") == 5) {

                    String message = jobj.getString("m");


                    builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                            .setTitle(R.string.blad)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Login.this.finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert);

                    builder.show();

                } else {
                    // Status false always lands here whatever kod is: kod 2, 3 and 4 get their own
                    // strings, and anything else, for example kod 1 with status false, gets
                    // logowanie_niepoprawne_3.
                    Integer kod = jobj.getInt("kod");
                    String message = "";
                    if (kod == 2) {
                        message = getString(R.string.logowanie_niepoprawne_1);
                    } else if (kod == 3) {
                        message = getString(R.string.logowanie_niepoprawne_2);
                    } else if (kod == 4) {
                        message = getString(R.string.logowanie_niepoprawne_4);

                    } else {
                        message = getString(R.string.logowanie_niepoprawne_3);
                    }

                    builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                            .setTitle(R.string.blad)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert);

                    builder.show();


                }
                // This also runs after openMainScreen, so the form is visible again if the user
                // comes back.
                showProgress(false);

            } catch (JSONException e) {
                String message = getString(R.string.blad_parsowania_odpowiedzi_serwera);

                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                        .setTitle(R.string.blad)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);

                builder.show();
                showProgress(false);
            }


        } else {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                    .setTitle(R.string.blad)
                    .setMessage(result.message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.show();
            showProgress(false);
        }
    }


    /**
     * The password field's editor action and the login button both call attemptLogin, and the two
     * other controls open Register and RestorePassword. No request is sent here; onResume starts
     * the settings request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawableResource(R.drawable.tlo_ekran_startowy);
        setContentView(R.layout.activity_login);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        credentialStore = new CredentialStore(getBaseContext());
        zapamietaj = (CheckBox) findViewById(R.id.zapamietaj);
        emailEditText = (EditText) findViewById(R.id.email);

        passwordEditText = (EditText) findViewById(R.id.password);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.login or IME_NULL, which an Enter key sends, starts a login, and returning
                // true marks the action handled; any other action is left to the default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        LinearLayout przyciskLogowania = (LinearLayout) findViewById(R.id.przycisk_logowania);
        przyciskLogowania.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        LinearLayout przyciskRejestracja = (LinearLayout) findViewById(R.id.przycisk_rejestracja);
        przyciskRejestracja.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
               Intent myIntent = new Intent(getBaseContext(), Register.class);
               startActivity(myIntent);
           }
        });

        TextView przyciskPrzywrocHaslo = (TextView) findViewById(R.id.przycisk_przywroc_haslo);
        przyciskPrzywrocHaslo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getBaseContext(), RestorePassword.class);
                startActivity(myIntent);
            }
        });


    }

    /**
     * While isConfigured is false, every resume sends api-auth with the API version and session
     * id, and onResult does the configuring. Once configured, resuming sends nothing, and saved
     * credentials are not restored again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!App.getInstance().isConfigured()) {
            List<Param> params = new ArrayList<>();
            params.add(new Param("api-ver", App.getInstance().getApiVersion()));
            params.add(new Param("s", App.getInstance().getSessionId()));

            RequestTask request = new RequestTask(this, "api-auth", params, this, 1);
            request.execute((Void) null);
        }
    }


}
