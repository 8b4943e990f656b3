/*
 * Builds small black-on-white bitmaps and runs each through BitmapPackager, with parameters from
 * PrinterDefaults.applyStatus(null) and a chosen softwareFlags value. The hex of the packed buffer
 * is then compared with fixed byte sequences. The tests pin the exact output for a short job, a
 * tall blank bitmap with a long gap setting, model 303's raster output, and the compressed line
 * forms chosen by flags 0x10 and 0x20.
 */
package app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import app.printer2.PrinterDefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import printer.ble.BluetoothUtils;

/**
 * Robolectric provides working Bitmap and Bundle classes on the JVM, which the packer needs.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapPackagerTest {

    /** A white w×h bitmap with black pixels in rows [y0,y1) and columns [x0,x1). */
    static Bitmap bitmap(int w, int h, int y0, int y1, int x0, int x1) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        // y1 and x1 are exclusive, so equal bounds such as 0, 0 leave the bitmap entirely white,
        // as the blank-run test relies on.
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) bmp.setPixel(x, y, Color.BLACK);
        return bmp;
    }

    static String pack(Bitmap bmp, int softwareFlags, Bundle options) {
        // A default ConnectOptions stands for a printer with no model-specific behaviour set.
        return pack(bmp, softwareFlags, options, new BluetoothUtils.ConnectOptions());
    }

    static String pack(Bitmap bmp, int softwareFlags, Bundle options, BluetoothUtils.ConnectOptions printer) {
        PrinterDefs.PrinterParam param = PrinterDefaults.applyStatus(null);
        param.softwareFlags = softwareFlags;
        BitmapPackager packager = new BitmapPackager(printer, param);
        // The packer must accept the bitmap before its buffer is read; a refusal fails the test
        // here rather than at the comparison.
        assertTrue(packager.printBitmap(bmp, options));
        return PrintOptionsTest.hex(packager.getBuffer());
    }

    @Test
    public void smallBitmapJob() {
        // rows: blank, two equal lines (dots 4-11), blank
        assertEquals("1f20020000dd" + "1f2504c008c0004e" + "1f270102d5" + "1f260104d4"
                + "1b4a01" + "1f2b00020ff0" + "1f2e00" + "1b4a01" + "1f2800d7",
                pack(bitmap(16, 4, 1, 3, 4, 12), 0, null));
    }

    @Test
    public void longBlankRunAndLongGapLength() {
        Bundle b = new Bundle();
        b.putInt("GAP_TYPE", 1);
        b.putInt("GAP_LENGTH_01MM", 20000);
        // An 8 by 300 bitmap with no black pixels, so every row is blank.
        String out = pack(bitmap(8, 300, 0, 0, 0, 0), 0, b);
        assertTrue(out, out.contains("1f420101bb" + "1f4503c04e2089"));
        assertTrue(out, out.endsWith("1f2202c12bef" + "1f2800d7"));
    }

    @Test
    public void model303PrintsEveryRepeatedLineAsARasterLine() {
        BluetoothUtils.ConnectOptions printer = new BluetoothUtils.ConnectOptions();
        // Model 303 together with flag 0x10 gives a different encoding of the same bitmap as
        // smallBitmapJob.
        printer.productVariant = 303;
        // rows: blank, two equal raster lines (dots 4-11), blank
        assertEquals("1b4a01" + "1d763000020001000ff0" + "1d763000020001000ff0" + "1b4a01",
                pack(bitmap(16, 4, 1, 3, 4, 12), 0x10, null, printer));
    }

    @Test
    public void compressedLineForms() {
        // one line: 8 white, 40 black dots
        assertTrue(pack(bitmap(48, 1, 0, 1, 8, 48), 0x10, null).endsWith("1f260101d7" + "1f2c033f6e" + "1f2800d7"));
        // The same single line as the line above, but flag 0x20 selects the other compressed form.
        assertTrue(pack(bitmap(48, 1, 0, 1, 8, 48), 0x20, null).endsWith("1f260101d7" + "1f3c021f60" + "1f2800d7"));
    }
}
