/*
 * Runs MainActivity under Robolectric against an emulated SPP label printer. Method calls go over
 * its Flutter engine's binary messenger, as the Dart side would send them. Each reply comes back
 * as text: true or false from printLabel, null from printerClose, and notImplemented for unknown
 * methods. Printed labels are read back as image files, and ink() counts dark pixels in boxes to
 * check where text, bars and QR codes land. pumpUntil waits on the connection state of the printer
 * held by PrinterService.PrinterUtils.
 */
package com.symevan.gs25store.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.printer2.PrinterService;
import host.Host;
import host.LabelPrinterDevice;
import io.flutter.plugin.common.BinaryMessenger;

/** Each job of MainActivity, run as the start runs it: method calls sent as the Dart side would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LabelPrinterDevice.Rfcomm.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private static final String PRINTER = "bluetoothLabelPrinter";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LabelPrinterDevice device;
    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;

    @Before
    public void setUp() throws Exception {
        // The device is created before the activity is set up; tearDown closes it after destroying
        // the activity.
        device = LabelPrinterDevice.spp("X-12305678", "00:11:22:33:44:55", folder.getRoot());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        device.close();
    }

    private String send(String channel, String method, Map<String, Object> args) {
        return Host.send(messenger, channel, method, args, 60000);
    }

    /**
     * Builds a map from alternating key and value strings. An odd count throws
     * ArrayIndexOutOfBoundsException when it reaches the last key.
     */
    private static Map<String, Object> args(String... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Dark pixels in the box (in dots) of a printed label. */
    private static int ink(File label, int left, int top, int right, int bottom) throws Exception {
        BufferedImage image = ImageIO.read(label);
        int dark = 0;
        // Right and bottom are clamped to the image size, but left and top are not, and the box is
        // half-open.
        for (int y = top; y < Math.min(bottom, image.getHeight()); y++) {
            for (int x = left; x < Math.min(right, image.getWidth()); x++) {
                // The low byte of getRGB is the blue channel. Any value below 128 counts as dark,
                // so grey and black ink both count.
                dark += (image.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void getFlavorIsProd() {
        assertEquals("prod", send("flavor", "getFlavor", null));
    }

    @Test
    public void getWifiNameGivesTheSsidWithoutQuotes() {
        Host.setWifiSsid("GS25 Store");
        assertEquals("GS25 Store", send("gs25store.wifi_info", "getWifiName", null));
        assertEquals("notImplemented", send("gs25store.wifi_info", "getWifiSsid", null));
    }

    @Test
    public void printsTwoPriceTags() throws Exception {
        assertEquals("true", send(PRINTER, "printLabel", args("labelType", "goodsPriceTag", "printCount", "2",
                "goodsCd", "8801234567893", "goodsNm", "새우깡 90g", "price", "1,500")));
        List<File> labels = device.labels();
        assertEquals(2, labels.size());
        for (File label : labels) {
            // 8 dots a mm: the price at 1 mm, the name at 10.5 mm, the bars from 28.5 mm down.
            assertTrue(ink(label, 16, 8, 320, 77) > 1000);
            assertTrue(ink(label, 36, 84, 340, 138) > 1000);
            assertTrue(ink(label, 36, 228, 340, 240) > 500);
            // Nothing may print between the name and the bars, from 17.5 mm to 28.25 mm, across
            // the full 384-dot width.
            assertEquals(0, ink(label, 0, 140, 384, 226));
        }
        // the printer is closed once the labels are printed, and opens again for the next print
        pumpUntil(PrinterService.PrinterUtils.getPrinter(), PrinterService.ConnectionState.Disconnected);
        // device.labels() keeps the earlier files, so one more copy brings the count to 3.
        assertEquals("true", send(PRINTER, "printLabel", args("labelType", "goodsPriceTag", "printCount", "1",
                "goodsCd", "8801234567893", "goodsNm", "새우깡 90g", "price", "1,500")));
        assertEquals(3, device.labels().size());
    }

    @Test
    public void printsTwoDiscountTags() throws Exception {
        assertEquals("true", send(PRINTER, "printLabel", args("labelType", "goodsDiscountTag", "printCount", "2",
                "uri", "https://example.com/goods/8801234567893", "discount", "30", "goodsNm", "새우깡 90g",
                "price", "1,500", "discountPrice", "1,050", "printerName", "X-12305678")));
        List<File> labels = device.labels();
        assertEquals(2, labels.size());
        for (File label : labels) {
            // The QR code fills its 13 mm square at (4.8, 20.3) mm; the name is at 1.7 mm.
            int qr = ink(label, 38, 162, 142, 266);
            // The 104-dot square holds 10816 pixels. Between 3000 and 8000 dark ones fits a QR
            // pattern rather than a blank or solid box.
            assertTrue(qr > 3000 && qr < 8000);
            assertTrue(ink(label, 30, 13, 380, 61) > 1000);
        }
    }

    @Test
    public void printLabelIsFalseWithoutThatPrinter() {
        // printerName differs from the only device, X-12305678, so printLabel answers false and
        // prints nothing.
        assertEquals("false", send(PRINTER, "printLabel", args("labelType", "goodsDiscountTag", "printCount", "1",
                "uri", "u", "discount", "30", "goodsNm", "n", "price", "1", "discountPrice", "1",
                "printerName", "Z-99999999")));
        assertTrue(device.labels().isEmpty());
    }

    @Test
    public void badCallsAreAnswered() {
        // Malformed arguments for a known label type give false, while an unknown labelType is
        // answered like an unknown method.
        assertEquals("false", send(PRINTER, "printLabel", args("labelType", "goodsPriceTag", "printCount", "x")));
        assertEquals("false", send(PRINTER, "printLabel", args("labelType", "goodsDiscountTag")));
        assertEquals("notImplemented", send(PRINTER, "printLabel", args("labelType", "shelfTag")));
        assertEquals("notImplemented", send(PRINTER, "printerOpen", null));
        assertEquals("notImplemented", send("flavor", "getVersion", null));
        assertTrue(device.labels().isEmpty());
    }

    @Test
    public void printerCloseDisconnects() {
        PrinterService printer = PrinterService.PrinterUtils.getPrinter();
        // connect is called directly rather than through printLabel, so printerClose has an open
        // link to close.
        assertTrue(printer.connect(PrinterService.PrinterUtils.getDefaultPrinter()));
        pumpUntil(printer, PrinterService.ConnectionState.Connected);
        assertEquals("null", send(PRINTER, "printerClose", null));
        pumpUntil(printer, PrinterService.ConnectionState.Disconnected);
    }

    private static void pumpUntil(PrinterService printer, PrinterService.ConnectionState state) {
        // Waits up to 20000 of Android time, then asserts, so a timeout fails showing the state
        // actually reached.
        Host.pumpUntil(() -> printer.getState() == state, 20000);
        assertEquals(state, printer.getState());
    }

    @Test
    public void destroyQuitsThePrinter() {
        PrinterService printer = PrinterService.PrinterUtils.getPrinter();
        controller.destroy();
        // The field is replaced so that tearDown destroys this second activity rather than the one
        // already destroyed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After the activity is destroyed, PrinterUtils hands the new activity a different printer
        // instance.
        assertFalse(printer == PrinterService.PrinterUtils.getPrinter());
    }
}
