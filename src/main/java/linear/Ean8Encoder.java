package linear;

import com.google.zxing.oned.EAN8Writer;

import symbology.BarcodeType;

/**
 * Encodes EAN-8 through ZXing's EAN8Writer, using a new writer on each call; contents the writer
 * rejects throw IllegalArgumentException.
 */
public class Ean8Encoder extends LinearEncoder {

    public Ean8Encoder() {
        super(BarcodeType.EAN_8);
    }

    @Override
    public boolean[] encode(String contents) {
        return new EAN8Writer().encode(contents);
    }
}
