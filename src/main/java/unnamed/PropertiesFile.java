package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * key=value lines (UTF-8); blank lines and lines starting with # are
 * skipped. Each load adds to or overrides the values already loaded.
 */
public final class PropertiesFile {

    private final Hashtable values = new Hashtable();

    public final void load(InputStream is) throws IOException {
        LineReader reader = new LineReader(new InputStreamReader(is, "UTF-8"));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // A UTF-8 byte order mark is stripped from the start of any line, not only the
                // first.
                if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
                int eq = line.indexOf('=');
                if (line.trim().length() == 0 || line.trim().startsWith("#") || eq == -1) {
                    continue;
                }
                // Lines split at the first '=', so "a = b=c" gives key "a" and value "b=c". A
                // later duplicate key overrides the earlier one.
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } finally {
            // The stream is closed even when reading fails.
            is.close();
        }
    }

    /** Returns the value of the key, or null */
    public final String getValue(String key) {
        return (String) values.get(key);
    }

    public final Enumeration keys() {
        return values.keys();
    }
}
