/*
 * Runs an OPDS catalog browser as a chain of dialogs over one Activity: a server list, feed pages
 * with entries, per-entry link choices, and search and error dialogs. Every screen goes through
 * showDialog, which keeps a single current dialog and cancels tracked background requests whenever
 * it changes. Network loads go through startLoad. It bumps requestId, cancels the previous
 * loadTask, shows a cancelable progress dialog, and queues a BackgroundTaskRunnable on the
 * single-thread executor. That runnable carries a FeedLoader, a result Consumer and a Runnable
 * used on cancel. After close(), startLoad, showDialog and showServers return without doing
 * anything.
 */
package app.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import auth.AuthSession;
import app.net.UrlValidator;
import app.opds.OpdsParser;
import app.sort.ServerComparator;
import binding.EntryBinder;
import kz.sellevex.pdf.R;

public final class OpdsBrowser implements AutoCloseable {

  /**
   * Incremented by each cancelPending call.
   */
  public long generation;
  /**
   * Incremented by startLoad and by close; each load is handed the value that was current when it
   * started.
   */
  public long requestId;

  /**
   * A single thread, so feed loads run one at a time in submission order.
   */
  public final ExecutorService executor;

  public Dialog dialog;

  public final BitmapCache  bitmapCache;
  public final Activity activity;
  public final OpenResultConsumer listener;
  /**
   * Two threads and a queue of at most 32 waiting tasks. Under the default policy, a submission
   * beyond that is rejected with RejectedExecutionException.
   */
  public final ThreadPoolExecutor     pool;

  public final UrlValidator urlValidator;

  /**
   * Requests that cancelPending marks cancelled and disconnects, then clears.
   */
  public final HashSet<CancelableRequest> tasks;

  public final CatalogSettings settings;

  /**
   * Emptied by showServers whenever the server list is shown.
   */
  public final ArrayDeque history;
  public AuthSession      authSession;
  public OpdsParser        feed;
  public URL                url;
  public String           serverUrl;
  public CancelableRequest loadTask;

  /**
   * Volatile, so a close() made on one thread is seen by code running on another.
   */
  public volatile boolean closed;

  public OpdsBrowser(Activity activity, OpenResultConsumer listener) {
    this.activity = activity;
    this.listener = listener;
    executor = Executors.newSingleThreadExecutor();
    urlValidator = new UrlValidator();

    pool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(32));

