package suite;

import org.junit.Test;

public class ExploreTest {
    static void show(Phone phone, String what) throws Exception {
        Thread.sleep(1500);
        System.out.println("=== " + what + ": " + phone.current() + " cmds " + phone.commands() + "\n" + phone.text());
    }
    @Test
    public void explore() throws Exception {
        try (Messenger m = new Messenger()) {
            Phone phone = m.start(null);
            phone.awaitText("terms of use");
            phone.press("Accept");
            show(phone, "after accept");
            phone.press("Next");
            show(phone, "empty profile next");
            phone.press("Back");
            show(phone, "after error");
            phone.type("Display name", "Anna");
            phone.type("Year", "1985");
            phone.press("Next");
            show(phone, "after profile");
            phone.type("mail", "anna@example.com");
            phone.type("assword", "secret");
            phone.press("Next");
            show(phone, "after msn");
            phone.key('#');
            show(phone, "step 4");
            phone.press("Next");
            show(phone, "after gip");
            phone.key('#');
            show(phone, "signing in");
            show(phone, "signed in");
            show(phone, "signed in 2");
        }
    }
}
