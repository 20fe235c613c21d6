/*
 * Drives the messenger MIDlet on an emulated phone through its application-level actions:
 * minimise, pause, resume, exit, and the Settings entries. Each test starts a Messenger, which
 * runs the gateway, and several also start a Peer for bob on it. annaWatchedBy signs anna up with
 * bob already watching her. The settings helper reaches a Settings entry by polling, and display
 * calls the MIDlet's own DisplayController singleton through reflection. Assertions read the
 * phone's screen text and commands, the status documents bob receives, and the gateway's state
 * files.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import gateway.Peer;
import unnamed.Element;

/** Pause, resume, minimise, exit, and the settings menu, as the user of the messenger does them. */
public class ApplicationTest {
    private static final String ANNA = "anna@example.com";

    /** Anna signs up on a new phone with these JAD attributes; bob, who had added her, is let in and sees her status. */
    private static Phone annaWatchedBy(Messenger m, Peer bob, Properties jad) throws Exception {
        // Bob sends a type 99 document naming anna in attribute 77 before she signs up; the phone
        // is then expected to ask "has added you".
        bob.send(69, Peer.put(Peer.doc(99), 77, ANNA));
        // Starts from the full MIDlet class name and the caller's JAD, so callers can set
        // attributes such as confirm_exit first.
        Phone phone = m.signUp(new Phone("se.pridalor.gmf.PridalorMIDlet", null, jad), ANNA, "secret1");
        // Bob must see status 36 for anna before she answers the question.
        awaitStatus(bob, ANNA, 36);
        phone.awaitText("has added you");
        phone.press("Yes");
        // Yes leads back to the contact list, recognised by its text starting with Messenger.
        Phone.await("the contact list", () -> phone.text().startsWith("Messenger"));
        return phone;
    }

    /** Waits until the peer sees the contact in this status (78). */
    private static void awaitStatus(Peer peer, String who, int mode) throws Exception {
        // Each round takes the peer's next (69, 78) document and drops it unless attribute 77
        // names who and attribute 85 equals mode; e.g. waiting for 38 skips an earlier 36 for the
        // same contact. The loop header does all the work, so the body is empty.
        for (Element e = peer.await(69, 78); !who.equals(Peer.str(e, 77))
                || e.getAttribute((short) 85).readInt() != mode; e = peer.await(69, 78)) {
        }
    }

    /** The settings menu, then one of its entries, again if a list rebuilt under the step took the screen back. */
    private static void settings(Phone phone, String entry, String shows) {
        // Polls, taking at most one step per round: press Settings when it is offered, choose the
        // entry once the settings list (Accounts then Alerts) shows, and stop when the shows text
        // appears. E.g. from the contact list, round one presses Settings, round two chooses the
        // entry and round three sees the target.
        Phone.await(shows, () -> {
            try {
                if (phone.text().contains(shows)) {
                    return true;
                } else if (phone.commands().contains("Settings")) {
                    phone.press("Settings");
                } else if (phone.text().contains("Accounts\nAlerts\n")) {
                    phone.choose(entry);
                }
            } catch (RuntimeException | AssertionError e) {
                // the screen changed under the step: the next round sees the new one
            }
            return false;
        });
    }

