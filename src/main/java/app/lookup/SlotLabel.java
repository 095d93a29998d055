/*
 * Resolves a label for a slot reference by looking up the reference's index in a table built from
 * the source's entries, with a shared default name array as fallback. Each thread keeps its last
 * index, entries list and result, so repeated calls with the same index and equal entries skip
 * rebuilding the table. Equality and hashing ignore the source.
 */
package app.lookup;

import java.util.Objects;

public final class SlotLabel {
    public static final ThreadLocal<Short> lastSlot;
    public static final ThreadLocal<java.util.List<org.apache.poi.hssf.record.FormatRecord>> lastSource;
    public static final ThreadLocal<String> lastValue;

    static {


        lastSlot = ThreadLocal.withInitial(() -> Short.MIN_VALUE);

        lastSource = new ThreadLocal<>();
        lastValue = new ThreadLocal<String>();

        org.apache.poi.util.ThreadLocalUtil.registerCleaner(() -> { lastSlot.remove(); lastSource.remove(); lastValue.remove(); });
    }

    public final org.apache.poi.hssf.model.InternalWorkbook source;

    public final org.apache.poi.hssf.record.ExtendedFormatRecord ref;
    public final short slot;

    public SlotLabel(final short slot, final org.apache.poi.hssf.record.ExtendedFormatRecord ref, final org.apache.poi.hssf.usermodel.HSSFWorkbook ctx2) {
        // Only the source is kept from the context; getLabel reads its entries list.
        this.source = ctx2.getInternalWorkbook();
        this.slot = slot;
        this.ref = ref;
    }

    public final String getLabel() {
        final short index;

        index = this.ref.getFormatIndex();

        final ThreadLocal<String> lastValue_;

        lastValue_ = SlotLabel.lastValue;

        final String lastValue;

        lastValue = lastValue_.get();

        // Per-thread cache: reuse the last label if slot and source entries are unchanged
        if (lastValue != null) {
            // A cached null label never counts as a hit, so an unresolved index rebuilds the table
            // on every call.
            final Short lastSlot_;

            lastSlot_ = SlotLabel.lastSlot.get();

            if (lastSlot_
                .shortValue() == index) {
                final org.apache.poi.hssf.model.InternalWorkbook newSource;

                newSource = this.source;

                final ThreadLocal<java.util.List<org.apache.poi.hssf.record.FormatRecord>> lastSource_;

                lastSource_ = SlotLabel.lastSource;

                // The entries are compared element by element with the list stored on the last
                // miss.
                if (newSource.getFormats()
                    .equals(lastSource_.get())) {
                    return lastValue_.get();
                }
            }
        }

        // Index and entries are stored before the lookup, and the result after it, so the next
        // call can compare against all three.
        lastSource
            .set(
                this.source.getFormats()
            );

        lastSlot.set(index);

        String resultValue;
        String defaultValue;

        resultValue = null;

        final app.lookup.LabelTable labelTable;

        labelTable = new app.lookup.LabelTable(this.source);

        // An index of -1 yields a null label without touching either table.
        if (index != -1) {
            final java.util.Vector<String> values;

            values = labelTable.values;

            // Entries can leave gaps, so an in-range slot may still be null: entries at 0 and 3
            // give [a, null, null, d], and index 1 falls through to the default name.
            if (values.size() > index) {
                resultValue = values.get(index);
            }

            final java.lang.String[] names;

            names = app.lookup.LabelTable.names;

            if (names.length > index) {
                defaultValue = names[index];

                // A source value wins, and a default name fills in only when the source gave
                // nothing.
                if (defaultValue != null) {
                    if (resultValue == null) {
                        resultValue = defaultValue;
                    }
                }
            }
        }

        lastValue_.set(resultValue);

        return lastValue_.get();
    }

    @Override
    public final boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        } else if (object instanceof app.lookup.SlotLabel) {
            final app.lookup.SlotLabel other;

            other = (app.lookup.SlotLabel) object;

            final org.apache.poi.hssf.record.ExtendedFormatRecord ref;

            ref = this.ref;

            if (ref == null) {
                if (other.ref != null) {
                    return false;
                }
            } else if (!ref.equals(other.ref)) {
                return false;
            }

            if (this.slot == other.slot) {
                return true;
            } else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.ref,this.slot);
    }

}
