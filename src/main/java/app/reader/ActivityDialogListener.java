/*
 * Dialog click handler for the store review prompt. Kind 0 asks StoreReviewHelper for an in-app
 * review; any other kind opens the store page and passes along the index of the clicked button.
 */
package app.reader;

import android.app.Activity;
import android.content.DialogInterface;

public final class ActivityDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ActivityDialogListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0: {
            StoreReviewHelper.requestReview(activity);
            break;
        }
        default: {
            StoreReviewHelper.openStorePage(activity, which);
            break;
        }
        }
    }
}
