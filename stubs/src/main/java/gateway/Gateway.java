/*
 * The gateway stand-in (stubs/): a small working replacement for the messenger's gateway server, which cannot be had.
 * It listens on loopback only: the gateway port (frames 0x21 routing document, heartbeat 0x11, forced sign-out 0x31)
 * and a find-server port that answers the bare document 9001 with 9003 "host:port" of the gateway.
 * Routes: 90 sign-in (SignIn), 69 MSN (Msn), 71 blog (Blog), 53 GEcho (GEcho), 37 gig, 30 update, 51 profile and
 * 29 tell-a-friend (Extras). Read-only data comes from the data folder (default stubs/data); what clients store is
 * kept in its state folder (default <data>/state).
 *
 * Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=gateway.Gateway
 *          -Dexec.args="[gatewayPort=7070] [findPort=7071] [dataDir=stubs/data] [stateDir=<dataDir>/state]"
 * In a test: Gateway g = new Gateway(0, 0, dataDir, stateDir); g.start(); ... g.getPort() ... g.stop();
 */
package gateway;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.Element;

public final class Gateway {
    private final int port;
    private final int findPort;
    private ServerSocket server;
    private ServerSocket finder;
    final File data;
    final File state;
    /** Every open client link. */
    final List<Client> clients = new CopyOnWriteArrayList<>();
    final Extras extras;
    final SignIn signIn;
    final Msn msn;
    final Blog blog;
    final GEcho gecho;

    /** Ports 0 pick free ones; the state folder holds what clients store (accounts, contacts, blogs...). */
    public Gateway(int port, int findPort, File data, File state) {
        this.port = port;
        this.findPort = findPort;
        this.data = data;
        this.state = state;
        extras = new Extras(this);
        signIn = new SignIn(this);
        msn = new Msn(this);
        blog = new Blog(this);
        gecho = new GEcho(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        int findPort = args.length > 1 ? Integer.parseInt(args[1]) : 7071;
        File data = new File(args.length > 2 ? args[2] : "stubs/data");
        File state = args.length > 3 ? new File(args[3]) : new File(data, "state");
        Gateway g = new Gateway(port, findPort, data, state);
        g.start();
        g.log("gateway stand-in on 127.0.0.1:" + g.getPort() + ", find-server on 127.0.0.1:" + g.getFindPort()
            + ", data " + data + ", state " + state);
    }

    /** Binds both loopback ports and starts accepting. */
    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        server = new ServerSocket(port, 50, lo);
        finder = new ServerSocket(findPort, 50, lo);
        accept(server, false);
        accept(finder, true);
    }

    /** Closes the ports and every client link. */
    public synchronized void stop() {
        close(server);
        close(finder);
        for (Client c : clients) {
            c.close();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getFindPort() {
        return finder.getLocalPort();
    }

    /** The state folder: what clients stored (profiles.txt, contacts.txt...). */
    public File getState() {
        return state;
    }

    /** The MSN network as a test drives it: while unreachable, MSN sign-ins are answered 75 with 87 = 111. */
    public void setMsnReachable(boolean reachable) {
        msn.reachable = reachable;
    }

    /** The MSN network ends this address's MSN session: 74 with 108 = reason (110 sign in again, 111 unreachable). */
    public void msnSignOut(String address, int reason) {
        msn.drop(address, reason);
    }

    private void accept(final ServerSocket ss, final boolean find) {
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    if (find) {
                        new Thread(() -> find(s), "gateway-find").start();
                    } else {
                        Client c = new Client(this, s);
                        clients.add(c);
                        c.start();
                    }
                } catch (IOException ex) {
                    // closed by stop()
                }
            }
        }, find ? "gateway-find-accept" : "gateway-accept");
        t.start();
    }

    /** Find-server: a bare document 9001 in; out a bare document (root 9001) with 9003 "host:port"; link closed. */
    private void find(Socket s) {
        try (Socket link = s) {
            InputStream in = link.getInputStream();
            Element q = Wire.read(in).getRoot();
            if (q.getType() == 9001) {
                Element a = Wire.put(Wire.doc(9001), 9003, "127.0.0.1:" + getPort());
                OutputStream out = link.getOutputStream();
                out.write(Wire.bytes(a));
                out.flush();
                log("find-server: told " + link.getPort() + " 127.0.0.1:" + getPort());
            }
        } catch (IOException ex) {
            log("find-server: " + ex.getMessage());
        }
    }

    /** A document from a client, by routing byte. */
    void handle(Client c, int route, Element root) {
        if (c.gip == null && (route == 69 || route == 71 || route == 53 || route == 37)) {
            log(c + ": route " + route + " before the sign-in, dropped: " + root);
            return;
        }
        switch (route) {
            case 90:
                signIn.handle(c, root);
                break;
            case 69:
                msn.handle(c, root);
                break;
            case 71:
                blog.handle(c, root);
                break;
            case 53:
                gecho.handle(c, root);
                break;
            case 37:
            case 30:
            case 51:
            case 29:
                extras.handle(c, route, root);
                break;
            default:
                log(c + ": unknown route " + route + ", dropped: " + root);
        }
    }

    /** A client link has closed. */
    void closed(Client c) {
        clients.remove(c);
        msn.signOut(c);
    }

    void log(String s) {
        System.out.println("[gateway] " + s);
    }

    private static void close(ServerSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ex) {
            // already closed
        }
    }
}
