/*
 * Launches MainActivity in Robolectric with the file named by a system property and pumps
 * background and main-thread work until it settles. It then dumps what is on screen. settle
 * alternates waiting on the activity's executor with idling the main looper, and fires the
 * page-finished callback that Robolectric's WebView does not send by itself. Visible texts, the
 * reader page text, shown dialogs and the latest toast are printed. An optional PNG composites the
 * window with each shown dialog drawn centered on top.
 */
package kz.sellevex.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in Robolectric (not part of the test suite):
 * {@code mvn -q test -Dtest=Start -Dfile=<document or empty> -Dshot=<png>}. Opens the file with an
 * ACTION_VIEW intent (none: the library screen), lets the executor and the main looper settle,
 * prints the texts on screen and writes a PNG of the window.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		String file = System.getProperty("file", "");
		String shot = System.getProperty("shot", "");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (!file.isEmpty()) {
			// An absolute file URI is used so that a relative path given on the command line
			// resolves against the working directory.
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
		}
		// setup drives the activity through create, start and resume before anything is read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle(activity);
		View decor = activity.getWindow().getDecorView();
		StringBuilder out = new StringBuilder("--- screen\n");
		texts(decor, out);
		if (activity.webView.getVisibility() == View.VISIBLE) {
			// The page body is parsed with Jsoup, and only the text of the element with id reader
			// is printed.
			ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
			if (page != null) {
				out.append("--- reader page ").append(page.baseUrl).append('\n')
						.append(org.jsoup.Jsoup.parse(page.data).select("#reader").text()).append('\n');
			}
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (Dialog dialog : dialogs) {
			if (dialog.isShowing()) {
				out.append("--- dialog\n");
				texts(dialog.getWindow().getDecorView(), out);
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("--- toast\n").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		System.out.println(out);
		if (!shot.isEmpty()) {
			// createBitmap rejects zero sizes, so a window that has not been laid out still yields
			// a 1 by 1 image.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			decor.draw(canvas);
			for (Dialog dialog : dialogs) {
				if (dialog.isShowing()) {
					View d = dialog.getWindow().getDecorView();
					// Darkens what is already drawn before each dialog is painted over it.
					canvas.drawColor(Color.argb(96, 0, 0, 0));
					canvas.save();
					// Centers the dialog, clamped to zero when it is larger than the bitmap; save
					// and restore undo the shift for the next dialog.
					canvas.translate(Math.max(0, (bitmap.getWidth() - d.getWidth()) / 2f),
							Math.max(0, (bitmap.getHeight() - d.getHeight()) / 2f));
					d.draw(canvas);
					canvas.restore();
				}
			}
			try (FileOutputStream png = new FileOutputStream(shot)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("--- screenshot " + new File(shot).getAbsolutePath());
		}
	}

	/** Runs the app's executor and the main looper until both have nothing left to do. */
	static void settle(MainActivity activity) throws Exception {
		// loaded belongs to one activity, so a different activity starts with no page marked as
		// finished.
		if (lastActivity != activity) {
			lastActivity = activity;
			loaded = "";
		}
		// Runs a fixed 40 rounds, since work on one side can queue more work on the other.
		for (int i = 0; i < 40; i++) {
			// Waits for a no-op task; with an executor that runs tasks in order, all earlier tasks
			// are done when it returns.
			activity.executor.submit(() -> { }).get();
			shadowOf(Looper.getMainLooper()).idle();
			// Fires onPageFinished once per reader page URL, tracked in loaded, and only after the
			// WebView is shown and has loaded data.
			if (activity.webView.getVisibility() == View.VISIBLE && shadowOf(activity.webView).getLastLoadDataWithBaseURL() != null
					&& !activity.readerPageUrl.equals(loaded)) {
				// the platform WebView reports the finished page; Robolectric's does when asked
				loaded = activity.readerPageUrl;
				activity.webView.getWebViewClient().onPageFinished(activity.webView, activity.readerPageUrl);
			}
		}
	}

	/**
	 * These fields are static, so their state carries over between settle calls in one run.
	 */
	private static String loaded = "";
	private static Object lastActivity;

	/**
	 * Walks depth-first and prints each non-empty TextView text; an invisible view hides its whole
	 * subtree.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}
}
