/*
 * Extends WebView for reading. The constructor makes sure a shared Hyphenator exists, loads the
 * bundled scroll script, registers a JavaScript bridge and creates a gesture detector. Touch input
 * passes through onTouchEvent. On each new touch it resets the long-press and multi-touch flags
 * and asks the page, asynchronously, whether text is selected. Accessibility clicks run the
 * fallback action. destroy() clears session state and removes the bridge before the platform
 * teardown.
 */
package app.reader;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import context.Hyphenator;
import kz.sellevex.pdf.MainActivity;

/** WebView that owns reading-only state and user-gesture behavior. */
public final class ReaderWebView extends WebView {
    /**
     * Holds the full text of the reader-scroll.js asset, decoded as UTF-8 in the constructor.
     */
    public final String scrollScript;
    public final MenuAction fallbackAction;
    public final GestureDetector gestureDetector;
    public int pageIndex, pageCount, sectionIndex;
    public float sectionProgress;
    public boolean hyphenate;
    public boolean scrollEnabled;
    public volatile DocumentReader book;
    public String pageToken = "";
    public MenuAction pageTurnAction;
    public PageSeekListener turnListener;
    public int touchSequence;
    public boolean textSelected, multiTouch, destroyed;

    public ReaderWebView(MainActivity activity, MenuAction fallback) {
        super(activity);
        fallbackAction = fallback;
        // Locking on the class means two views built at the same time parse the hyphenation asset
        // only once; every later view reuses OfficeConverter.hyphenator.
        synchronized (OfficeConverter.class) {
            if (OfficeConverter.hyphenator == null) {
                try (InputStream in = activity.getAssets().open("hyphenation/hyph-ru.tex")) {
                    OfficeConverter.hyphenator = new Hyphenator(in);
                } catch (IOException broken) {
                    throw new IllegalStateException("Bundled hyphenation data missing", broken);
                }
            }
        }
        try (InputStream in = activity.getAssets().open("reader-scroll.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the asset in 4096-byte chunks until read returns -1, so scripts of any length
            // are read completely.
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            scrollScript = out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException broken) {
            throw new IllegalStateException("Bundled reader script missing", broken);
        }
        // The bridge is exposed to page scripts under the name ReaderNavigation; destroy() removes
        // the same name.
        addJavascriptInterface(new ReaderBridge(this), "ReaderNavigation");
        gestureDetector = new GestureDetector(activity, new GestureHandler(this, fallback));
    }

    public void turnPage(int delta) {
        // Only single-step turns of +1 or -1 reach the page script; 0, 2 or -3 are ignored. The
        // script call is guarded, so nothing happens if readerTurn is not defined yet.
        if (Math.abs(delta) == 1)
            evaluateJavascript("window.readerTurn&&window.readerTurn(" + delta + ")", null);
    }

    @Override public void destroy() {
        destroyed = true;
        book = null;
        pageToken = "";
        removeJavascriptInterface("ReaderNavigation");
        super.destroy();
    }

    /**
     * Always reports the click as handled, whatever the superclass returns.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        // An accessibility click has no touch coordinates, so it does the normal click and then
        // runs the fallback action directly.
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            super.performClick();
            fallbackAction.run();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            textSelected = false;
            multiTouch = false;
            // Each ACTION_DOWN gets a new sequence number, and the selection check carries that
            // number. A result that arrives after a later touch can therefore be told apart.
            int sequence = ++touchSequence;
            evaluateJavascript("Boolean(String(window.getSelection()))",
                new BooleanCallback(this, sequence));
        } else if (event.getPointerCount() > 1) multiTouch = true;
        // The gesture detector sees every event first, but the WebView still gets the event
        // afterwards, so scrolling and selection keep working.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
