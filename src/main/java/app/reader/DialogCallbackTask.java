/*
 * Delivers a background OPDS request's outcome on the UI thread: phase 0 passes a result to a
 * Consumer and phase 1 handles a Throwable, each dismissing the progress dialog first. Both do
 * nothing once the browser is closed or has started a newer request, so only the latest request
 * reaches the user. A retryable 401 opens a sign-in form, HTTPS only, and hands the retry Runnable
 * on instead of showing an error.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import kz.sellevex.pdf.R;

public final class DialogCallbackTask implements Runnable {
    public final OpdsBrowser host;
    public final long token;
    public final Object result;
    public final Object callback;
    public final ProgressDialog dialog;
    public final int phase;

    public DialogCallbackTask(OpdsBrowser host, long token, Object result, ProgressDialog dialog, Consumer callback) {
        this.phase = 0;
        this.host = host;
        this.token = token;
        this.result = result;
        this.dialog = dialog;
        this.callback = callback;
    }

    public DialogCallbackTask(OpdsBrowser host, long token, ProgressDialog dialog, Throwable result, Runnable callback) {
        this.phase = 1;
        this.host = host;
        this.token = token;
        this.dialog = dialog;
        this.result = result;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (phase) {
            case 0: {
                OpdsBrowser host = (OpdsBrowser) this.host;
                long token = this.token;
                Object result = this.result;
                Dialog dialog = (Dialog) this.dialog;
                Consumer callback = (Consumer) this.callback;
                if (host.closed || token != host.requestId) {
                    // No callback will take a stale FileRef, so its file on disk is deleted
                    // here.
                    if (result instanceof FileRef) {
                        ((FileRef) result).file.delete();
                    }
                    break;
                }
                dialog.dismiss();
                callback.accept(result);
                break;
            }
            default: {
                OpdsBrowser host = (OpdsBrowser) this.host;
                long token = this.token;
                Dialog dialog = (Dialog) this.dialog;
                Throwable result = (Throwable) this.result;
                Runnable callback = (Runnable) this.callback;
                if (host.closed || token != host.requestId) break;
                dialog.dismiss();
                if (result instanceof HttpStatusException) {
                    HttpStatusException httpError = (HttpStatusException) result;
                    if (httpError.code == HttpURLConnection.HTTP_UNAUTHORIZED && httpError.retryable) {
                        URL url = httpError.url;
                        Context context = host.activity;
                        // Credentials are never requested over plain HTTP; the user only gets a
                        // notice whose button uses DialogButtonListener mode 2.
                        if (!url.getProtocol().equals("https")) {
                            AlertDialog secure = new AlertDialog.Builder(context).setMessage(R.string.opds_auth_https).setPositiveButton(context.getString(R.string.ui_58), new DialogButtonListener(host, 2)).create();
                            host.showDialog(secure);
                        } else {
                            LinearLayout form = new LinearLayout(context);
                            form.setOrientation(LinearLayout.VERTICAL);
                            // 20 dp of side padding in pixels, e.g. 40 px at density 2.0.
                            int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
                            form.setPadding(padding, 0, padding, 0);
                            EditText nameInput = new EditText(context);
                            nameInput.setSingleLine(true);
                            nameInput.setHint(R.string.opds_username);
                            form.addView(nameInput);
                            EditText passwordInput = new EditText(context);
                            passwordInput.setSingleLine(true);
                            // The typed password is masked.
                            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordInput.setHint(R.string.opds_password);
                            form.addView(passwordInput);
                            AlertDialog login = new AlertDialog.Builder(context)
                                    .setTitle(R.string.opds_signin)
                                    .setMessage((CharSequence)url.getHost())
                                    .setView(form)
                                    .setNegativeButton(context.getString(R.string.ui_23), new DialogButtonListener(host, 3))
                                    .setPositiveButton((int)R.string.opds_signin, null)
                                    .create();
                            // The positive button has no listener of its own; this show listener
                            // receives the dialog, the URL, both inputs and the retry callback.
                            UrlDialogShowListener onShow = new UrlDialogShowListener(host, login, url, nameInput, passwordInput, callback);
                            login.setOnShowListener((DialogInterface.OnShowListener)onShow);
                            host.showDialog(login);
                        }
                        // Returning skips showError, so a handled 401 shows only the sign-in form
                        // or the HTTPS notice.
                        return;
                    }
                }
                // Every other failure, a non-retryable 401 included, is shown as an error.
                host.showError(result);
            }
        }
    }
}
