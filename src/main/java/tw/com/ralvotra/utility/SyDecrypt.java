package tw.com.ralvotra.utility;

/**
 * Decoding of .syd leaf payloads (tags and headers are never encoded). Mode 0 is plain; mode 1
 * XORs every byte with 0x5A, so the same call also encodes. Any other mode leaves data unchanged.
 */
public class SyDecrypt {

    static final int MODE_XOR = 1;
    static final byte XOR_KEY = 0x5A;

    /** Decodes data in place; null is ignored. */
    public static void decrypt(int mode, byte[] data) {
        if (data == null || mode != MODE_XOR) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= XOR_KEY;
        }
    }
}
