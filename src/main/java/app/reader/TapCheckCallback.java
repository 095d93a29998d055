/*
 * Acts on a "true" string result only when the web view is not destroyed and its pageToken
 * still equals href. In that case it performs a click, then runs the fallback action if there is
 * no active session or index is 0, and otherwise turns to page index.
 */
package app.reader;

import android.webkit.ValueCallback;

public final class TapCheckCallback implements ValueCallback {

  public final MenuAction fallback;

  public final GestureHandler browser;
  public final int                  index;
  public final String href;

  public TapCheckCallback(GestureHandler browser, String href, int index, MenuAction fallback) {
    this.browser = browser;
    this.href = href;
    this.index = index;
    this.fallback = fallback;
  }

  @Override
  public void onReceiveValue(Object value) {
    GestureHandler browser = this.browser;
    String href = this.href;
    int index = this.index;
    MenuAction fallback = this.fallback;
    String result = (String) value;
    ReaderWebView webView = browser.webView;
    // Only act if the view is alive and the selection has not changed meanwhile.
    if (!webView.destroyed
        && href.equals(webView.pageToken)
        && "true".equals(result)) {
      browser.webView.performClick();
      // An index of 0 always takes the fallback, even with an active session.
      if (browser.webView.book == null || index == 0) {
        fallback.run();
      } else {
        browser.webView.turnPage(index);
      }
    }
  }
}
