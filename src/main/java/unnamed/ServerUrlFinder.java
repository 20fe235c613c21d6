/*
 * Finds gateway server addresses. Stored and configured URLs are read through Config. The
 * configured "find_server_url" is either fetched as an HTML page or asked over a socket. For the
 * socket case, queryFindServer sends a request and a reader thread running run() parses the reply
 * and hands it over through a MessageQueue. The main thread waits on that queue with a timeout.
 * The fields is, readLine and attempts are shared by the two threads and reset after each query.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * This class sets and gets the server url
 * of the gateway. Reads the needed locations
 * from the configuration.
 */
public final class ServerUrlFinder implements Runnable {

    /**
     * Hands the reply from the reader thread to queryFindServer.
     */
    private final MessageQueue data   = new MessageQueue();
    private final Logger       log = Logger.getLogger(getClass().getName());

    /**
     * Index of the server tried next, starting at 1. Values 1 to 3 are tried, and 4 ends the loop.
     */
    private int             attempts = 1;
    /**
     * Stream of the current socket, read by run() on the reader thread.
     */
    private InputStream   is;
    /**
     * Reply text set by run(). A non-null value also ends the retry loop in queryFindServer.
     */
    private String                    readLine;

    /**
     * Limits this finder's logger to the WARNING level.
     */
    public ServerUrlFinder() {
        // set the log level
        log.setLevel(Logger.WARNING);
    }

    /**
     * Stores the given server url.
     */
    public static void saveServerUrl(TypedValue value) {
        Config c = Config.getInstance();
        c.setValue("server_url", value.value);
    }

    /**
     * Returns the platform specific server url if set,
     * otherwise the locally stored "server_url", otherwise
     * the default value from "server_url" property
     */
    public static TypedValue loadServerUrl() {
        Config c = Config.getInstance();
        String  value = null;

        // Runtimes whose platform name contains "SDK" use "server_url_pc", and all others use
        // "server_url_debug".
        String platform = System.getProperty("microedition.platform");

        if (platform != null && platform.indexOf("SDK") != -1) {
            value = c.getValue("server_url_pc");
        } else {
            value = c.getValue("server_url_debug");
        }

        // A null or empty value counts as unset and falls back to the local "server_url", then to
        // the configured one.
        if (value == null || (value != null && value.length() == 0)) {
            value = c.getLocalValue("server_url");

            if (value == null || (value != null && value.length() == 0)) {
                value = c.getValue("server_url");
            }
        }


        return new TypedValue(value, (byte) 76);
    }

    public final TypedValue[] findServerUrls() {
        Vector list = new Vector();

        Config config = Config.getInstance();

        String urls = config.getValue("find_server_url");

        if (urls == null || urls.length() <= 0) {
            if (log.warningEnabled) {
                log.warning("no property set for: " + "find_server_url");
            }
        } else {

            if (urls.indexOf("http://") == -1) {
                list = queryFindServer(list, urls);
            } else {
                list = parseHtmlUrls(list, urls);
            }

        }

        // With no property set, the list stays empty and an empty array is returned.
        return packUrls(list);
    }

    /**
     * Drops null and empty entries and keeps the order of the rest. Example: [a, null, "", b]
     * gives n = 2 and the array [a, b].
     */
    private TypedValue[] packUrls(Vector list) {
        TypedValue[] urls = new TypedValue[list.size()];

        int size = list.size();
        int n = 0;

        for (int i = 0; i < size; ++i) {
            TypedValue v = (TypedValue)list.elementAt(i);

            if (v == null) {
                continue;
            } else if (v.value.length() <= 0) {
                continue;
            }

            urls[n++] = v;

            if (log.fineEnabled) {
                log.fine("packURL: " + v.value);
            }
        }

        // The array was sized for every entry, so it is copied down to the n entries that were
        // kept.
        TypedValue[] packed = new TypedValue[n];
        System.arraycopy(urls, 0, packed, 0, n);
        return packed;
    }

