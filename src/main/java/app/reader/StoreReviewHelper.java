/*
 * Store review through the plain store intents (no store library): the market:// page of this app,
 * or its web page when no store app is installed.
 */
package app.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class StoreReviewHelper {
    private StoreReviewHelper() {
    }

    public static void requestReview(Activity activity) {
        openStorePage(activity, 0);
    }

    /** which is the dialog button; the store page is the same for every button. */
    public static void openStorePage(Activity activity, int which) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            } catch (ActivityNotFoundException ignored) {
                // no store and no browser: nothing to open
            }
        }
    }
}
