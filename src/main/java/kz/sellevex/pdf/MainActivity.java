/*
 * The reader's only activity. It builds its views in code: a top bar with the title and the menu
 * button, the page area (PdfPageView for page formats, ReaderWebView for books made of sections,
 * a placeholder for the library and loading states) and a bottom bar with the page label and the
 * seek bar. All document work runs on one single-thread executor, since render, search, import and
 * close all touch the same DocumentSession; results come back through runOnUi. Positions and
 * settings live in the "reader" preferences.
 */
package kz.sellevex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.markdown.MarkdownPdfUtils;
import app.messages.DialogMessages;
import app.reader.ActionDialogListener;
import app.reader.ActivityDialogListener;
import app.reader.BackInvokeListener;
import app.reader.BookSection;
import app.reader.BookmarkDialogListener;
import app.reader.DialogChoiceListener;
import app.reader.DialogClickListener;
import app.reader.DocumentReader;
import app.reader.ErrorHandler;
import app.reader.FileActionConsumer;
import app.reader.FileListAdapter;
import app.reader.FileNameUtil;
import app.reader.FileOpenTask;
import app.reader.FolderLoadTask;
import app.reader.FontEmbedder;
import app.reader.InsetsListener;
import app.reader.ItemPickListener;
import app.reader.LinkTarget;
import app.reader.LruPageCache;
import app.reader.MenuAction;
import app.reader.NameMatchFilter;
import app.reader.NavigationTask;
import app.reader.OpdsBrowser;
import app.reader.PageRenderTask;
import app.reader.PageSeekListener;
import app.reader.PageSeekBarListener;
import app.reader.PdfPageView;
import app.reader.ReaderMenuListener;
import app.reader.ReaderWebView;
import app.reader.ReaderWebViewClient;
import app.reader.RecentFileComparator;
import app.reader.RestoreScrollTask;
import app.reader.ScrollPosition;
import app.reader.PageJumpShowListener;
import app.reader.TaskRunnable;
import app.reader.ToastLongClickListener;
import app.reader.ExportTask;
import app.render.util.ContentUtils;

/**
 * Helper objects built with `this` (MenuAction, FileOpenTask, PageRenderTask, the listeners and
 * dialog listeners) read and change these public fields. Some of them run on the executor thread
 * and others on the UI thread.
 */
public class MainActivity extends Activity {
	/** Launches of the activity in this process; read by ToastLongClickListener. */
	public static int launchCount;
	public static int launchMode;

	// life cycle, threads, errors
	public volatile boolean destroyed;
	public volatile boolean cancelled;
	/**
	 * There is one worker thread, so queued tasks run one at a time in the order they were
	 * submitted. onDestroy and closeDocument rely on this: the close they queue runs only after
	 * the opens and renders queued before it.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public Handler handler;
	public final Object lock = new Object();
	/**
	 * openUri sets this to a NavigationTask for the same uri. openFile and showReader set it to
	 * null, so a stored file or a document that opened successfully has nothing to retry.
	 */
	public Runnable retryAction;
	public ErrorHandler errorHandler;
	/**
	 * openPage sets opening to true and openingIndex to the requested page just before it queues
	 * the PageRenderTask for that page.
	 */
	public boolean opening;
	public int openingIndex;
	/**
	 * True while an export started from onActivityResult runs. It disables the seek bar in
	 * updateControls and the export branch of showMenu.
	 */
	public boolean busy;
	/**
	 * True from the start of an open until showReader or refreshState runs. While it is set,
	 * goToPage stores its page in pendingPage and applyMode stores its mode in pendingMode instead
	 * of acting.
	 */
	public boolean loading;

	// preferences
	public SharedPreferences prefs;

	// the open document
	public volatile DocumentSession session;
	/**
	 * Non-null while a document is shown. documentKey takes its name as the key for every
	 * per-document preference.
	 */
	public File currentFile;
	public File pendingFile;
	public String documentTitle = "";
	public String documentType = "";
	public int pageCount;
	/**
	 * Non-null only for documents made of sections. It decides between webView (book set) and
	 * pageView (book null) throughout the class.
	 */
	public DocumentReader book;
	public boolean sourceView;
	public List tocEntries = Collections.emptyList();
	/**
	 * 0 or 1, stored as "readingMode". Mode 1 turns on webView.scrollEnabled in loadSection and is
	 * passed to the page as data-mode.
	 */
	public int readingMode;
	/**
	 * -1 means no mode is waiting. Otherwise it holds the mode chosen while a document was still
	 * loading.
	 */
	public int pendingMode = -1;
	public Object savedState;
	public Object savedStateExtra;
	public int renderedPage = -1;
	public final Map pageCache = new LruPageCache(16, 0.75f, true);

	// views
	public TextView titleView;
	public View placeholderView;
	public TextView statusText;
	public TextView statusView;
	public ProgressBar progressBar;
	public Button libraryButton;
	public LinearLayout topBar;
	public LinearLayout bottomBar;
	public SeekBar seekBar;

