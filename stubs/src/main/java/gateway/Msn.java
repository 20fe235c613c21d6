/*
 * Part of the gateway stand-in (stubs/): a small replacement for the messenger's gateway server, which cannot be had.
 * Msn, route 69: MSN between all the clients signed in to the stand-in. 70 sign-in -> 75 and 96 (contacts with their
 * live status); 89 presence -> 78 to everyone who has the user as a contact (never 89 back); 92 chat and 91 nudge to
 * the addressed user; 97 chat opened, 90 closed (noted); a 90 without an open chat is typing, passed to the addressed
 * user; 99 add (98 "added you" to the other user, 78 back); 101 remove;
 * 104 block (103 = 102) / unblock (105); 106 alias; 95 sign-out. 98 goes only to a user who has not the adder as a
 * contact, and again at each MSN sign-in for every adder the user has neither added nor blocked (MSN's reverse list).
 * Status: 36 online, 37 busy, 38 away, 39 offline, 40 blocked. Contact lists and blocks live in <state>/contacts.txt
 * and <state>/blocks.txt.
 */
package gateway;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Element;

final class Msn {
    private final Gateway g;
    private final Table contacts;
    private final Table blocks;
    /** Signed-in MSN addresses and their links. */
    private final Map<String, Client> online = new ConcurrentHashMap<>();
    /** False while the MSN network cannot be reached: sign-ins get 75 with 87 = 111. */
    volatile boolean reachable = true;

    Msn(Gateway g) {
        this.g = g;
        contacts = new Table(new File(g.state, "contacts.txt"), "MSN contact lists of the gateway stand-in: "
            + "owner, contact, alias");
        blocks = new Table(new File(g.state, "blocks.txt"), "MSN blocks of the gateway stand-in: owner, blocked");
    }

    void handle(Client c, Element root) {
        int type = root.getType();
        String me = c.msn;
        if (type == 70) {
            signIn(c, root);
            return;
        } else if (me == null) {
            g.log(c + ": MSN " + type + " before the MSN sign-in, dropped");
            return;
        }
        String who = Wire.str(root, 77);
        Client other = who == null ? null : online.get(who);
        switch (type) {
            case 95:
                signOut(c);
                break;
            case 89:
                c.mode = Wire.num(root, 85, c.mode);
                c.psm = root.getAttribute((short) 83) != null ? Wire.str(root, 83) : c.psm;
                c.name = root.getAttribute((short) 84) != null ? Wire.str(root, 84) : c.name;
                tellWatchers(me);
                break;
            case 92:
            case 91:
                if (other != null && !blocked(who, me)) {
                    Element m = Wire.put(Wire.doc(type), 77, me);
                    other.send(69, type == 92 ? Wire.put(m, 93, Wire.str(root, 93)) : m);
                } else {
                    g.log(me + ": " + (type == 92 ? "message" : "nudge") + " to " + who + " not delivered (offline or blocked)");
                }
                break;
            case 97:
                c.chats.add(who);
                g.log(me + ": chat with " + who + " opened");
                break;
            case 90:
                if (c.chats.remove(who)) {
                    g.log(me + ": chat with " + who + " closed");
                } else if (other != null && !blocked(who, me)) {
                    other.send(69, Wire.put(Wire.doc(90), 77, me));
                }
                break;
            case 99:
                if (Wire.address(who) && !who.equals(me)) {
                    if (contacts.get(me, who) == null) {
                        contacts.add(me, who, "");
                    }
                    if (other != null && !blocked(who, me) && contacts.get(who, me) == null) {
                        other.send(69, Wire.put(Wire.doc(98), 77, me));
                    }
                    c.send(69, contact(me, who));
                }
                break;
            case 101:
                contacts.remove(me, who);
                break;
            case 104:
                if (Wire.num(root, 103, 102) == 105) {
                    blocks.remove(me, who);
                } else if (!blocked(me, who)) {
                    blocks.add(me, who);
                }
                if (contacts.get(me, who) != null) {
                    c.send(69, contact(me, who));
                }
                if (other != null && contacts.get(who, me) != null) {
                    other.send(69, contact(who, me));
                }
                break;
            case 106:
                if (contacts.get(me, who) != null) {
                    contacts.put(2, me, who, Wire.str(root, 84));
                }
                break;
            default:
                g.log(me + ": MSN, unknown " + root);
        }
    }

