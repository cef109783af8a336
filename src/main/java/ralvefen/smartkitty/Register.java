/*
 * Registration screen built on AccountForm: onCreate sets up the layout and success text, and the
 * button runs attemptRegister, which checks five fields in order and posts four of them to the
 * register endpoint.
 */
package ralvefen.smartkitty;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import gbp.smartkitty.R;

import java.util.ArrayList;
import java.util.List;

/**
 * New account: names, e-mail and password, checked as on the account screens, sent to register.
 */
public class Register extends AccountForm {

    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    EditText passwordField;
    EditText repeatPasswordField;

    private void attemptRegister() {
        // Clears old errors on all five fields, including the repeat field that is never sent.
        startChecks(firstNameField, lastNameField, emailField, passwordField, repeatPasswordField);

        String imie = firstNameField.getText().toString();
        String nazwisko = lastNameField.getText().toString();
        String email = emailField.getText().toString();
        String haslo = passwordField.getText().toString();

        // Checked top to bottom; as each failure replaces the focus target, the lowest failing
        // field gets the focus.
        check(firstNameField, AccountChangeData.isValidName(imie), R.string.wprowadz_poprawne_imie);
        check(lastNameField, AccountChangeData.isValidName(nazwisko), R.string.wprowadz_poprawne_nazwisko);
        // Passing true means the e-mail is only checked for being empty.
        check(emailField, true, R.string.wprowadz_poprawny_email);
        check(passwordField, AccountChangePassword.isValidPassword(haslo), R.string.wprowadz_poprane_haslo);
        // Compared with the password as typed, so an empty repeat gets the required message and a
        // mismatch gets hasla_sa_rozne.
        check(repeatPasswordField, repeatPasswordField.getText().toString().equals(haslo), R.string.hasla_sa_rozne);

        // Built even when a check failed; sendIfValid then drops it.
        List<Param> params = new ArrayList<>();
        params.add(new Param("imie", imie));
        params.add(new Param("nazwisko", nazwisko));
        params.add(new Param("email", email));
        params.add(new Param("haslo", haslo));
        sendIfValid("register", params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, since it sets the content view that the findViewById calls below
        // search.
        setUpForm(R.layout.activity_register, R.string.rejestracja_udana);

        firstNameField = (EditText) findViewById(R.id.imie);
        lastNameField = (EditText) findViewById(R.id.nazwisko);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.haslo);
        repeatPasswordField = (EditText) findViewById(R.id.haslo2);

        findViewById(R.id.przycisk_zarejestruj_sie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
    }
}
