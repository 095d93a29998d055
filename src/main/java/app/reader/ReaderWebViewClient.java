/*
 * Connects the reader WebView to MainActivity state. After the reader page loads it runs any
 * deferred find query and notifies the activity. Every resource request is answered from the
 * active book's temporary storage or with an empty body, and all navigation is blocked.
 */
package app.reader;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import kz.sellevex.pdf.MainActivity;

public final class ReaderWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public ReaderWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPageFinished(WebView _webView, String url) {
        MainActivity current = this.activity;
        // Loads after the reader closed, without a document or book file, or for any URL other
        // than the current reader page are ignored.
        if (current.destroyed || current.book == null || current.currentFile == null || !url.equals(current.readerPageUrl)) {
            return;
        }
        if (!current.pendingFindQuery.isEmpty()) {
            MainActivity host = this.activity;
            String query = host.pendingFindQuery;
            // The query is cleared before the script call so it runs only once.
            host.pendingFindQuery = "";
            host.findPending = false;
            WebView view = host.webView;
            int matchIndex = host.pendingFindIndex;
            // quote embeds the query as a script string argument, and matchIndex selects
            // which match to show.
            view.evaluateJavascript("window.readerFind(" + app.messages.DialogMessages.quote(query) + "," + matchIndex + ")", null);
        } else {
            this.activity.findPending = false;
        }
        this.activity.onReaderPageLoaded();
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView _webView, WebResourceRequest webResourceRequest) {
        ReaderWebView readerView = this.activity.webView;
        String url = webResourceRequest.getUrl().toString();
        DocumentReader book = readerView.book;
        if (book != null) {
            BookTempStorage bookTempStorage = book.source;
            if (bookTempStorage != null) {
                try {
                    String mimeType;
                    // The storage object is the lock for its entries map; the entry's mimeType field
                    // supplies the MIME type, or null when no entry exists.
                    synchronized (bookTempStorage) {
                        CacheEntry cacheEntry = bookTempStorage.entries.get(url);
                        mimeType = cacheEntry == null ? null : cacheEntry.mimeType;
                    }
                    FileInputStream stream = book.source.openImage(url);
                    if (stream != null) {
                        return new WebResourceResponse(mimeType, null, stream);
                    }
                } catch (IOException e) {
                }
            }
        }
        // Unknown URLs and failed opens get an empty text response rather than being loaded by the
        // WebView itself.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView _webView, WebResourceRequest _request) {
        // Returning true cancels every navigation, including link clicks.
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView _webView, String _url) {
        return true;
    }
}
