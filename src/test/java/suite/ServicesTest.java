/*
 * End-to-end tests of the messenger's services. Each starts a Messenger, signs a new user up on a
 * Phone and drives the screens by command labels, list entries and text fields. They check the
 * screen text, the rows in the state tables, the links passed to platformRequest, and what peers
 * on the gateway receive. Shared helpers wait for the sign-in to settle, add contacts, subscribe
 * to echo categories and read the Echoes label. A restart passes the first phone's record stores
 * to a new Phone, so stored data carries over.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import gateway.Peer;
import unnamed.Element;

/** The messenger's services and the manual update check, as a new user meets them. */
public class ServicesTest {
    static final String ANN = "ann@example.com";

    /**
     * Waits until the sign-in has settled: MSN signed in and the gig of the sign-in on the ticker (a command pressed
     * before the gig arrives can be lost when the contact list takes the ticker).
     */
    static Phone settled(Phone phone) {
        // text() includes the ticker, so the second wait passes only once the gig is on it.
        phone.awaitText("Offline contacts");
        phone.awaitText("The Loopbacks live");
        return phone;
    }

    static void awaitMain(Phone phone) {
        // text() begins with the screen title, so this holds only while the screen titled
        // Messenger is current.
        Phone.await("the contact list", () -> phone.text().startsWith("Messenger"));
    }

    /** The lines of a table of the stand-in's state holding this text. */
    static List<String> stored(Messenger m, String table, String text) throws Exception {
        // Lines starting with # are skipped. The match is a plain substring, so the text may be
        // any part of a row.
        return Arrays.asList(Arrays.stream(m.state(table).split("\n")).filter(l -> !l.startsWith("#") && l.contains(text))
            .toArray(String[]::new));
    }

    /** Contacts, Add contact: the address is added and shown on the contact list. */
    static void addContact(Phone phone, String address, String name) {
        phone.press("Contacts");
        phone.awaitText("Add contact");
        phone.choose("Add contact");
        phone.awaitText("Contact e-mail");
        phone.type("e-mail", address);
        phone.press("OK");
        phone.awaitText("was added.");
        Phone.await("the contacts menu", () -> phone.text().startsWith("Contacts"));
        phone.press("Back");
        // Waiting for the Blog command as well as the name shows the list has been rebuilt with a
        // contact on it.
        Phone.await(name + " on the list", () -> phone.text().contains(name) && phone.commands().contains("Blog"));
    }

