/*
 * Runs when its AlertDialog is shown and swaps the positive button's click handler for a
 * PageJumpListener built from the stored page count, dialog, input field and activity.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import kz.sellevex.pdf.MainActivity;

public final class PageJumpShowListener implements DialogInterface.OnShowListener {

  public PageJumpShowListener(int maxPage, AlertDialog dialog, EditText input, MainActivity activity) {
    this.activity = activity;
    this.dialog = dialog;
    this.input = input;
    this.maxPage = maxPage;
  }

  @Override public void onShow(DialogInterface dialog) {
    AlertDialog alert = this.dialog;
    // Replace the positive button handler so the dialog is not closed automatically.
    Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
    // Dialog buttons exist only once the dialog is shown, so this wiring happens in onShow. It
    // uses the stored dialog, not the parameter.
    ok.setOnClickListener(new PageJumpListener(this.maxPage, alert, this.input, this.activity));
  }

  public final MainActivity activity;

  public final AlertDialog dialog;
  public final EditText      input;

  public final int maxPage;
}
