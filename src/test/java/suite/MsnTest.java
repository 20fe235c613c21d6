package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import gateway.Peer;

/** M1-M8: MSN on the messenger as the suite starts it on the emulator's phone, Bob (a Peer) the second user. */
public class MsnTest {
    static final String ANNA = "anna@example.com", BOB = "bob@example.com";
    /** The stand-in's log lines ("[gateway] ..."): what it was sent. */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    static {
        System.setOut(new PrintStream(System.out, true) {
            public void println(String s) {
                if (s != null && s.startsWith("[gateway]")) {
                    LOG.add(s);
                }
                super.println(s);
            }
        });
    }

    static long logged(String part) {
        return LOG.stream().filter(l -> l.contains(part)).count();
    }

    static void awaitLog(String part, long times) {
        Phone.await("the stand-in's \"" + part + "\"", () -> logged(part) >= times);
    }

    static String state(Messenger m, String file) throws Exception {
        File f = new File(m.gateway.getState(), file);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Anna signs up and adds Bob (Contacts > Add contact); back on her contact list, which shows him. */
    static Phone friends(Messenger m, Peer bob) {
        Phone anna = signedIn(m.signUp(ANNA, "secret"));
        contacts(anna, "Add contact");
        anna.awaitText("Contact e-mail");
        anna.type("Contact e-mail", bob.address);
        anna.press("OK");
        bob.await(69, 98);
        Phone.await("Contacts again", () -> anna.text().startsWith("Contacts"));
        anna.press("Back");
        Phone.await("Bob on the list", () -> anna.text().startsWith("Messenger") && anna.text().contains("\nBob"));
        return anna;
    }

    /** Waits for the MSN sign-in the contact list's ticker shows to end. */
    static Phone signedIn(Phone p) {
        Phone.await("the MSN sign-in", () -> p.text().startsWith("Messenger") && !p.text().contains("Signing in"));
        return p;
    }

    /** Contacts > the entry. */
    static void contacts(Phone p, String entry) {
        p.press("Contacts");
        p.awaitText(entry);
        p.choose(entry);
    }

    static void openChat(Phone anna) {
        anna.choose("Bob");
        Phone.await("the chat", () -> anna.commands().contains("Write"));
    }

    static void exit(Phone p) {
        p.press("Exit");
        Phone.await("the exit", () -> {
            if (!p.destroyed && p.commands().contains("Yes")) {
                p.press("Yes");
            }
            return p.destroyed;
        });
    }

    /** What Bob sends to Anna: type 92 with text, or 90 / 91 / 89 without. */
    static unnamed.Element toAnna(int type, String text) {
        unnamed.Element e = Peer.put(Peer.doc(type), 77, ANNA);
        return text == null ? e : Peer.put(e, 93, text);
    }

    @Test
    public void m1SignInShowsTheContactListWithIconsAndReusesTheCachedList() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            Phone anna = friends(m, bob);
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) anna.current();
            int i = 0;
            while (!list.getString(i).equals("Bob")) {
                i++;
            }
            ClassLoader cl = anna.midlet().getClass().getClassLoader();
            Object cf = cl.loadClass("unnamed.Config").getMethod("getInstance").invoke(null);
            Object v = cf.getClass().getMethod("getValue", String.class).invoke(cf, "on_line");
            Object sc = cl.loadClass("unnamed.SmileyCache").getMethod("getInstance").invoke(null);
            System.out.println("DEBUG on_line=" + v + " img=" + sc.getClass().getMethod("getImage", String.class).invoke(sc, v) + " path " + cf.getClass().getMethod("getValue", String.class).invoke(cf, "image_path") + " res " + cl.getResource("media/images/icon.png"));
            assertNotNull("status icon", list.getImage(i));
            assertEquals(0, logged("MSN sign-in anna@example.com with list"));
            exit(anna);
            Phone again = m.start(anna.records());
            awaitLog("MSN sign-in anna@example.com with list", 1);
            Phone.await("Bob on the list", () -> again.text().contains("\nBob"));
        }
    }
}
