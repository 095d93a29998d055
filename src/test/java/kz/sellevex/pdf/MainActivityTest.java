/*
 * Drives MainActivity under Robolectric the way a user reaches it: the library dialog, a VIEW
 * intent for a PDF, an EPUB, a damaged file, an image and FB2 files. The helpers store documents
 * as the library keeps them: the file is named by the SHA-256 of its content, and its name and
 * open time go into the "reader" preferences. Each test starts the activity, calls Start.settle,
 * and then reads views, the latest dialog, or the shadow WebView's loaded HTML and evaluated
 * script. The tests share the preferences and the files/documents folder of the test application.
 */
package kz.sellevex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.reader.PdfPageView;
import app.reader.ReaderBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * setup takes the activity through create, start and resume; the settle call comes before any
	 * assertion, so callers see the outcome of the initial open.
	 */
	private static MainActivity start(ActivityController<MainActivity> controller) throws Exception {
		MainActivity activity = controller.setup().get();
		Start.settle(activity);
		return activity;
	}

	/**
	 * A null file gives a MAIN intent, so no document is handed over; any other file is passed as
	 * a VIEW intent with its file URI.
	 */
	private static MainActivity start(File file) throws Exception {
		return start(Robolectric.buildActivity(MainActivity.class,
				file == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("reader", Context.MODE_PRIVATE);
	}

	private static File documents() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");
	}

	/** A stored text document as the library keeps it, opened at the given time. */
	private static File stored(String text, String name, long opened) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The name is the 64-digit hex SHA-256 of the text plus ".txt", matching how the import
		// names its copies (see the PDF test). The same text twice would reuse one file.
		File file = new File(documents(), sha256(bytes) + ".txt");
		documents().mkdirs();
		Files.write(file.toPath(), bytes);
		// Both keys use the stored file name; the "opened" value orders the library, so 5000 lists
		// before 1000.
		prefs().edit().putString("name:" + file.getName(), name).putLong("opened:" + file.getName(), opened).apply();
		return file;
	}

	private static String sha256(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Masking with 255 turns a negative byte into 0 to 255 before formatting, so (byte) -1
		// prints "ff" rather than a sign-extended value; 32 bytes give 64 characters.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 255));
		return hex.toString();
	}

	/**
	 * Fails unless the most recent dialog is showing, then returns the first ListView in its view
	 * tree.
	 */
	private static ListView libraryList() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return find(dialog.getWindow().getDecorView(), ListView.class);
	}

	/**
	 * A depth-first, pre-order search that returns the view itself when it matches, otherwise the
	 * first match in child order, or null. Package-private because MenuJobsTest imports it.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String rowName(ListView list, int i) {
		// Each row is built afresh through the adapter with no view to reuse, and its first
		// TextView gives the name.
		return find(list.getAdapter().getView(i, null, list), TextView.class).getText().toString();
	}

	@Test
	public void libraryShowsEmptyMessageThenStoredDocumentsMostRecentFirst() throws Exception {
		// The cast selects start(File) over the controller overload, since a bare null would be
		// ambiguous.
		MainActivity empty = start((File) null);
		assertTrue(empty.statusText.getText().toString().contains("Библиотека пуста"));
		// An empty library shows a status message, not the list dialog.
		assertNull(ShadowDialog.getLatestDialog());

		stored("older", "Старая книга", 1000);
		stored("newer", "Новая книга", 5000);
		// The second start sees the two documents stored after the first one.
		start((File) null);
		ListView list = libraryList();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Новая книга", rowName(list, 0));
		assertEquals("Старая книга", rowName(list, 1));
	}

	private static void touch(View view, float x0, float y0, float x1, float y1) {
		// DOWN, MOVE at the midpoint and UP, 20 ms apart with one down time. Equal start and end
		// points make a tap; different x values make a horizontal swipe.
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void pdfOpensFromViewIntentOnPageOneAndTurnsPages() throws Exception {
		PDDocument doc = new PDDocument();
		for (int i = 1; i <= 3; i++) {
			PDPage page = new PDPage(PDRectangle.A6);
			doc.addPage(page);
			try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
				text.beginText();
				text.setFont(PDType1Font.HELVETICA, 24);
				text.newLineAtOffset(40, 300);
				text.showText("Page " + i);
				text.endText();
			}
		}
		File pdf = temp.newFile("paper.pdf");
		doc.save(pdf);
		doc.close();

		MainActivity activity = start(pdf);
		// The imported copy is named by the content hash with a ".pdf" extension.
		File copy = new File(documents(), sha256(Files.readAllBytes(pdf.toPath())) + ".pdf");
		assertTrue(copy.isFile());
		assertEquals(copy, activity.currentFile);
		assertEquals("Страница 1 из 3", activity.pageLabel.getText().toString());
		android.graphics.Bitmap page = activity.pageView.bitmap;
		int dark = 0; // the text of page 1, drawn on white
		// Samples every second pixel on both axes; the low byte is the blue channel, and under 128
		// counts as dark.
		for (int y = 0; y < page.getHeight(); y += 2) for (int x = 0; x < page.getWidth(); x += 2) if ((page.getPixel(x, y) & 255) < 128) dark++;
		// The sample covers about a quarter of the pixels, so the bound W*H/40 allows dark pixels
		// on roughly a tenth of the sampled points. A 400 by 600 bitmap, for example, gives 60000
		// samples and a limit of 6000. Text fits that; an all-dark render does not.
		assertTrue(dark > 0 && dark < page.getWidth() * page.getHeight() / 40);
		assertEquals(View.VISIBLE, activity.pageView.getVisibility());

		PdfPageView view = activity.pageView;
		float w = view.getWidth(), h = view.getHeight();
		touch(view, w * 0.9f, h / 2, w * 0.9f, h / 2); // a tap in the right zone
		// Moves the paused main looper 500 ms forward so delayed main-thread work from the tap
		// runs before settling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Start.settle(activity);
		assertEquals("Страница 2 из 3", activity.pageLabel.getText().toString());
		touch(activity.pageView, w * 0.2f, h / 2, w * 0.9f, h / 2); // a swipe to the right goes back
		Start.settle(activity);
		assertEquals("Страница 1 из 3", activity.pageLabel.getText().toString());
		touch(activity.pageView, w / 2, h / 2, w / 2, h / 2); // double tap zooms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The second tap comes 100 ms after the first at the same point; the pair must set the
		// zoom to 2.
		touch(activity.pageView, w / 2, h / 2, w / 2, h / 2);
		assertEquals(2f, activity.pageView.zoom, 0f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// goToPage is zero-based: 1 shows "Страница 2 из 3".
		activity.goToPage(1);
		Start.settle(activity);
		assertEquals("Страница 2 из 3", activity.pageLabel.getText().toString());
		activity.seekBar.setProgress(2);
		// setProgress alone does not run the listener's stop callback, so the test calls it
		// directly as a finished drag would. Progress 2 is the third page.
		shadowOf(activity.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBar);
		Start.settle(activity);
		assertEquals("Страница 3 из 3", activity.pageLabel.getText().toString());
		// The saved page is zero-based and keyed by the stored copy's file name.
		assertEquals(2, prefs().getInt("page:" + copy.getName(), -1));
	}

	/** An EPUB of two chapters. */
	static File epub(File dir) throws Exception {
		// Writes a minimal EPUB 2: the container points at OEBPS/content.opf, whose spine lists
		// a.xhtml then b.xhtml, so the book has two chapters (pageCount 2).
		File file = new File(dir, "book.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			String[][] entries = {
					{"mimetype", "application/epub+zip"},
					{"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
					{"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Книга</dc:title><dc:language>ru</dc:language></metadata><manifest><item id=\"a\" href=\"a.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"b\" href=\"b.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>"},
					{"OEBPS/a.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Первая</title></head><body><h1>Первая глава</h1><p>Начало книги.</p></body></html>"},
					{"OEBPS/b.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Вторая</title></head><body><h1>Вторая глава</h1><p>Продолжение книги.</p></body></html>"}};
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return file;
	}

	@Test
	public void bookLoadsSectionWithReaderScriptAndReopensAtSavedPosition() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(epub(temp.getRoot()))));
		MainActivity activity = start(controller);
		assertEquals(View.VISIBLE, activity.webView.getVisibility());
		// The HTML handed to the WebView must hold the first chapter and the reader script.
		String page = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Первая глава"));
		assertTrue(page.contains("window.readerTurn"));
		assertEquals(2, activity.pageCount);

		// at the end of the chapter the page script asks for the next one through the bridge
		ReaderBridge bridge = (ReaderBridge) shadowOf(activity.webView).getJavascriptInterface("ReaderNavigation");
		// A turn with the current page token and direction 1 loads the next chapter.
		bridge.turn(activity.webView.pageToken, 1);
		Start.settle(activity);
		assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("Вторая глава"));
		// and reports the reading position with its page token
		bridge.position(activity.webView.pageToken, 1, 0.25f);
		// The report carrying a token that does not match must be ignored; the stored 0.25 checked
		// below proves the 0.75 was dropped.
		bridge.position("stale", 0, 0.75f);
		shadowOf(Looper.getMainLooper()).idle();
		String key = activity.documentKey();
		// The preferences are read after destroy, so the position must be saved by then.
		controller.pause().stop().destroy();
		assertEquals(1, prefs().getInt("page:" + key, -1));
		// The scroll fraction is stored per chapter, under the document key plus ":1" for chapter
		// 1.
		assertEquals(0.25f, prefs().getFloat("scroll-v2:" + key + ":1", 0f), 1e-6);

		// No intent is given, yet the saved document and chapter are expected to reopen.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get(); // the last document opens at start
		// Waits for an empty task on the activity's executor, then idles the main looper so
		// results posted back are handled.
		again.executor.submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
		// the script's first report comes before the page has loaded and is restored
		((ReaderBridge) shadowOf(again.webView).getJavascriptInterface("ReaderNavigation")).position(again.webView.pageToken, 1, 0f);
		Start.settle(again);
		assertEquals(1, again.currentPage);
		assertTrue(shadowOf(again.webView).getLastLoadDataWithBaseURL().data.contains("Вторая глава"));
		assertTrue(shadowOf(again.webView).getLastEvaluatedJavascript().contains("readerRepaginate"));
		assertEquals(0.25f, again.loadScrollProgress(), 1e-6);
	}

	@Test
	public void librarySortsByNameOpensADocumentAndDeletesAnotherAfterConfirmation() throws Exception {
		// By open time "Первый" (5000) comes first; after sorting by name "Второй" leads, since В
		// sorts before П.
		File first = stored("Первый текст", "Первый", 5000);
		File second = stored("Второй текст", "Второй", 1000);
		MainActivity activity = start((File) null);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.Button.class).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // sort by name
		ListView list = libraryList();
		assertEquals("Второй", rowName(list, 0));
		// Row 1 is now "Первый", so its click opens the first file.
		list.performItemClick(null, 1, 0);
		Start.settle(activity);
		assertEquals(first, activity.currentFile);

		// Shows the library again while the first document stays open.
		activity.refreshLibrary(false);
		list = libraryList();
		// The confirmation below names "Второй" for row 0, so row 1 is the open document. Its
		// delete button only shows the ui_20 toast and leaves the file in place.
		find(list.getAdapter().getView(1, null, list), android.widget.ImageButton.class).performClick();
		assertEquals(activity.getString(R.string.ui_20), ShadowToast.getTextOfLatestToast());
		assertTrue(first.isFile());

		activity.refreshLibrary(false);
		list = libraryList();
		find(list.getAdapter().getView(0, null, list), android.widget.ImageButton.class).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Второй"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted deletion and list refresh before the file and the row count are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(second.exists());
		assertEquals(1, libraryList().getAdapter().getCount());
	}

	@Test
	public void brokenFileShowsErrorWithRetryAndLeavesTheAppUsable() throws Exception {
		File broken = temp.newFile("broken.pdf");
		// A PDF header followed by junk, so the failure comes from parsing.
		Files.write(broken.toPath(), "%PDF-1.4 this is no document".getBytes(StandardCharsets.US_ASCII));
		MainActivity activity = start(broken);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(error).getMessage().toString();
		// The dialog's message is also written to the status text, loading ends, no session is
		// kept and nothing is copied into the library.
		assertEquals(message, activity.statusText.getText().toString());
		assertFalse(activity.loading);
		assertNull(activity.session);
		String[] files = documents().list();
		assertTrue(files == null || files.length == 0);

		// Retrying must raise a new dialog with the same message, not reuse the old one.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // retry: the import runs again
		Start.settle(activity);
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != error && again.isShowing());
		assertEquals(message, shadowOf(again).getMessage().toString());
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		activity.openFile(stored("Текст", "Текст", 1), "Текст");
		Start.settle(activity);
		// With a text document on screen, opening the damaged file again must leave that document
		// shown in the WebView.
		activity.openUri(Uri.fromFile(broken)); // a failed open leaves the open document on screen
		Start.settle(activity);
		assertEquals(View.VISIBLE, activity.webView.getVisibility());
		activity.handleBack(); // leaves the reader
		activity.handleBack(); // nothing is open: back finishes
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openedFileKeepsItsNameAndAnFb2IsTakenByItsNameWhenItsRootComesLate() throws Exception {
		File photo = temp.newFile("photo.jpeg");
		// An 8 by 8 JPEG; the title must come from the file name.
		android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			image.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		MainActivity activity = start(photo);
		assertEquals("photo.jpeg", activity.titleView.getText().toString());

		File fb2 = temp.newFile("commented.fb2");
		// A comment between the XML declaration and the root element: the .fb2 name must still
		// select the FB2 reader and render the paragraph.
		Files.write(fb2.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- made by a converter, version 1.2.3 -->\n"
				+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><body><section><p>Sample text</p>"
				+ "</section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));
		activity.openUri(Uri.fromFile(fb2));
		Start.settle(activity);
		assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains(">Sample text</p>"));

		File notXml = temp.newFile("plain.fb2");
		// The same extension with plain text must end in the invalid-document message.
		Files.write(notXml.toPath(), "Sample text".getBytes(StandardCharsets.UTF_8));
		activity.openUri(Uri.fromFile(notXml));
		Start.settle(activity);
		assertEquals(activity.getString(R.string.reader_error_invalid),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
