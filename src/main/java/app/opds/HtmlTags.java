/*
 * Index helper for the state switches of the converted markup code.
 */
package app.opds;

public final class HtmlTags {
    private HtmlTags() {}

    // Turns a 1-based state number into the 0-based index the switch statements use.
    public static int ordinal(int value) {
        return value - 1;
    }
}
