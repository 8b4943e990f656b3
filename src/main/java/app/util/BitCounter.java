/*
 * Counts the set bits of a byte read as unsigned.
 */
package app.util;

/** Counts the set bits of one byte. */
public final class BitCounter {

    public static int countBits(byte b) {
        // Masking stops sign extension: (byte) -1 gives 8 rather than 32.
        return Integer.bitCount(b & 0xFF);
    }
}
