/*
 * One titled part of a converted book: the reader shows html as one section and lists title in
 * its table of contents.
 */
package app.reader;

public final class BookSection {
    public final String title;
    public final String html;

    public BookSection(String title, String html) {
        this.title = title;
        this.html = html;
    }
}
