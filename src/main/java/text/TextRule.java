/*
 * Declares how two word ranges compare and exposes a count plus first and last characters.
 */
package text;

/* Unused copy of commonmark's DelimiterProcessor; not compiled.

import words.WordRange;

public interface TextRule {
    public int compareTokens(final WordRange source, final WordRange wordRange);

    public int count();

    public char firstChar();

    public char lastChar();

}
*/
