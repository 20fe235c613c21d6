/*
 * Checks the rules the services rely on: how the blog cache groups entries by day and picks the
 * latest, how days are named, and, through a full sign-up, that a gig marked direct opens at once
 * and that the echo list keeps only the newest fifty. The first two tests build a Phone only so
 * that a device exists. The third writes its own data directory and drives the messenger through a
 * Phone.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.DateFormatter;
import unnamed.MessageCache;
import unnamed.TimestampedQueue;
import unnamed.TimestampedString;

/** The rules the services rest on: blog entries by day, the echo list's limit, order and unread count, gig shown at once. */
public class ServicesRulesTest {
    /**
     * One day in milliseconds, used to move entries across day boundaries.
     */
    private static final long DAY = 86400000L;
    private static final long T = 1211277600000L; // 20 May 2008, 10:00 UTC

    private static TimestampedString entry(String text, long time) {
        TimestampedString e = new TimestampedString();
        e.text = text;
        e.timestamp = time;
        return e;
    }

    @Test
    public void blogEntriesAreKeptByDayNewestDayFirstAndOnlyANewerOtherTextIsTheLatest() {
        new Phone("GetJar_Apps", null); // the messenger's logger needs a device's display
        MessageCache blog = new MessageCache();
        // Entries are stored out of time order. The cache groups them by day and puts the newest
        // day first, so the entry one hour later still joins the first day.
        blog.store(entry("tuesday", T));
        blog.store(entry("thursday", T + 2 * DAY));
        blog.store(entry("tuesday later", T + 3600000L));
        // An empty text makes no day of its own, which is why only two days are counted.
        blog.store(entry("", T + DAY));
        Vector days = blog.getAll();
        assertEquals(2, days.size());
        TimestampedQueue newest = (TimestampedQueue) days.elementAt(0);
        TimestampedQueue oldest = (TimestampedQueue) days.elementAt(1);
        assertEquals(T + 2 * DAY, newest.firstTimestamp);
        assertEquals(2, oldest.items.size());
        assertEquals("tuesday later", ((TimestampedString) oldest.items.lastElement()).text);

        // Only a newer entry with other text replaces the latest. The same text a day later is
        // refused, as is an older time. New text a day later is accepted and moves the old latest
        // to previous.
        assertTrue(blog.update(entry("away", T)));
        assertFalse(blog.update(entry("away", T + DAY)));
        assertFalse(blog.update(entry("older", T - DAY)));
        assertTrue(blog.update(entry("back", T + DAY)));
        assertEquals("back", blog.latest.text);
        assertEquals("away", blog.previous.text);
    }

    @Test
    public void blogDaysAreTodayYesterdayOrTheirDate() {
        new Phone("GetJar_Apps", null); // the texts need a device
        long now = System.currentTimeMillis();
        assertEquals("Today", DateFormatter.formatRelative(now));
        assertEquals("Yesterday", DateFormatter.formatRelative(now - DAY));
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.MONTH, -1);
        c.add(java.util.Calendar.DATE, -1);
        // a month and a day ago is its date
        assertEquals(DateFormatter.formatAbsolute(c.getTime().getTime()), DateFormatter.formatRelative(c.getTime().getTime()));
    }

    /** The stand-in's data with a gig shown at once and two feeds: "Many" with 50 echoes, "One" with a newer one. */
    private static File data() throws Exception {
        File dir = Files.createTempDirectory("data").toFile();
        Files.copy(new File("stubs/data/update.properties").toPath(), new File(dir, "update.properties").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        String gig = new String(Files.readAllBytes(new File("stubs/data/gig.properties").toPath()), "UTF-8");
        // The gig file is copied with direct=no turned into direct=yes, so the gig screen is
        // expected right after sign-up.
        Files.write(new File(dir, "gig.properties").toPath(), gig.replace("direct=no", "direct=yes").getBytes("UTF-8"));
        StringBuilder g = new StringBuilder("P|1|Test|-\nC|11|Many|-\nF|111|Many feed\n");
        // Times are T plus (i*7 mod 50) minutes. Since 7 and 50 share no factor, i from 1 to 50
        // gives each minute from 0 to 49 once: i=1 is minute 7, and i=50 is minute 0, so "echo 0"
        // is the oldest.
        for (int i = 1; i <= 50; i++) {
            // times out of order: the list sorts them
            g.append("E|").append(2000 + i).append('|').append(T + (i * 7 % 50) * 60000L).append("|http://x/|echo ")
                .append(i * 7 % 50).append("|text\n");
        }
        // The second category adds one echo a day later, making 51, one more than the list keeps.
        g.append("C|12|One|-\nF|121|One feed\nE|3000|").append(T + DAY).append("|http://x/|newest echo|text\n");
        Files.write(new File(dir, "gecho.txt").toPath(), g.toString().getBytes("UTF-8"));
        return dir;
    }

    @Test
    public void gigShowsAtOnceWhenDirectAndTheEchoListKeepsTheNewestFiftyWithTheirUnreadCount() throws Exception {
        try (Messenger m = new Messenger(data())) {
            Phone phone = m.signUp("ann@example.com", "secret1");
            phone.awaitText("The Loopbacks live");
            assertTrue(phone.text(), phone.text().startsWith("Gigs\n"));
            phone.press("Back");
            ServicesTest.awaitMain(phone);
            phone.awaitText("Offline contacts");
            phone.press("Echoes");
            phone.awaitText("\nMany\nOne\n");
            ServicesTest.subscribe(phone, "Many", "Many feed", null);
            ServicesTest.subscribe(phone, "One", "One feed", null);
            phone.press("Back");
            ServicesTest.awaitMain(phone);
            assertEquals("Echoes (50)", ServicesTest.echoes(phone));
            phone.press("Echoes (50)");
            // The oldest, "echo 0", is dropped. The list runs newest first and ends at "echo 1",
            // and the unread count reads 50.
            phone.awaitText("\nnewest echo\necho 49\necho 48\n");
            List list = (List) phone.current();
            assertEquals(50, list.size());
            assertEquals("echo 1", list.getString(49));
        }
    }
}