    tasks = new HashSet();
    // 4194304 is 4 × 1024 × 1024.
    bitmapCache = new BitmapCache(4194304);
    history = new ArrayDeque();
    SharedPreferences preferences =
        activity.getSharedPreferences("reader", Activity.MODE_PRIVATE);
    settings = new CatalogSettings(preferences);
  }

  /** Cancels all pending background requests and drops queued work. */
  public void cancelPending() {
    ++generation;
    // Only tracked requests are touched here; the current loadTask is left running.
    for (CancelableRequest task : tasks) {
      task.cancelled = true;
      if (task.connection != null) {
        task.connection.disconnect();
      }
    }

    tasks.clear();
    // Clearing the queue drops pool tasks that have not started, but it does not stop tasks
    // already running.
    pool.getQueue().clear();
  }

  @Override
  public void close() {
    // Set first, so any startLoad, showDialog or showServers reached during or after teardown
    // returns early.
    closed = true;
    // The in-flight load keeps its old id, which is no longer the latest.
    ++requestId;
    authSession = null;
    if (loadTask != null) {
      loadTask.cancelled = true;
      if (loadTask.connection != null) {
        loadTask.connection.disconnect();
      }
    }

    if (dialog != null) {
      dialog.dismiss();
    }

    // shutdownNow interrupts the running load and discards queued ones. The pool is shut down only
    // after cancelPending has cancelled its tracked requests and cleared its queue.
    executor.shutdownNow();
    cancelPending();
    pool.shutdownNow();
    bitmapCache.evictAll();
  }

  public String getServerName(String url) {
    // A stored name under "opds-name:" plus the URL wins, shortened by OfficeConverter.shortTitle.
    // With no stored name the URL's host is used, and a URL that cannot be parsed gives "OPDS".
    String title = OfficeConverter.shortTitle(
        ((SharedPreferences) settings.context).getString("opds-name:" + url, ""));
    if (title.isEmpty()) {
      try {
        return new URL(url).getHost();
      } catch (MalformedURLException e) {
        return "OPDS";
      }
    }

    return title;
  }

  public void followLink(OpdsFeed feed, FeedLink link) {
    try {
      URL url = UrlValidator.parse(link.href);
      // If parsing fails, showError reports it instead of starting a load. Otherwise ExportTask
      // runs on cancel, OpdsDownloader fetches, and ResultConsumer mode 0 takes the result.
      startLoad(
          new ExportTask(this, feed, link, 1),
          new OpdsDownloader(this, url, feed, link),
          new ResultConsumer(this, 0));
    } catch (IOException e) {
      showError(e);
    }
  }

  /**
   * A null url opens the add form with empty fields. A non-null url opens the edit form for that
   * saved server, filled with its address and stored name, and adds a neutral button bound to it.
   */
  public void showAddDialog(String url) {
    Context context = activity;
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    // 20 dp converted to pixels, e.g. 40 at density 2.0; the bottom padding stays 0.
    int padding = Math.round(context.getResources().getDisplayMetrics().density * 20.0f);
    layout.setPadding(padding, padding, padding, 0);
    TextView label = new TextView(context);
    label.setText(R.string.opds_address);
    layout.addView(label);
    EditText inputUrl = new EditText(context);
    // Generated ids let setLabelFor tie each label to its field, and the tags give the fields
    // fixed names.
    inputUrl.setId(View.generateViewId());
    inputUrl.setTag("opds-address");
    inputUrl.setSingleLine(true);
    inputUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    inputUrl.setHint("https://");
    inputUrl.setText(url == null ? "" : url);
    layout.addView(inputUrl);
    label.setLabelFor(inputUrl.getId());

    Button buttonCopy = new Button(context);
    buttonCopy.setText(android.R.string.copy);
    // ClickAction mode 2 receives the address field and this browser.
    buttonCopy.setOnClickListener(new ClickAction(2, inputUrl, this));
    layout.addView(buttonCopy);

    TextView labelName = new TextView(context);
    labelName.setText(R.string.opds_name);
    layout.addView(labelName);
    EditText inputName = new EditText(context);
    inputName.setId(View.generateViewId());
    inputName.setTag("opds-name");
    inputName.setSingleLine(true);
    inputName.setHint(R.string.opds_name_hint);
    inputName.setText((url == null
        ? ""
        : ((SharedPreferences) this.settings.context).getString("opds-name:" + url, "")));
    layout.addView(inputName);
    labelName.setLabelFor(inputName.getId());

    ScrollView scrollView = new ScrollView(context);
    scrollView.addView(layout);

    // The positive button is created with no listener. AddressDialogListener replaces its handler
    // once the dialog shows and the button exists.
    AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle((url == null
        ? R.string.opds_add
        : R.string.opds_edit)).setView(scrollView).setPositiveButton(url == null
        ? R.string.opds_add
        : R.string.opds_save, null).setNegativeButton(context.getString(R.string.ui_23),
        new DialogButtonListener(this, 5));
    if (url != null) {
      builder.setNeutralButton(context.getString(R.string.ui_24), new CatalogDialogListener(this, url, 2));
    }

    AlertDialog dialog = builder.create();
    // Cancelling the form returns to the server list.
    dialog.setOnCancelListener(new CancelListener(this, 0));
    dialog.setOnShowListener(new AddressDialogListener(this, dialog, inputUrl, url, inputName));
    showDialog(dialog);
  }

  public void showEntries(OpdsFeed feed) {
    ArrayList<FeedLink> links = new ArrayList();
    ArrayList<String> labels = new ArrayList();

    // Only acquisition or openable links are kept. Links and labels are appended in step, so a
    // clicked index maps to the matching link.
    for (FeedLink link : (List<FeedLink>) feed.links) {
      if (!link.isAcquisition() && !link.isOpenable()) {
        continue;
      }
      links.add(link);
      String label;
      if (link.isAcquisition()) {
        label = activity.getString(R.string.opds_download) + " " +
            link.getFormat()
                .toUpperCase(Locale.ROOT);
      } else {
        // Openable links are labelled by their title, or by a fixed string when the title is empty.
        label = link.title.isEmpty()
            ? activity.getString(R.string.ui_40)
            : link.title;
      }

      labels.add(label);
    }

    // A single navigation link is opened directly instead of offering a choice.
    if (links.size() == 1 && links.get(0).isOpenable()
        && !links.get(0).isAcquisition()) {
      openFeedLink(links.get(0));
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(feed.title)
        .setNegativeButton(R.string.opds_back, new
            DialogButtonListener(this, 1));
    // With no usable link the dialog shows a message instead of an item list. Back is handled by
    // DialogButtonListener mode 1.
    if (links.isEmpty()) {
      builder.setMessage(R.string.opds_no_files);
    } else {
      builder.setItems(labels.toArray(new String[0]), new DialogChoiceListener(this, links, feed, 1));
    }

    showDialog(builder.create());
  }

  public void showError(Throwable throwable) {
    Context context = activity;
    String message = context.getString(R.string.opds_error);
    if (throwable instanceof HttpStatusException) {
      // An HTTP failure adds its status, e.g. code 404 adds a second line "HTTP 404". Other errors
      // show only the generic text.
      message += "\nHTTP " + ((HttpStatusException) throwable).code;
    }

    AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.opds_title).setMessage(message).setPositiveButton(context.getString(R.string.ui_58),
        new DialogButtonListener(this, 4)).create();
    showDialog(dialog);
  }

  /**
   * feedHistory is passed to both the cancel task and the result consumer; CatalogLoader does the
   * fetch.
   */
  public void loadFeed(URL url, boolean feedHistory) {
    startLoad(
        new UrlLoadTask(url, this, feedHistory),
        new CatalogLoader(this, url),
        new FeedLoadConsumer(url, this, feedHistory));
  }

  public void openFeedLink(FeedLink link) {
    try {
      // Links followed from entries always load with feedHistory set to true.
      loadFeed(UrlValidator.parse(link.href), true);
    } catch (IOException e) {
      showError(e);
    }
  }

  /** Cancels the current load and runs a new one in the background behind a progress dialog. */
  public void startLoad(Runnable onCancel, FeedLoader loader, Consumer consumer) {
    if (closed) {
      return;
    }

    // The counter is bumped before anything else, so this load's id is newer than every earlier
    // one.
    long requestId = ++this.requestId;
    if (this.loadTask != null) {
      this.loadTask.cancelled = true;
      if (this.loadTask.connection != null) {
        this.loadTask.connection.disconnect();
      }
    }
    CancelableRequest task = new CancelableRequest();
    // Stored before the dialog appears, so a later startLoad or close can cancel it.
    this.loadTask = task;
    ProgressDialog dialog = new ProgressDialog(activity);
    dialog.setMessage(activity.getString(R.string.opds_loading));
    dialog.setCancelable(true);
    // Cancelling the progress dialog reaches this task through DownloadCancelListener.
    dialog.setOnCancelListener(new DownloadCancelListener(this, task, 1));
    // showDialog swaps the current screen for the progress dialog and also runs cancelPending.
    showDialog(dialog);

    this.executor.execute(new BackgroundTaskRunnable(this, task, loader, requestId, dialog, consumer, onCancel));
  }

  public void handleSearch(FeedLink link, String query) {
    try {
      String type = link.mimeType;
      String href = link.href;
      // An OpenSearch description link gets its own load through OpenSearchLoader with the query.
      // Any other link becomes a search URL via OpdsParser.buildSearchUrl and is loaded as a feed.
      if (type.toLowerCase(Locale.ROOT).startsWith("application/opensearchdescription+xml")) {
        URL url = UrlValidator.parse(href);
        startLoad(
            new ExportTask(this, link, query, 2),
            new OpenSearchLoader(this, url, query),
            new ResultConsumer(this, 1));
      } else {
        loadFeed(OpdsParser.buildSearchUrl(href, query), true);
      }
    } catch (IOException e) {
      showError(e);
    }
  }

  public void showDialog(Dialog dialog) {
    // Nothing is shown once the browser is closed or while the activity is finishing; the passed
    // dialog is then never shown.
    if (closed || activity.isFinishing()) {
      return;
    }

    // Every screen change cancels all tracked requests and drops queued pool work before the old
    // dialog is dismissed.
    cancelPending();
    if (this.dialog != null) {
      this.dialog.dismiss();
    }

    this.dialog = dialog;
    dialog.show();
  }

  public void showFeed() {
    // With no loaded feed there is nothing to list, so the server list is shown instead.
    if (feed == null) {
      showServers();
      return;
    }

    ArrayList<MenuEntry> items = new ArrayList();
    // feed.result holds the entries, each an OpdsFeed with its own links.
    for (Object item : (ArrayList) feed.result) {
      OpdsFeed entry = (OpdsFeed) item;
      List<FeedLink> entryLinks = (List<FeedLink>) entry.links;

      // First link carrying one of these relations, in order of preference.
      String[] imageRels = {"http://opds-spec.org/image/thumbnail", "http://opds-spec.org/image",
          "http://opds-spec.org/thumbnail", "http://opds-spec.org/cover"};
      FeedLink thumbnail = null;
      findImage:
      for (String rel : imageRels) {
        for (FeedLink link : entryLinks) {
          if (link.rels.contains(rel)) {
            thumbnail = link;
            break findImage;
          }
        }
      }

      String subtitle = entry.summary;
      // The subtitle falls back from summary to a count and then to id. For example, an empty
      // summary with a count of 120 gives the formatted count text, while a count of -1 skips
      // straight to id.
      if (subtitle.isEmpty() && entry.getTotalCount() >= 0L) {
        subtitle = activity.getString(
            R.string.opds_books_count,
            Long.valueOf(entry.getTotalCount()));
      }

      if (subtitle.isEmpty()) {
        subtitle = entry.id;
      }

      String title = entry.title;
      if (title.isEmpty()) {
        title = "OPDS";
      }

      String thumb =
          (thumbnail == null
              ? null
              : thumbnail.href);

      int icon = R.drawable.ic_folder;
      // Any acquisition link switches the icon from the folder to the agenda icon. The same test
      // below decides whether a download action exists; without one it stays null.
      for (FeedLink link : entryLinks) {
        if (link.isAcquisition()) {
          icon = android.R.drawable.ic_menu_agenda;
          break;
        }
      }

      PendingLoadTask open = new PendingLoadTask(this, entry, 0);
      String downloadTitle = activity.getString(R.string.opds_download);
      PendingLoadTask download = null;
      for (FeedLink link : entryLinks) {
        if (link.isAcquisition()) {
          download = new PendingLoadTask(this, entry, 1);
          break;
        }
      }

      items.add(
        new MenuEntry(
          title,
          subtitle,
          thumb,
          icon,
          open,
          R.drawable.ic_save_alt,
          downloadTitle,
          download));
    }

    // The search link drives the first header action and the next link the second; a missing link
    // leaves its action null.
    FeedLink next =
        feed.findLinkByRel("next");
    FeedLink search =
        feed.findLinkByRel("search");

    // serverName is looked up with this.serverUrl as the key, and is empty when serverUrl is null.
    String serverName =
        (this.serverUrl == null ? "" : getServerName(this.serverUrl));
    String title = (String) feed.value;
    // The server name is shown as subtitle unless it is already the title.
    String subtitle = serverName;
    if (title.equals(serverName)) {
      subtitle = "";
    }

    OpdsNavigationTask listener = new OpdsNavigationTask(this, 0);
    String listenerTitle = activity.getString(R.string.opds_search);
    SearchDialogTask listenerOpenSearch = search == null
        ? null
        : new SearchDialogTask(this, search, 0);
    SearchDialogTask listenerChoices = next == null
        ? null
        : new SearchDialogTask(this, next, 1);
    EntryBinder binder = new EntryBinder(this);
    Activity owner = activity;
    showDialog(
       new OpdsListDialog(owner,
         title,
         subtitle,
         listener,
         items,
         android.R.drawable.ic_menu_search,
         listenerTitle,
         listenerOpenSearch,
         listenerChoices,
         binder));
  }

  public void showServers() {
    if (closed) {
      return;
    }

    // Showing the list drops the auth session, feed, URL and history, so the next server starts
    // from an empty state.
    authSession = null;
    feed = null;
    this.url = null;
    history.clear();
    // Sorted as a copy so the stored collection keeps its order; ServerComparator mode 2 decides
    // the order.
    ArrayList<String> sortedUrls = new ArrayList(this.settings.loadCatalogUrls());
    sortedUrls.sort(new ServerComparator(this, 2));

    ArrayList<MenuEntry> items = new ArrayList();
    for (String url : sortedUrls) {
      // Each server row opens with CatalogServerTask mode 0 and edits with mode 1. The header action
      // adds a server through OpdsNavigationTask mode 2.
      items.add(
         new MenuEntry(
             this.getServerName(url),
             url,
             null,
             R.drawable.ic_folder,
             new CatalogServerTask(this, url, 0),
             android.R.drawable.ic_menu_edit,
             this.activity.getString(R.string.opds_edit),
             new CatalogServerTask(this, url, 1)));
    }

    showDialog(
        new OpdsListDialog(
          this.activity,
          activity.getString(R.string.opds_title),
          "",
          new OpdsNavigationTask(this, 1),
          items,
          android.R.drawable.ic_input_add,
          this.activity.getString(R.string.opds_add),
          new OpdsNavigationTask(this, 2),
          null,
          new EntryBinder(this)));
  }
}
