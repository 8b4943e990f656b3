/*
 * Pins how BluetoothUtils.classifyName maps sample printer names to a ResultCode and fills
 * ConnectOptions, and which names isSupported rejects.
 */
package printer.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.ble.BluetoothUtils.ConnectOptions;
import printer.ble.BluetoothUtils.ResultCode;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    @Test
    public void digitsOneToTwoPickTheFamily() {
        ConnectOptions options = new ConnectOptions();
        // Preset so that the check below shows this name clears flags rather than leaving them as
        // they were.
        options.flags = 0x1000;
        assertEquals(ResultCode.TYPE_A, BluetoothUtils.classifyName("X-12305678", options));
        assertEquals(203, options.speed);
        assertEquals(0, options.flags);
        // Null options are accepted when only the code is wanted.
        assertEquals(ResultCode.TYPE_B, BluetoothUtils.classifyName("X-14305678", null));
        assertEquals(ResultCode.TYPE_C, BluetoothUtils.classifyName("X-10305678", null));
    }

    @Test
    public void checkedLongCodeSetsFlagFromDigitFour() {
        ConnectOptions options = new ConnectOptions();
        assertEquals(ResultCode.TYPE_A, BluetoothUtils.classifyName("X-123456789", options));
        // The 9-digit name sets the flag that the 8-digit name in the first test cleared.
        assertEquals(0x1000, options.flags);
    }

    @Test
    public void letterPrefixGives300Dpi() {
        ConnectOptions options = new ConnectOptions();
        assertEquals(ResultCode.TYPE_A, BluetoothUtils.classifyName("X-A12335678", options));
        assertEquals(300, options.speed);
    }

    @Test
    public void malformedNamesAreUnsupported() {
        assertFalse(BluetoothUtils.isSupported("Printer"));
        // Same length as the accepted 9-digit name above, yet rejected, so length alone does not
        // decide.
        assertFalse(BluetoothUtils.isSupported("X-123356789"));
        assertFalse(BluetoothUtils.isSupported("X-16305678"));
    }
}
