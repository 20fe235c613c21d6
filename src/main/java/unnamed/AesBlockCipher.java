/*
 * Implements the AES block cipher on single 16 byte blocks. A static initializer builds the S-box
 * and its inverse, init expands a 16, 24 or 32 byte key into round keys and fixes the direction,
 * and processBlock then runs the rounds. The state is held column by column: byte r+4c is row r of
 * column c, and both shiftRows and mixColumns rely on that layout. init must run before
 * processBlock. The round keys and direction are instance state, while each block is worked on in
 * a local copy, so in and out may be the same array.
 */
package unnamed;

import java.io.IOException;

/**
 * A small AES block cipher (FIPS-197) for 128, 192 and 256 bit keys.
 * Works on one 16 byte block at a time (ECB).
 */
public final class AesBlockCipher {

    /**
     * Filled once by the static initializer; INV_SBOX is its inverse, so INV_SBOX[SBOX[x] & 0xff]
     * == x for every byte x.
     */
    private static final byte[] SBOX = new byte[256];
    private static final byte[] INV_SBOX = new byte[256];

    static {
        // build the S-box from the multiplicative inverse in GF(2^8)
        int p = 1, q = 1;
        // p steps through all 255 non-zero field elements by multiplying by 3, and q steps by
        // dividing by 3, so q stays the multiplicative inverse of p. The loop ends when p comes
        // back to 1.
        do {
            // p*3 is p xor 2p, and 0x1b reduces the doubled value when its top bit falls off.
            p = p ^ ((p << 1) & 0xff) ^ (((p & 0x80) != 0) ? 0x1b : 0);
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xff;
            if ((q & 0x80) != 0) {
                q ^= 0x09;
            }
            // Affine step of the S-box: XOR of q with its four left rotations, followed by the
            // constant 0x63.
            int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4);
            SBOX[p] = (byte) (x ^ 0x63);
        } while (p != 1);
        // Zero has no inverse and is never reached by p, so its entry is set directly.
        SBOX[0] = 0x63;
        for (int i = 0; i < 256; i++) {
            INV_SBOX[SBOX[i] & 0xff] = (byte) i;
        }
    }

    /**
     * Holds 16 * (rounds + 1) bytes, one 16 byte key per round plus the initial one.
     */
    private byte[] roundKeys;
    private int rounds;
    private boolean decrypt;

    /**
     * Rotates within 8 bits; for example, rotl8(0x81, 1) gives 0x03.
     */
    private static int rotl8(int x, int shift) {
        return ((x << shift) | (x >>> (8 - shift))) & 0xff;
    }

    /**
     * Shift-and-add multiply in GF(2^8): for each set bit of b, a is XORed in, then a is doubled
     * and reduced by 0x11b so it stays below 256. Example: mul(0x57, 0x13) = 0xfe.
     */
    private static int mul(int a, int b) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a = (a << 1) ^ (((a & 0x80) != 0) ? 0x11b : 0);
            b >>= 1;
        }
        return r & 0xff;
    }

    /**
     * @param key     AES key of 16, 24 or 32 bytes
     * @param decrypt true to decrypt blocks, false to encrypt them
     * @throws IOException if the key has another length
     */
    public final void init(byte[] key, boolean decrypt) throws IOException {
        // Checked before any field is touched, so a rejected key leaves an earlier init in effect.
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new IOException("Invalid AES key length: " + key.length);
        }
        this.decrypt = decrypt;
        int nk = key.length / 4;
        // Gives 10, 12 or 14 rounds; a 24 byte key gives nk = 6, 12 rounds and a 208 byte
        // schedule.
        rounds = nk + 6;
        roundKeys = new byte[16 * (rounds + 1)];
        System.arraycopy(key, 0, roundKeys, 0, key.length);
        int rcon = 1;
        byte[] t = new byte[4];
        // Each new 4 byte word i is word i-nk XOR t, where t starts as word i-1.
        for (int i = nk; i < 4 * (rounds + 1); i++) {
            System.arraycopy(roundKeys, (i - 1) * 4, t, 0, 4);
            // At every nk-th word, t is rotated one byte, passed through the S-box and gets rcon
            // in its first byte; rcon doubles each time: 1, 2, 4 … 0x80, then 0x1b.
            if (i % nk == 0) {
                byte b = t[0];
                t[0] = (byte) (SBOX[t[1] & 0xff] ^ rcon);
                t[1] = SBOX[t[2] & 0xff];
                t[2] = SBOX[t[3] & 0xff];
                t[3] = SBOX[b & 0xff];
                rcon = mul(rcon, 2);
            } else if (nk > 6 && i % nk == 4) {
                for (int j = 0; j < 4; j++) {
                    t[j] = SBOX[t[j] & 0xff];
                }
            }
            for (int j = 0; j < 4; j++) {
                roundKeys[i * 4 + j] = (byte) (roundKeys[(i - nk) * 4 + j] ^ t[j]);
            }
        }
    }

    /**
     * Encrypts or decrypts one 16 byte block.
     */
    public final void processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        byte[] s = new byte[16];
        System.arraycopy(in, inOff, s, 0, 16);
        if (!decrypt) {
            // Encryption: round key 0 first, then rounds 1..rounds; the last round skips
            // mixColumns.
            addRoundKey(s, 0);
            for (int r = 1; r <= rounds; r++) {
                for (int i = 0; i < 16; i++) {
                    s[i] = SBOX[s[i] & 0xff];
                }
                shiftRows(s, false);
                if (r != rounds) {
                    mixColumns(s, 2, 3, 1, 1);
                }
                addRoundKey(s, r);
            }
        } else {
            // Decryption uses the round keys from last to first and applies the inverse steps; the
            // inverse mix is skipped after round key 0.
            addRoundKey(s, rounds);
            for (int r = rounds - 1; r >= 0; r--) {
                shiftRows(s, true);
                for (int i = 0; i < 16; i++) {
                    s[i] = INV_SBOX[s[i] & 0xff];
                }
                addRoundKey(s, r);
                if (r != 0) {
                    mixColumns(s, 14, 11, 13, 9);
                }
            }
        }
        System.arraycopy(s, 0, out, outOff, 16);
    }

    private void addRoundKey(byte[] s, int round) {
        for (int i = 0; i < 16; i++) {
            s[i] ^= roundKeys[round * 16 + i];
        }
    }

    /** Row r (bytes r, r+4, r+8, r+12) is rotated left by r, or right when inverse. */
    private static void shiftRows(byte[] s, boolean inverse) {
        // A temporary array is needed because each row reads bytes that the same pass overwrites.
        byte[] t = new byte[16];
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                // For encryption, row 1 of column 0 takes the byte from column 1; the inverse
                // takes it from column 3.
                int from = inverse ? (c - r + 4) % 4 : (c + r) % 4;
                t[r + 4 * c] = s[r + 4 * from];
            }
        }
        System.arraycopy(t, 0, s, 0, 16);
    }

    /** Multiplies each column by the circulant matrix (a b c d). */
    private static void mixColumns(byte[] s, int a, int b, int c, int d) {
        for (int col = 0; col < 4; col++) {
            int o = col * 4;
            // The column is copied to ints first because every output byte needs all four inputs.
            int s0 = s[o] & 0xff, s1 = s[o + 1] & 0xff, s2 = s[o + 2] & 0xff, s3 = s[o + 3] & 0xff;
            s[o] = (byte) (mul(s0, a) ^ mul(s1, b) ^ mul(s2, c) ^ mul(s3, d));
            s[o + 1] = (byte) (mul(s0, d) ^ mul(s1, a) ^ mul(s2, b) ^ mul(s3, c));
            s[o + 2] = (byte) (mul(s0, c) ^ mul(s1, d) ^ mul(s2, a) ^ mul(s3, b));
            s[o + 3] = (byte) (mul(s0, b) ^ mul(s1, c) ^ mul(s2, d) ^ mul(s3, a));
        }
    }
}
