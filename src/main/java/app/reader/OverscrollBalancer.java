/*
 * Normalizes a scroll position kept as a page index plus an offset into that page after a scroll
 * delta. It uses Measurer heights to step back while the offset is negative and forward while the
 * offset exceeds the current page, then clamps the offset to the scrollable range.
 */
package app.reader;

public final class OverscrollBalancer {
    public int index;
    public float offset;

    public final void balance(float delta, int count, float availableH, Measurer measurer) {
        if (count <= 0 || availableH <= 0 || Float.isInfinite(delta) || Float.isNaN(delta)) {
            return;
        }
        this.offset = this.offset + delta;
        while (this.offset < 0 && this.index > 0) {
            float previous = measurer.measure(this.index - 1);
            if (previous <= 0) {
                break;
            }
            this.index--;
            this.offset = this.offset + previous;
        }
        float current = measurer.measure(this.index);
        while (current > 0 && this.offset >= current) {
            if (this.index >= count - 1 || !(measurer.measure(this.index + 1) > 0)) {
                break;
            }
            this.offset = this.offset - current;
            this.index++;
            current = measurer.measure(this.index);
        }
        if (this.offset < 0) {
            this.offset = 0;
        }
        float next = this.index < count - 1 ? measurer.measure(this.index + 1) : 0;
        // Example: a last page 1000 high in a 600 view allows at most 400; with a next page 800
        // high the limit is max(1000, 300) = 1000, the page boundary.
        float max = next > 0 ? Math.max(current, current + next - availableH) : Math.max(0, current - availableH);
        this.offset = Math.min(this.offset, max);
    }
}
