/*
 * Part of the gateway stand-in (stubs/): a small replacement for the messenger's gateway server, which cannot be had.
 * GEcho, route 53: providers, categories, feeds and their echoes come from <data>/gecho.txt; the users' subscribed
 * feeds live in <state>/subscriptions.txt. 37 login -> 38 (73 time: now, or the newest echo sent if later; the client
 * sends it back at its next login) and 23 with the echoes newer than the sent time; 40 -> 35
 * with the user's subscription flags; 29 subscribe (a required code is checked) -> 30 and the new feeds' echoes as 23,
 * or 39 when refused; 31 unsubscribe (34 provider / 36 category / 41 feed); 24 -> 20 with the full echo.
 */
package gateway;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.Element;

final class GEcho {
    /** A provider (P), category (C), feed (F) or echo (E) of the data file; an echo's name is its title. */
    private static final class Item {
        char kind;
        String id;
        String name;
        String code;
        long time;
        String link;
        String text;
        Item parent;
        final List<Item> kids = new ArrayList<>();
    }

    private final Gateway g;
    private final List<Item> all = new ArrayList<>();
    private final Table subs;

    GEcho(Gateway g) {
        this.g = g;
        subs = new Table(new File(g.state, "subscriptions.txt"), "GEcho subscriptions of the gateway stand-in: user, feed id");
        Item[] last = new Item[4];
        for (String line : Table.lines(new File(g.data, "gecho.txt"))) {
            String[] f = line.split("\\|", -1);
            Item i = new Item();
            i.kind = f[0].charAt(0);
            i.id = f[1];
            int level = "PCFE".indexOf(i.kind);
            if (i.kind == 'E') {
                i.time = Long.parseLong(f[2]);
                i.link = f[3];
                i.name = f[4];
                i.text = f[5];
            } else {
                i.name = f[2];
                i.code = f.length > 3 && !f[3].equals("-") ? f[3] : null;
            }
            if (level > 0) {
                i.parent = last[level - 1];
                i.parent.kids.add(i);
            }
            last[level] = i;
            all.add(i);
        }
    }

    void handle(Client c, Element root) {
        String user = c.gip;
        switch (root.getType()) {
            case 37: {
                long since = parse(Wire.str(root, 71));
                // the echoes a subscription pushed since the last login (29) are not sent again at the next login
                long newest = Math.max(since, System.currentTimeMillis());
                List<Item> echoes = new ArrayList<>();
                for (Item e : echoes(user, null)) {
                    if (e.time > since) {
                        echoes.add(e);
                        newest = Math.max(newest, e.time);
                    }
                }
                c.send(53, Wire.put(Wire.doc(38), 73, String.valueOf(newest)));
                push(c, echoes);
                break;
            }
            case 40: {
                Element r = Wire.doc(35);
                for (Item p : all) {
                    if (p.kind == 'P') {
                        Wire.attach(r, provider(user, p));
                    }
                }
                c.send(53, r);
                break;
            }
            case 29: {
                Element s = Wire.first(root);
                Item i = s == null ? null : find(s.getType() == 34 ? 'P' : 'C', Wire.str(s, 66));
                if (i == null || (i.code != null && !i.code.equals(Wire.str(s, 72)))) {
                    g.log(user + ": GEcho subscription refused: " + root);
                    c.send(53, Wire.put(Wire.doc(39), 66, s == null ? null : Wire.str(s, 66)));
                    break;
                }
                List<Item> fresh = new ArrayList<>();
                for (Item f : feeds(i)) {
                    if (subs.get(user, f.id) == null) {
                        subs.add(user, f.id);
                        fresh.add(f);
                    }
                }
                c.send(53, Wire.put(Wire.doc(30), 66, i.id));
                push(c, echoes(user, fresh));
                break;
            }
            case 31: {
                Element s = Wire.first(root);
                int t = s == null ? 0 : s.getType();
                Item i = find(t == 34 ? 'P' : t == 36 ? 'C' : 'F', Wire.str(s, t == 34 ? 65 : t == 36 ? 66 : 81));
                for (Item f : i == null ? new ArrayList<Item>() : feeds(i)) {
                    subs.remove(user, f.id);
                }
                break;
            }
            case 24: {
                Item e = find('E', Wire.str(root, 83));
                if (e != null) {
                    c.send(53, echo(Wire.doc(20), e));
                } else {
                    g.log(user + ": GEcho, no echo " + Wire.str(root, 83));
                }
                break;
            }
            default:
                g.log(user + ": GEcho, unknown " + root);
        }
    }

    /** 23 with the given echoes, if any. */
    private void push(Client c, List<Item> echoes) {
        if (!echoes.isEmpty()) {
            Element r = Wire.doc(23);
            for (Item e : echoes) {
                echo(Wire.child(r, 20), e);
            }
            c.send(53, r);
        }
    }

    /** 20: 40 title, 41 text, 44 source (the feed), 50 link, 51 time, 83 id, 220 state (2 = new). */
    private static Element echo(Element r, Item e) {
        Wire.put(Wire.put(Wire.put(r, 40, e.name), 41, e.text), 44, e.parent.name);
        Wire.put(Wire.put(r, 50, e.link), 51, e.time);
        return Wire.put(Wire.put(r, 83, Integer.parseInt(e.id)), 220, 2);
    }

    /** 34 provider {65 id, 44 name, 66 first category, 76 needs code, 82 subscribed; 36 {45, 76, 66, 82; 41 {81, 80, 82}}}. */
    private Element provider(String user, Item p) {
        Element e = Wire.put(Wire.put(Wire.doc(34), 65, p.id), 44, p.name);
        Wire.put(Wire.put(e, 66, p.kids.isEmpty() ? null : p.kids.get(0).id), 76, p.code != null ? 1 : 0);
        Wire.put(e, 82, subscribed(user, p));
        for (Item cat : p.kids) {
            Element ce = Wire.put(Wire.put(Wire.child(e, 36), 45, cat.name), 66, cat.id);
            Wire.put(Wire.put(ce, 76, cat.code != null ? 1 : 0), 82, subscribed(user, cat));
            for (Item f : cat.kids) {
                Wire.put(Wire.put(Wire.put(Wire.child(ce, 41), 81, f.id), 80, f.name), 82, subscribed(user, f));
            }
        }
        return e;
    }

    /** 1 if the user has any feed under the item, else 0. */
    private int subscribed(String user, Item i) {
        for (Item f : feeds(i)) {
            if (subs.get(user, f.id) != null) {
                return 1;
            }
        }
        return 0;
    }

    /** The feeds under (or being) the item. */
    private static List<Item> feeds(Item i) {
        List<Item> l = new ArrayList<>();
        if (i.kind == 'F') {
            l.add(i);
        } else if (i.kind != 'E') {
            for (Item k : i.kids) {
                l.addAll(feeds(k));
            }
        }
        return l;
    }

    /** The echoes of the given feeds (null: all the user's subscribed feeds). */
    private List<Item> echoes(String user, List<Item> feeds) {
        List<Item> l = new ArrayList<>();
        for (Item f : all) {
            if (f.kind == 'F' && (feeds == null ? subs.get(user, f.id) != null : feeds.contains(f))) {
                l.addAll(f.kids);
            }
        }
        return l;
    }

    private Item find(char kind, String id) {
        for (Item i : all) {
            if (i.kind == kind && i.id.equals(id)) {
                return i;
            }
        }
        return null;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException ex) {
            return 0;
        }
    }
}
