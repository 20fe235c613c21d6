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
        this(new File("stubs/data"));
    }

    /** The stand-in with its data (gecho.txt, gig.properties, update.properties...) from this folder. */
    public Messenger(File data) throws IOException {
        // Each instance gets its own new state folder, so contacts and blocks one test leaves
        // behind never show up in another.
        File state = java.nio.file.Files.createTempDirectory("gateway").toFile();
        // The ports are never fixed here; jad() reads them back from the started gateway.
        gateway = new Gateway(0, 0, data, state);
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

    /**
     * A new user on a new phone: the setup wizard, all four steps (terms, profile, MSN account, Chatnest account with
     * the same address), to the contact list.
     */
    public Phone signUp(String address, String password) {
        return signUp(start(null), address, password);
    }

    /** The same on a new phone started otherwise (other JAD attributes). */
    public Phone signUp(Phone phone, String address, String password) {
        phone.awaitText("terms of use");
        phone.press("Accept");
        phone.awaitText("Setup 2(4)");
        phone.type("Display name", address.substring(0, address.indexOf('@')));
        phone.type("Year", "1985");
        phone.press("Next");
        phone.awaitText("Setup 3(4)");
        phone.type("e-mail", address);
        phone.type("password", password);
        phone.press("Next");
        phone.awaitText("Done.");
        // The next wizard step only comes after '#' leaves the "Done." screen.
        phone.key('#');
        phone.awaitText("Setup 4(4)");
        phone.press("Next");
        phone.awaitText("Done.");
        phone.key('#');
        Phone.await("the contact list", () -> phone.commands().contains("Contacts"));
        return phone;
    }

    /** A file of the stand-in's state ("" while there is none): what it stored of what it was sent. */
    public String state(String file) {
        try {
            File f = new File(gateway.getState(), file);
            // A file the gateway has not written yet reads as "", so contains() checks are false
            // rather than throwing.
            return f.isFile() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public void close() {
        gateway.stop();
    }
}
