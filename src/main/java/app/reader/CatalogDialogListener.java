/*
 * Handles the three dialog steps for removing an OPDS catalog. The default kind shows a
 * confirmation: its positive button becomes kind 0 and its negative button becomes kind 1. Kind 0
 * removes the URL and its name keys from preferences; kind 1 reopens the edit dialog for that URL.
 */
package app.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.HashSet;

import kz.sellevex.pdf.R;

public final class CatalogDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final OpdsBrowser catalog;
    public final String url;

    public CatalogDialogListener(OpdsBrowser catalog, String url, int kind) {
        this.kind = kind;
        this.catalog = catalog;
        this.url = url;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0: {
            OpdsBrowser our = catalog;
            CatalogSettings settings = our.settings;
            HashSet saved = settings.loadCatalogUrls();
            String removed = url;
            saved.remove(removed);
            // The saved set and both name keys are removed in one commit. commit is synchronous
            // and returns false on failure, and in that case a toast reports it.
            if (!((SharedPreferences) settings.context).edit()
                    .putStringSet("opds-catalogs", saved)
                    .remove("opds-name:" + removed)
                    .remove("opds-custom-name:" + removed).commit())
                Toast.makeText(our.activity, R.string.opds_save_error, Toast.LENGTH_LONG).show();
            // The server list is redrawn whether or not the commit succeeded.
            our.showServers();
            return;
        }
        case 1: {
            catalog.showAddDialog(url);
            return;
        }
        default: {
            OpdsBrowser our = catalog;
            Context context = our.activity;
            Dialog confirm = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.ui_24))
                .setMessage(our.getServerName(url) + "\n\n" + url)
                .setPositiveButton(context.getString(R.string.ui_24),
                    new CatalogDialogListener(our, url, 0))
                .setNegativeButton(context.getString(R.string.ui_23),
                    new CatalogDialogListener(our, url, 1)).create();
            // Cancelling the confirmation, for example with back, is handled by a separate
            // listener and not by a button kind.
            confirm.setOnCancelListener(new CancelListener(new CatalogServerTask(our, url, 1), 1));
            our.showDialog(confirm);
            return;
        }
        }
    }
}