	// page view
	public PdfPageView pageView;
	/**
	 * For page formats this is the page index; for books it is the section index. scrollKey and
	 * the "page:" preference use it.
	 */
	public int currentPage;
	/**
	 * -1 means no page is waiting. Otherwise it holds a page asked for by goToPage while loading
	 * was true.
	 */
	public int pendingPage = -1;
	public int pendingPosition = -1;
	/**
	 * openLink stores the page it leaves here and sets returnPending. handleBack checks
	 * returnPending before anything else, so Back first returns from an internal link jump.
	 */
	public int returnPage;
	public boolean returnPending;
	public TextView pageLabel;
	public Runnable pendingTask;

	// book view
	public ReaderWebView webView;
	public String readerPageUrl = "";
	public String pendingFindQuery = "";
	public int pendingFindIndex = -1;
	public boolean findPending;
	/**
	 * Incremented on every section load. It becomes part of webView.pageToken and is handed to
	 * RestoreScrollTask, so each load and its restore carry the same number.
	 */
	public int loadToken;
	public int readerIndex;
	/**
	 * Set from loadSection's restore argument. onReaderPageLoaded restores the saved scroll only
	 * when this is true.
	 */
	public boolean restorePending;
	public boolean zoomChanged;
	/**
	 * A percentage read from the "zoom" preference, 100 by default. buildViews applies it to the
	 * WebView's text zoom.
	 */
	public int textZoom = 100;
	/**
	 * True from loadSection until onReaderPageLoaded finishes.
	 */
	public boolean sectionLoading;
	/**
	 * Read once from the reader.css asset and then reused. If the read fails it becomes "" rather
	 * than null, so later loads do not try the asset again.
	 */
	public String readerCss;

	// search
	public AtomicBoolean searchCancelled;
	public ProgressDialog progressDialog;

	// bars and seek bar
	public boolean barsVisible = true;
	public Runnable hideControlsRunnable;
	/**
	 * While true, updateControls leaves the seek bar's progress alone, so the thumb is not pulled
	 * back during a drag.
	 */
	public boolean seeking;
	/**
	 * The page the seek bar points at during a drag. previewRunnable shows it as a 1-based number
	 * in pageLabel.
	 */
	public int seekPage;
	public boolean previewPending;
	public Runnable previewRunnable;

	// image folder
	public List folderEntries = Collections.emptyList();
	public Uri folderUri;
	public int folderIndex;

