/*
 * Encodes Code 128 through ZXing's Code128Writer, which picks the code sets itself. Empty contents
 * are rejected here before they reach the writer.
 */
package linear;

import com.google.zxing.oned.Code128Writer;

import symbology.BarcodeType;

public class Code128Encoder extends LinearEncoder {

    public Code128Encoder() {
        super(BarcodeType.CODE_128);
    }

    /** Code128Writer would give "" a check value and stop but no start code. */
    @Override
    public boolean[] encode(String contents) {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        return new Code128Writer().encode(contents);
    }
}
