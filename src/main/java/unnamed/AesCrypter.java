/*
 * Encrypts strings with AES by turning each string into a length-prefixed byte form, padding it to
 * 16-byte blocks and running every block through a cipher. The constructor prepares two
 * AesBlockCipher instances from the same key, one for each direction. Only the encrypting one is
 * used below.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Utility class for AES encryption
 *
 */

public final class AesCrypter {
    /**
     * Set up with a false flag in the constructor and used for each block in encryptString.
     */
    private AesBlockCipher encryptCipher;
    /**
     * Set up from the same key bytes with a true flag.
     */
    private AesBlockCipher decryptCipher;

    /**
     * @param key An AES key as a string. The length of the key must be 128, 192 or 256 bits.
     * @throws IllegalArgumentException
     */
    public AesCrypter(String key) {
        encryptCipher = new AesBlockCipher();

        try {
            // The key bytes come from String.getBytes, so they depend on the platform default
            // encoding. A key whose byte count the cipher rejects makes init throw IOException,
            // which becomes IllegalArgumentException here.
            encryptCipher.init(key.getBytes(), false);
        } catch (IOException ex) {
            throw new IllegalArgumentException("The key length must be either 128, 192 or 256 bits long. " + "The supplied key length is " + key.length());
        }

        decryptCipher = new AesBlockCipher();

        try {
            decryptCipher.init(key.getBytes(), true);
        } catch (IOException ex) {
            throw new IllegalArgumentException("The key length must be either 128, 192 or 256 bits long. " + "The supplied key length is " + key.length());
        }
    }

    /**
     * Encrypts the supplied string value using AES.
     *
     * @param value The string value to encrypt
     * @return The encrypted string as a byte array
     */
    public final byte[] encryptString(String value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out;
        out = new DataOutputStream(bos);
        try {
            // writeUTF writes a two-byte length followed by modified UTF-8, so data is always at
            // least 2 bytes long. A string that encodes to more than 65535 bytes throws
            // UTFDataFormatException, which is reported here as IllegalArgumentException.
            out.writeUTF(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getClass() + ": " +
                    e.getMessage());
        }

        byte[] data = bos.toByteArray();

        data = padToBlock(data);

        byte[] encrypted = new byte[data.length];
        // padToBlock has made the length a multiple of 16, so this division has no remainder.
        int blocks = data.length / 16;
        int pos = 0;

        for (int i = 0; i < blocks; i++) {

            // Each block is processed on its own, at the same offset in the input and output
            // arrays.
            encryptCipher.processBlock(data, i * 16, encrypted, i * 16);
        }

        return encrypted;
    }

    /**
     * Returns source unchanged only when it is exactly 16 bytes. Otherwise the result is
     * zero-filled up to (1 + length/16) * 16 bytes. For example, 18 bytes become 32, and 32 bytes
     * become 48, a whole extra zero block.
     */
    private static byte[] padToBlock(byte[] source) {

        if (source.length != 16) {
            byte[] padded = new byte[(1 + source.length / 16) * 16];
            byte padding[] = new byte[padded.length - source.length];

            for (int i = 0; i < padding.length; ++i) {
                padding[i] = 0;
            }
            System.arraycopy(source, 0, padded, 0, source.length);
            System.arraycopy(padding, 0, padded, source.length,
                    padding.length);
            return padded;

        }

        return source;
    }
}
