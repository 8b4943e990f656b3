/*
 * Groups the Code 39 family. The base class and ECode39Encoder both delegate to ZXing's
 * Code39Writer and differ only in the BarcodeType that prepare records. Code93Encoder, nested
 * here, extends LinearEncoder directly and uses Code93Writer. A new writer is made on each call,
 * so no instance holds encoder state.
 */
package linear;

import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;

import symbology.BarcodeType;

public class Code39Encoder extends LinearEncoder {

    public Code39Encoder() {
        this(BarcodeType.CODE_39);
    }

    /**
     * The protected constructor lets a subclass keep this encoding while reporting a different
     * type.
     */
    protected Code39Encoder(BarcodeType type) {
        super(type);
    }

    @Override
    public boolean[] encode(String contents) {
        return new Code39Writer().encode(contents);
    }

    /** Code39Writer switches to full ASCII itself. */
    public static class ECode39Encoder extends Code39Encoder {

        public ECode39Encoder() {
            super(BarcodeType.ECODE_39);
        }
    }

    public static class Code93Encoder extends LinearEncoder {

        public Code93Encoder() {
            super(BarcodeType.CODE_93);
        }

        @Override
        public boolean[] encode(String contents) {
            return new Code93Writer().encode(contents);
        }
    }
}
