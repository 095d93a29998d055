/*
 * Hyphenates words with TeX hyphenation patterns (Liang's algorithm), read from a file holding a
 * \patterns{...} list and an optional \hyphenation{...} list of exceptions, such as
 * assets/hyphenation/hyph-ru.tex. Breaks are marked with soft hyphens (U+00AD), keeping at least
 * two letters on each side.
 */
package context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public final class Hyphenator {
    public final HashMap<String, int[]> patterns = new HashMap<>();
    // Exception words without hyphens, mapped to the word as written with its hyphens.
    public final HashMap<String, String> exceptions = new HashMap<>();
    public int maxPatternLength;

    public Hyphenator(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String block = "";
        for (String line; (line = reader.readLine()) != null; ) {
            int comment = line.indexOf('%');
            if (comment >= 0) line = line.substring(0, comment);
            for (String token : line.trim().split("\\s+")) {
                if (token.startsWith("\\patterns{")) { block = "patterns"; token = token.substring(10); }
                else if (token.startsWith("\\hyphenation{")) { block = "hyphenation"; token = token.substring(13); }
                if (token.endsWith("}")) { addEntry(block, token.substring(0, token.length() - 1)); block = ""; }
                else addEntry(block, token);
            }
        }
        if (patterns.isEmpty()) throw new IOException("No hyphenation patterns found.");
    }

    private void addEntry(String block, String token) {
        if (token.isEmpty()) return;
        if (block.equals("hyphenation")) {
            exceptions.put(token.replace("-", "").toLowerCase(Locale.ROOT), token.toLowerCase(Locale.ROOT));
        } else if (block.equals("patterns")) {
            // "а1б" gives letters "аб" and values {0, 1, 0}: a digit is the value of the gap before
            // the letter that follows it.
            StringBuilder letters = new StringBuilder();
            int[] values = new int[token.length() + 1];
            for (int i = 0; i < token.length(); i++) {
                char c = token.charAt(i);
                if (c >= '0' && c <= '9') values[letters.length()] = c - '0';
                else letters.append(c);
            }
            int[] gaps = new int[letters.length() + 1];
            System.arraycopy(values, 0, gaps, 0, gaps.length);
            patterns.put(letters.toString(), gaps);
            maxPatternLength = Math.max(maxPatternLength, letters.length());
        }
    }

    // Returns the word with soft hyphens at every allowed break.
    public String hyphenate(String word) {
        if (word.length() < 4) return word;
        String lower = word.toLowerCase(Locale.ROOT);
        boolean[] breaks = new boolean[word.length()];
        String exception = exceptions.get(lower);
        if (exception != null) {
            for (int i = 0, letter = 0; i < exception.length(); i++) {
                if (exception.charAt(i) == '-') breaks[letter] = true;
                else letter++;
            }
        } else {
            String text = "." + lower + ".";
            int[] points = new int[text.length() + 1];
            for (int i = 0; i < text.length(); i++) {
                for (int j = i + 1; j <= Math.min(text.length(), i + maxPatternLength); j++) {
                    int[] gaps = patterns.get(text.substring(i, j));
                    if (gaps == null) continue;
                    for (int k = 0; k < gaps.length; k++) points[i + k] = Math.max(points[i + k], gaps[k]);
                }
            }
            // points[m + 1] is the gap before letter m of the word (the text starts with a dot).
            for (int m = 1; m < word.length(); m++) breaks[m] = points[m + 1] % 2 == 1;
        }
        StringBuilder out = new StringBuilder(word.length() + 8);
        for (int m = 0; m < word.length(); m++) {
            if (m >= 2 && word.length() - m >= 2 && breaks[m]) out.append('\u00AD');
            out.append(word.charAt(m));
        }
        return out.toString();
    }
}
