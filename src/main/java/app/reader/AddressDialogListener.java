/*
 * Once the add or edit dialog is shown, points its positive button at a CatalogSaveListener that
 * holds the browser, both inputs and originalUrl. AlertDialog buttons exist only after show, so
 * this cannot be done earlier.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class AddressDialogListener implements DialogInterface.OnShowListener {

  public final OpdsBrowser browser;
  public final AlertDialog  dialog;
  public final EditText addressInput;

  /**
   * Receives the url the form was opened with in showAddDialog; it is null when adding a new
   * server.
   */
  public final String originalUrl;
  public final EditText nameInput;

  public AddressDialogListener(
      OpdsBrowser browser,
      AlertDialog dialog,
      EditText addressInput,
      String originalUrl,
      EditText nameInput) {
    this.browser = browser;
    this.dialog = dialog;
    this.addressInput = addressInput;
    this.originalUrl = originalUrl;
    this.nameInput = nameInput;
  }

  @Override
  public void onShow(DialogInterface dialogInterface) {
    this.dialog
        .getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(
            new CatalogSaveListener(this.browser, this.addressInput, this.originalUrl, this.nameInput));
  }
}
