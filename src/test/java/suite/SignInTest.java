/*
 * Runs the messenger MIDlet on an emulated Phone and checks its sign-in against the test gateway
 * that Messenger runs, with a Relay listening on loopback between the two. setUp builds a new
 * gateway and relay for each test. start retires the running phone before it boots the next, so
 * only one MIDlet holds a link at a time. The Relay records every routed document in both
 * directions, can answer any upstream request itself through its answer function, and holds back
 * sign-in requests by hold. The tests then wait for phone screens and assert on what the relay
 * saw.
 */
package suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Peer;
import unnamed.DocumentCodec;
import unnamed.Element;

/** The gateway sign-in of the messenger, started from the suite against the gateway stand-in. */
public class SignInTest {
    private static final String MIDLET = "se.pridalor.gmf.PridalorMIDlet";
    /**
     * Gives null for every request, so the relay passes everything on to the gateway; it is also
     * the Relay's starting answer.
     */
    private static final BiFunction<Integer, Element, Element> NONE = (r, e) -> null;
    private Messenger m;
    private Relay relay;
    private Phone phone;
    /**
     * retire loads ConnectionManager through this object's class loader, so the singleton it
     * signals is the one the running MIDlet uses.
     */
    private Object midlet;

    @Before
    public void setUp() throws IOException {
        m = new Messenger();
        // The relay connects each accepted phone link to the gateway's port, so phones must be
        // pointed at relay.server's port, which jad() does.
        relay = new Relay(m.gateway.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // The MIDlet is told to disconnect before the relay and then the gateway close the sockets
        // under it.
        retire();
        relay.close();
        m.close();
    }

    /** The running messenger, if any, closes its link for good, as its Exit does: one phone at a time is online. */
    private void retire() throws Exception {
        // A phone that has already been destroyed, for example by Exit, is skipped, and so is the
        // case where no phone has been started.
        if (phone != null && !phone.destroyed) {
            Class<?> c = midlet.getClass().getClassLoader().loadClass("unnamed.ConnectionManager");
            // getInstance is static, hence the null target; notifyDisconnected is then invoked on
            // the instance it returns.
            c.getMethod("notifyDisconnected").invoke(c.getMethod("getInstance").invoke(null));
        }
    }

    /** Starts the messenger on a phone with these record stores (null: a new phone), after the one before left. */
    private Phone start(org.microemu.RecordStoreManager records, Properties jad) throws Exception {
        // The previous phone gives up its link first; records may be the earlier phone's records()
        // to keep its stores, or null for empty ones.
        retire();
        phone = new Phone(MIDLET, records, jad);
        midlet = phone.midlet();
        return phone;
    }

    /**
     * A loopback peer between the phone and the stand-in: it passes the frames on, keeps what the phone sent and
     * counts its heartbeats, and can answer a request itself instead of the stand-in.
     */
    static final class Relay implements AutoCloseable {
        /**
         * Bound to port 0 on loopback, so the system picks a free port; jad() reads it back with
         * getLocalPort.
         */
        final ServerSocket server;
        /**
         * Holds the sockets of both sides so drop can close them all; the copy-on-write lists let
         * pump threads add entries while test threads iterate.
         */
        final java.util.List<Socket> links = new CopyOnWriteArrayList<>();
        /** What the phone sent, in order. */
        final java.util.List<Element> sent = new CopyOnWriteArrayList<>();
        /** What the stand-in answered, in order. */
        final java.util.List<Element> got = new CopyOnWriteArrayList<>();
        /**
         * Only upstream pumps add to this; volatile so that a test polling it from another thread
         * sees new counts.
         */
        volatile int heartbeats;
        /** How long the phone's sign-in requests are held before they go on (ms), to see the login screen. */
        volatile long hold;
        /**
         * The latest sign-in request (type 1206) the phone sent; tests compare it by identity to
         * see that a new one has arrived.
         */
        volatile Element signIn;
        /**
         * The most recently accepted phone socket, so push reaches only the newest link.
         */
        volatile Socket phoneLink;
        /** (route, request) to the answer sent back on that route, or null to pass the request on. */
        volatile BiFunction<Integer, Element, Element> answer = NONE;

        Relay(int port) throws IOException {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // Accept loop: each phone connection gets its own new gateway socket and two pump
            // threads, one for each direction. The loop ends when close() makes accept throw.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket phone = server.accept();
                        Socket gw = new Socket(InetAddress.getLoopbackAddress(), port);
                        links.add(phone);
                        phoneLink = phone;
                        links.add(gw);
                        pump(phone, gw, true);
                        pump(gw, phone, false);
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }

        /**
         * Copies one direction on its own thread. A byte other than 0x21 is passed through alone;
         * 0x21 starts a routed document made of a route byte, then an 8-byte head whose bytes 4 to
         * 7 give the big-endian length of the body after it.
         */
        private void pump(Socket from, Socket to, boolean up) {
            new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(from.getInputStream());
                    OutputStream out = to.getOutputStream();
                    for (int b = in.read(); b >= 0; b = in.read()) {
                        if (b != 0x21) {
                            // Only upstream 0x11 bytes are counted as heartbeats; every non-0x21
                            // byte is still forwarded.
                            heartbeats += up && b == 0x11 ? 1 : 0;
                            out.write(b);
                            continue;
                        }
                        int route = in.readUnsignedByte();
                        byte[] head = new byte[8];
                        in.readFully(head);
                        // If head bytes 4 to 7 are 0, 0, 0, 20, doc is 28 bytes long: the head is
                        // copied into the first 8 and the next line reads the 20 body bytes after
                        // it.
                        byte[] doc = java.util.Arrays.copyOf(head, 8 + java.nio.ByteBuffer.wrap(head, 4, 4).getInt());
                        in.readFully(doc, 8, doc.length - 8);
                        // The whole document, head included, is decoded only to inspect it; unless
                        // it is replaced, its original bytes are forwarded.
                        Element root = new DocumentCodec().read(new java.io.ByteArrayInputStream(doc)).getRoot();
                        // Only phone-to-gateway requests can be answered by the test; downstream
                        // traffic is never replaced.
                        Element mine = up ? answer.apply(route, root) : null;
                        // no gig item (a 1977 without its title): its ticker would hold back the others
                        mine = up && mine == null && root.getType() == 1975 ? answer(1977) : mine;
                        (up ? sent : got).add(root);
                        if (up) {
                            // Sleeping on the pump thread delays this request and everything
                            // queued behind it on the same link; hold is read as each 1206
                            // arrives.
                            Thread.sleep(root.getType() == 1206 ? hold : 0);
                            // Set after the sleep, so waiting for a changed signIn also waits out
                            // the hold.
                            signIn = root.getType() == 1206 ? root : signIn;
                        }
                        (mine != null ? from.getOutputStream() : out).write(frame(route, mine != null ? bytes(mine) : doc));
                    }
                } catch (Exception e) {
                    // a link closed
                }
                // Whichever direction ends first closes both sockets, which makes the opposite
                // pump's read fail and end that thread too.
                close(from);
                close(to);
            }).start();
        }

        /** Sends the phone a document on this route, as from the gateway. */
        void push(int route, Element root) throws Exception {
            // Needs a phone to have connected, since phoneLink is null until then.
            phoneLink.getOutputStream().write(frame(route, bytes(root)));
        }

        /** The last document of this type the phone sent, or null. */
        Element last(int type) {
            // Every recorded request is scanned, so the latest match wins; the result is null when
            // none matches.
            Element found = null;
            for (Element e : sent) {
                found = e.getType() == type ? e : found;
            }
            return found;
        }

        static byte[] bytes(Element root) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new DocumentCodec().write(root.context, out);
            return out.toByteArray();
        }

        static byte[] frame(int route, byte[] doc) {
            // Layout is 0x21, a route byte, then the encoded document. The route is cast to a
            // byte, so route 300 goes out as 44, and a 30-byte document becomes a 32-byte frame.
            byte[] f = new byte[doc.length + 2];
            f[0] = 0x21;
            f[1] = (byte) route;
            System.arraycopy(doc, 0, f, 2, doc.length);
            return f;
        }

        /** Closes every link, as a lost network does. */
        void drop() {
            // The server socket stays open, so a phone that reconnects gets new links, and the
            // pumps close each link's partner on their own.
            links.forEach(Relay::close);
        }

        private static void close(Socket s) {
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }

        public void close() throws IOException {
            // Closing the server first ends the accept loop before the links are dropped.
            server.close();
            drop();
        }
    }

    /** The messenger's JAD pointing the gateway at the relay, with extra attributes. */
    private Properties jad(String... more) {
        // server_url is pointed at the relay, so the phone's traffic passes through it.
        Properties jad = m.jad();
        jad.setProperty("server_url", "127.0.0.1:" + relay.server.getLocalPort());
        // Extra attributes come as name, value pairs; with an odd count, more[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            jad.setProperty(more[i], more[i + 1]);
        }
        return jad;
    }

    /** Waits for the contact list and the n-th MSN sign-in answer of this test to be taken in. */
    private void awaitOnline(Phone phone, long n) {
        awaitContacts(phone);
        // This counts every type-75 answer the relay has seen since setUp, so the second sign-in
        // in a test waits for n = 2. The phone showing no ticker is also required.
        Phone.await("the MSN sign-in", () -> relay.got.stream().filter(e -> e.getType() == 75).count() >= n
            && phone.current().getTicker() == null);
    }

    private static void awaitContacts(Phone phone) {
        // The contact list counts as shown once a "Contacts" command is offered.
        Phone.await("the contact list", () -> phone.commands().contains("Contacts"));
    }

    /** A user signed up through the relay; the phone is then started again, to sign in. */
    private Phone again(BiFunction<Integer, Element, Element> answer, String... jad) throws Exception {
        // The first phone starts with empty record stores and the default NONE answer, so the
        // sign-up goes straight to the gateway.
        Phone first = m.signUp(start(null, jad()), "ann@example.com", "secret");
        awaitOnline(first, 1);
        // answer and hold are set only after the first phone is online, so they affect only the
        // restarted phone; 1000 ms leaves the "Signing in..." screen visible long enough to be
        // seen.
        relay.answer = answer;
        relay.hold = 1000;
        // Passing the first phone's records carries the saved account over to the new phone.
        return start(first.records(), jad(jad));
    }

    /**
     * Attributes come as id, value pairs, and each id must be an Integer because of the cast:
     * answer(1210, 1207, 10) gives a 1210 document with 1207 set to 10.
     */
    static Element answer(int type, Object... attributes) {
        Element e = Peer.doc(type);
        for (int i = 0; i < attributes.length; i += 2) {
            Peer.put(e, (Integer) attributes[i], attributes[i + 1]);
        }
        return e;
    }

    /** The setup wizard's first two steps on a new phone, to the MSN account step. */
    static Phone toAccountStep(Phone phone) {
        phone.awaitText("terms of use");
        phone.press("Accept");
        phone.awaitText("Setup 2(4)");
        phone.type("Display name", "ann");
        phone.type("Year", "1985");
        phone.press("Next");
        phone.awaitText("Setup 3(4)");
        return phone;
    }

    @Test
    public void startAndSignIn() throws Exception {
        Phone phone = again(NONE);
        phone.awaitText("Signing in...");
        awaitContacts(phone);
        // The restarted phone signs in with the account saved by the first phone.
        assertEquals("ann@example.com", Peer.str(relay.signIn, 1205));
        assertEquals(null, relay.signIn.getAttribute((short) 1213));
        // the account came from the phone's record store "mdom", kept across the restart
        assertTrue(java.util.Arrays.asList(phone.records().listRecordStores()).contains("mdom"));
    }

    @Test
    public void serverDiscoveryBySocketAndByPage() throws Exception {
        int closed;
        // The port is read and then freed by closing the socket, so nothing listens there
        // afterwards unless another process takes it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
            new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            // The page lists the dead port first and the gateway's port second, so the phone must
            // get past the first entry.
            byte[] page = ("<html><body>\n<b>127.0.0.1:" + closed + "</b><br>\n<i>127.0.0.1:" + m.gateway.getPort()
                + "</i>\n</body></html>\n").getBytes("UTF-8");
            http.createContext("/servers", x -> {
                x.sendResponseHeaders(200, page.length);
                x.getResponseBody().write(page);
                x.close();
            });
            http.start();
            // nothing listens at server_url: the find-server names the stand-in, then the page does
            Properties jad = m.jad();
            jad.setProperty("server_url", "127.0.0.1:" + closed);
            m.signUp(start(null, jad), "ann@example.com", "secret");
            // The second phone also gets find_server_url, while server_url still names the dead
            // port.
            jad.setProperty("find_server_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/servers");
            m.signUp(start(null, jad), "bob@example.com", "secret");
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void setupWizardSignsInWithTheNewAccountFields() throws Exception {
        Phone phone = start(null, jad());
        phone.awaitText("terms of use");
        phone.press("Accept");
        phone.awaitText("Setup 2(4)");
        // Pressing Next with both fields empty has to bring up both validation messages.
        phone.press("Next");
        phone.awaitText("Enter a display name.");
        phone.awaitText("Enter a valid year of birth.");
        // Starting a new phone retires the one left on the wizard; this sign-up goes through the
        // relay, so relay.signIn is recorded.
        m.signUp(start(null, jad()), "ann@example.com", "secret");
        Element in = relay.signIn;
        assertEquals(10, in.getAttribute((short) 1213).readInt());
        assertEquals(39, in.getAttribute((short) 1232).readInt());
        assertEquals(1985, in.getAttribute((short) 1221).readInt());
        assertEquals("en", Peer.str(in, 1227));
        assertTrue(relay.last(1226) != null);
        // Exit on the terms screen must end the MIDlet.
        Phone declined = start(null, jad());
        declined.awaitText("terms of use");
        declined.press("Exit");
        assertTrue(declined.destroyed);
    }

    @Test
    public void licenceKeyRefusedAndTrialText() throws Exception {
        Phone phone = again(NONE);
        phone.awaitText("Trial: 29 days");
        // n = 2, because the first phone's sign-in has already been counted.
        awaitOnline(phone, 2);
        phone.open("Settings", "License");
        phone.choose("License");
        phone.awaitText("Enter your license code.");
        phone.type("License code", "ABCD-1234");
        phone.press("Save");
        phone.awaitText("The license code is not correct.");
        // The code that was typed travels as attribute 1237 of a 1236 request.
        assertEquals("ABCD-1234", Peer.str(relay.last(1236), 1237));
        // From now on the relay answers 1236 itself with a 1238 that carries 1220 = 15.
        relay.answer = (r, e) -> e.getType() == 1236 ? answer(1238, 1220, 15) : null;
        phone.key('*');
        phone.awaitText("Enter your license code.");
        phone.press("Save");
        phone.awaitText("The license code is already used.");
    }

    @Test
    public void serverRefusals() throws Exception {
        // The gateway never sees this sign-in, because the relay answers it with 1207 = 10, which
        // leads to the password prompt.
        Phone phone = again((r, e) -> e.getType() == 1206 ? answer(1210, 1207, 10) : null);
        phone.awaitText("Chatnest password");
        // Reset so that the sign-in with the new password reaches the gateway.
        relay.answer = NONE;
        phone.type("Chatnest password", "oops");
        // Since the prompt text is already on screen, the wait also needs a different Displayable
        // to see that a new screen has come.
        javax.microedition.lcdui.Displayable before = phone.current();
        phone.press("Save");
        Phone.await("the stand-in's refusal", () -> phone.current() != before
            && phone.text().contains("Chatnest password"));
        phone.type("Chatnest password", "secret");
        phone.press("Save");
        awaitContacts(phone);

        relay.answer = (r, e) -> e.getType() == 1206 ? answer(1210, 1212, "full") : null;
        // Each restart reuses the same records, so only the relay's answer differs.
        Phone full = start(phone.records(), jad());
        full.awaitText("Too many users. Try again later.");

        relay.answer = (r, e) -> e.getType() == 1206 ? answer(1210, 1207, 1235) : null;
        Phone down = start(phone.records(), jad());
        down.awaitText("The service is down. Try again later.");
        down.press("Exit");
        assertTrue(down.destroyed);
    }

    @Test
    public void expiredAccountIsLockedOut() throws Exception {
        // m.jad() rather than jad(): this phone talks to the gateway directly, without the relay.
        Phone phone = toAccountStep(start(null, m.jad()));
        phone.type("e-mail", "expired@example.com");
        phone.type("password", "secret");
        phone.press("Next");
        phone.awaitText("Expired.");
        phone.key('#');
        phone.awaitText("Setup 4(4)");
        phone.press("Next");
        phone.awaitText("Expired.");
        phone.key('#');
        phone.awaitText("Your Pridalor subscription has expired.");
        phone.press("Exit");
        assertTrue(phone.destroyed);
    }

    @Test
    public void updateOfferedAtSignIn() throws Exception {
        // The extra attribute makes the phone report an older MIDlet-Version.
        Phone phone = again(NONE, "MIDlet-Version", "0.9.0");
        phone.awaitText("A new version is available. Download it now?");
        phone.press("Yes");
        assertEquals(java.util.Arrays.asList("http://127.0.0.1/pridalor/pridalor.jad"), phone.requests);
        assertTrue(phone.destroyed);
        // A restart with the same old version must still reach the contact list.
        Phone later = start(phone.records(), jad("MIDlet-Version", "0.9.0"));
        awaitContacts(later);
    }

    @Test
    public void heartbeatReconnectAndForcedSignOut() throws Exception {
        Phone phone = again(NONE, "hearbeat", "200");
        awaitOnline(phone, 2);
        // At least three upstream 0x11 bytes must be counted after sign-in.
        Phone.await("heartbeats", () -> relay.heartbeats >= 3);
        Element signIn = relay.signIn;
        // Only the links close; the relay keeps accepting, so the phone can reconnect through it.
        relay.drop();
        phone.awaitText("Reconnecting...");
        // The sign-in is taken as repeated once signIn is a different object.
        Phone.await("the silent sign-in", () -> relay.signIn != signIn);
        Phone.await("the ticker gone", () -> phone.current().getTicker() == null);
        assertTrue(phone.commands().contains("Contacts"));
        // A second link straight to the gateway sends the phone's own sign-in document on route
        // 90, and the phone is then expected to show "Signed out.".
        try (Socket elsewhere = new Socket(InetAddress.getLoopbackAddress(), m.gateway.getPort())) {
            elsewhere.getOutputStream().write(Relay.frame(90, Relay.bytes(relay.signIn)));
            phone.awaitText("Signed out.");
        }
    }

    /** The answers to the account check (1218) the stand-in does not give: the text shows, only 1 or 17 go on. */
    @Test
    public void accountCheckAnswers() throws Exception {
        Phone phone = toAccountStep(start(null, jad()));
        phone.type("e-mail", "ann@example.com");
        phone.type("password", "secret");
        Object[][] cases = {{12, "The user name is taken."}, {13, "Unable to connect."}, {15, "The license is "
            + "already used."}, {16, "License error."}};
        for (Object[] c : cases) {
            // Each round replaces the answer function; the lambda captures that round's c, so 1220
            // carries that case's code.
            relay.answer = (r, e) -> e.getType() == 1216 ? answer(1218, 1220, c[0], 1217, "msn") : null;
            phone.press("Next");
            phone.awaitText((String) c[1]);
            // '#' and then '*' must leave the same message on screen before the wizard returns to
            // step 3.
            phone.key('#');
            phone.awaitText((String) c[1]);
            phone.key('*');
            phone.awaitText("Setup 3(4)");
        }
    }

    /** The other sign-in answers (1210): expired with the server's text, or the client's own, and any other code. */
    @Test
    public void signInAnswers() throws Exception {
        // Both the sign-in and the sign-up go through the relay, so the first phone gets this
        // answer too; the restarted phone must show the text of attribute 1234.
        Phone phone = again((r, e) -> e.getType() == 1206 ? answer(1210, 1207, -6, 1234, "Renew now.") : null);
        phone.awaitText("Renew now.");
        // Without a 1234 text, the code -7 must bring the phone's own expiry message.
        relay.answer = (r, e) -> e.getType() == 1206 ? answer(1210, 1207, -7) : null;
        phone = start(phone.records(), jad());
        phone.awaitText("Your trial has expired.");
        // The code 2 must lead to the password prompt.
        relay.answer = (r, e) -> e.getType() == 1206 ? answer(1210, 1207, 2) : null;
        phone = start(phone.records(), jad());
        phone.awaitText("Chatnest password");
    }
}
