/*
 * Part of the gateway stand-in (stubs/): a small replacement for the messenger's gateway server, which cannot be had.
 * Client: one messenger's link. Reads its frames (0x21 routing document, 0x11 heartbeat) on its own thread, hands
 * them to the gateway, and writes frames back (0x21 routing document, 0x31 forced sign-out).
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import unnamed.Element;

final class Client extends Thread {
    private final Gateway gateway;
    private final Socket socket;
    private final OutputStream out;

    /** Gateway (route 90) user once signed in, else null. */
    volatile String gip;
    /** MSN address while signed in to MSN (route 69), else null; with name, mode (36-39) and personal message. */
    volatile String msn;
    volatile String name;
    volatile int mode = 36;
    volatile String psm;
    /** MSN addresses this link has an open chat with (97 until 90). */
    final java.util.Set<String> chats = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** When set, what this link's own thread sends on captureRoute is kept here (answers embedded in a sign-in). */
    List<Element> capture;
    int captureRoute;

    Client(Gateway gateway, Socket socket) throws IOException {
        super("gateway-client-" + socket.getPort());
        this.gateway = gateway;
        this.socket = socket;
        this.out = socket.getOutputStream();
        setDaemon(true);
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                int b = in.read();
                if (b < 0) {
                    break;
                } else if (b == 0x21) {
                    int route = in.readUnsignedByte();
                    Element root = Wire.read(in).getRoot();
                    try {
                        gateway.handle(this, route, root);
                    } catch (RuntimeException ex) {
                        gateway.log("error on route " + route + " " + root.getType() + ": " + ex);
                    }
                } else if (b != 0x11) {
                    throw new IOException("unknown frame byte 0x" + Integer.toHexString(b));
                }
            }
        } catch (EOFException ex) {
            // the client went away
        } catch (IOException ex) {
            if (!socket.isClosed()) {
                gateway.log("link " + this + " lost: " + ex.getMessage());
            }
        } finally {
            close();
            gateway.closed(this);
        }
    }

    /** Sends a document on a route (0x21 frame); a closed link is left alone. */
    void send(int route, Element root) {
        if (capture != null && route == captureRoute && Thread.currentThread() == this) {
            capture.add(root);
            return;
        }
        write(Wire.bytes(root, (byte) 0x21, (byte) route));
    }

    /** Forced sign-out: 0x31, then the link is closed. */
    void signOut() {
        write(new byte[] {0x31});
        close();
    }

    private void write(byte[] frame) {
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException ex) {
                close();
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            // already closed
        }
    }

    public String toString() {
        return (gip != null ? gip : "?") + "@" + socket.getPort();
    }
}
