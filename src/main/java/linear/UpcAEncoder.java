/*
 * Prepending "0" makes 11 digits into 12, which EAN13Writer completes with a check digit, or makes
 * 12 into 13, which it verifies.
 */
package linear;

import com.google.zxing.oned.EAN13Writer;

import symbology.BarcodeType;

/** UPC-A is EAN-13 with a leading 0. */
public class UpcAEncoder extends LinearEncoder {

    public UpcAEncoder() {
        super(BarcodeType.UPC_A);
    }

    @Override
    public boolean[] encode(String contents) {
        return new EAN13Writer().encode("0" + contents);
    }
}
