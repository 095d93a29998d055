/*
 * Builds a list of strings from a source's indexed entries, placing each value at its own index,
 * and holds a class-wide copy of the shared default name array.
 */
package app.lookup;

public final class LabelTable {
    public static final java.lang.String[] names;

    static {
        // The array is cloned once at class load, so later writes to the shared array are not seen
        // here.
        names = org.apache.poi.ss.usermodel.BuiltinFormats.getAll()
            .clone();
    }

    public final java.util.Vector<String> values;

    public LabelTable(final org.apache.poi.hssf.model.InternalWorkbook schema) {
        this.values = new java.util.Vector<String>();

        {
            final java.util.List<org.apache.poi.hssf.record.FormatRecord> values;

            values = schema.getFormats();

            for (final org.apache.poi.hssf.record.FormatRecord value : values) {
                final java.util.Vector<String> valueList;

                valueList = this.values;

                final int valueIndex;

                valueIndex = value.getIndexCode();

                // Grow the list so the entry's index is addressable
                if (valueList.size() <= valueIndex) {
                    final int valueSize;

                    // Index 5 on an empty list sets the size to 6, leaving indices 0 to 4 null.
                    valueSize = valueIndex + 1;

                    valueList.setSize(valueSize);
                }

                // A later entry with the same index overwrites an earlier one.
                valueList.set(
                    value.getIndexCode(),
                    value.getFormatString()
                );
            }
        }
    }
}
