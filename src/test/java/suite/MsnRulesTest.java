/*
 * Checks MSN rules through the UI and through the gateway's state. The rules are that contact
 * updates arriving during sign-in are applied as a batch, that the list is ordered by status, that
 * blocked contacts never open a chat, and that only well-formed e-mail addresses are accepted. The
 * tests reuse MsnTest's helpers for signing up, adding contacts and exiting, and one test calls
 * the MIDlet's own handler classes by reflection.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static suite.MsnTest.ANNA;
import static suite.MsnTest.BOB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import gateway.Peer;
import unnamed.NameFormatter;

/** The rules MSN rests on: contact batching, status ordering, blocked contacts and the e-mail check. */
public class MsnRulesTest {

    @Test
    public void contactUpdatesAfterSignInAreBatchedThenShownLive() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            Phone anna = MsnTest.signedIn(m.signUp(ANNA, "secret"));
            MsnTest.contacts(anna, "Add contact");
            anna.awaitText("Contact e-mail");
            anna.type("Contact e-mail", BOB);
            anna.press("OK");
            // Waits until bob has been told of the request before he sends updates.
            bob.await(69, 98);
            // Two status texts arrive while anna's list is still loading.
            bob.send(69, Peer.put(Peer.doc(89), 83, "one"));
            bob.send(69, Peer.put(Peer.doc(89), 83, "two"));
            List<String> seen = new ArrayList<>();
            // Each poll records the screen, leaves the Contacts screen with Back, and stops once
            // the list shows the latest text.
            Phone.await("Bob - two on the list", () -> {
                seen.add(anna.text());
                if (anna.text().startsWith("Contacts\n")) {
                    anna.press("Back");
                }
                return anna.text().contains("\nBob - two");
            });
            // A loading screen was seen and no live "Status: Bob" notice appeared for the early
            // updates, so they reached the list together.
            assertTrue(seen.stream().anyMatch(t -> t.contains("Loading contacts...")));
            assertFalse(seen.stream().anyMatch(t -> t.contains("Status: Bob")));
            // Once the list is shown, the next update brings a live notice.
            bob.send(69, Peer.put(Peer.doc(89), 83, "three"));
            anna.awaitText("Status: Bob - three");
        }
    }

    @Test
    public void theListShowsOnlineThenBusyThenAwayContacts() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB);
                Peer carl = new Peer(m.gateway, "carl@example.com"); Peer dave = new Peer(m.gateway, "dave@example.com")) {
            Phone anna = MsnTest.signedIn(m.signUp(ANNA, "secret"));
            // The contacts are added as carl, bob, dave, so the final order must come from their
            // statuses rather than from the order of adding.
            for (Peer p : Arrays.asList(carl, bob, dave)) {
                MsnTest.add(anna, p);
            }
            // Carl sends 85 = 38 and bob sends 85 = 37; dave sends none.
            carl.send(69, Peer.put(Peer.put(Peer.doc(89), 85, 38), 83, "away"));
            bob.send(69, Peer.put(Peer.put(Peer.doc(89), 85, 37), 83, "busy"));
            anna.awaitText("\nCarl - away");
            anna.awaitText("\nBob - busy");
            MsnTest.exit(anna);
            Phone again = m.start(anna.records());
            // After a restart with the same records, the list reads Dave, Bob, Carl.
            Phone.await("the three on the list", () -> again.text().contains("\nDave\nBob - busy\nCarl - away\n"));
        }
    }

    @Test
    public void aBlockedContactNeverOpensAChat() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, BOB)) {
            // LOG is cleared so that the "opened" count below covers only this test.
            MsnTest.LOG.clear();
            Phone anna = MsnTest.friends(m, bob);
            MsnTest.contacts(anna, "Block");
            MsnTest.pick(anna, "Block", "Bob");
            Phone.await("Bob blocked", () -> m.state("blocks.txt").contains(ANNA + "\t" + BOB));
            // what the server would pass on if it did: the MIDlet's own handlers, on its own service
            ClassLoader midlet = anna.midlet().getClass().getClassLoader();
            // The classes come from the MIDlet's loader, so the handlers act on the service
            // instance the running MIDlet uses.
            Class<?> svc = midlet.loadClass("unnamed.MsnService");
            Class<?> element = midlet.loadClass("unnamed.Element");
            Object service = svc.getMethod("getInstance").invoke(null);
            for (String handler : new String[] {"BuddyMessageHandler", "NudgeHandler"}) {
                Object doc = midlet.loadClass("unnamed.XmlDocument").newInstance();
                // Each handler gets a type 92 element with 77 = BOB and 93 = psst, as if the
                // server had passed on Bob's message.
                Object e = doc.getClass().getMethod("createElement", short.class).invoke(doc, (short) 92);
                element.getMethod("setAttribute", short.class, String.class).invoke(e, (short) 77, BOB);
                element.getMethod("setAttribute", short.class, String.class).invoke(e, (short) 93, "psst");
                Object h = midlet.loadClass("unnamed." + handler).newInstance();
                h.getClass().getMethod("dispatch", svc, element).invoke(h, service, e);
            }
            Object chats = midlet.loadClass("unnamed.ChatFormRegistry").getMethod("getInstance").invoke(null);
            // No chat form exists for Bob, no chat shows, and the gateway logged no opened chat.
            assertNull(chats.getClass().getMethod("getChatForm", String.class).invoke(chats, BOB));
            assertFalse(anna.text(), anna.text().contains("psst") || anna.commands().contains("Write"));
            assertEquals(0, MsnTest.logged("chat with " + BOB + " opened"));
        }
    }

    @Test
    public void onlyAWellFormedAddressIsAdded() throws Exception {
        assertTrue(NameFormatter.isValidEmail("bob@example.com"));
        assertTrue(NameFormatter.isValidEmail("bob@mail.example.co.uk"));
        // Refused: null, no @, an empty local part, no dot in the domain, an empty label after @,
        // and an empty last label.
        for (String bad : new String[] {null, "bob", "@example.com", "bob@examplecom", "bob@.com", "bob@example."}) {
            assertFalse(bad, NameFormatter.isValidEmail(bad));
        }
        try (Messenger m = new Messenger()) {
            Phone anna = MsnTest.signedIn(m.signUp(ANNA, "secret"));
            MsnTest.contacts(anna, "Add contact");
            anna.awaitText("Contact e-mail");
            anna.type("Contact e-mail", "bob@examplecom");
            anna.press("OK");
            // The form refuses the address, and the gateway never stores it.
            anna.awaitText("Not a valid e-mail address.");
            assertFalse(m.state("contacts.txt").contains("bob@examplecom"));
        }
    }
}
