/*
 * Restore-password screen built on AccountForm: the button clears the old error, checks only that
 * the e-mail is present, and posts it to restorePassword; the success dialog's OK closes the
 * screen.
 */
package ralvefen.smartkitty;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import gbp.smartkitty.R;

import java.util.ArrayList;
import java.util.List;

/** Asks the server to send a new password to the account's e-mail. */
public class RestorePassword extends AccountForm {

    EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.activity_restore_password, R.string.haslo_przywrocone);

        emailField = (EditText) findViewById(R.id.email);
        findViewById(R.id.przycisk_przywroc_haslo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChecks(emailField);
                // With valid fixed at true, only an empty field blocks the request.
                check(emailField, true, R.string.wprowadz_poprawny_email);

                List<Param> params = new ArrayList<>();
                params.add(new Param("email", emailField.getText().toString()));
                sendIfValid("restorePassword", params);
            }
        });
    }
}
