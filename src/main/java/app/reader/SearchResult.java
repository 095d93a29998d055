/*
 * One match of a page-text search: page index, match start and end within the snippet, and the
 * snippet of normalized page text shown in the result list.
 */
package app.reader;

public final class SearchResult {
    public final int page;
    public final int start;
    public final int end;
    public final String text;

    public SearchResult(int page, int start, int end, String text) {
        this.page = page;
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
