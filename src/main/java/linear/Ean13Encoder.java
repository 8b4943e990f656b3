/*
 * Encodes EAN-13 through ZXing's EAN13Writer, which appends the check digit to 12 digits or
 * verifies the one in 13. IsbnEncoder reuses this encode and rewrites contents only in prepare.
 */
package linear;

import com.google.zxing.oned.EAN13Writer;

import barcode.BaseWriter;
import symbology.BarcodeType;

public class Ean13Encoder extends LinearEncoder {

    public Ean13Encoder() {
        this(BarcodeType.EAN_13);
    }

    protected Ean13Encoder(BarcodeType type) {
        super(type);
    }

    @Override
    public boolean[] encode(String contents) {
        return new EAN13Writer().encode(contents);
    }

    /** A 10-digit ISBN becomes "978" and its first 9 digits; EAN-13 adds the check digit. */
    public static class IsbnEncoder extends Ean13Encoder {

        public IsbnEncoder() {
            super(BarcodeType.ISBN);
        }

        @Override
        public BaseWriter.Request prepare(String contents) {
            // Only a length of exactly 10 is rewritten; the ISBN-10's last character is dropped,
            // and any other length passes through unchanged.
            if (contents.length() == 10) {
                // Example: "0123456789" becomes "978012345678", 12 digits.
                contents = "978" + contents.substring(0, 9);
            }
            return super.prepare(contents);
        }
    }
}
