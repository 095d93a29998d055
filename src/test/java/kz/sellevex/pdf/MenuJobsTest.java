/*
 * Runs each reader menu job through MainActivity as the menu does: MenuAction ids, showMenu item
 * positions and dialog buttons, checked through labels, dialogs, preferences and the WebView's
 * last loaded HTML or script. The pdf helper builds A6 documents with one text line and one
 * outline entry per page. The open helper starts the activity with a VIEW intent and settles it.
 * FolderProvider serves a test folder as a document tree for the image-folder job. The tests share
 * the "reader" preferences, and FolderProvider's static folder is set by the test that uses it.
 */
package kz.sellevex.pdf;

import static kz.sellevex.pdf.MainActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.reader.LinkTarget;
import app.reader.MenuAction;
import app.reader.OpenResultConsumer;

/** The reader's menu jobs, each through MainActivity as the menu runs them. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	@Rule public TemporaryFolder temp = new TemporaryFolder();

	/** A PDF whose page i shows its text, with an outline entry per page. */
	private File pdf(String... texts) throws Exception {
		PDDocument doc = new PDDocument();
		PDDocumentOutline outline = new PDDocumentOutline();
		// Each text gives one A6 page with the text at (30, 300) in 20-point Helvetica, and one
		// outline entry that fits that page. Three texts therefore give three contents entries,
		// and an empty text gives a page with no text at all.
		for (String text : texts) {
			PDPage page = new PDPage(PDRectangle.A6);
			doc.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				content.beginText();
				content.setFont(PDType1Font.HELVETICA, 20);
				content.newLineAtOffset(30, 300);
				content.showText(text);
				content.endText();
			}
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle(text);
			PDPageFitDestination destination = new PDPageFitDestination();
			destination.setPage(page);
			item.setDestination(destination);
			outline.addLast(item);
		}
		doc.getDocumentCatalog().setDocumentOutline(outline);
		// createTempFile picks a unique name, so several documents in one test cannot overwrite
		// each other.
		File file = File.createTempFile("doc", ".pdf", temp.getRoot());
		doc.save(file);
		doc.close();
		return file;
	}

	private static MainActivity open(File file) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		Start.settle(activity);
		return activity;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("reader", Context.MODE_PRIVATE);
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Collects the text of every TextView in the tree, depth first, each followed by a newline.
	 * Buttons and edit fields are TextViews, so their text is included.
	 */
	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	private static String label(MainActivity activity) {
		return activity.pageLabel.getText().toString();
	}

	/**
	 * Idles the main looper after the click so work the click handler posted has run before any
	 * assertion.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchFindsTheWordAndOpensItsPageEmptyQueryIsRefused() throws Exception {
		// The third page has a soft hyphen inside "nee-DLE"; the expected snippet shows it dropped
		// and "needle" matching the differently cased "neeDLE".
		MainActivity activity = open(pdf("First page", "Second page", "On the third page, cut in its snippet before the nee\u00adDLE"));
		java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
		// Queued before the action, this task blocks the executor on the latch, so the search's
		// own check waits and its progress dialog stays up.
		activity.executor.execute(() -> {
			try {
				gate.await(); // holds the text check until the progress dialog is cancelled
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		new MenuAction(activity, 21).run();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog && activity.busy);
		// The dialog is cancelled while the executor is blocked, and only then released;
		// afterwards busy must be false and no further dialog may appear.
		progress.cancel();
		gate.countDown();
		Start.settle(activity);
		assertFalse(activity.busy);
		assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());

		new MenuAction(activity, 21).run();
		Start.settle(activity);
		AlertDialog input = latest();
		// Confirming an empty query must leave the input dialog open.
		click(input, DialogInterface.BUTTON_POSITIVE); // empty query: the dialog stays
		assertTrue(input.isShowing());
		find(input.getWindow().getDecorView(), EditText.class).setText("needle");
		click(input, DialogInterface.BUTTON_POSITIVE);
		Start.settle(activity);
		AlertDialog results = latest();
		ListView list = find(results.getWindow().getDecorView(), ListView.class);
		assertEquals(1, list.getAdapter().getCount());
		// the snippet is cut 45 characters before the match, and the marked match moves with the "…"
		android.text.Spanned snippet = (android.text.Spanned) ((TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1)).getText();
		assertEquals("…he third page, cut in its snippet before the neeDLE", snippet.toString());
		// The first span found on the snippet marks the match, and it must cover exactly "neeDLE".
		Object mark = snippet.getSpans(0, snippet.length(), Object.class)[0];
		assertEquals("neeDLE", snippet.subSequence(snippet.getSpanStart(mark), snippet.getSpanEnd(mark)).toString());
		list.performItemClick(null, 0, 0);
		Start.settle(activity);
		assertEquals("Страница 3 из 3", label(activity));
		assertFalse(activity.busy);

		// A document whose only page has no text cannot be searched and gets a message instead of
		// the input dialog.
		MainActivity blank = open(pdf(""));
		new MenuAction(blank, 21).run();
		Start.settle(blank);
		assertEquals(blank.getString(R.string.reader_search_unavailable), shadowOf(latest()).getMessage().toString());
	}

	@Test
	public void goToPageJumpsAndMarksOutOfRangeInput() throws Exception {
		MainActivity activity = open(pdf("One", "Two", "Three"));
		activity.showPageJump();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = latest();
		EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
		// "0" is below page 1, "4" is past the 3 pages and "x" is not a number; each must set a
		// field error and keep the dialog open.
		for (String wrong : new String[] {"0", "4", "x"}) {
			field.setText(wrong);
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			assertNotNull(field.getError());
			assertTrue(dialog.isShowing());
		}
		// The input is one-based, so "2" opens the second page.
		field.setText("2");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Start.settle(activity);
		assertEquals("Страница 2 из 3", label(activity));
	}

	@Test
	public void contentsAndLinksJumpBackReturnsAndExternalLinksAsk() throws Exception {
		MainActivity activity = open(pdf("Alpha", "Beta", "Gamma"));
		assertEquals(3, activity.tocEntries.size());
		// Action 22 shows the contents; item 2 is the third outline entry and so page 3.
		new MenuAction(activity, 22).run();
		AlertDialog toc = latest();
		shadowOf(toc).clickOnItem(2);
		Start.settle(activity);
		assertEquals("Страница 3 из 3", label(activity));

		activity.handleBack(); // back returns to where the jump started
		Start.settle(activity);
		assertEquals("Страница 1 из 3", label(activity));

		// An external link target is handed to the result consumer; the user must confirm it
		// before an activity for that URI starts.
		new OpenResultConsumer(activity, 0).accept(new LinkTarget(0f, 0f, 1f, 1f, 0, "https://example.org/"));
		AlertDialog ask = latest();
		assertTrue(shadowOf(ask).getMessage().toString().contains("example.org"));
		click(ask, DialogInterface.BUTTON_POSITIVE);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("https://example.org/"), started.getData());

		activity.handleBack(); // leaves the reader for the library
		assertNull(activity.currentFile);
		assertEquals(View.VISIBLE, activity.placeholderView.getVisibility());
		activity.handleBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bookmarksAreAddedListedByPageOpenedAndRemoved() throws Exception {
		MainActivity activity = open(pdf("One", "Two", "Three"));
		// goToPage is zero-based, so 2 is page 3; the bookmark dialog's positive button adds the
		// current page.
		activity.goToPage(2);
		Start.settle(activity);
		activity.refreshBookmarks();
		click(latest(), DialogInterface.BUTTON_POSITIVE); // add page 3
		activity.goToPage(0);
		Start.settle(activity);
		// Closes the latest dialog with its negative button before the next add.
		click(latest(), DialogInterface.BUTTON_NEGATIVE);
		activity.refreshBookmarks();
		click(latest(), DialogInterface.BUTTON_POSITIVE); // add page 1
		AlertDialog list = latest();
		assertEquals(2, list.getListView().getAdapter().getCount());
		// Bookmarks are listed by page number, not in the order they were added.
		assertTrue(list.getListView().getAdapter().getItem(0).toString().startsWith("Страница 1"));
		assertTrue(list.getListView().getAdapter().getItem(1).toString().startsWith("Страница 3"));

		// Tapping a bookmark opens a dialog where positive opens the page and neutral removes it.
		shadowOf(list).clickOnItem(1);
		click(latest(), DialogInterface.BUTTON_POSITIVE); // open it
		Start.settle(activity);
		assertEquals("Страница 3 из 3", label(activity));

		activity.refreshBookmarks();
		shadowOf(latest()).clickOnItem(0);
		click(latest(), DialogInterface.BUTTON_NEUTRAL); // remove it
		assertEquals(1, latest().getListView().getAdapter().getCount());
		// After the removal one bookmark is left in the document's string set.
		assertEquals(1, prefs().getStringSet("bookmarks:" + activity.documentKey(), null).size());
	}

	@Test
	public void saveCopyWritesTheDocumentWhereTheUserPicked() throws Exception {
		File source = pdf("Copy me");
		MainActivity activity = open(source);
		File target = new File(temp.getRoot(), "copy.pdf");
		activity.showMenu();
		// Menu item 11 asks for a target through ACTION_CREATE_DOCUMENT; the result returns a file
		// URI, and the copy must match the source byte for byte.
		shadowOf(latest()).clickOnItem(11); // save a copy
		Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		Start.settle(activity);
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath())));
		assertTrue(activity.statusView.getText().toString().startsWith("Копия сохранена"));
		assertFalse(activity.busy);
	}

	@Test
	public void aboutShowsVersionAndLicenceTexts() throws Exception {
		MainActivity activity = open(pdf("One"));
		// Action 12 shows the about dialog.
		new MenuAction(activity, 12).run();
		AlertDialog about = latest();
		// The helper adds a newline after each TextView, so this matches a text that ends exactly
		// with "Версия 1.0".
		assertTrue(texts(about.getWindow().getDecorView()).contains("Версия 1.0\n"));
		// The neutral button opens the licence list, which must have 15 entries.
		click(about, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog licences = latest();
		assertEquals(15, licences.getListView().getAdapter().getCount());
		shadowOf(licences).clickOnItem(4); // Material Design Icons, Apache 2.0
		assertTrue(texts(latest().getWindow().getDecorView()).contains("Apache License"));
	}

	@Test
	public void reviewPromptShowsPastTheThresholdUntilNeverAndSendsTheStoreIntent() throws Exception {
		// A first use 30 days back (86,400,000 ms a day), 9 counted days and a last day of 0 must
		// make the prompt show on open.
		prefs().edit().putLong("reviewFirst", System.currentTimeMillis() - 30L * 86_400_000).putInt("reviewDays", 9)
				.putLong("reviewDay", 0).apply();
		MainActivity activity = open(pdf("One"));
		AlertDialog prompt = latest();
		assertTrue(prompt.isShowing());
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		// The positive button starts an activity whose URI uses the "market" scheme.
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		activity.showReader(true); // a later open asks again; "Позже" only closes the prompt
		assertTrue(latest() != prompt && latest().isShowing());
		click(latest(), DialogInterface.BUTTON_NEGATIVE);
		activity.showReader(true);
		click(latest(), DialogInterface.BUTTON_NEUTRAL); // "Никогда"
		// Clearing the recorded dialogs lets a null result show that no prompt appeared after the
		// neutral button.
		ShadowDialog.reset();
		activity.showReader(true);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void themeChoiceRecreatesDarkAndTextSettingsAreStored() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf("One"))));
		MainActivity activity = controller.setup().get();
		Start.settle(activity);
		// Action 10 is the theme choice: item 2 stores mode 2, and the recreated activity must be
		// dark.
		new MenuAction(activity, 10).run();
		shadowOf(latest()).clickOnItem(2); // dark
		assertEquals(2, prefs().getInt("themeMode", -1));
		controller.recreate();
		MainActivity dark = controller.get();
		Start.settle(dark);
		assertTrue(app.markdown.MarkdownPdfUtils.isDarkTheme(dark));

		// Action 8 item 3 stores a zoom of 180 and applies it to the WebView's text zoom.
		new MenuAction(dark, 8).run();
		shadowOf(latest()).clickOnItem(3);
		assertEquals(180, prefs().getInt("zoom", 0));
		assertEquals(180, dark.webView.getSettings().getTextZoom());
		// Action 11 item 0 turns tap navigation off.
		new MenuAction(dark, 11).run();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(latest()).clickOnItem(0);
		assertFalse(prefs().getBoolean("tapNavigation", true));
		// Action 0 hides the bars.
		new MenuAction(dark, 0).run();
		assertFalse(dark.barsVisible);
		assertEquals(View.GONE, dark.topBar.getVisibility());
		dark.showMenu();
		// Menu item 14 toggles the full-screen flag on the decor view.
		shadowOf(latest()).clickOnItem(14); // full screen
		assertTrue((dark.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		dark.showMenu();
		shadowOf(latest()).clickOnItem(14); // the same entry leaves it
		assertEquals(0, dark.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	@Test
	public void bookSearchOpensTheChapterAndFindsTheWord() throws Exception {
		MainActivity activity = open(MainActivityTest.epub(temp.getRoot()));
		// In an EPUB, picking the search result must load chapter 2 (index 1) and run readerFind
		// with the query and 0.
		new MenuAction(activity, 21).run();
		Start.settle(activity);
		AlertDialog input = latest();
		find(input.getWindow().getDecorView(), EditText.class).setText("продолжение");
		click(input, DialogInterface.BUTTON_POSITIVE);
		Start.settle(activity);
		find(latest().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
		Start.settle(activity);
		assertEquals(1, activity.currentPage);
		assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("Вторая глава"));
		assertEquals("window.readerFind(\"продолжение\",0)", shadowOf(activity.webView).getLastEvaluatedJavascript());
	}

	@Test
	public void textLayoutSettingsRebuildTheBookPage() throws Exception {
		File epub = MainActivityTest.epub(temp.getRoot());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(epub)));
		MainActivity activity = controller.setup().get();
		Start.settle(activity);
		new MenuAction(activity, 9).run();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = latest();
		View box = dialog.getWindow().getDecorView();
		// The dialog writes 220 as --line:2.2 (220 / 100). The unchecked box gives --hyphens:none
		// and the second radio button gives --align:left.
		find(box, android.widget.SeekBar.class).setProgress(100); // line spacing 220 %
		find(box, android.widget.CheckBox.class).setChecked(false);
		((android.widget.RadioGroup) find(box, android.widget.RadioGroup.class)).check(
				((android.widget.RadioGroup) find(box, android.widget.RadioGroup.class)).getChildAt(1).getId());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Start.settle(activity);
		String page = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("--line:2.2;"));
		assertTrue(page.contains("--align:left;"));
		assertTrue(page.contains("--hyphens:none;"));
		assertEquals(220, prefs().getInt("lineSpacing", 0));

		activity.showMenu();
		// Choosing item 1 puts data-mode="1" into the page and enables scrolling in the WebView.
		// The mode must survive a recreate and a fresh open of the same file.
		shadowOf(latest()).clickOnItem(17); // reading: one chapter or a continuous flow
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(latest()).clickOnItem(1);
		Start.settle(activity);
		assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("data-mode=\"1\""));
		assertTrue(activity.webView.scrollEnabled);
		controller.recreate(); // as a theme change does
		Start.settle(controller.get());
		assertTrue(shadowOf(controller.get().webView).getLastLoadDataWithBaseURL().data.contains("data-mode=\"1\""));
		assertTrue(shadowOf(open(epub).webView).getLastLoadDataWithBaseURL().data.contains("data-mode=\"1\""));
	}

	@Test
	public void viewModeReopensMarkdownAsSource() throws Exception {
		File md = temp.newFile("notes.markdown");
		// Action 23 item 1 switches to source view, stores the choice under the document key and
		// shows the raw "*выделением*" markup.
		Files.write(md.toPath(), "# Заголовок\n\nТекст с *выделением*.\n".getBytes("UTF-8"));
		MainActivity activity = open(md);
		assertFalse(activity.sourceView);
		assertEquals("notes.markdown", activity.titleView.getText().toString());
		new MenuAction(activity, 23).run();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(latest()).clickOnItem(1);
		Start.settle(activity);
		assertTrue(activity.sourceView);
		assertTrue(prefs().getBoolean("sourceMode:" + activity.documentKey(), false));
		assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("*выделением*"));
	}

	/** A document tree over a folder of the test, as a file manager serves it. */
	public static class FolderProvider extends android.content.ContentProvider {
		/**
		 * Static so the test can set the folder before Robolectric creates the provider, and
		 * change it between opens.
		 */
		static File dir;

		@Override public boolean onCreate() { return true; }

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A URI ending in "/children" lists every file name in the folder; any other URI gives
			// one row with its document id. For a two-column projection the name fills both
			// columns.
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
			boolean children = uri.getPath().endsWith("/children");
			String[] names = children ? dir.list() : new String[] {android.provider.DocumentsContract.getDocumentId(uri)};
			for (String name : names) {
				cursor.addRow(projection.length == 2 ? new Object[] {name, name} : new Object[] {name});
			}
			return cursor;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Opens the file named by the document id inside the folder, read-only.
			return android.os.ParcelFileDescriptor.open(new File(dir, android.provider.DocumentsContract.getDocumentId(uri)),
					android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * Only query and openFile are used here; the other operations return null or 0.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void imageFolderOpensItsImagesOneByOneAndAnEmptyFolderSaysSo() throws Exception {
		FolderProvider.dir = temp.newFolder("pictures");
		for (int i = 0; i < 2; i++) {
			// Two PNGs, 40 by 30 red and 41 by 30 blue, plus a text file; the label "из 2" shows
			// that only the images count.
			android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(40 + i, 30, android.graphics.Bitmap.Config.ARGB_8888);
			image.eraseColor(i == 0 ? 0xffff0000 : 0xff0000ff);
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(FolderProvider.dir, "img" + i + ".png"))) {
				image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		Files.write(new File(FolderProvider.dir, "notes.txt").toPath(), new byte[] {'x'});
		// Registers the provider under the "test.docs" authority used by the tree URI below.
		Robolectric.setupContentProvider(FolderProvider.class, "test.docs");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Action 16's positive button starts OPEN_DOCUMENT_TREE; the returned tree points at
		// "root".
		new MenuAction(activity, 16).run();
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", pick.getAction());
		Uri tree = android.provider.DocumentsContract.buildTreeDocumentUri("test.docs", "root");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
		Start.settle(activity);
		assertEquals("Страница 1 из 2", label(activity));
		assertEquals(0xffff0000, activity.pageView.bitmap.getPixel(5, 5));
		// Moving to index 1 through the page listener must show the second, blue image.
		activity.pageView.pageListener.accept(1);
		Start.settle(activity);
		assertEquals("Страница 2 из 2", label(activity));
		assertEquals(0xff0000ff, activity.pageView.bitmap.getPixel(5, 5));

		FolderProvider.dir = temp.newFolder("empty");
		// Request code 12 is delivered directly with the same tree, now backed by an empty folder.
		// The result is a toast, and the folder already on screen stays.
		activity.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(tree));
		Start.settle(activity);
		assertEquals(activity.getString(R.string.reader_folder_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("Страница 2 из 2", label(activity)); // the shown folder stays
		assertEquals(View.VISIBLE, activity.pageView.getVisibility());
	}
}
