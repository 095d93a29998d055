/*
 * Saves an OPDS catalog entry from the add or edit form. The address is checked first. After a
 * successful save, an edit returns to the server list, while a new catalog becomes the current
 * server and its feed loads at once. Validation, duplicate and storage failures show as errors on
 * the URL field.
 */
package app.reader;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import kz.sellevex.pdf.R;
import app.net.UrlValidator;

public final class CatalogSaveListener implements View.OnClickListener {
    public final OpdsBrowser catalog;
    public final EditText urlField;
    public final String originalUrl;
    public final EditText nameField;

    public CatalogSaveListener(OpdsBrowser catalog, EditText urlField, String originalUrl, EditText nameField) {
        this.catalog = catalog;
        this.urlField = urlField;
        this.originalUrl = originalUrl;
        this.nameField = nameField;
    }

    @Override public void onClick(View view) {
        EditText url = urlField;
        String old = originalUrl;
        EditText name = nameField;
        OpdsBrowser our = catalog;
        Context context = our.activity;
        try {
            // The parsed result is thrown away; this call only rejects malformed addresses before
            // anything is stored.
            UrlValidator.parse(url.getText().toString());
        } catch (IOException e) {
            url.setError(context.getString(R.string.opds_bad_address));
            return;
        }
        try {
            // saveCatalog returns the URL that was stored, and that value is used from here on
            // instead of the raw field text.
            String newUrl = our.settings.saveCatalog(old, url.getText().toString(),
                    name.getText().toString());
            // A non-null original URL means an existing entry was edited, so no feed is loaded.
            if (old != null) {
                our.showServers();
                return;
            }
            our.serverUrl = newUrl;
            try {
                our.loadFeed(UrlValidator.parse(newUrl), false);
            } catch (IOException e) {
                // A feed that fails to load is reported on its own; the catalog stays saved.
                our.showError(e);
            }
        } catch (ReaderIOException e) {
            url.setError(context.getString(R.string.opds_duplicate));
        } catch (IOException e) {
            url.setError(context.getString(R.string.opds_save_error));
        }
    }
}
