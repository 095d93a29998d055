/*
 * Reacts to a dialog being cancelled. Kind 0 sends the OpdsBrowser back to its server list, and
 * any other kind runs the target as a Runnable. A target of the wrong type throws
 * ClassCastException.
 */
package app.reader;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {

  public final Object      target;
  public final int         kind;

  public CancelListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    switch (kind) {
      case 0:
        ((OpdsBrowser) target).showServers();
        break;

      default:
        ((Runnable) target).run();
        break;
    }
  }
}
