/*
 * Kind 0: a row of the licence list, shows the licence text from assets/licenses/. Any other kind:
 * the about dialog's "Licences" button, shows the list.
 */
package app.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.render.util.ContentUtils;

import kz.sellevex.pdf.R;

/**
 * For kind 0, the tapped index picks a row of CatalogSettings.LICENSES, and that row's third field
 * names a file under licenses/ in the app assets. The file is read as UTF-8 and shown in a
 * selectable, scrolling text view. Any nonzero kind just reopens the list.
 */
public final class LicenseDialogListener implements DialogInterface.OnClickListener {
    public final CatalogSettings settings;
    public final int kind;

    public LicenseDialogListener(CatalogSettings settings, int kind) {
        this.settings = settings;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind != 0) {
            settings.showLicenses();
            return;
        }
        Activity activity = (Activity) settings.context;
        // which indexes LICENSES directly, so the list dialog's items must be in the same order as
        // that array.
        String[] row = CatalogSettings.LICENSES[which];
        String text;
        try (InputStream in = activity.getAssets().open("licenses/" + row[2])) {
            text = new String(ContentUtils.readAllBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // If the asset can't be opened or read, the row's second field is shown in place of
            // the text.
            text = row[1];
        }
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextIsSelectable(true);
        int pad = settings.toPixels(20);
        view.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        // The title joins the first two row fields; the positive button has no listener, so
        // tapping it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(row[0] + " · " + row[1]).setView(scroll)
                .setPositiveButton(R.string.ui_18, null).show();
    }
}
