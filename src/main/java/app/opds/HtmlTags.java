/*
 * Joins of three strings, used to wrap converted markup in an opening and a closing tag.
 */
package app.opds;

public final class HtmlTags {
    private HtmlTags() {}

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    // Turns a 1-based state number into the 0-based index the switch statements use.
    public static int ordinal(int value) {
        return value - 1;
    }
}
