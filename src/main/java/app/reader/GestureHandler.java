/*
 * Decides what a confirmed single tap on the reader does. It returns early while a long press or
 * multi-touch is active, or when the native hit test finds a link, editable text or image link.
 * Otherwise it asks page script whether the tap is free, and the script answers false for a text
 * selection, an interactive element under the finger or a zoomed viewport. TapCheckCallback gets that
 * answer, the page token captured before the call, the computed tap zone and tapCallback.
 */
package app.reader;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
	public final ReaderWebView webView;
	public final MenuAction tapCallback;

	public GestureHandler(ReaderWebView webView, MenuAction tapCallback) {
		this.webView = webView;
		this.tapCallback = tapCallback;
	}

	@Override
	public final boolean onSingleTapConfirmed(MotionEvent e) {
		// DOM-based text selection and link/button clicks win over page-turn navigation.
		ReaderWebView reader = webView;
		// Returning true consumes the tap, so nothing else reacts to it.
		if (reader.textSelected || reader.multiTouch) return true;
		WebView.HitTestResult hit = reader.getHitTestResult();
		if (hit != null) {
			int type = hit.getType();
			if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE
			    || type == WebView.HitTestResult.EDIT_TEXT_TYPE
			    || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) return true;
		}
		// Read before the asynchronous script call, so TapCheckCallback gets the value as it was at
		// tap time.
		String token = reader.pageToken;
		// The zone comes from compareRatio on the tap x and view width, with the "tapNavigation"
		// preference passed in (true when unset).
		int zone = OfficeConverter.compareRatio(e.getX(), reader.getWidth(),
				reader.getContext().getSharedPreferences("reader", android.content.Context.MODE_PRIVATE)
					.getBoolean("tapNavigation", true), false);
		// Tap position as a fraction of the view size, e.g. x 540 on width 1080 gives 0.5, which
		// the script scales by innerWidth; Math.max(1, …) keeps a zero width from giving an
		// infinite or NaN fraction.
		float relativeX = e.getX() / Math.max(1, reader.getWidth());
		float relativeY = e.getY() / Math.max(1, reader.getHeight());
		reader.evaluateJavascript("(()=>{if(String(window.getSelection()))return false;const e=document.elementFromPoint(innerWidth*"+relativeX+",innerHeight*"+relativeY+");if(e&&e.closest('a,button,input,select,textarea,summary,[role=button]'))return false;if(window.visualViewport&&visualViewport.scale>1.01)return false;return true})()", new TapCheckCallback(
				this, token, zone, tapCallback
		));
		// Always consumed here; the real decision happens later in TapCheckCallback.
		return true;
	}
}
