/*
 * Tests MSN on the running messenger with bob, a Peer, as the second user, and holds helpers that
 * other test classes share. A static block wraps System.out so that gateway lines fill LOG, and
 * logged and awaitLog count them; clearLog empties LOG before each test. The helpers signedIn,
 * friends, add, contacts, pick, title and exit move anna through the screens by polling her screen
 * text and commands. Bob sends documents built with toAnna or Peer.put and awaits the documents
 * anna's actions produce.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import gateway.Peer;

/** MSN on the messenger as the suite starts it on the emulator's phone, Bob (a Peer) the second user. */
public class MsnTest {
    static final String ANNA = "anna@example.com", BOB = "bob@example.com";
    /** The stand-in's log lines ("[gateway] ..."): what it was sent. */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    static {
        // Wraps the current System.out with autoflush; only println(String) is filtered, so lines
        // printed through other overloads are not collected.
        System.setOut(new PrintStream(System.out, true) {
            public void println(String s) {
                // Only lines starting with [gateway] are kept, and every line is still printed.
                if (s != null && s.startsWith("[gateway]")) {
                    LOG.add(s);
                }
                super.println(s);
            }
        });
    }

    /**
     * Counts every line containing part, so longer lines match too: "... -> 1" also counts a "...
     * -> 10" line.
     */
    static long logged(String part) {
        return LOG.stream().filter(l -> l.contains(part)).count();
    }

    /** On the Accounts list: Anna's MSN e-mail becomes this address, and MSN signs in again with it. */
    static void changeAddress(Phone anna, String address) {
        // The MSN entry opens a form showing the current e-mail; Save then asks whether to sign in
        // again.
        anna.choose("MSN");
        anna.awaitText("E-mail " + ANNA);
        anna.type("E-mail", address);
        anna.press("Save");
        anna.awaitText("Sign in again?");
        anna.press("Yes");
    }

    static void awaitLog(String part, long times) {
        // Waits until at least times matching lines have been logged since the last clear.
        Phone.await("the stand-in's \"" + part + "\"", () -> logged(part) >= times);
    }

    /** Anna signs up and adds Bob (Contacts > Add contact), who adds her back; her contact list shows him. */
    static Phone friends(Messenger m, Peer bob) throws Exception {
        Phone anna = signedIn(m.signUp(ANNA, "secret"));
        add(anna, bob);
        // Done once the list, titled Messenger, shows Bob on a line of his own.
        Phone.await("Bob on the list", () -> anna.text().startsWith("Messenger") && anna.text().contains("\nBob"));
        return anna;
    }

    /** Contacts > Add contact: the peer is told (98) and adds the user back; then back to the contact list. */
    static void add(Phone p, Peer peer) throws Exception {
        contacts(p, "Add contact");
        p.awaitText("Contact e-mail");
        p.type("Contact e-mail", peer.address);
        p.press("OK");
        // Waits for the peer to receive the request (69, 98), then answers with a 99 naming anna,
        // which adds her back.
        peer.await(69, 98);
        peer.send(69, Peer.put(Peer.doc(99), 77, ANNA));
        // The flow returns to the Contacts screen, and Back from there leads to the list.
        title(p, "Contacts");
        p.press("Back");
        title(p, "Messenger");
    }

    /** Waits for the MSN sign-in to end, then reads the gig its ticker offers (so other tickers can show). */
    static Phone signedIn(Phone p) {
        // Sign-in is over when the list shows, no "Signing in" text remains, and a ticker command
        // starting with "> " is offered.
        Phone.await("the MSN sign-in", () -> p.text().startsWith("Messenger") && !p.text().contains("Signing in")
            && p.commands().stream().anyMatch(c -> c.startsWith("> ")));
        // Opening that command until More appears reads its gig; Back then returns to the list.
        p.open(p.commands().stream().filter(c -> c.startsWith("> ")).findFirst().get(), () -> p.commands().contains("More"));
        p.press("Back");
        Phone.await("the list", () -> p.text().startsWith("Messenger"));
        return p;
    }

    /** Contacts > the entry. */
    static void contacts(Phone p, String entry) {
        p.open("Contacts", entry);
        p.choose(entry);
    }