    /** The owner's newest blog entries (34 elements), as another user asks the stand-in for them. */
    static unnamed.ElementList blogOf(Peer peer, String owner) {
        try {
            peer.send(71, Peer.put(Peer.put(Peer.put(Peer.doc(31), 37, owner), 38, 10), 35, -1L));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The reply is awaited by the same 71 as the request, and its elements are then filtered
        // by type.
        return peer.await(71, 32).getElementsByType((short) 34);
    }

    @Test
    public void blogOfAContactPagesBackAndMyBlogIsPostedAlsoAtTheNextSignIn() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, "bob@example.com")) {
            // Twelve statuses are posted seven hours (25200000 ms) apart, so 12 is the newest.
            for (int i = 1; i <= 12; i++) {
                bob.send(71, Peer.put(Peer.put(Peer.put(Peer.doc(39), 37, bob.address), 36, "bob status " + i), 35,
                    1211270400000L + i * 25200000L));
            }
            Phone phone = settled(m.signUp(ANN, "secret1"));
            addContact(phone, bob.address, "Bob");
            phone.press("Blog");
            phone.awaitText("bob status 12");
            String page = phone.text();
            // The first page holds the newest ten, 12 down to 3. The trailing space in "status 2 "
            // keeps it from matching "status 12".
            assertTrue(page, page.startsWith("Blog Bob") && page.contains("bob status 3") && !page.contains("status 2 "));
            assertTrue(phone.commands().contains("More"));
            phone.press("More");
            // The trailing space stops "status 1" from matching 10 to 12. The second page then
            // holds only 2 and 1 and offers no More.
            phone.awaitText("bob status 1 ");
            assertFalse(phone.text().contains("status 3"));
            assertFalse(phone.commands().contains("More"));
            phone.press("Back");
            awaitMain(phone);

            phone.press("My blog");
            phone.awaitText("My blog");
            phone.type("My blog", "At the gig tonight");
            phone.press("Save");
            phone.awaitText("Updating...");
            awaitMain(phone);
            unnamed.ElementList blog = blogOf(bob, ANN);
            assertEquals(1, blog.size());
            assertEquals("At the gig tonight", Peer.str((Element) blog.get(0), 36));
            phone.press("My blog");
            phone.awaitText("At the gig tonight\n");

            // A new phone over the same record stores signs in without a sign-up, and the blog is
            // posted again, raising Bob's count to two.
            settled(m.start(phone.records()));
            Phone.await("the status posted at the MSN sign-in", () -> blogOf(bob, ANN).size() == 2);
        }
    }

    /** On the sources list: subscribes to the category, with the code if one is asked. */
    static void subscribe(Phone phone, String category, String feed, String code) {
        phone.choose(category);
        // Waiting for Add followed by the feed name means the category screen has replaced the
        // sources list.
        phone.awaitText("\nAdd\n" + feed);
        phone.choose("Add");
        // A category that asks for a code shows a text box, and the code is set straight into it.
        if (code != null) {
            phone.awaitText("Code");
            ((javax.microedition.lcdui.TextBox) phone.current()).setString(code);
            phone.press("OK");
        }
        phone.awaitText("Subscribed.");
        awaitSources(phone);
    }

    /** The label of the contact list's Echoes command, with the unread count. */
    static String echoes(Phone phone) {
        for (String c : phone.commands()) {
            if (c.startsWith("Echoes")) {
                return c;
            }
        }
        return null;
    }

    static void awaitSources(Phone phone) {
        Phone.await("the sources list", () -> phone.current() instanceof javax.microedition.lcdui.List
            && "Sources".equals(phone.current().getTitle()));
    }

    @Test
    public void echoesSubscribeReadDeleteKeepAcrossARestartAndUnsubscribe() throws Exception {
        try (Messenger m = new Messenger()) {
            Phone phone = settled(m.signUp(ANN, "secret1"));
            // open presses again until the gig text shows, because a press can be lost while the
            // contact list is rebuilt.
            phone.open("> Kulturhuset: The Loopbacks live", "Acoustic set");
            phone.press("Back");
            awaitMain(phone);
            phone.press("Echoes");
            phone.awaitText("Sources\nHeadlines\nSports\nOffers\nEvents\n");
            subscribe(phone, "Headlines", "Top stories", null);
            subscribe(phone, "Events", "Club events", "ev2008");
            phone.choose("Events");
            phone.awaitText("\nAdd\nClub events");
            phone.choose("Club events");
            phone.awaitText("Unsubscribe");
            phone.press("Yes");
            phone.awaitText("Unsubscribed.");
            // After the unsubscribe the user has one subscription row left, the one holding 111.
            assertEquals(1, stored(m, "subscriptions.txt", ANN).size());
            assertEquals(1, stored(m, "subscriptions.txt", ANN + "\t111").size());
            awaitSources(phone);
            phone.press("Back");
            awaitMain(phone);
            phone.awaitText("Club events: Club night");
            assertEquals("Echoes (3)", echoes(phone));
            phone.press("Echoes (3)");
            phone.awaitText("\nClub night\nEchoes arrive\nMessenger goes mobile\n");
            phone.choose("Echoes arrive");
            phone.awaitText("News feeds now come to the buddy list.");
            assertTrue(phone.text().contains("Top stories"));
            phone.press("More");
            // More passes the echo's link to the device, which Phone.platformRequest records.
            assertEquals(Arrays.asList("http://news.example/1002"), phone.requests);
            phone.press("Back");
            phone.awaitText("Echoes\n");
            ((javax.microedition.lcdui.List) phone.current()).setSelectedIndex(2, true);
            phone.press("Delete");
            phone.awaitText("\nClub night\nEchoes arrive\n");
            phone.press("Back");
            awaitMain(phone);
            // Of three unread echoes, one was read and one deleted, leaving one.
            assertEquals("Echoes (1)", echoes(phone));

            // The record stores are reused, so the read and deleted state carries over. The label
            // is awaited here as the exact text Echoes(1).
            Phone again = settled(m.start(phone.records()));
            Phone.await("one unread echo", () -> echoes(again).equals("Echoes(1)"));
            again.press(again.commands().get(again.commands().indexOf("Echoes(1)")));
            again.awaitText("\nClub night\nEchoes arrive\n");
            again.choose("Echoes arrive");
            again.awaitText("News feeds now come to the buddy list.");
            again.press("Back");
            again.awaitText("\nClub night\nEchoes arrive\n");
        }
    }

    @Test
    public void gigOfTheSignInIsOnTheTickerAndMoreOpensItsLink() throws Exception {
        try (Messenger m = new Messenger()) {
            Phone phone = settled(m.signUp(ANN, "secret1"));
            // The title line is followed by the ticker line, which carries the gig.
            assertTrue(phone.text(), phone.text().startsWith("Messenger\nKulturhuset: The Loopbacks live\n"));
            phone.open("> Kulturhuset: The Loopbacks live", () -> phone.text().startsWith("Gigs\n"));
            String gig = phone.text();
            assertTrue(gig, gig.startsWith("Gigs\n") && gig.contains("Doors open at 19:00.") && gig.contains("Kulturhuset"));
            phone.press("More");
            assertEquals(Arrays.asList("http://127.0.0.1/gigs/loopbacks"), phone.requests);
            phone.press("Back");
            awaitMain(phone);
            assertFalse(phone.text().contains("Loopbacks"));
        }
    }

    static int invitations(Messenger m, String to) {
        try {
            // The tabs around the address match it only as a whole field.
            return stored(m, "invitations.txt", "\t" + to + "\t").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tellAFriendSendsTheContactListOnceAfterItChanges() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, "bob@example.com");
                Peer carol = new Peer(m.gateway, "carol@example.com");
                Peer dave = new Peer(m.gateway, "dave@example.com")) {
            Phone phone = settled(m.signUp(ANN, "secret1"));
            addContact(phone, bob.address, "Bob");
            addContact(phone, carol.address, "Carol");
            Phone.await("the invitations", () -> invitations(m, carol.address) == 1);
            assertEquals(2, stored(m, "invitations.txt", ANN + "\tann\t").size());
            addContact(phone, dave.address, "Dave");
            // Within eleven seconds after the third contact, no invitation to Dave may be stored.
            Thread.sleep(11000);
            assertEquals(0, invitations(m, dave.address));
        }
    }

    @Test
    public void updateCheckInSettingsSaysLatestOrOffersTheLink() throws Exception {
        try (Messenger m = new Messenger()) {
            Phone phone = settled(m.signUp(ANN, "secret1"));
            phone.press("Settings");
            phone.awaitText("Update");
            phone.choose("Update");
            phone.awaitText("You have the latest version.");
            phone.press("OK");
            phone.awaitText("Settings\n");

            Properties jad = m.jad();
            jad.setProperty("MIDlet-Version", "0.9.0");
            // A second phone over the same records, whose JAD gives version 0.9.0, is told of a
            // newer version as soon as it starts.
            Phone old = new Phone("se.pridalor.gmf.PridalorMIDlet", phone.records(), jad);
            old.awaitText("A new version is available.");
            old.press("No");
            settled(old).press("Settings");
            old.awaitText("Update");
            old.choose("Update");
            old.awaitText("A new version is available.");
            old.press("Yes");
            // Yes passes the update link to the device, and then the MIDlet is destroyed, which
            // Phone records through notifyDestroyed.
            Phone.await("the update link opened", () -> old.requests.size() == 1);
            assertEquals("http://127.0.0.1/pridalor/pridalor.jad", old.requests.get(0));
            Phone.await("the messenger closed for the update", () -> old.destroyed);
        }
    }
}
