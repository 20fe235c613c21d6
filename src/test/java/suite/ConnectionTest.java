/*
 * Checks the document codec directly: a full round trip of typed attributes and nested children,
 * and refusal of a header whose first byte is changed. A third test puts a relay between phone and
 * gateway to check that a document pushed on route 69 is not taken as the answer to a sign-up
 * request.
 */
package suite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import unnamed.DocumentCodec;
import unnamed.Element;
import unnamed.ProtocolException;
import unnamed.XmlDocument;

/** The messenger's documents and link: the codec with the project's own classes; routing through the messenger. */
public class ConnectionTest {

    /**
     * Encodes the document into memory with a fresh codec.
     */
    private static byte[] write(XmlDocument doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DocumentCodec().write(doc, out);
        return out.toByteArray();
    }

    @Test
    public void codecRoundTrip() throws Exception {
        XmlDocument doc = new XmlDocument();
        Element root = doc.createElement((short) 1206);
        doc.setRoot(root);
        // One attribute of each kind follows: a negative int, a long beyond int range, bytes that
        // include 0xff, and a string with non-ASCII letters.
        root.setAttribute((short) 38, -7);
        root.setAttribute((short) 35, 1234567890123L);
        root.setAttribute((short) 1204, new byte[] {0, 1, (byte) 0xff});
        root.setAttribute((short) 1205, "ann@example.com åäö");
        Element child = doc.createElement((short) 1202);
        child.setAttribute((short) 1201, 69);
        root.setChild(child);
        Element grandchild = doc.createElement((short) 70);
        // An empty string attribute must also come back as an empty string.
        grandchild.setAttribute((short) 72, "");
        child.setChild(grandchild);

        byte[] bytes = write(doc);
        // The written form is eight bytes longer than the root's serializedSize, so the size
        // covers only the root and what lies under it.
        assertEquals(bytes.length - 8, root.serializedSize());
        Element back = new DocumentCodec().read(new ByteArrayInputStream(bytes)).getRoot();
        assertEquals(1206, back.getType());
        assertEquals(-7, back.getAttribute((short) 38).readInt());
        assertEquals(1234567890123L, back.getAttribute((short) 35).readLong());
        assertArrayEquals(new byte[] {0, 1, (byte) 0xff}, back.getAttribute((short) 1204).readBytes());
        assertEquals("ann@example.com åäö", back.getAttribute((short) 1205).readString());
        Element c = (Element) back.getElementsByType((short) 1202).get(0);
        assertEquals(69, c.getAttribute((short) 1201).readInt());
        assertEquals("", ((Element) c.getElementsByType((short) 70).get(0)).getAttribute((short) 72).readString());
        // Writing the read-back document again must give the same sizes, so nothing is lost or
        // added on the way.
        assertEquals(root.serializedSize(), back.serializedSize());
        assertEquals(bytes.length, write(back.context).length);
    }

    @Test
    public void otherProtocolVersionIsRefused() throws Exception {
        XmlDocument doc = new XmlDocument();
        doc.setRoot(doc.createElement((short) 9001));
        byte[] bytes = write(doc);
        // An empty root writes exactly these eight bytes.
        assertArrayEquals(new byte[] {2, 0x5a, 0x23, 0x29, 0, 0, 0, 0}, bytes);
        // With the first byte changed to 3, read must throw ProtocolException; returning a
        // document fails the test.
        bytes[0] = 3;
        try {
            new DocumentCodec().read(new ByteArrayInputStream(bytes));
            fail("version 3 read");
        } catch (ProtocolException expected) {
            // refused
        }
    }

    /** A document from the server goes to the listener of its routing byte: on another route it is not taken. */
    @Test
    public void routingByteChoosesTheListener() throws Exception {
        try (Messenger m = new Messenger(); SignInTest.Relay relay = new SignInTest.Relay(m.gateway.getPort())) {
            java.util.Properties jad = m.jad();
            // The phone talks to the relay, which forwards to the gateway, so the test can add
            // replies of its own.
            jad.setProperty("server_url", "127.0.0.1:" + relay.server.getLocalPort());
            Phone phone = SignInTest.toAccountStep(new Phone("se.pridalor.gmf.PridalorMIDlet", null, jad));
            phone.type("e-mail", "ann@example.com");
            phone.type("password", "secret");
            // Before answering the request, the relay pushes on route 69 a document like the
            // reply, but carrying 1 where the reply carries 12.
            relay.answer = (r, e) -> {
                try {
                    relay.push(69, SignInTest.answer(1218, 1220, 1, 1217, "msn"));
                } catch (Exception x) {
                    throw new AssertionError(x);
                }
                return SignInTest.answer(1218, 1220, 12, 1217, "msn");
            };
            phone.press("Next");
            // The phone must show the reply's message and never "Done.", so the pushed document
            // was not taken as the answer.
            phone.awaitText("The user name is taken.");
            assertFalse(phone.text().contains("Done."));
        }
    }
}
