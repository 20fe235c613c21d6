/*
 * Exercises the messenger's core classes in the test's own JVM, without a running MIDlet. It
 * covers PropertiesFile parsing and overlaying, AES against a fixed vector and against the
 * platform cipher, Config's stored and shipped values, and Localizer switching. It also checks
 * that AsyncDispatcher and Scheduler keep running after a task throws, and that a truncated
 * document fails to decode.
 */
package suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import gateway.Peer;
import unnamed.AesBlockCipher;
import unnamed.AesCrypter;
import unnamed.AsyncDispatcher;
import unnamed.Config;
import unnamed.DocumentCodec;
import unnamed.Element;
import unnamed.Localizer;
import unnamed.PropertiesFile;
import unnamed.Scheduler;

/** The rules the messenger's core rests on, with the project's own classes outside a phone. */
public class CoreRulesTest {

    /**
     * Reads two hex digits per byte, e.g. "0a1f" gives {0x0a, 0x1f}; a trailing odd digit is
     * dropped by the halving.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Loads the text as UTF-8 into the given file and returns it, so a second load can overlay the
     * first.
     */
    private static PropertiesFile load(PropertiesFile p, String text) throws IOException {
        p.load(new ByteArrayInputStream(text.getBytes("UTF-8")));
        return p;
    }

    @Test
    public void propertiesFileSplitsAtTheFirstEqualsSkipsCommentsAndOverlays() throws IOException {
        // The text starts with a byte-order mark and ends with CRLF; "a = b=c" splits at the first
        // '=' only, giving key a and value b=c with the spaces trimmed.
        PropertiesFile p = load(new PropertiesFile(), "\uFEFFa = b=c\n# k=comment\n\nno equals\nk=en\nsv=Inställningar\r\n");
        assertEquals("b=c", p.getValue("a"));
        assertEquals("Inställningar", p.getValue("sv"));
        // A line starting with # and a line without '=' add no key.
        assertNull(p.getValue("# k"));
        assertNull(p.getValue("no equals"));
        // A second load replaces k and keeps a.
        load(p, "k=sv\n");
        assertEquals("sv", p.getValue("k"));
        assertEquals("b=c", p.getValue("a"));
    }

    @Test
    public void aes256MatchesFips197AndTheCrypterPadsLikeAesEcb() throws Exception {
        byte[] key = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
        byte[] plain = hex("00112233445566778899aabbccddeeff");
        byte[] cipher = hex("8ea2b7ca516745bfeafc49904b496089");
        byte[] out = new byte[16];
        AesBlockCipher aes = new AesBlockCipher();
        // init with false encrypts and with true decrypts, as the two checks show.
        aes.init(key, false);
        aes.processBlock(plain, 0, out, 0);
        assertArrayEquals(cipher, out);
        aes.init(key, true);
        aes.processBlock(cipher, 0, out, 0);
        assertArrayEquals(plain, out);

        // the password as the sign-in sends it: writeUTF, zero-padded to whole blocks, AES-256-ECB with the app key
        String appKey = "?www.messenger.example2007-04_01";
        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        // writeUTF writes a two-byte length and then the bytes, so "secret1" takes 9 bytes; copyOf
        // zero-fills them to one 16-byte block.
        new DataOutputStream(utf).writeUTF("secret1");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appKey.getBytes("US-ASCII"), "AES"));
        // AesCrypter must produce the same single block as the platform's AES with no padding.
        assertArrayEquals(ecb.doFinal(java.util.Arrays.copyOf(utf.toByteArray(), 16)),
            new AesCrypter(appKey).encryptString("secret1"));
    }

    @Test
    public void configPrefersTheStoredValueOverTheShippedOne() {
        Config config = Config.getInstance();
        // langs comes from the shipped values, since no stored value exists yet.
        assertEquals("en,sv", config.getValue("langs"));
        assertNull(config.getLocalValue("langs"));
        assertTrue(config.isEnabled("vibration"));
        // A stored value overrides the shipped one, and "off" makes isEnabled false.
        config.setValue("vibration", "off");
        assertEquals("off", config.getValue("vibration"));
        assertEquals(false, config.isEnabled("vibration"));
        // CONFIRM_EXIT is not enabled unless it is set.
        assertEquals(false, config.isEnabled(Config.CONFIRM_EXIT));
    }

    @Test
    public void localizerSwitchesTheTextsAndTellsItsListeners() {
        new Phone("GetJar_Apps", null); // a device for the screen items the Localizer makes
        Localizer strings = Localizer.getInstance();
        assertEquals("Settings", strings.getString("settings"));
        final int[] refreshed = {0};
        strings.addListener(() -> refreshed[0]++);
        // Switching to the second language entry changes what getString returns and calls the
        // listener once.
        strings.setLanguage(strings.languageEntries[1]);
        assertEquals("sv", strings.getCurrentLanguage().value);
        assertEquals("Inställningar", strings.getString("settings"));
        assertEquals(1, refreshed[0]);
    }

    @Test
    public void postedTasksAndTimersGoOnAfterOneThrows() throws Exception {
        java.util.concurrent.CountDownLatch later = new java.util.concurrent.CountDownLatch(1);
        // The first task throws; the second must still run within five seconds, so one failure
        // does not stop the dispatcher.
        AsyncDispatcher.getInstance().post(payload -> {
            throw new IllegalStateException("a failing task");
        });
        AsyncDispatcher.getInstance().post(payload -> later.countDown());
        assertTrue(later.await(5, java.util.concurrent.TimeUnit.SECONDS));

        java.util.concurrent.CountDownLatch ticks = new java.util.concurrent.CountDownLatch(2);
        Scheduler failing = new Scheduler(s -> {
            throw new IllegalStateException("a failing timer");
        });
        // Two ticks of the counting timer show that it repeats, while the other timer throws
        // whenever it runs.
        Scheduler counting = new Scheduler(s -> ticks.countDown());
        failing.schedule(100);
        counting.schedule(100);
        try {
            assertTrue(ticks.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            failing.cancel();
            counting.cancel();
        }
    }

    @Test(expected = IOException.class)
    public void aCutOffDocumentIsAnErrorAndNotAShorterDocument() throws Exception {
        // A root of type 1210 with an int attribute and a text attribute, long enough that
        // dropping five bytes cuts into it.
        Element root = Peer.put(Peer.put(Peer.doc(1210), 1207, 1), 1234, "a text long enough to be cut");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DocumentCodec().write(root.context, out);
        byte[] whole = out.toByteArray();
        // Reading the bytes five short must raise IOException instead of returning a smaller
        // document.
        new DocumentCodec().read(new ByteArrayInputStream(java.util.Arrays.copyOf(whole, whole.length - 5)));
    }
}
