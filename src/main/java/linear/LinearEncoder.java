/*
 * Each subclass fixes its BarcodeType through the constructor. prepare pairs that type with the
 * contents in a BaseWriter.Request, and encode returns the module pattern.
 */
package linear;

import barcode.BaseWriter;
import symbology.BarcodeType;

/** Turns contents into modules, true for a bar. */
public abstract class LinearEncoder {
    private final BarcodeType type;

    protected LinearEncoder(BarcodeType type) {
        this.type = type;
    }

    /**
     * Subclasses override this to rewrite the contents first, as IsbnEncoder does.
     */
    public BaseWriter.Request prepare(String contents) {
        return new BaseWriter.Request(type, contents);
    }

    public abstract boolean[] encode(String contents);
}
