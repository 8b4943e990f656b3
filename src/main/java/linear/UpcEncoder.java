/*
 * Holds only UpcEEncoder, which hands the contents to ZXing's UPCEWriter and records UPC_E as its
 * type.
 */
package linear;

import com.google.zxing.oned.UPCEWriter;

import symbology.BarcodeType;

public final class UpcEncoder {

    public static class UpcEEncoder extends LinearEncoder {

        public UpcEEncoder() {
            super(BarcodeType.UPC_E);
        }

        @Override
        public boolean[] encode(String contents) {
            return new UPCEWriter().encode(contents);
        }
    }
}
