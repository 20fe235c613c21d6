/*
 * Runs the GetJar launcher MIDlet headless and checks the launch URLs it requests. Each test
 * starts it through launch, which waits for the Bookmark form. Passing an earlier phone reuses
 * that phone's record stores, which is how the tests see the user id, the first-run flag and the
 * launch count carried over.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The GetJar launcher, started from the suite on the emulator's headless phone. */
public class GetJarLauncherTest {

    private static Phone launch(Phone before) {
        Phone phone = new Phone("GetJar_Apps", before == null ? null : before.records());
        Phone.await("the Bookmark form", () -> phone.current() instanceof Form);
        return phone;
    }

    @Test
    public void firstLaunchOpensTheLaunchUrlAndShowsTheBookmarkForm() {
        Phone phone = launch(null);
        assertEquals(1, phone.requests.size());
        String url = phone.requests.get(0);
        // The first launch asks for firstRun=1 and launchCount=1 with a numeric userID;
        // timeFromInstall may be 0 or 1.
        assertTrue(url, url.matches("http://mss\\.api\\.getjar\\.com/launch/\\?webappID=119&firstRun=1&userID=\\d+"
                + "&timeFromInstall=[01]&launchCount=1&version=1\\.4&platform=1&adcID=0"));
        assertEquals("Bookmark", phone.current().getTitle());
        assertEquals(Arrays.asList("Open", "Exit"), phone.commands());
    }

    @Test
    public void openLaunchesAgainWithTheNextCountAndCloses() {
        Phone phone = launch(null);
        phone.press("Open");
        assertEquals(2, phone.requests.size());
        // Open requests again with the count raised to 2, then ends the MIDlet.
        assertTrue(phone.requests.get(1), phone.requests.get(1).contains("&launchCount=2&"));
        assertTrue(phone.destroyed);
    }

    @Test
    public void exitClearsTheFirstLaunchFlagSoTheNextLaunchIsNotFirst() {
        Phone first = launch(null);
        // Keeps the user id so the second launch can be checked for reusing it.
        String userId = first.requests.get(0).replaceAll(".*&userID=(\\d+)&.*", "$1");
        first.press("Exit");
        assertTrue(first.destroyed);
        assertEquals(1, first.requests.size());

        Phone second = launch(first);
        String url = second.requests.get(0);
        // With the stored records the second launch is not a first run, keeps the id, counts 2 and
        // stays open.
        assertTrue(url, url.contains("&firstRun=0&userID=" + userId + "&"));
        assertTrue(url, url.contains("&launchCount=2&"));
        assertFalse(second.destroyed);
    }
}
