/*
 * One outline (table of contents) entry of a PDF: its title, nesting depth (0 at the top) and
 * zero-based page index.
 */
package app.reader;

public final class TocEntry {
    public final String title;
    public final int depth;
    public final int page;

    public TocEntry(String title, int depth, int page) {
        this.title = title;
        this.depth = depth;
        this.page = page;
    }
}