    /** Asks the MIDlet's own DisplayController (in the MIDlet's class loader). */
    private static Object display(Phone phone, String method) {
        try {
            // The MIDlet's class loader matters: the same class name loaded by the test's loader
            // is a separate class with its own statics, so its getInstance would not return the
            // instance the MIDlet uses.
            Class<?> c = Class.forName("unnamed.DisplayController", true, phone.midlet().getClass().getClassLoader());
            return c.getMethod(method).invoke(c.getMethod("getInstance").invoke(null));
        } catch (ReflectiveOperationException e) {
            // Any reflective failure fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    /**
     * Sets the selection on every ChoiceGroup of the current Form whose label equals group; with
     * no match nothing changes, and a current screen that is not a Form throws ClassCastException.
     */
    private static void select(Phone phone, String group, int index) {
        Form form = (Form) phone.current();
        for (int i = 0; i < form.size(); i++) {
            if (group.equals(form.get(i).getLabel())) {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(index, true);
            }
        }
    }

    @Test
    public void pauseGoesAwayResumeShowsTheListMinimiseHidesAndExitAsksFirst() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, "bob@example.com")) {
            Properties jad = m.jad();
            // With confirm_exit on, Exit asks first, which the Yes and No steps below rely on.
            jad.setProperty("confirm_exit", "on");
            Phone phone = annaWatchedBy(m, bob, jad);
            // Minimise must make the DisplayController report its display inactive.
            phone.open("Minimise", () -> Boolean.TRUE.equals(display(phone, "isDisplayInactive")));
            phone.pause();
            // Pausing must reach bob as status 38 for anna.
            awaitStatus(bob, ANNA, 38);
            phone.resume();
            // Resume makes the display active again and offers the contact list's Exit command.
            assertEquals(false, display(phone, "isDisplayInactive"));
            assertTrue(phone.commands().contains("Exit"));

            phone.open("Exit", () -> phone.text().contains("Do you want to exit?"));
            phone.press("No");
            // No returns to the contact list without destroying the MIDlet.
            Phone.await("the contact list", () -> phone.commands().contains("Exit"));
            assertFalse(phone.destroyed);
            phone.open("Exit", () -> phone.text().contains("Do you want to exit?"));
            phone.press("Yes");
            assertTrue(phone.destroyed);
            // After the exit bob sees status 39.
            awaitStatus(bob, ANNA, 39);
        }
    }

    @Test
    public void statusGoesOutToContactsAndAlertsStayOnThePhone() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, "bob@example.com")) {
            Phone phone = annaWatchedBy(m, bob, m.jad());
            settings(phone, "Status", "Status Online");
            phone.choose("Busy");
            phone.awaitText("Changing status");
            // Choosing Busy must reach bob as status 37.
            awaitStatus(bob, ANNA, 37);

            // The Alerts form first shows Loud selected for sound.
            settings(phone, "Alerts", "Sound [ ] Off [ ] Discreet [x] Loud");
            // Index 0 is the first choice, Off, in both groups, as the check after the restart
            // shows.
            select(phone, "Sound", 0);
            select(phone, "Vibration", 0);
            phone.press("Save");
            phone.open("Back", () -> phone.commands().contains("Exit"));
            phone.open("Exit", () -> phone.destroyed);
            // A restart with the same record stores shows that the alert choices survived the
            // exit.
            Phone again = m.start(phone.records());
            Phone.await("the contact list", () -> again.commands().contains("Settings"));
            settings(again, "Alerts", "Sound [x] Off [ ] Discreet [ ] Loud \nVibration [x] Off [ ] On");
        }
    }

    @Test
    public void languageRetitlesEveryOpenScreenAndGoesToTheGateway() throws Exception {
        try (Messenger m = new Messenger()) {
            Phone phone = m.signUp(ANNA, "secret1");
            settings(phone, "Language", "English\nSvenska");
            phone.choose("Svenska");
            // Choosing Svenska retitles the settings screen that is already open, and its entries.
            phone.awaitText("Inställningar\n");
            assertTrue(phone.text(), phone.text().contains("Status\nKonton\nSignaler\nSpråk\n"));
            // The Back command carries its Swedish label, and the contact list reached through it
            // has translated commands.
            phone.open("Tillbaka", () -> phone.commands().contains("Avsluta"));
            assertTrue(phone.commands().toString(), phone.commands().contains("Minimera"));
            // The choice reaches the gateway too: profiles.txt must hold a line for anna with sv
            // as one of its tab-separated fields.
            Phone.await("the language at the gateway",
                () -> m.state("profiles.txt").matches("(?s).*\n" + ANNA + "\t.*\tsv\t.*"));
        }
    }

    @Test
    public void accountEditSignsInToMsnAgainAndSignOutRunsTheSetupAgain() throws Exception {
        try (Messenger m = new Messenger(); Peer bob = new Peer(m.gateway, "bob@example.com")) {
            // Bob adds the address anna will switch to, so the new MSN sign-in brings another "has
            // added you" question.
            bob.send(69, Peer.put(Peer.doc(99), 77, "anna.b@example.com"));
            Phone phone = m.signUp(ANNA, "secret1");
            settings(phone, "Accounts", "MSN\nSign out");
            MsnTest.changeAddress(phone, "anna.b@example.com");
            // Changing the address signs in to MSN again; bob must see status 36 for the new
            // address.
            awaitStatus(bob, "anna.b@example.com", 36);
            phone.awaitText("has added you");
            phone.press("Yes");

            settings(phone, "Accounts", "MSN\nSign out");
            phone.choose("Sign out");
            // Sign out starts the setup wizard over at step 1, offering only Accept and Exit.
            phone.awaitText("Setup 1(4)");
            assertEquals("[Accept, Exit]", phone.commands().toString());
        }
    }

    @Test
    public void aboutShowsTheVersionAndHelpOpensItsWebPage() throws Exception {
        try (Messenger m = new Messenger()) {
            Phone phone = m.signUp(ANNA, "secret1");
            // The version shown matches the MIDlet-Version set in Messenger's JAD.
            settings(phone, "About", "Version 1.0.0");
            phone.open("Back", () -> phone.commands().contains("Help"));
            phone.open("Help", () -> phone.text().contains("Chat with your MSN contacts."));
            phone.press("Help on the web");
            // Help on the web issues exactly one platform request, a help page with lang=en.
            assertEquals("[http://www.imhelp.example/help?lang=en]", phone.requests.toString());
        }
    }
}
