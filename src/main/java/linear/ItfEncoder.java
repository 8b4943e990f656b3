/*
 * Covers the 2-of-5 family. ITF and ITF-14 delegate to ZXing's ITFWriter, while the Matrix,
 * Industrial and China Post codes are built by toModules. toModules reads width strings in which
 * each character is a module count, alternating bar and space and starting with a bar. The Matrix
 * table serves both Matrix 2 of 5 and China Post, which differ only in their start and stop
 * patterns.
 */
package linear;

import com.google.zxing.oned.ITFWriter;

import java.util.Arrays;

import symbology.BarcodeType;

/** Interleaved 2 of 5 and the other 2 of 5 codes; ITFWriter rejects odd lengths. */
public class ItfEncoder extends LinearEncoder {

    /**
     * Indexed by digit value; each entry has six widths, an even count, so every digit begins on a
     * bar.
     */
    private static final String[] MATRIX_DIGITS = { "113311", "311131", "131131", "331111", "113131",
            "313111", "133111", "111331", "311311", "131311" };

    /**
     * Indexed by digit value; ten widths per digit, again an even count, so the bar and space
     * phase carries over from one digit to the next.
     */
    private static final String[] INDUSTRIAL_DIGITS = { "1111313111", "3111111131", "1131111131",
            "3131111111", "1111311131", "3111311111", "1131311111", "1111113131", "3111113111",
            "1131113111" };

    public ItfEncoder() {
        this(BarcodeType.ITF);
    }

    protected ItfEncoder(BarcodeType type) {
        super(type);
    }

    @Override
    public boolean[] encode(String contents) {
        return new ITFWriter().encode(contents);
    }

    /**
     * Widths in modules, bar first: start, one pattern per digit, stop. A non-digit has no
     * pattern and throws.
     */
    static boolean[] toModules(String start, String[] digits, String stop, String contents) {
        StringBuilder widths = new StringBuilder(start);
        for (int i = 0; i < contents.length(); i++) {
            widths.append(digits[contents.charAt(i) - '0']);
        }
        widths.append(stop);
        // The first pass only sums the widths to size the array; the second fills it.
        int length = 0;
        for (int i = 0; i < widths.length(); i++) {
            length += widths.charAt(i) - '0';
        }
        boolean[] code = new boolean[length];
        int pos = 0;
        for (int i = 0; i < widths.length(); i++) {
            int width = widths.charAt(i) - '0';
            // An even index in the combined width string is a bar (true) and an odd index is a
            // space, so the start pattern must also have an even length.
            Arrays.fill(code, pos, pos + width, i % 2 == 0);
            pos += width;
        }
        return code;
    }

    /** 13 digits get the GS1 mod-10 check digit (weights 3,1 from the right); no bearer bars. */
    public static class Itf14Encoder extends ItfEncoder {

        public Itf14Encoder() {
            super(BarcodeType.ITF_14);
        }

        @Override
        public boolean[] encode(String contents) {
            // Example: "1234567890123" has weighted digits 3·29 + 22 = 109, so the check digit is
            // (10 - 9) % 10 = 1, giving "12345678901231". Other lengths pass unchanged, for
            // ITFWriter to judge.
            if (contents.length() == 13) {
                int sum = 0;
                for (int i = 0; i < 13; i++) {
                    sum += (contents.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
                }
                // The outer % 10 turns a sum ending in 0 into 0 rather than 10; adding an int to a
                // String appends it as a decimal digit.
                contents += (10 - sum % 10) % 10;
            }
            return super.encode(contents);
        }
    }

    public static class Matrix25Encoder extends LinearEncoder {

        public Matrix25Encoder() {
            super(BarcodeType.MATRIX_25);
        }

        @Override
        public boolean[] encode(String contents) {
            return toModules("411111", MATRIX_DIGITS, "41111", contents);
        }
    }

    public static class Industrial25Encoder extends LinearEncoder {

        public Industrial25Encoder() {
            super(BarcodeType.INDUSTRIAL_25);
        }

        @Override
        public boolean[] encode(String contents) {
            return toModules("313111", INDUSTRIAL_DIGITS, "31113", contents);
        }
    }

    /** China Post uses the Matrix digit patterns with its own start and stop. */
    public static class ChinaPostEncoder extends LinearEncoder {

        public ChinaPostEncoder() {
            super(BarcodeType.CHINA_POST);
        }

        @Override
        public boolean[] encode(String contents) {
            // Example: the single digit "0" gives 4 + 10 + 5 = 19 modules.
            return toModules("1111", MATRIX_DIGITS, "311", contents);
        }
    }
}
