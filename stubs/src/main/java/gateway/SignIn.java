/*
 * Part of the gateway stand-in (stubs/): a small replacement for the messenger's gateway server, which cannot be had.
 * SignIn, route 90: 1206 sign-in -> 1210, 1216 account check -> 1218, 1236 licence key -> 1238 (always refused,
 * 1220 = 14: this stand-in makes no key that passes), 1226 mail entry stored. Known accounts live in
 * <state>/accounts.txt; the addresses listed in <data>/expired.txt get -5 with their text.
 */
package gateway;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.Element;

final class SignIn {
    /** Days from an account's creation to the trial expiry sent as 1233 (shown by trial builds only). */
    private static final long TRIAL_DAYS = 30;
    private final Gateway g;
    private final Table accounts;
    private final Table mail;

    SignIn(Gateway g) {
        this.g = g;
        accounts = new Table(new File(g.state, "accounts.txt"), "Known accounts of the gateway stand-in: "
            + "type (gip/msn), address, password as sent (AES bytes in hex), created (ms)");
        mail = new Table(new File(g.state, "mail.txt"), "Mail entries (90/1226) sent to the gateway stand-in: "
            + "gateway user, account type, address, locale");
    }

    void handle(Client c, Element root) {
        switch (root.getType()) {
            case 1206:
                signIn(c, root);
                break;
            case 1216: {
                Element a = Wire.first(root);
                String type = Wire.str(a, 1217);
                String user = Wire.str(a, 1205);
                int result = expired(user) != null ? 17 : check(type, user, Wire.hex(a, 1204));
                g.log(c + ": account check " + type + " " + user + " -> " + result);
                c.send(90, Wire.put(Wire.put(Wire.doc(1218), 1220, result), 1217, type));
                break;
            }
            case 1236:
                g.log(c + ": licence key " + Wire.str(root, 1237) + " for " + Wire.str(root, 1205) + " refused");
                c.send(90, Wire.put(Wire.doc(1238), 1220, 14));
                break;
            case 1226:
                if (c.gip != null) {
                    mail.put(1, c.gip, Wire.str(root, 1224), Wire.str(root, 1225), Wire.str(root, 1215));
                }
                break;
            default:
                g.log(c + ": route 90, unknown " + root);
        }
    }

    private void signIn(Client c, Element root) {
        String user = Wire.str(root, 1205);
        Element r = Wire.doc(1210);
        String text = expired(user);
        int code = text != null ? -5 : check("gip", user, Wire.hex(root, 1204));
        g.log(c + ": sign-in " + user + (root.getAttribute((short) 1213) != null ? " (new account)" : "") + " -> "
            + code);
        if (code != 1) {
            c.send(90, Wire.put(Wire.put(r, 1207, code), 1234, text));
            return;
        }
        for (Client other : g.clients) {
            if (other != c && user.equals(other.gip)) {
                g.log(other + ": signed in elsewhere, forced sign-out");
                other.signOut();
            }
        }
        c.gip = user;
        Wire.put(r, 1207, 1);
        // service sign-ins carried in the sign-in: 1202{1201 route; request} -> 1211{1201 route; first answer}
        List<Object[]> later = new ArrayList<>();
        for (Element s : Wire.kids(root, 1202)) {
            int route = Wire.num(s, 1201, -1);
            Element request = Wire.first(s);
            List<Element> answers = new ArrayList<>();
            c.capture = answers;
            c.captureRoute = route;
            try {
                g.handle(c, route, request);
            } finally {
                c.capture = null;
            }
            if (!answers.isEmpty()) {
                Wire.attach(Wire.put(Wire.child(r, 1211), 1201, route), answers.remove(0));
                for (Element a : answers) {
                    later.add(new Object[] {route, a});
                }
            }
        }
        if (mail.get(user) == null) {
            Wire.put(r, 1223, 1);
        }
        long created = Long.parseLong(accounts.get("gip", user)[3]);
        Wire.put(r, 1233, String.valueOf(created + TRIAL_DAYS * 86400000L));
        Wire.put(r, 1209, g.extras.updateLink(Wire.str(root, 1203)));
        c.send(90, r);
        for (Object[] a : later) {
            c.send((Integer) a[0], (Element) a[1]);
        }
    }

    /**
     * 1 for a well-formed address with a password: right, or not yet known (the account becomes known);
     * 10 for a known address with another password; 11 for a malformed address or no password.
     */
    int check(String type, String user, String password) {
        if (!Wire.address(user) || password == null) {
            return 11;
        }
        synchronized (accounts) {
            String[] a = accounts.get(type, user);
            if (a == null) {
                accounts.add(type, user, password, String.valueOf(System.currentTimeMillis()));
                return 1;
            }
            return a[2].equals(password) ? 1 : 10;
        }
    }

    /** The text of an address that <data>/expired.txt lists ("address text" lines), else null. */
    private String expired(String user) {
        for (String line : Table.lines(new File(g.data, "expired.txt"))) {
            String[] f = line.trim().split("\\s+", 2);
            if (f[0].equals(user)) {
                return f.length > 1 ? f[1] : "This account has expired.";
            }
        }
        return null;
    }
}