    static void title(Phone p, String title) {
        // The text must start with the title followed by a newline, so a longer title that begins
        // the same way does not match.
        Phone.await(title, () -> p.text().startsWith(title + "\n"));
    }

    /** On the list of this title, chooses the contact. */
    static void pick(Phone p, String title, String contact) {
        // Waits for the list with that title to show the contact on a line of its own before
        // choosing it.
        Phone.await(contact + " on " + title, () -> p.text().startsWith(title + "\n") && p.text().contains("\n" + contact));
        p.choose(contact);
    }

    static void openChat(Phone anna) {
        anna.choose("Bob");
        // The chat is open once its Write command shows.
        Phone.await("the chat", () -> anna.commands().contains("Write"));
    }

    static void exit(Phone p) {
        p.press("Exit");
        // Answers Yes if the exit asks, so this works with exit confirmation on or off; it ends
        // when the MIDlet is destroyed.
        Phone.await("the exit", () -> {
            if (!p.destroyed && p.commands().contains("Yes")) {
                p.press("Yes");
            }
            return p.destroyed;
        });
    }

    static int num(unnamed.Element e, int id) {
        try {
            // Returns -1 when the attribute is missing or unreadable, so a comparison simply fails
            // and polling goes on.
            return e.getAttribute((short) id).readInt();
        } catch (Exception x) {
            return -1;
        }
    }

    /** What Bob sends to Anna: type 92 with text, or 90 / 91 / 89 without. */
    static unnamed.Element toAnna(int type, String text) {
        unnamed.Element e = Peer.put(Peer.doc(type), 77, ANNA);
        // With null text, no 93 attribute is set.
        return text == null ? e : Peer.put(e, 93, text);
    }

    @Before
    public void clearLog() {
        // LOG is static and shared across tests, so each test starts counting from empty.
        LOG.clear();
    }

