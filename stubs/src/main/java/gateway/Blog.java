/*
 * Part of the gateway stand-in (stubs/): a small replacement for the messenger's gateway server, which cannot be had.
 * Blog, route 71: 39 stores a user's entry (37 owner, 36 text, 35 time); 31 (37 owner, 38 count, 35 before, -1 =
 * newest) answers 32 with that owner's entries older than the given time, newest first, at most the count (10).
 * Entries live in <state>/blog.txt.
 */
package gateway;

import java.io.File;
import java.util.List;

import unnamed.Element;

final class Blog {
    private final Gateway g;
    private final Table entries;

    Blog(Gateway g) {
        this.g = g;
        entries = new Table(new File(g.state, "blog.txt"), "Blog entries of the gateway stand-in: owner, time (ms), text");
    }

    void handle(Client c, Element root) {
        String owner = Wire.str(root, 37);
        if (root.getType() == 39 && owner != null) {
            entries.add(owner, String.valueOf(Wire.lng(root, 35, System.currentTimeMillis())), Wire.str(root, 36));
        } else if (root.getType() == 31 && owner != null) {
            long before = Wire.lng(root, 35, -1);
            int count = Math.min(Wire.num(root, 38, 10), 10);
            List<String[]> l = entries.find(0, owner);
            l.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
            Element r = Wire.put(Wire.doc(32), 37, owner);
            for (String[] e : l) {
                long t = Long.parseLong(e[1]);
                if (count > 0 && (before == -1 || t < before)) {
                    Wire.put(Wire.put(Wire.child(r, 34), 36, e[2]), 35, t);
                    count--;
                }
            }
            c.send(71, r);
        } else {
            g.log(c + ": blog, unknown " + root);
        }
    }
}
