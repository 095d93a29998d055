/*
 * Small deferred job chosen by kind: 1 dismisses a dialog, 2 clears a page view's link highlight,
 * 3 removes a thread-local value.
 */
package tasks;

import android.app.Dialog;

import app.reader.PdfPageView;

public final class DismissDialogTask implements Runnable {
    public final Object target;
    public final int kind;

    public DismissDialogTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                ((Dialog) target).dismiss();
                break;
            case 2: {
                PdfPageView view = (PdfPageView) target;
                view.highlight = null;
                view.invalidate();
                break;
            }
            default:
                ((ThreadLocal) target).remove();
        }
    }
}
