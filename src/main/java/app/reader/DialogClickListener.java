/*
 * Handles a dialog button click. Kind 0 runs the target as a Runnable, as the reader's retry
 * button does; any other kind treats the target as SharedPreferences and stores reviewNever as
 * true with apply, which writes in the background.
 */
package app.reader;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Object target;

    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                ((Runnable) this.target).run();
                break;
            default:
                ((SharedPreferences) this.target).edit().putBoolean("reviewNever", true).apply();
                break;
        }
    }
}
