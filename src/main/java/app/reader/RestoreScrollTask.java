/*
 * Restores a reading position in the WebView, but only while the activity is alive and loadToken
 * still matches the load that queued the task. It calls readerRestore with the clamped progress
 * and readerIndex, clears restorePending, then asks the page to repaginate.
 */
package app.reader;

import kz.sellevex.pdf.MainActivity;

public final class RestoreScrollTask implements Runnable {
    public final MainActivity activity;
    public final int token;
    public final float progress;

    public RestoreScrollTask(MainActivity activity, int token, float progress) {
        this.activity = activity;
        this.token = token;
        this.progress = progress;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        int currentToken = this.token;
        float percent = this.progress;
        if (!activity.destroyed && currentToken == activity.loadToken) {
            activity.webView.evaluateJavascript(bridgeAnchor(percent, activity.readerIndex), null);
            activity.restorePending = false;
            activity.webView.evaluateJavascript("window.readerRepaginate&&window.readerRepaginate()", null);
        }
    }

    /**
     * Creates a JavaScript call expression that:
     * - clamps progress between 0 and 0.999
     * - invokes readerRestore(clampedProgress, index)
     *
     * @param progress numeric progress value
     * @param index second argument passed to readerRestore
     * @return JavaScript code snippet as a String
     */
    private static String bridgeAnchor(float progress, int index) {
        // ensure progress is within [0.0, 0.999]
        float clamped = Math.max(0.0F, Math.min(0.999F, progress));

        StringBuilder sb = new StringBuilder();
        // The && guard makes the expression evaluate to undefined instead of throwing when the
        // page has not defined readerRestore.
        sb.append("window.readerRestore&&window.readerRestore(");
        // Float.toString always uses a dot separator, so the number is valid JavaScript in any
        // locale; a progress of 1.5 is written as 0.999.
        sb.append(clamped);
        sb.append(",");
        sb.append(index);
        sb.append(")");

        return sb.toString();
    }
}