    @Test
    public void signInShowsTheContactListAndReusesTheCachedList() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            Phone anna = friends(m, bob);
            // The first sign-in sends no cached list.
            assertEquals(0, logged("MSN sign-in anna@example.com with list"));
            exit(anna);
            Phone again = m.start(anna.records());
            // After a restart with the same records, the sign-in sends the kept list.
            awaitLog("MSN sign-in anna@example.com with list", 1);
            Phone.await("Bob on the list", () -> again.text().contains("\nBob"));
            // another MSN address on this phone: the list kept for the first is not offered
            again.open("Settings", "Accounts");
            again.choose("Accounts");
            again.awaitText("MSN");
            changeAddress(again, "anna.b@example.com");
            awaitLog("MSN sign-in anna.b@example.com", 1);
            // A different MSN address signs in without the kept list.
            assertEquals(0, logged("MSN sign-in anna.b@example.com with list"));
        }
    }

    @Test
    public void wrongPasswordListsWrongDataWhoseFormLeadsToTheNextSignIn() throws Exception {
        try (Messenger m = new Messenger()) {
            Phone anna = signedIn(m.signUp(ANNA, "secret"));
            anna.open("Settings", "Accounts");
            anna.choose("Accounts");
            anna.awaitText("MSN");
            anna.choose("MSN");
            anna.awaitText("Password secret");
            // Saving a wrong password changes the stored MSN password, so the next sign-in fails.
            anna.type("Password", "wrong");
            anna.press("Save");
            anna.awaitText("Sign in again?");
            anna.press("Yes");
            // The failure is listed as wrong MSN data, and the gateway logged the -> 10 result.
            anna.awaitText("Wrong MSN e-mail or password.");
            awaitLog("MSN sign-in anna@example.com -> 10", 1);
            // The Wrong MSN entry opens a form holding the wrong password to correct.
            anna.choose("Wrong MSN");
            anna.awaitText("Password wrong");
            anna.type("Password", "secret");
            anna.press("Save");
            anna.awaitText("Wrong MSN");
            anna.press("Sign in");
            // Because logged matches by substring, the earlier "-> 10" line counts toward these 2.
            awaitLog("MSN sign-in anna@example.com -> 1", 2);
            Phone.await("the list", () -> anna.text().startsWith("Messenger"));
        }
    }

    @Test
    public void contactPresenceShowsAndOwnStatusGoesOut() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            Phone anna = friends(m, bob);
            // A type 95 from bob takes him off the list while offline contacts are hidden.
            bob.send(69, Peer.doc(95));
            Phone.await("Bob offline, hidden", () -> !anna.text().contains("\nBob"));
            anna.open("Settings", "Status");
            // Bob's 70, with 72 = his address and 73 = its bytes, brings the "Bob is online"
            // notice while anna is on the Settings list.
            bob.send(69, Peer.put(Peer.put(Peer.doc(70), 72, BOB), 73, BOB.getBytes()));
            anna.awaitText("Bob is online");
            bob.send(69, Peer.put(Peer.put(Peer.doc(89), 85, 38), 83, "at lunch"));
            anna.awaitText("Status: Bob - at lunch");
            anna.choose("Status");
            anna.awaitText("Busy");
            anna.choose("Busy");
            // Each poll takes bob's next 78 document and stops when 84 is anna's name and 85 is
            // 37.
            Phone.await("Anna busy at Bob's", () -> {
                unnamed.Element e = bob.await(69, 78);
                return "anna".equals(Peer.str(e, 84)) && num(e, 85) == 37;
            });
        }
    }

    @Test
    public void chatReceivesOpensSendsShowsTypingAndCloses() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            Phone anna = friends(m, bob);
            bob.send(69, toAnna(92, "hello anna"));
            anna.awaitText("Bob: hello anna");
            openChat(anna);
            // Opening the chat is reported to the gateway.
            awaitLog("anna@example.com: chat with bob@example.com opened", 1);
            anna.awaitText("Bob: hello anna");
            anna.press("Write");
            Phone.await("the text box", () -> anna.current() instanceof TextBox);
            ((TextBox) anna.current()).setString("hi bob");
            anna.press("Send");
            // Bob receives a 92 whose 93 holds the sent text.
            assertEquals("hi bob", Peer.str(bob.await(69, 92), 93));
            anna.press("Back");
            anna.awaitText("anna: hi bob");
            // A 90 without text shows the typing notice.
            bob.send(69, toAnna(90, null));
            anna.awaitText("Bob is typing...");
            anna.press("Close");
            // Close reports the chat as closed and returns to the list.
            awaitLog("anna@example.com: chat with bob@example.com closed", 1);
            Phone.await("the list", () -> anna.text().startsWith("Messenger"));
        }
    }

    @Test
    public void nudgeIsSentAndAReceivedOneShowsTheNudgeScreen() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            Phone anna = friends(m, bob);
            openChat(anna);
            anna.press("Nudge");
            // Nudge sends a 91 to bob and shows a confirmation.
            bob.await(69, 91);
            anna.awaitText("Nudge sent.");
            bob.send(69, toAnna(91, null));
            // A received 91 offers Go to Bob, and '#' opens the nudge screen.
            anna.awaitText("Go to Bob");
            anna.key('#');
            anna.awaitText("You got a nudge from Bob");
        }
    }

    @Test
    public void addedYouIsAskedAtSignInOrLiveAndAcceptedOrDeclined() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB);
                Peer carl = new Peer(m.gateway, "carl@example.com")) {
            Phone anna = friends(m, bob);
            assertTrue(m.state("contacts.txt").contains(ANNA + "\t" + BOB));
            exit(anna);
            // Carl adds anna while her MIDlet is not running, so the question comes at her next
            // sign-in.
            carl.send(69, Peer.put(Peer.doc(99), 77, ANNA));
            Phone again = m.start(anna.records());
            again.awaitText("carl@example.com has added you");
            again.press("Yes");
            Phone.await("Carl added", () -> m.state("contacts.txt").contains(ANNA + "\tcarl@example.com"));
            try (Peer dave = new Peer(m.gateway, "dave@example.com")) {
                // Dave's add arrives live; answering No blocks him and stores no contact.
                dave.send(69, Peer.put(Peer.doc(99), 77, ANNA));
                again.awaitText("dave@example.com has added you");
                again.press("No");
                Phone.await("Dave blocked", () -> m.state("blocks.txt").contains(ANNA + "\tdave@example.com"));
                assertFalse(m.state("contacts.txt").contains(ANNA + "\tdave"));
            }
        }
    }

    @Test
    public void blockUnblockEditAliasShowOfflineAndRemove() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            Phone anna = friends(m, bob);
            contacts(anna, "Block");
            pick(anna, "Block", "Bob");
            anna.awaitText("Bob is blocked.");
            Phone.await("Bob blocked", () -> m.state("blocks.txt").contains(ANNA + "\t" + BOB));
            Phone.await("the Block list", () -> anna.text().startsWith("Block\n") && anna.commands().contains("Back"));
            anna.press("Back");
            title(anna, "Contacts");
            anna.choose("Unblock");
            pick(anna, "Unblock", "Bob");
            Phone.await("Bob unblocked", () -> !m.state("blocks.txt").contains(ANNA + "\t" + BOB));
            anna.press("Back");
            title(anna, "Contacts");
            anna.choose("Edit name");
            pick(anna, "Edit name", "Bob");
            Phone.await("the name box", () -> anna.current() instanceof TextBox);
            ((TextBox) anna.current()).setString("Bobby");
            anna.press("Save");
            // Saving the name stores it as a third tab-separated field of the contact line.
            Phone.await("Bobby", () -> m.state("contacts.txt").contains(ANNA + "\t" + BOB + "\tBobby"));
            title(anna, "Edit name");
            anna.press("Back");
            title(anna, "Contacts");
            anna.press("Back");
            anna.awaitText("\nBobby");
            bob.send(69, Peer.doc(95));
            Phone.await("Bobby offline, hidden", () -> !anna.text().contains("\nBobby"));
            // Show offline brings the offline contact back, and Hide offline hides him again.
            anna.press("Show offline");
            anna.awaitText("\nBobby");
            anna.press("Hide offline");
            Phone.await("Bobby hidden", () -> !anna.text().contains("\nBobby"));
            contacts(anna, "Remove");
            pick(anna, "Remove", "Bobby");
            Phone.await("Bobby removed", () -> !m.state("contacts.txt").contains(ANNA + "\t" + BOB));
        }
    }

    @Test
    public void smileysLinksAndNumbersInChatText() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            Phone anna = friends(m, bob);
            // One message holding a smiley, a web address and a phone number.
            bob.send(69, toAnna(92, "hi :) see www.example.com or +46701234567"));
            anna.awaitText("Bob: hi");
            openChat(anna);
            Form chat = (Form) anna.current();
            boolean smiley = false;
            for (int i = 0; i < chat.size(); i++) {
                Item item = chat.get(i);
                smiley |= item instanceof javax.microedition.lcdui.ImageItem;
                // Fires every command of every chat item through that item's listener, both read
                // from Item's private fields.
                for (Object c : (List<?>) field(item, "commands")) {
                    ((ItemCommandListener) field(item, "commandListener")).commandAction((Command) c, item);
                }
            }
            assertTrue("smiley image", smiley);
            assertEquals(java.util.Arrays.asList("http://www.example.com", "tel:+46701234567"), anna.requests);
        }
    }

    @Test
    public void signedOutByTheServerSignsInAgainOrShowsTheRetryScreen() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            Phone anna = friends(m, bob);
            // The gateway is made unreachable before it signs anna out with 110.
            m.gateway.setMsnReachable(false);
            m.gateway.msnSignOut(ANNA, 110);
            // After 110 the messenger signs in again on its own, sending its list; that attempt
            // fails and the retry screen shows.
            awaitLog("MSN sign-in anna@example.com with list", 1);
            anna.awaitText("Could not reach MSN. Try again?");
            m.gateway.setMsnReachable(true);
            // Once the gateway is reachable, '#' retries and Bob returns to the list.
            anna.key('#');
            awaitLog("MSN sign-in anna@example.com with list", 2);
            anna.awaitText("\nBob");
            // After 111 the retry screen shows, and '#' signs in again.
            m.gateway.msnSignOut(ANNA, 111);
            anna.awaitText("Could not reach MSN. Try again?");
            anna.key('#');
            awaitLog("MSN sign-in anna@example.com with list", 3);
            anna.awaitText("\nBob");
            m.gateway.msnSignOut(ANNA, 109);
            // After 109 the messenger shows the signed-out message.
            anna.awaitText("Signed out of MSN.");
        }
    }

    static Object field(Object o, String name) throws Exception {
        // The field is looked up on Item itself, so any Item subclass works, and setAccessible
        // allows the private read.
        java.lang.reflect.Field f = Item.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
