/*
 * Dismisses its dialog on click; kind 1 and every other kind take the same path.
 */
package app.reader;

import android.app.Dialog;
import android.view.View;

public final class DismissListener implements View.OnClickListener {
  public final int kind;

  public final Dialog dialog;

  public DismissListener(Dialog dialog, int kind) {
    this.kind = kind;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    switch (kind) {
      default:
        dialog.dismiss();
        break;

      case 1:
        dialog.dismiss();
        break;
    }
  }
}
