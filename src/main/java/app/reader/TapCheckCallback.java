/*
 * Acts on a "true" string result only when the web view is not destroyed and its pageToken
 * still equals token. In that case it performs a click, then runs the fallback action if there is
 * no active session or zone is 0, and otherwise turns the page by zone.
 */
package app.reader;

import android.webkit.ValueCallback;

public final class TapCheckCallback implements ValueCallback {

  public final MenuAction fallback;

  public final GestureHandler handler;
  public final int zone;
  public final String token;

  public TapCheckCallback(GestureHandler handler, String token, int zone, MenuAction fallback) {
    this.handler = handler;
    this.token = token;
    this.zone = zone;
    this.fallback = fallback;
  }

  @Override
  public void onReceiveValue(Object value) {
    String result = (String) value;
    ReaderWebView webView = handler.webView;
    // Only act if the view is alive and its page has not been reloaded meanwhile.
    if (!webView.destroyed
        && token.equals(webView.pageToken)
        && "true".equals(result)) {
      webView.performClick();
      // A zone of 0 always takes the fallback, even with an active session.
      if (webView.book == null || zone == 0) {
        fallback.run();
      } else {
        webView.turnPage(zone);
      }
    }
  }
}
