/*
 * Part of the gateway stand-in (stubs/): a small replacement for the messenger's gateway server, which cannot be had.
 * Extras: route 37 gig (1975 -> 1977 with the item of <data>/gig.properties), route 30 update (31 -> 32: 81 when the
 * sent version is the latest of <data>/update.properties, else 82 with its link), route 51 profile (8901 stored in
 * <state>/profiles.txt) and route 29 tell-a-friend (30 stored in <state>/invitations.txt, each invitation logged).
 */
package gateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import unnamed.Element;

final class Extras {
    private final Gateway g;
    private final Table profiles;
    private final Table invitations;

    Extras(Gateway g) {
        this.g = g;
        profiles = new Table(new File(g.state, "profiles.txt"), "Profiles (51/8901) sent to the gateway stand-in: "
            + "gateway user, name, gender, birth year, status, nickname, language, country");
        invitations = new Table(new File(g.state, "invitations.txt"), "Tell-a-friend invitations (29/30) the "
            + "gateway stand-in would send: from address, from name, to address, alias, time (ms)");
    }

    void handle(Client c, int route, Element root) {
        int type = root.getType();
        if (route == 37 && type == 1975) {
            c.send(37, gig());
        } else if (route == 30 && type == 31) {
            String link = updateLink(Wire.str(root, 33));
            c.send(30, Wire.put(Wire.put(Wire.doc(32), 34, link == null ? 81 : 82), 35, link));
        } else if (route == 51 && type == 8901) {
            Element p = Wire.first(root);
            profiles.put(1, c.gip != null ? c.gip : "", Wire.str(root, 8902), numberText(p, 8906), numberText(p, 8907),
                Wire.str(p, 8908), Wire.str(p, 8909), Wire.str(p, 8916), Wire.str(p, 8917));
        } else if (route == 29 && type == 30) {
            String from = Wire.str(root, 31);
            String name = Wire.str(root, 32);
            for (Element b : Wire.kids(root, 33)) {
                invitations.add(from, name, Wire.str(b, 31), Wire.str(b, 32), String.valueOf(System.currentTimeMillis()));
                g.log("tell-a-friend: would invite " + Wire.str(b, 31) + " on behalf of " + name + " <" + from + ">");
            }
        } else {
            g.log(c + ": route " + route + ", unknown " + root);
        }
    }

    private static String numberText(Element e, int id) {
        return e == null || e.getAttribute((short) id) == null ? "" : String.valueOf(Wire.num(e, id, 0));
    }

    /** The update link when the version is not the latest, else null. */
    String updateLink(String version) {
        Properties u = load("update.properties");
        return version == null || version.equals(u.getProperty("version")) ? null : u.getProperty("link");
    }

    /** 1977: 1978 title, 1979 text, 1982 source, 1983 link, 1980/1984 images, 1985 direct (shown at once). */
    private Element gig() {
        Properties p = load("gig.properties");
        Element e = Wire.put(Wire.put(Wire.doc(1977), 1978, p.getProperty("title")), 1979, p.getProperty("text"));
        Wire.put(Wire.put(e, 1982, p.getProperty("source")), 1983, p.getProperty("link"));
        Wire.put(e, 1980, image(p.getProperty("image")));
        Wire.put(e, 1984, image(p.getProperty("image2")));
        return "yes".equals(p.getProperty("direct")) ? Wire.put(e, 1985, 1) : e;
    }

    private byte[] image(String name) {
        try {
            return name == null || name.isEmpty() ? null : Files.readAllBytes(new File(g.data, name).toPath());
        } catch (IOException ex) {
            g.log("gig image " + name + ": " + ex);
            return null;
        }
    }

    private Properties load(String name) {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(new File(g.data, name)), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException ex) {
            g.log(name + ": " + ex);
        }
        return p;
    }
}
