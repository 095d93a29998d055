/*
 * Receives the platform's back-invoked callback and passes it straight to MainActivity.handleBack
 * on the activity held for the listener's lifetime.
 */
package app.reader;

import android.window.OnBackInvokedCallback;

import kz.sellevex.pdf.MainActivity;

public final class BackInvokeListener implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity activity = this.activity;
        activity.handleBack();
    }
}
