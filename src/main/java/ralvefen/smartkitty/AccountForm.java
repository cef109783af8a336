/*
 * Base activity for forms posted without a token: subclasses call setUpForm from onCreate, then on
 * each submit run startChecks, one check per field and sendIfValid, in that order. The checks
 * share focusView, which holds the last field that failed, and sendIfValid sends a mode-1
 * RequestTask only while it is still null. The task reports back through onResult or onCancel,
 * which swap the progress view back for the form and show the answer in a dialog.
 */
package ralvefen.smartkitty;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import gbp.smartkitty.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form sent to the server without a token (register, restore password): the toolbar with the
 * close item, field checks, progress while sending, and a dialog with the answer. On success the
 * dialog's OK closes the screen.
 */
abstract class AccountForm extends AppCompatActivity implements ResultListener {

    /**
     * Swapped with progressView by showProgress; both are found in setUpForm, so that must run
     * before any send.
     */
    private View formView;
    private View progressView;
    /**
     * Null means every check since startChecks passed; each failing check overwrites it, so with
     * first name and password both wrong the password field gets the focus.
     */
    private View focusView;
    /**
     * String resource shown when the server answers with status true.
     */
    private int successMessageId;

    protected void setUpForm(int layoutId, int successMessageId) {
        setContentView(layoutId);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
        this.successMessageId = successMessageId;
    }

    /** Clears the errors the last checks left. */
    protected void startChecks(EditText... fields) {
        focusView = null;
        for (EditText field : fields) {
            field.setError(null);
        }
    }

    /** Marks the field when it is empty, or else when it is not valid. */
    protected void check(EditText field, boolean valid, int errorId) {
        // Emptiness wins over validity: an empty field gets the required-field message whatever
        // valid says.
        if (TextUtils.isEmpty(field.getText())) {
            field.setError(getString(R.string.pole_wymagane));
            focusView = field;
        } else if (!valid) {
            field.setError(getString(errorId));
            focusView = field;
        }
    }

    /** Sends the form when every check passed; else focuses the last field in error. */
    protected void sendIfValid(String endpoint, List<Param> params) {
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            // This activity is both the context and the listener; the literal 1 sends no
            // Authorization header.
            new RequestTask(this, endpoint, params, this, 1).execute((Void) null);
        }
    }

    private void showProgress(boolean show) {
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showDialog(int titleId, CharSequence message, int iconId, final boolean close) {
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (close) {
                            finish();
                        }
                    }
                })
                .setIcon(iconId)
                .show();
    }

    @Override
    public void onCancel() {
        showProgress(false);
    }

    @Override
    public void onResult(Result result) {
        showProgress(false);
        // On a failed request the message already holds RequestTask's connection text, so it is
        // shown as it is.
        if (!result.success) {
            showDialog(R.string.blad, result.message, android.R.drawable.ic_dialog_alert, false);
            return;
        }
        try {
            // A successful body must be a JSON object with a boolean status; a missing key or a
            // non-JSON body throws and ends in the parse-error dialog below.
            JSONObject jsonObject = new JSONObject(result.message);
            if (jsonObject.getBoolean("status")) {
                showDialog(R.string.sukces, getString(successMessageId), android.R.drawable.ic_dialog_info, true);
            } else {
                // On status false the server's mess text becomes the message, and the form stays
                // open for another try.
                showDialog(R.string.blad, jsonObject.getString("mess"), android.R.drawable.ic_dialog_alert, false);
            }
        } catch (JSONException e) {
            showDialog(R.string.blad, getString(R.string.blad_parsowania_odpowiedzi_serwera), android.R.drawable.ic_dialog_alert, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mbt_anuluj) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
