/*
 * Turns a PdfPageView into a per-page height lookup; every mode value returns pageHeight for the
 * index, so mode never changes the result.
 */
package app.reader;

public final class Measurer {
    public final int mode;
    public final PdfPageView source;

    public Measurer(PdfPageView source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    public final float measure(int pageIndex) {
        switch (this.mode) {
            case 0: {
                return this.source.pageHeight(pageIndex);
            }
        }
        return this.source.pageHeight(pageIndex);
    }
}
