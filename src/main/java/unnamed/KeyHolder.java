/*
 * Process-wide holder for one AES cipher. initialize must run before getInstance, which otherwise
 * throws SecurityException. The first key passed to initialize wins: later calls return the
 * existing holder and ignore their key.
 */
package unnamed;

/**
 * Singleton that holds an instance of the AesCrypter.
 */
public final class KeyHolder {

    private static KeyHolder instance;

    private AesCrypter cipher;

    private KeyHolder(String key) {
        // Surrounding whitespace is trimmed, so "k " and "k" give the same cipher.
        cipher = new AesCrypter(key.trim());
    }

    public static synchronized KeyHolder getInstance() {
        if (instance == null) {
            throw new SecurityException("No key is set");
        }

        return instance;
    }

    public static synchronized KeyHolder initialize(String key) {
        if (instance == null) {
            instance = new KeyHolder(key);
        }

        return instance;
    }

    public final byte[] encode(String string) {
        // Encryption itself is done by AesCrypter.encryptString.
        return cipher.encryptString(string);
    }

}
