package gateway;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.Element;

/**
 * Test helper: a second user of the gateway stand-in, a bare client that speaks the gateway's frames (0x21, routing
 * byte, document) with the messenger's own codec. It signs in on route 90 and to MSN on route 69 with the address as
 * its user name.
 */
public final class Peer implements AutoCloseable {
    public final String address;
    private final Socket socket;
    private final OutputStream out;
    private final LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();

    public Peer(Gateway gateway, String address) throws IOException {
        this.address = address;
        socket = new Socket(InetAddress.getLoopbackAddress(), gateway.getPort());
        out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread() {
            public void run() {
                try {
                    // Every frame starts with 0x21; any other byte, or -1 at end of stream, ends
                    // the reader, and each frame is queued as {route, root}.
                    for (int b = in.read(); b == 0x21; b = in.read()) {
                        int route = in.readUnsignedByte();
                        received.add(new Object[] {route, Wire.read(in).getRoot()});
                    }
                } catch (IOException e) {
                    // the link is closed
                }
            }
        };
        // A daemon thread so that a reader blocked on an open socket does not keep the JVM
        // running.
        reader.setDaemon(true);
        reader.start();
        Element signIn = Wire.put(Wire.put(Wire.doc(1206), 1205, address), 1204, address.getBytes());
        send(90, signIn);
        // The MSN sign-in is sent only after the route 90 sign-in is answered; each wait may take
        // up to 20 seconds.
        await(90, 1210);
        send(69, Wire.put(Wire.put(Wire.doc(70), 72, address), 73, address.getBytes()));
        await(69, 75);
    }

    /** A new document whose root is of this type, for {@link #send}. */
    public static Element doc(int type) {
        return Wire.doc(type);
    }

    public static Element put(Element e, int id, Object value) {
        return Wire.put(e, id, value);
    }

    public static String str(Element e, int id) {
        return Wire.str(e, id);
    }

    public void send(int route, Element root) throws IOException {
        // Sends are serialized so that frames written from several threads never interleave on the
        // socket.
        synchronized (out) {
            out.write(Wire.bytes(root, (byte) 0x21, (byte) route));
            out.flush();
        }
    }

    /** Waits for the next document of this type on this route; others before it are passed over. */
    public Element await(int route, int type) {
        // The 20 seconds cover the whole wait, not each frame, and frames passed over are gone for
        // later waits.
        long end = System.currentTimeMillis() + 20000;
        try {
            for (long left = 20000; left > 0; left = end - System.currentTimeMillis()) {
                Object[] frame = received.poll(left, TimeUnit.MILLISECONDS);
                if (frame != null && (Integer) frame[0] == route && ((Element) frame[1]).getType() == type) {
                    return (Element) frame[1];
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(address + " waited in vain for " + route + "/" + type);
    }

    public void close() throws IOException {
        socket.close();
    }
}