    /** 70: checks the MSN account like the gateway's (a new address becomes known), answers 75 and 96. */
    private void signIn(Client c, Element root) {
        String me = Wire.str(root, 72);
        int code = reachable ? g.signIn.check("msn", me, Wire.hex(root, 73)) : 111;
        g.log(c + ": MSN sign-in " + me + (root.getAttribute((short) 76) != null ? " with list " + Wire.str(root, 76)
            : "") + " -> " + code);
        if (code != 1) {
            c.send(69, Wire.put(Wire.doc(75), 87, code));
            return;
        }
        if (c.msn != null && !c.msn.equals(me)) {
            signOut(c);
        }
        Client old = online.put(me, c);
        if (old != null && old != c) {
            old.msn = null;
            old.send(69, Wire.put(Wire.doc(74), 108, 109));
        }
        c.name = root.getAttribute((short) 84) != null ? Wire.str(root, 84) : me;
        c.mode = 36;
        c.msn = me;
        c.send(69, Wire.put(Wire.put(Wire.doc(75), 87, 88), 84, c.name));
        Element list = Wire.put(Wire.doc(96), 72, me);
        StringBuilder version = new StringBuilder();
        for (String[] r : contacts.find(0, me)) {
            Wire.attach(list, contact(me, r[1]));
            version.append(String.join(",", r)).append(blocked(me, r[1])).append(';');
        }
        c.send(69, Wire.put(list, 76, Integer.toHexString(version.toString().hashCode())));
        for (String[] r : contacts.find(1, me)) {
            if (contacts.get(me, r[0]) == null && !blocked(me, r[0])) {
                c.send(69, Wire.put(Wire.doc(98), 77, r[0]));
            }
        }
        tellWatchers(me);
    }

    /** Ends the link's MSN session (95 or a closed link); its watchers see it offline. */
    void signOut(Client c) {
        String me = c.msn;
        if (me != null) {
            online.remove(me, c);
            c.msn = null;
            c.chats.clear();
            tellWatchers(me);
        }
    }

    /** The MSN network ends the address's session: 74 with 108 = reason (110 sign in again, 111 unreachable). */
    void drop(String address, int reason) {
        Client c = online.get(address);
        if (c != null) {
            signOut(c);
            c.send(69, Wire.put(Wire.doc(74), 108, reason));
        }
    }

    /** 78 with the user's status to every signed-in client who has the user as a contact. */
    private void tellWatchers(String user) {
        for (Client w : online.values()) {
            String owner = w.msn;
            if (owner != null && !owner.equals(user) && contacts.get(owner, user) != null) {
                w.send(69, contact(owner, user));
            }
        }
    }

    /** 78: the contact as the owner sees it (the owner's alias; 40 if blocked; 39 unless signed in and visible). */
    private Element contact(String owner, String who) {
        Element e = Wire.put(Wire.doc(78), 77, who);
        String[] row = contacts.get(owner, who);
        Client w = online.get(who);
        boolean visible = w != null && !blocked(who, owner);
        String alias = row != null && row.length > 2 && row[2].length() > 0 ? row[2] : visible ? w.name : who;
        Wire.put(e, 84, alias);
        Wire.put(e, 83, visible ? w.psm : null);
        return Wire.put(e, 85, blocked(owner, who) ? 40 : visible ? w.mode : 39);
    }

    private boolean blocked(String owner, String who) {
        return blocks.get(owner, who) != null;
    }
}
