/*
 * One link on a PDF page: its rectangle as fractions of the displayed page (top-down), and either
 * a zero-based page index (internal link, url null) or a URL.
 */
package app.reader;

public final class LinkTarget {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final int destination;
    public final String url;

    public LinkTarget(float left, float top, float right, float bottom, int destination, String url) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.destination = destination;
        this.url = url;
    }

    /** x and y are fractions of the displayed page. */
    public boolean contains(float x, float y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
