/*
 * Part of the gateway stand-in (stubs/): a small replacement for the messenger's gateway server, which cannot be had.
 * Table: rows of text fields kept in a tab-separated file of the stand-in's, so its state outlasts a restart.
 * Lines starting with '#' are comments; in a field, '\' is written "\\", a tab "\t", line breaks "\n" and "\r".
 */
package gateway;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Table {
    private final File file;
    private final String header;
    private final List<String[]> rows = new ArrayList<>();

    /** Loads the file if it exists; header is the comment written at the top of a new file. */
    Table(File file, String header) {
        this.file = file;
        this.header = header;
        for (String line : lines(file)) {
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) {
                f[i] = unescape(f[i]);
            }
            rows.add(f);
        }
    }

    /** The non-comment, non-blank lines of a text file; none if it does not exist. */
    static List<String> lines(File file) {
        List<String> l = new ArrayList<>();
        if (!file.isFile()) {
            return l;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            for (String s = r.readLine(); s != null; s = r.readLine()) {
                if (!s.startsWith("#") && s.trim().length() > 0) {
                    l.add(s);
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException("cannot read " + file, ex);
        }
        return l;
    }

    /** The rows whose field col equals value (all rows for col -1), in file order. */
    synchronized List<String[]> find(int col, String value) {
        List<String[]> l = new ArrayList<>();
        for (String[] r : rows) {
            if (col < 0 || (col < r.length && r[col].equals(value))) {
                l.add(r);
            }
        }
        return l;
    }

    /** The first row whose fields start with the given key fields, or null. */
    synchronized String[] get(String... key) {
        for (String[] r : rows) {
            if (starts(r, key)) {
                return r;
            }
        }
        return null;
    }

    /** Appends a row. */
    synchronized void add(String... row) {
        rows.add(row);
        write(true, row);
    }

    /** Replaces the rows that start with the first keyLength fields of row (or adds it). */
    synchronized void put(int keyLength, String... row) {
        remove(java.util.Arrays.copyOf(row, keyLength));
        add(row);
    }

    /** Removes the rows whose fields start with the given key fields; true if any was removed. */
    synchronized boolean remove(String... key) {
        boolean removed = rows.removeIf(r -> starts(r, key));
        if (removed) {
            write(false, null);
        }
        return removed;
    }

    private static boolean starts(String[] r, String[] key) {
        if (r.length < key.length) {
            return false;
        }
        for (int i = 0; i < key.length; i++) {
            if (!r[i].equals(key[i])) {
                return false;
            }
        }
        return true;
    }

    /** Appends one row, or rewrites the whole file when row is null. */
    private void write(boolean append, String[] row) {
        boolean fresh = !file.isFile() || !append;
        file.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            if (fresh) {
                w.write("# " + header + "\n");
            }
            for (String[] r : row == null ? rows : java.util.Collections.singletonList(row)) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < r.length; i++) {
                    s.append(i == 0 ? "" : "\t").append(escape(r[i]));
                }
                w.write(s.append('\n').toString());
            }
        } catch (IOException ex) {
            throw new IllegalStateException("cannot write " + file, ex);
        }
    }

    private static String escape(String s) {
        return (s == null ? "" : s).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")
            .replace("\r", "\\r");
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            b.append(c);
        }
        return b.toString();
    }
}
