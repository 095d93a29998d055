/*
 * Immutable bookmark or reading position; positions sort by page, then by offset.
 */
package app.reader;

/** Page plus relative scroll offset (0..1) within that page. */
public final class ScrollPosition implements Comparable {
    public final int page;
    public final float scrollOffset;
    public final boolean continuous;

    public ScrollPosition(int page, float offset, boolean continuous) {
        // Rejects a negative page, and any offset that is NaN, infinite or outside 0..1, so stored
        // offsets are always usable fractions.
        if (page < 0 || Float.isInfinite(offset) ||
                Float.isNaN(offset) || offset < 0 || offset > 1)
            throw new IllegalArgumentException();
        this.page = page;
        scrollOffset = offset;
        this.continuous = continuous;
    }

    @Override public int compareTo(Object other) {
        ScrollPosition value = (ScrollPosition) other;
        int result;
        // The continuous flag does not affect order: (2, 0.9) sorts before (3, 0.1), and (2, 0.3)
        // before (2, 0.5).
        return (result = Integer.compare(page, value.page)) != 0
                ? result : Float.compare(scrollOffset, value.scrollOffset);
    }
}
