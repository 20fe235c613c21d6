package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines from a Reader.
 */
public final class LineReader {
    private final Reader in;

    public LineReader(Reader in) {
        this.in = in;
    }

    /** Returns the next line without CR/LF, or null at the end */
    public final String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        // Null only when the stream is exhausted before any character. An empty line yields "",
        // and a final line without LF is still returned.
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            // Every CR is dropped, not only one just before LF.
            if (c != '\r') {
                sb.append((char) c);
            }
            c = in.read();
        }
        return sb.toString();
    }
}
