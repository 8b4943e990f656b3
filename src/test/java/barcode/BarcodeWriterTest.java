/*
 * Checks the barcode writers through the matrices they produce. QrCodeWriter is tested with size
 * and margin hints, OneDimensionalWriter with EAN-13 and Code 128, and both with empty content.
 * linear() renders a 1-D result as rows of 1 and 0 and trims it, so a test can compare against the
 * module pattern directly.
 */
package barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import symbology.BarcodeType;

@RunWith(RobolectricTestRunner.class)
public class BarcodeWriterTest {

    // Start B, 'A' (33), check value 34, stop.
    private static final String CODE_128_A = "11010010000" + "10100011000" + "10001011000" + "1100011101011";

    private static String linear(BarcodeType type, String contents) {
        return new OneDimensionalWriter(type, null).encode(contents, 0, 0).matrix.toString("1", "0").trim();
    }

    @Test
    public void qrAddsMarginAroundRequestedVersion() {
        Map<String, Object> hints = new HashMap<>();
        hints.put("MARGIN", 4);
        hints.put("QRCODE_VERSION", 2);
        BarcodeResult result = new QrCodeWriter(hints).encode("hello", 0, 0);
        // A version 2 QR symbol is 25 modules wide, and a margin of 4 on each side makes 33. So
        // (4, 4) is the first dark finder module and (3, 3) lies in the margin.
        assertEquals(33, result.matrix.getWidth());
        assertEquals(33, result.matrix.getHeight());
        assertTrue(result.matrix.get(4, 4));
        assertFalse(result.matrix.get(3, 3));
    }

    @Test
    public void ean13Pattern() {
        // The pattern is a start guard, six left digits, the centre guard 01010, six right digits
        // and an end guard: 95 modules in all.
        assertEquals("101" + "0001011" + "0100111" + "0110011" + "0010011" + "0111101" + "0011101" + "01010"
                + "1100110" + "1101100" + "1000010" + "1011100" + "1001110" + "1000100" + "101",
                linear(BarcodeType.EAN_13, "5901234123457"));
    }

    @Test
    public void code128AndFallbackFromRejectingFormat() {
        assertEquals(CODE_128_A, linear(BarcodeType.CODE_128, "A"));
        // EAN-13 rejects the letter, and the writer falls back to the same Code 128 pattern.
        assertEquals(CODE_128_A, linear(BarcodeType.EAN_13, "A"));
    }

    @Test
    public void emptyContent() {
        BarcodeResult linear = new OneDimensionalWriter(BarcodeType.CODE_128, null).encode(null, 0, 0);
        assertNull(linear.matrix);
        assertEquals("", linear.request.content);
        // The QR writer encodes a single space instead: version 1, no margin.
        assertEquals(21, new QrCodeWriter(null).encode("", 0, 0).matrix.getWidth());
    }
}
