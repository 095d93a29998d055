/*
 * Shows a fixed message as a short toast over the activity when the view is long-pressed.
 */
package app.reader;

import android.view.View;
import android.widget.Toast;

import kz.sellevex.pdf.MainActivity;

public final class ToastLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final String message;

    public ToastLongClickListener(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final boolean onLongClick(View view) {
        int launchCount = MainActivity.launchCount;
        Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT).show();
        // Returning true consumes the long click.
        return true;
    }
}
