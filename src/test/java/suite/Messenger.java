package suite;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.microemu.RecordStoreManager;

import gateway.Gateway;

/**
 * Test helper: the gateway stand-in on free loopback ports, with its own state folder, and the messenger started on a
 * phone whose settings point at it.
 */
public final class Messenger implements AutoCloseable {
    public final Gateway gateway;

    public Messenger() throws IOException {
        File state = java.nio.file.Files.createTempDirectory("gateway").toFile();
        gateway = new Gateway(0, 0, new File("stubs/data"), state);
        gateway.start();
    }

    /** The suite's JAD attributes, with the gateway and the find-server at the stand-in. */
    public Properties jad() {
        Properties jad = new Properties();
        jad.setProperty("MIDlet-Name", "Pridalor");
        jad.setProperty("MIDlet-Version", "1.0.0");
        jad.setProperty("MIDlet-Vendor", "Pridalor");
        jad.setProperty("server_url", "127.0.0.1:" + gateway.getPort());
        jad.setProperty("find_server_url", "127.0.0.1:" + gateway.getFindPort());
        return jad;
    }

    /** Starts the messenger on a phone with these record stores (null: a new phone). */
    public Phone start(RecordStoreManager records) {
        return new Phone("se.pridalor.gmf.PridalorMIDlet", records, jad());
    }

    public void close() {
        gateway.stop();
    }
}
