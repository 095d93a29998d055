/*
 * Lays out the about dialog's window when it shows: on a wide, low screen the dialog takes most of
 * the width so the logo can stand beside the format list.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

public final class AboutShowListener implements DialogInterface.OnShowListener {
    public final CatalogSettings settings;
    public final AlertDialog dialog;
    public final boolean wide;

    public AboutShowListener(CatalogSettings settings, AlertDialog dialog, boolean wide) {
        this.settings = settings;
        this.dialog = dialog;
        this.wide = wide;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Window window = dialog.getWindow();
        if (wide && window != null) {
            window.setLayout(Math.min(settings.toPixels(640),
                    (int) (dialog.getContext().getResources().getDisplayMetrics().widthPixels * 0.9f)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
