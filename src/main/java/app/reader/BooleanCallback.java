/*
 * Receives a string result and stores in the target view's textSelected flag whether it equals
 * "true".
 */
package app.reader;

import android.webkit.ValueCallback;

public final class BooleanCallback implements ValueCallback {

    public final ReaderWebView target;
    /**
     * Compared with target.touchSequence when the result arrives; only an exact match is applied.
     */
    public final int                  requestId;

    public BooleanCallback(ReaderWebView target, int requestId) {
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public void onReceiveValue(Object value) {
        String result = (String) value;
        ReaderWebView target = this.target;
        int sequence = target.touchSequence;
        // Ignore answers to an outdated request.
        if (requestId == sequence) {
            // Null, or any text other than "true", sets the flag to false.
            target.textSelected = "true".equals(result);
        }
    }
}
