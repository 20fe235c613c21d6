/*
 * hasMoreTokens skips delimiters and caches the next token's start in tokenEnd. The nextToken call
 * that follows reuses that start instead of skipping again. countTokens counts from the current
 * position without moving it. Through Enumeration, the same tokens can be read with
 * hasMoreElements and nextElement.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Splits a string into tokens separated by any of the given delimiter
 * characters.
 */
final public class Tokenizer implements Enumeration {

    private int position = 0;

    private int tokenEnd = -1;

    private int length;

    private String text;

    private String delimiters;

    private boolean returnDelims;

    private boolean peeked = false;

    /**
     * The highest delimiter character; any character above it is known not to be a delimiter
     * without searching the delimiter string.
     */
    private char maxDelim;

    private void computeMaxDelim() {
        if (delimiters == null) {
            maxDelim = 0;
            return;
        }

        char m = 0;
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            if (m < c) {
                m = c;
            }
        }
        maxDelim = m;
    }

    private Tokenizer(String str, String delim, boolean returnDelims) {
        this.text = str;
        this.length = str.length();
        this.delimiters = delim;
        this.returnDelims = returnDelims;
        computeMaxDelim();
    }

    public Tokenizer(String str, String delim) {
        this(str, delim, false);
    }

    /**
     * Returns the first index at or after startPos that is not a delimiter, or length if only
     * delimiters remain; null delimiters throw NullPointerException.
     */
    private int skipDelims(int startPos) {
        if (delimiters == null) {
            throw new NullPointerException();
        }

        int position = startPos;
        while (!returnDelims && position < length) {
            char c = text.charAt(position);
            if ((c > maxDelim) || (delimiters.indexOf(c) < 0)) {
                break;
            }
            position++;
        }
        return position;
    }

    private int findTokenEnd(int startPos) {
        int position = startPos;

        while (position < length) {
            char c = text.charAt(position);
            if ((c <= maxDelim) && (delimiters.indexOf(c) >= 0)) {
                break;
            }
            position++;
        }

        // When delimiters are returned as tokens, a delimiter at the start forms a one-character
        // token.
        if (returnDelims && (startPos == position)) {
            char c = text.charAt(position);

            if ((c <= maxDelim) && (delimiters.indexOf(c) >= 0)) {
                position++;
            }
        }

        return position;
    }

    public final boolean hasMoreTokens() {
        tokenEnd = skipDelims(position);
        if (tokenEnd < length) {
            return true;
        }
        return false;
    }

    public final String nextToken() {
        // Uses the start found by a preceding hasMoreTokens; without one, tokenEnd is -1 and
        // delimiters are skipped here.
        position = ((tokenEnd >= 0) && !peeked) ? tokenEnd : skipDelims(position);

        peeked = false;
        tokenEnd = -1;

        // Example: the text "a,," with delimiter "," has no token after "a", so a second call
        // throws.
        if (position >= length) {
            throw new NoSuchElementException();
        }

        int start = position;
        position = findTokenEnd(position);
        return text.substring(start, position);
    }

    public final boolean hasMoreElements() {
        return hasMoreTokens();
    }

    public final Object nextElement() {
        return nextToken();
    }

    /**
     * Works on a local position, so counting does not consume tokens: "a,,b" with "," gives 2.
     */
    public final int countTokens() {
        int count = 0;
        int curpos = position;
        while (curpos < length) {
            int start = skipDelims(curpos);
            if (start >= length) {
                break;
            }
            curpos = findTokenEnd(start);
            count++;
        }
        return count;
    }
}
