/*
 * Runs an optional action when a view is clicked. Kind 0 runs a menu entry's second action;
 * any other kind runs a page view's tap listener. A null action does nothing.
 */
package app.reader;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void onClick(View view) {
        switch (kind) {
        case 0: {
            Runnable action = ((MenuEntry) target).onAction;
            if (action != null) action.run();
            return;
        }
        default: {
            MenuAction action = ((PdfPageView) target).tapListener;
            if (action != null) action.run();
            return;
        }
        }
    }
}
