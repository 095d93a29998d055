/*
 * Builds an OPDS authentication session from the entered user name and password when the login
 * button is pressed. If the session is created, the password field is cleared before the callback
 * runs. If creation throws an IOException, the callback is not run, the password text stays and an
 * error is shown on the user field.
 */
package app.reader;

import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.net.URL;

import auth.AuthSession;
import kz.sellevex.pdf.R;

public final class OpdsLoginClickListener implements View.OnClickListener {
    public final OpdsBrowser owner;
    public final URL url;
    public final EditText userField;
    public final EditText passwordField;
    public final Runnable callback;

    public OpdsLoginClickListener(OpdsBrowser browser, URL url, EditText userInput, EditText passInput, Runnable callback) {
        owner = browser;
        this.url = url;
        userField = userInput;
        passwordField = passInput;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        OpdsBrowser browser = this.owner;
        URL url = this.url;
        EditText userInput = this.userField;
        EditText passInput = this.passwordField;
        Runnable callback = this.callback;
        try {
            browser.authSession = new AuthSession(url, userInput.getText().toString(), passInput.getText().toString());
            passInput.setText("");
            callback.run();
        } catch (IOException ex) {
            userInput.setError(browser.activity.getString(R.string.opds_error));
        }
    }
}