    /**
     * Sends a find service request to the "find_server_url" specified
     * in the configuration.
     */
    private Vector queryFindServer(Vector list, String url) {

        String base = url;
        // Stops at the first reply or once attempts reaches 4, which is at most three tries.
        while (readLine == null && attempts < 4) {
            SocketConnection c = null;
            OutputStream os = null;

            try {
                // The loop always starts again from the unchanged base name.
                url = base;
                Tokenizer findURL = new Tokenizer(url, ".");

                // A three-part name "x.y.z" becomes "x1.y.z", then "x2.y.z", then "x3.y.z" on
                // later tries.
                if (findURL.countTokens() == 3) {
                    url = findURL.nextToken() + attempts
                          + "." + findURL.nextToken()
                          + "." + findURL.nextToken();
                } else {
                    // Any other name is tried once as given, because attempts = 4 ends the loop
                    // after this pass.
                    attempts = 4;
                }

                url = "socket://" + url;

                c = (SocketConnection)Connector.open(url);

                is = c.openInputStream();

                // The reader thread is started before the request is written, so it is already
                // blocked on the stream when the reply comes.
                Thread thread = new Thread(this);
                thread.start();

                // The request is a document whose root element is type 9001, written with the
                // codec from ServiceFactory.
                XmlDocument model = ServiceFactory.getInstance().createContext();

                Element root = model.createElement((short) 9001);
                model.setRoot(root);

                DocumentCodec codec = ServiceFactory.getInstance().createModel();

                os = c.openOutputStream();
                codec.write(model, os);

                // wait up to 10 seconds for the reply
                String reply = (String)data.get(10000);

                // A null reply means nothing reached the queue within 10 seconds. The same happens
                // when the reader thread failed, because it puts nothing on error.
                if (reply != null) {
                    list.addElement(new TypedValue(reply, (byte) 76));
                } else {
                    // no reply in time, or the reader failed: on to the next server
                    attempts++;
                }
            } catch (Throwable t) {
                if (log.warningEnabled) {
                    log.warningError("Unable to get URL from network. URL=" + url, t);
                }

                attempts++;
            } finally {
                // Closes the streams and the socket on every pass, success or failure. Clearing is
                // means the next pass starts with no leftover stream.
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                    if (c != null) c.close();
                } catch (IOException e) {
                }
                is = null;
            }

        }

        // Resets the shared state, so the next query again starts at server 1 with no reply.
        attempts = 1;
        readLine = null;

        return list;
    }

    /**
     * Runs on the reader thread: reads one document from is and puts attribute 9003 of its root on
     * the queue. Any failure is only logged, so the waiting get times out.
     */
    public final void run() {
        XmlDocument msg = null;

        try {
            DocumentCodec codec = ServiceFactory.getInstance().createModel();

            msg = codec.read(is);

            Element root = msg.getRoot();

            Attribute value = root.getAttribute((short) 9003);

            // Setting readLine before the put also stops the retry loop in queryFindServer.
            readLine = value.readString();

            data.put(readLine);
        } catch (java.io.IOException e) {
            if (log.warningEnabled) {
                log.warningError("run: "
                             + "Unable to read data from network", e);
            }

        } catch (ProtocolException e) {
            if (log.warningEnabled) {
                log.warningError("run: Unable to parse document: " + msg, e);
            }

        } catch (Throwable t) {
            if (log.warningEnabled) {
                log.warningError("run: Unexpected exception", t);
            }

        }

    }

    /**
     * Obtains a html page from the link passed in and parses its tags.
     */
    private Vector parseHtmlUrls(Vector list, String link) {
        HttpConnection request = null;
        InputStream in = null;

        try {
            request = (HttpConnection)Connector.open(link);

            in = request.openInputStream();
            LineReader reader = new LineReader(new InputStreamReader(in));
            String     line = null;

            int readPos, endPos;

            String token;

            int masterCount = 0, slaveCount = 0;

            while ((line = reader.readLine()) != null) {
                // On each line, only the first <b>...</b> pair counts. A line that has one skips
                // the <i> check through continue.
                readPos = line.indexOf("<b>");

                if (readPos != -1 && (endPos = line.indexOf("</b>")) != -1) {
                    token = line.substring(readPos
                                 + "<b>".length(), endPos);

                    if (token != null && token.length() > 0) {

                        if (log.finestEnabled) {
                            log.fine("Found master url: " + token);
                        }

                        // Bold entries are typed 76, the same type given to stored and
                        // socket-found URLs.
                        list.addElement(new TypedValue(token,
                                (byte) 76));
                    }

                    continue;
                }

                readPos = line.indexOf("<i>");

                if (readPos != -1 && (endPos = line.indexOf("</i>")) != -1) {
                    token = line.substring(readPos
                                + "<i>".length(),
                            endPos);

                    if (token != null && token.length() > 0) {

                        if (log.finestEnabled) {
                            log.fine("Found slave url: " + token);
                        }

                        // Italic entries are typed 77.
                        list.addElement(new TypedValue(token, (byte) 77));
                    }

                }

            }

        } catch (IOException e) {
            if (log.warningEnabled) {
                log.warningError("getHTML: "
                             + "Problem to connect to " + link, e);
            }
        } catch (Throwable t) {
            // Any other failure ends the scan, but the entries already added stay in list.
            if (log.warningEnabled) {
                log.warningError("getHTML: "
                             + "Problem to parse the result", t);
            }
        } finally {
            try {
                if (in != null) in.close();
                if (request != null) request.close();
            } catch (IOException e) {
            }
        }

        return list;
    }

}
