/*
 * Encodes Codabar through ZXing's CodaBarWriter, using a new writer on each call; contents the
 * writer rejects throw IllegalArgumentException.
 */
package linear;

import com.google.zxing.oned.CodaBarWriter;

import symbology.BarcodeType;

public class CodabarEncoder extends LinearEncoder {

    public CodabarEncoder() {
        super(BarcodeType.CODABAR);
    }

    @Override
    public boolean[] encode(String contents) {
        return new CodaBarWriter().encode(contents);
    }
}