	public OpdsBrowser opdsBrowser;
	/**
	 * The library dialog currently shown, or null. Showing a new one, opening a document and the
	 * dialog's own dismiss listener all clear it.
	 */
	public Dialog libraryDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		prefs = getSharedPreferences("reader", MODE_PRIVATE);
		// the theme must be set before any view is built
		setTheme(MarkdownPdfUtils.isDarkTheme(this) ? android.R.style.Theme_Material_NoActionBar
				: android.R.style.Theme_Material_Light_NoActionBar);
		// setTheme above has to run before super.onCreate and before buildViews, so that every
		// view is created with the chosen theme.
		super.onCreate(savedInstanceState);
		// Static, so the count covers every onCreate in this process, including recreations of the
		// activity.
		launchCount++;
		handler = new Handler(Looper.getMainLooper());
		hideControlsRunnable = new MenuAction(this, 3);
		// Shows the seek target in pageLabel. For example, seekPage 4 with 120 pages gives ui_38 +
		// "5" + ui_36 + "120". It also clears previewPending so a new preview can be posted.
		previewRunnable = () -> {
			previewPending = false;
			pageLabel.setText(getString(R.string.ui_38) + (seekPage + 1) + getString(R.string.ui_36) + seekMax());
		};
		// Both values are read before buildViews, because buildViews passes textZoom to the
		// WebView settings.
		textZoom = prefs.getInt("zoom", 100);
		readingMode = prefs.getInt("readingMode", 0);
		buildViews();
		// TIRAMISU is API 33, where Back is delivered through the OnBackInvokedDispatcher. On
		// older versions onBackPressed below handles it. Both paths end in handleBack.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackInvokeListener(this));
		}
		Intent intent = getIntent();
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			openUri(intent.getData());
		} else {
			String last = prefs.getString("last", null);
			File file = last == null ? null : new File(new File(getFilesDir(), "documents"), last);
			if (file != null && file.isFile()) {
				pendingFile = file;
				loading = true;
				showProgress();
				// FileOpenTask gets mode 0 here and mode 1 in openFile.
				executor.execute(new FileOpenTask(this, file, prefs.getString("name:" + last, last), 0));
			} else {
				refreshLibrary(false);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			// Saves the position of the document still open and leaves folder mode before the new
			// uri replaces it.
			saveState();
			clearFolder();
			openUri(intent.getData());
		}
	}

	/**
	 * The root column is topBar, then a FrameLayout that stacks the placeholder, pageView and
	 * webView on top of each other, then bottomBar. showProgress, showLibraryScreen, showReader
	 * and refreshState switch which stacked child is visible.
	 */
	private void buildViews() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(MarkdownPdfUtils.getBackgroundColor(this));
		root.setOnApplyWindowInsetsListener(new InsetsListener());

		topBar = new LinearLayout(this);
		topBar.setGravity(Gravity.CENTER_VERTICAL);
		topBar.setPadding(dp(12), dp(4), dp(4), dp(4));
		titleView = createTextView(getString(R.string.app_name), 18);
		titleView.setSingleLine(true);
		topBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		Button menu = new Button(this);
		menu.setText("\u22ee");
		menu.setContentDescription(DialogMessages.localize(this, "Меню"));
		menu.setOnClickListener(v -> showMenu());
		// The long-press toast shows the button's content description, which is the localized
		// label, since the button itself shows only a glyph.
		menu.setOnLongClickListener(new ToastLongClickListener(this, menu.getContentDescription().toString()));
		topBar.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
		root.addView(topBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		FrameLayout content = new FrameLayout(this);
		LinearLayout placeholder = new LinearLayout(this);
		placeholder.setOrientation(LinearLayout.VERTICAL);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setPadding(dp(24), dp(24), dp(24), dp(24));
		progressBar = new ProgressBar(this);
		placeholder.addView(progressBar);
		statusText = createTextView("", 16);
		statusText.setGravity(Gravity.CENTER);
		placeholder.addView(statusText);
		Button open = new Button(this);
		open.setText(DialogMessages.localize(this, "Открыть файл"));
		open.setOnClickListener(v -> pickDocument());
		placeholder.addView(open);
		libraryButton = new Button(this);
		libraryButton.setText(DialogMessages.localize(this, "Библиотека"));
		libraryButton.setOnClickListener(v -> refreshLibrary(false));
		placeholder.addView(libraryButton);
		placeholderView = placeholder;
		content.addView(placeholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		pageView = new PdfPageView(this);
		// Both reading views start hidden. They report page changes through PageSeekListener and
		// taps through MenuAction code 0, the same objects webView uses below.
		pageView.pageListener = new PageSeekListener(this, 1);
		pageView.tapListener = new MenuAction(this, 0);
		pageView.setVisibility(View.GONE);
		content.addView(pageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		webView = new ReaderWebView(this, new MenuAction(this, 0));
		webView.setWebViewClient(new ReaderWebViewClient(this));
		// JavaScript is needed because loadSection puts view.scrollScript into a script tag of
		// every section page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setTextZoom(textZoom);
		webView.pageTurnAction = new MenuAction(this, 5);
		webView.turnListener = new PageSeekListener(this, 1);
		webView.setVisibility(View.GONE);
		content.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// A height of 0 with weight 1 makes the content area fill whatever the two bars leave.
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		bottomBar = new LinearLayout(this);
		bottomBar.setOrientation(LinearLayout.VERTICAL);
		bottomBar.setPadding(dp(12), dp(4), dp(12), dp(8));
		statusView = createTextView("", 13);
		statusView.setGravity(Gravity.CENTER);
		statusView.setSingleLine(true);
		bottomBar.addView(statusView);
		pageLabel = createTextView("", 14);
		pageLabel.setGravity(Gravity.CENTER);
		bottomBar.addView(pageLabel);
		seekBar = new SeekBar(this);
		seekBar.setOnSeekBarChangeListener(new PageSeekBarListener(this));
		bottomBar.addView(seekBar);
		// Hidden until setBarsVisible runs with an open reader. showLibraryScreen hides it again.
		bottomBar.setVisibility(View.GONE);
		root.addView(bottomBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/**
	 * Pads the view by the system window insets on each side, so its children are laid out inside
	 * the area the system bars leave free.
	 */
	public static void applyInsets(View v, WindowInsets insets) {
		v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
				insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
	}

	@Override
	protected void onPause() {
		// Runs every time the activity leaves the foreground, so the reading position is stored
		// even if the process is killed later.
		saveState();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		cancelled = true;
		// With null as the argument, this drops every pending callback and message, including the
		// bar auto-hide and the seek preview, so none of them runs against destroyed views.
		handler.removeCallbacksAndMessages(null);
		if (opdsBrowser != null) {
			opdsBrowser.close();
		}
		webView.destroy();
		// closes the session on the executor thread, after any work still queued there
		executor.execute(new MenuAction(this, 4));
		// shutdown still runs the tasks queued before it, including the close just queued. Any
		// execute call after this point is rejected by the executor.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/** One step back: return after a jump, show the bars, leave the reader for the library, else finish. */
	public void handleBack() {
		// The order matters. Return from a link jump first, then bring back hidden bars, then
		// leave the document (or cancel an open in progress) for the library, and only with
		// nothing open finish the activity.
		if (returnPending && currentFile != null) {
			new MenuAction(this, 2).run();
		} else if (currentFile != null && !barsVisible) {
			setBarsVisible(true);
		} else if (currentFile != null || loading) {
			closeDocument();
		} else {
			finish();
		}
	}

	private void closeDocument() {
		// saveState must run before currentFile is cleared, because it does nothing without a file
		// and a session. Removing "last" makes the next start show the library instead of
		// reopening this document.
		saveState();
		prefs.edit().remove("last").apply();
		// Queued like the close in onDestroy, so it runs after any work already on the executor.
		// The UI-side fields below are cleared right away on this thread.
		executor.execute(new MenuAction(this, 4));
		book = null;
		currentFile = null;
		pendingFile = null;
		loading = false;
		opening = false;
		returnPending = false;
		clearFolder();
		webView.book = null;
		webView.pageToken = "";
		pageView.resetWith(null);
		titleView.setText(R.string.app_name);
		showLibraryScreen();
		refreshLibrary(false);
	}

	/**
	 * With folderUri null, usesPageList is false, so paging and the seek bar return to the
	 * document's own pages.
	 */
	private void clearFolder() {
		folderEntries = Collections.emptyList();
		folderUri = null;
		folderIndex = 0;
	}

	// ---------------------------------------------------------------- threads and errors

	public void runOnUi(Runnable r) {
		// Activity.runOnUiThread runs the wrapped task at once when called on the UI thread and
		// posts it otherwise, so this can be called from either thread.
		runOnUiThread(new TaskRunnable(2, this, r));
	}

	public void showError(Throwable t) {
		// Worker tasks call this to get the error onto the UI thread.
		runOnUi(new TaskRunnable(1, this, t));
	}

	/** Back to idle after an error or a cancel: the open document shows again, or the library. */
	public void refreshState() {
		loading = false;
		pendingFile = null;
		// With neither a session nor a file, the library is shown. With both, the matching reading
		// view comes back. When only one of the two is set, the visibility of the views is left as
		// it is.
		if (session == null && currentFile == null) {
			showLibraryScreen();
		} else if (session != null && currentFile != null) {
			placeholderView.setVisibility(View.GONE);
			pageView.setVisibility(book == null ? View.VISIBLE : View.GONE);
			webView.setVisibility(book != null ? View.VISIBLE : View.GONE);
		}
		updateControls();
	}

	// ---------------------------------------------------------------- keys and positions

	public String documentKey() {
		// Per-document preferences are keyed by the stored file's name: "page:", "bookmarks:",
		// "scroll-v2:" and others. Without a file the key is "".
		return currentFile == null ? "" : currentFile.getName();
	}

	public String scrollKey() {
		// For example, "book.pdf" at page 3 gives "scroll-v2:book.pdf:3".
		return "scroll-v2:" + documentKey() + ":" + currentPage;
	}

	public float loadScrollProgress() {
		// Returns the fraction of the current page or section scrolled past, or 0 when nothing is
		// stored.
		return prefs.getFloat(scrollKey(), 0f);
	}

	/** Saves the position of the open document; does nothing without one. */
	public void saveState() {
		if (currentFile == null || session == null) {
			return;
		}
		if (book != null) {
			new MenuAction(this, 5).run();
			return;
		}
		String name = currentFile.getName();
		SharedPreferences.Editor edit = prefs.edit().putInt("page:" + documentKey(), currentPage);
		PdfPageView view = pageView;
		// The offset is stored as a fraction of the current page's height. For example, 300 px
		// into a 1200 px page stores 0.25. The clamp keeps it between 0 and 0.999, and a page
		// height of 0 stores 0 instead of dividing by zero.
		if (view.pageCount > 0 && view.getHeight() > 0) {
			float height = view.pageHeight(view.scroller.index);
			edit.putFloat(scrollKey(), height > 0 ? Math.max(0f, Math.min(0.999f, view.scroller.offset / height)) : 0f)
					.putBoolean("continuous:" + name + ":" + currentPage, view.continuous);
		}
		// Pan is stored as a fraction of the view's width and height, so it still means the same
		// spot if the view's size differs after a restore.
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			edit.putFloat("imageZoom:" + name, view.zoom).putFloat("imageX:" + name, view.panX / view.getWidth())
					.putFloat("imageY:" + name, view.panY / view.getHeight());
		}
		edit.apply();
	}

	// ---------------------------------------------------------------- opening

	public void openUri(Uri uri) {
		loading = true;
		showProgress();
		// An error can retry through retryAction, which repeats the open of this uri. The import
		// itself runs on the executor.
		retryAction = new NavigationTask(this, -1, uri);
		executor.execute(new TaskRunnable(0, this, uri));
	}

	/** Opens entry n of the library, most recently opened first. */
	public void openRecent(int n) {
		// Always uses sort mode 0, whatever the library's chosen sort is. An n at or past the
		// number of files is ignored.
		File[] files = libraryFiles(0);
		if (n < files.length) {
			openFile(files[n], prefs.getString("name:" + files[n].getName(), files[n].getName()));
		}
	}

	public void openFolder(Uri treeUri, int index, boolean reset) {
		// reset and index go to FolderLoadTask, which runs on the executor.
		executor.execute(new FolderLoadTask(this, treeUri, reset, index));
	}

	/** Worker thread: opens a stored file as a session. */
	public DocumentSession openDocument(File file, String type) throws IOException {
		// Page images are cached under cacheDir/reader-images. Source mode is a per-file
		// preference that defaults to false.
		return new DocumentSession(file, type, new File(getCacheDir(), "reader-images"),
				prefs.getBoolean("sourceMode:" + file.getName(), false));
	}

	/** Worker thread: takes over the session, closing the previous one, and shows it. */
	public void showDocument(DocumentSession newSession, File file, String displayName, String type) {
		DocumentSession old = session;
		// The old session is closed only when it is a different object, so showing the same
		// session again does not close it. session is volatile, which makes the new value visible
		// to the UI thread.
		if (old != null && old != newSession) {
			old.close();
		}
		session = newSession;
		runOnUi(new app.reader.DocumentSessionTask(this, newSession, file, displayName, type));
	}

	public void openFile(File file, String displayName) {
		// saveState runs while currentFile still names the document being left. Setting
		// retryAction to null means a failure has no retry.
		saveState();
		clearFolder();
		pendingFile = file;
		loading = true;
		showProgress();
		retryAction = null;
		executor.execute(new FileOpenTask(this, file, displayName, 1));
	}

	/** Worker thread: the quiet reopen of the last document at start; a failure shows the library. */
	public void processFile(File file, String displayName) {
		try {
			String type = FileNameUtil.formatOf(file);
			showDocument(openDocument(file, type), file, displayName, type);
		} catch (Exception | OutOfMemoryError e) {
			prefs.edit().remove("last").apply();
			runOnUi(() -> {
				refreshState();
				refreshLibrary(false);
			});
		}
	}

	public void showProgress() {
		// Shows the spinner over both reading views and hides the library button. The bars are
		// left as they are, and updateControls keeps the seek bar unchanged while loading is true.
		placeholderView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		libraryButton.setVisibility(View.GONE);
		pageView.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		statusText.setText(R.string.ui_32);
		updateControls();
	}

	private void showLibraryScreen() {
		placeholderView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		libraryButton.setVisibility(View.VISIBLE);
		pageView.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
		topBar.setVisibility(View.VISIBLE);
		// The bars count as visible here, but no auto-hide is scheduled, since setBarsVisible
		// schedules it only when a reader is open.
		barsVisible = true;
	}

	/** Switches to the reader once DocumentSessionTask has set the document fields. */
	public void showReader(boolean show) {
		// With show false, both reading views stay hidden while the bars still appear. With show
		// true, book decides which view is shown. Each call may also offer the review dialog.
		retryAction = null;
		errorHandler = null;
		pendingFile = null;
		loading = false;
		progressBar.setVisibility(View.GONE);
		if (libraryDialog != null) {
			libraryDialog.dismiss();
			libraryDialog = null;
		}
		webView.book = book;
		statusView.setText("");
		pageView.setVisibility(show && book == null ? View.VISIBLE : View.GONE);
		webView.setVisibility(show && book != null ? View.VISIBLE : View.GONE);
		setBarsVisible(true);
		maybeAskReview();
	}

	public void openFolderEntry(int index) {
		// folderIndex is set before the open starts, so updateControls already shows the new
		// position.
		folderIndex = index;
		openUri(((app.reader.UriName) folderEntries.get(index)).uri);
	}

	public boolean usesPageList() {
		return folderUri != null && !folderEntries.isEmpty();
	}

	public boolean hasSession() {
		return session != null;
	}

	// ---------------------------------------------------------------- pages and sections

	public int renderWidth() {
		// Twice the screen width, kept between 1080 and 2400 pixels. For example, 720 px gives
		// 1440, 1440 px gives 2880 and then 2400, and 400 px gives 800 and then 1080.
		return Math.min(2400, Math.max(1080, getResources().getDisplayMetrics().widthPixels * 2));
	}

	public void openPage(int page, boolean restore) {
		if (session == null) {
			return;
		}
		// Books load the section on the UI thread right away. Page formats queue a render on the
		// executor.
		if (book != null) {
			loadSection(page, restore);
			return;
		}
		opening = true;
		openingIndex = page;
		executor.execute(new PageRenderTask(this, page, renderWidth(), restore));
	}

	public void goToPage(int page) {
		goToPage(page, true);
	}

	public void goToPage(int page, boolean remember) {
		// While loading, the page is only remembered. In folder mode, page indexes the folder's
		// entries and the current entry is ignored. Otherwise a page outside 0..pageCount-1 is
		// ignored.
		if (loading) {
			pendingPage = page;
			return;
		}
		if (usesPageList()) {
			if (page >= 0 && page < folderEntries.size() && page != folderIndex) {
				openFolderEntry(page);
			}
			return;
		}
		if (session == null || page < 0 || page >= pageCount) {
			return;
		}
		// The position of the page being left is saved before currentPage changes.
		saveState();
		openPage(page, true);
	}

	private void loadSection(int index, boolean restore) {
		currentPage = index;
		readerIndex = index;
		restorePending = restore;
		// the page's own first reports must not overwrite the saved position before it is restored
		sectionLoading = true;
		loadToken++;
		ReaderWebView view = webView;
		view.book = book;
		// The token is unique to this load, for example "t7-" followed by nanoTime. It is written
		// into the page as data-token.
		view.pageToken = "t" + loadToken + "-" + System.nanoTime();
		view.sectionIndex = index;
		view.sectionProgress = 0f;
		view.hyphenate = prefs.getBoolean("textHyphenate", true);
		view.scrollEnabled = readingMode == 1;
		if (readerCss == null) {
			readerCss = readAsset("reader.css");
		}
		BookSection section = book.sections.get(index);
		boolean dark = MarkdownPdfUtils.isDarkTheme(this);
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>" + readerCss
				+ ":root{--line:" + prefs.getInt("lineSpacing", 165) / 100f + ";--margin:" + prefs.getInt("readerMargin", 20)
				+ "px;--align:" + (prefs.getBoolean("textJustify", true) ? "justify" : "left")
				+ ";--hyphens:" + (prefs.getBoolean("textHyphenate", true) ? "manual" : "none")
				+ ";--fg:" + colorOf(MarkdownPdfUtils.getTextColor(this)) + ";--bg:" + colorOf(MarkdownPdfUtils.getBackgroundColor(this))
				+ ";color-scheme:" + (dark ? "dark" : "light") + "}</style></head><body>"
				+ "<div id=\"reader\" data-token=\"" + view.pageToken + "\" data-section=\"" + index
				+ "\" data-count=\"" + book.sections.size() + "\" data-mode=\"" + readingMode + "\">"
				+ "<section class=\"reader-section\" data-index=\"" + index + "\">"
				+ DialogMessages.prepareHtml(section.html, book.language, view.hyphenate)
				+ "</section></div><script>" + view.scrollScript + "</script></body></html>";
		// The .invalid top-level name is reserved and never resolves, so the base URL only names
		// the page. It is also passed as the history URL.
		readerPageUrl = "https://reader.invalid/book/" + documentKey() + "/" + index;
		view.loadDataWithBaseURL(readerPageUrl, html, "text/html", "utf-8", readerPageUrl);
		updateControls();
	}

	private static String colorOf(int color) {
		// Masking drops the alpha byte. For example, 0xFF202124 becomes "#202124".
		return String.format("#%06x", color & 0xffffff);
	}

	private String readAsset(String name) {
		try (InputStream in = getAssets().open(name)) {
			return new String(ContentUtils.readAllBytes(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// On failure the page is built without the stylesheet, and readerCss becomes "".
			return "";
		}
	}

	/** After the reader page loaded: restore the saved position of the section, unless a find placed it. */
	public void onReaderPageLoaded() {
		if (restorePending) {
			// The restore is tied to loadToken and to the fraction stored under scrollKey for this
			// section. sectionLoading is cleared only afterwards.
			new RestoreScrollTask(this, loadToken, loadScrollProgress()).run();
		}
		sectionLoading = false;
	}

	public void reloadChapters() {
		// Only books reload. The current section is saved first, then loaded again with its
		// position restored.
		if (book != null) {
			saveState();
			openPage(currentPage, true);
		}
	}

	public boolean isFixedLayout() {
		return book == null && pageView.pdfLayout;
	}

	public void relayout() {
		pageView.updateLayout();
	}

	public void openLink(LinkTarget link) {
		// An external URL needs confirmation in a dialog. An internal destination records
		// returnPage so that Back returns to it.
		if (link.url != null) {
			new AlertDialog.Builder(this).setMessage(link.url)
					.setPositiveButton(getString(R.string.ui_40), new ReaderMenuListener(this, link, 1))
					.setNegativeButton(getString(R.string.ui_23), null).show();
		} else {
			returnPage = currentPage;
			returnPending = true;
			goToPage(link.destination, true);
		}
	}

	public void applyMode(int which, boolean ignored) {
		// The choice is stored even while loading. If the mode is unchanged, nothing reloads.
		prefs.edit().putInt("readingMode", which).apply();
		if (loading) {
			pendingMode = which;
		} else if (readingMode != which) {
			readingMode = which;
			reloadChapters();
		}
	}

	// ---------------------------------------------------------------- controls

	private int seekMax() {
		// In folder mode the seek bar spans the folder's entries; otherwise it spans the
		// document's pages.
		return usesPageList() ? folderEntries.size() : pageCount;
	}

	public void updateControls() {
		// Nothing changes without an open session, while loading, or with a count of 0, so the
		// previous label remains. For example, 120 pages give a seek range of 0..119 and a label
		// ending in "120". The bar is disabled while busy or with a single page.
		boolean open = session != null && !loading;
		int count = seekMax();
		int index = usesPageList() ? folderIndex : currentPage;
		if (open && count > 0) {
			seekBar.setMax(Math.max(0, count - 1));
			if (!seeking) {
				seekBar.setProgress(index);
			}
			seekBar.setEnabled(!busy && count > 1);
			pageLabel.setText(book != null
					? getString(R.string.ui_35) + (index + 1) + getString(R.string.ui_36) + count
					: getString(R.string.ui_38) + (index + 1) + getString(R.string.ui_36) + count);
		}
	}

	public void setBarsVisible(boolean visible) {
		barsVisible = visible;
		boolean reader = session != null && currentFile != null;
		topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The bottom bar appears only with an open reader, and only then is the auto-hide
		// scheduled.
		bottomBar.setVisibility(visible && reader ? View.VISIBLE : View.GONE);
		if (visible && reader) {
			scheduleHideControls();
		}
	}

	public void scheduleHideControls() {
		// Removing first keeps a single hide pending, so each call restarts the 4 s delay.
		handler.removeCallbacks(hideControlsRunnable);
		handler.postDelayed(hideControlsRunnable, 4000L);
	}

	@SuppressWarnings("deprecation")
	public void setFullscreen(boolean fullscreen) {
		// IMMERSIVE_STICKY lets a swipe show the system bars for a moment without leaving
		// fullscreen.
		getWindow().getDecorView().setSystemUiVisibility(fullscreen
				? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				: View.SYSTEM_UI_FLAG_VISIBLE);
	}

	public int dp(int dp) {
		// For example, a density of 2.75 turns dp(48) into 132 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	public TextView createTextView(String text, int sizeSp) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(sizeSp);
		view.setTextColor(MarkdownPdfUtils.getTextColor(this));
		return view;
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void cancelSearch() {
		// The flag is set before the dialog is dismissed. searchCancelled may still be null if no
		// search has run.
		if (searchCancelled != null) {
			searchCancelled.set(true);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	// ---------------------------------------------------------------- library

	private File[] libraryFiles(int sortMode) {
		// listFiles returns null when the folder is missing or unreadable. That case becomes an
		// empty library.
		File[] files = new File(getFilesDir(), "documents").listFiles(new NameMatchFilter());
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, new RecentFileComparator(this, sortMode));
		return files;
	}

	public void refreshLibrary(boolean refresh) {
		File[] files = libraryFiles(prefs.getInt("librarySort", 0));
		if (libraryDialog != null) {
			libraryDialog.dismiss();
			libraryDialog = null;
		}
		// The placeholder text changes only on the library screen, not over an open or loading
		// document. When the library is empty, no dialog is built and the library button is
		// hidden.
		if (currentFile == null && !loading) {
			showLibraryScreen();
			statusText.setText(DialogMessages.localize(this, files.length == 0
					? "Библиотека пуста. Откройте файл, и его копия появится здесь."
					: "Библиотека"));
			libraryButton.setVisibility(files.length == 0 ? View.GONE : View.VISIBLE);
		}
		if (files.length == 0) {
			return;
		}
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = prefs.getString("name:" + files[i].getName(), files[i].getName());
		}
		Dialog dialog = new Dialog(this);
		FontEmbedder owner = new FontEmbedder(this, files, names, currentFile, new FileActionConsumer(this, files, names, 0),
				new FileActionConsumer(this, files, names, 1), new MenuAction(this, 15), 0);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(dp(8), dp(8), dp(8), dp(8));
		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = createTextView(DialogMessages.localize(this, "Библиотека"), 20);
		title.setPadding(dp(8), 0, 0, 0);
		header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		Button sort = new Button(this);
		sort.setText(DialogMessages.localize(this, "Порядок"));
		sort.setOnClickListener(v -> new AlertDialog.Builder(this)
				.setSingleChoiceItems(new String[] {DialogMessages.localize(this, "Недавние"),
						DialogMessages.localize(this, "По названию")}, prefs.getInt("librarySort", 0),
						new ActionDialogListener(this, 0))
				.setNegativeButton(getString(R.string.ui_23), null).show());
		header.addView(sort);
		box.addView(header);
		ListView list = new ListView(this);
		list.setAdapter(new FileListAdapter(owner, dialog));
		list.setOnItemClickListener(new ItemPickListener(owner, dialog));
		box.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(box);
		// The field is cleared only if it still points to this dialog, since a later
		// refreshLibrary may already have stored a newer one.
		dialog.setOnDismissListener(d -> {
			if (libraryDialog == d) {
				libraryDialog = null;
			}
		});
		libraryDialog = dialog;
		dialog.show();
	}

	/** The library's sort order, chosen in its single-choice dialog. */
	public void applySelection(int which) {
		prefs.edit().putInt("librarySort", which).apply();
		// The dialog is rebuilt so that the list appears in the new order.
		refreshLibrary(true);
	}

	private void pickDocument() {
		try {
			// The result comes back to onActivityResult with request code 11.
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
					.setType("*/*"), 11);
		} catch (ActivityNotFoundException e) {
			showMessage(DialogMessages.localize(this, "Не найден файловый менеджер."));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = data == null ? null : data.getData();
		// Request codes: 11 opens a picked document, 12 loads a picked folder tree, and 13 is the
		// destination of an export. A cancelled pick or a missing uri does nothing.
		if (resultCode != RESULT_OK || uri == null) {
			return;
		}
		if (requestCode == 11) {
			saveState();
			clearFolder();
			openUri(uri);
		} else if (requestCode == 12) {
			try {
				// A persistable grant keeps read access to the folder after a restart. It is
				// optional here.
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (SecurityException e) {
				// a grant that cannot be kept still works for this session
			}
			saveState();
			loading = true;
			executor.execute(new FolderLoadTask(this, uri, true, 0));
		} else if (requestCode == 13 && currentFile != null) {
			busy = true;
			updateControls();
			executor.execute(new ExportTask(this, currentFile, uri, 0));
		}
	}

	// ---------------------------------------------------------------- menu, bookmarks, go to page

	public void showMenu() {
		final String[] labels = {"Открыть файл", "Библиотека", "Содержание", "Поиск", "Перейти к странице", "Закладки",
				"Размер текста", "Оформление текста", "Тема", "Листание касанием", "Режим просмотра", "Сохранить копию",
				"Папка с изображениями", "Онлайн-каталоги (OPDS)", "Во весь экран", "Оценить приложение", "О приложении", "Чтение книги"};
		// Parallel to labels, index for index. Codes 0 and up go to MenuAction, and the negative
		// ones are handled below. Code 17 becomes 18 when the window is already fullscreen. -4 is
		// the only code that reaches the last branch, which asks for an export destination.
		final int[] codes = {-1, -2, 22, 21, 20, -3, 8, 9, 10, 11, 23, -4, 16, 19, 17, 13, 12, -5};
		String[] items = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			items[i] = DialogMessages.localize(this, labels[i]);
		}
		new AlertDialog.Builder(this).setItems(items, (d, which) -> {
			int code = codes[which];
			if (code == 17 && (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
				code = 18;
			}
			if (code >= 0) {
				new MenuAction(this, code).run();
			} else if (code == -1) {
				pickDocument();
			} else if (code == -2) {
				refreshLibrary(false);
			} else if (code == -3) {
				if (session != null) refreshBookmarks();
			} else if (code == -5) {
				new AlertDialog.Builder(this).setSingleChoiceItems(new String[] {DialogMessages.localize(this, "По главам"),
						DialogMessages.localize(this, "Сплошной лентой")}, readingMode, new ActionDialogListener(this, 4))
						.setNegativeButton(getString(R.string.ui_23), null).show();
			} else if (session != null && currentFile != null && !busy) {
				try {
					startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
							.setType("*/*").putExtra(Intent.EXTRA_TITLE, documentTitle), 13);
				} catch (ActivityNotFoundException e) {
					showMessage(DialogMessages.localize(this, "Не найден файловый менеджер."));
				}
			}
		}).setNegativeButton(getString(R.string.ui_18), null).show();
	}

	/** (Re)shows the bookmark list of the open document. */
	public void refreshBookmarks() {
		String key = "bookmarks:" + documentKey();
		// Copied because the set that SharedPreferences returns must not be modified.
		HashSet<String> set = new HashSet<>(prefs.getStringSet(key, Collections.<String>emptySet()));
		ArrayList<ScrollPosition> positions = new ArrayList<>();
		for (String entry : set) {
			// Each entry is "page:fraction" with an optional ":continuous". For example,
			// "12:0.5:continuous" gives page 12, fraction 0.5 and continuous set. An unparsable
			// entry is skipped.
			String[] parts = entry.split(":");
			try {
				positions.add(new ScrollPosition(Integer.parseInt(parts[0]), Float.parseFloat(parts[1]),
						parts.length > 2 && "continuous".equals(parts[2])));
			} catch (RuntimeException e) {
				// a damaged entry is skipped
			}
		}
		Collections.sort(positions);
		String[] titles = new String[positions.size()];
		for (int i = 0; i < titles.length; i++) {
			ScrollPosition p = positions.get(i);
			// Books show the section number and title; other formats show the page number. Both
			// end in a percentage, so a fraction of 0.5 on page 12 is shown as "13 · 50%".
			titles[i] = (book != null && p.page < book.sections.size()
					? getString(R.string.ui_35) + (p.page + 1) + " · " + book.sections.get(p.page).title
					: getString(R.string.ui_38) + (p.page + 1)) + " · " + Math.round(p.scrollOffset * 100) + "%";
		}
		new AlertDialog.Builder(this).setTitle(DialogMessages.localize(this, "Закладки"))
				.setItems(titles, new BookmarkDialogListener(this, positions, titles, set, key))
				.setPositiveButton(DialogMessages.localize(this, "Добавить"), new DialogChoiceListener(this, set, key, 0))
				.setNegativeButton(getString(R.string.ui_18), null).show();
	}

	public void showPageJump() {
		if (session == null) {
			return;
		}
		EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint("1–" + pageCount);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(DialogMessages.localize(this, "Перейти к странице"))
				.setView(input).setPositiveButton(getString(R.string.ui_58), null)
				.setNegativeButton(getString(R.string.ui_23), null).create();
		// The OK button is created without a listener. PageJumpShowListener receives the page
		// count, the dialog and the input once the dialog is shown.
		dialog.setOnShowListener(new PageJumpShowListener(pageCount, dialog, input, this));
		dialog.show();
	}

	/** Asks for a store review while the usage counters are past their threshold, never after "never". */
	void maybeAskReview() {
		long first = prefs.getLong("reviewFirst", 0);
		// A reviewFirst of 0 means no first-use time is recorded, so nothing is asked. 7L *
		// 86_400_000 is 604,800,000 ms, which is seven days.
		if (prefs.getBoolean("reviewNever", false) || first == 0 || prefs.getInt("reviewDays", 0) < 5
				|| System.currentTimeMillis() - first < 7L * 86_400_000) {
			return;
		}
		new AlertDialog.Builder(this).setTitle("Leafbook")
				.setMessage(DialogMessages.localize(this, "Нравится приложение? Оцените его в магазине."))
				.setPositiveButton(DialogMessages.localize(this, "Оценить"), new ActivityDialogListener(this, 0))
				.setNeutralButton(DialogMessages.localize(this, "Никогда"), new DialogClickListener(prefs, 1))
				.setNegativeButton(DialogMessages.localize(this, "Позже"), null).show();
	}
}
