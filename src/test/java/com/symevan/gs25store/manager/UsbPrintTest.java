/*
 * Prints over an emulated USB printer through MainActivity, and checks that unplugging it brings
 * the connection state to Disconnected. The two tests order their setup differently, so each
 * assigns the activity and the printer itself rather than using an @Before. tearDown expects both
 * of them to be set. waitFor polls BluetoothPrinter.getInstance(), which reports the USB
 * connection state as well.
 */
package com.symevan.gs25store.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import app.printer2.BluetoothPrinter;
import app.printer2.PrinterService.ConnectionState;
import host.Host;
import host.LabelPrinterDevice;
import host.UsbPrinter;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Printing over a USB printer, as the start does it, and the link going down when it is unplugged. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbPrinter.Link.class)
public class UsbPrintTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> activity;
    private LabelPrinterDevice printer;

    @After
    public void tearDown() throws Exception {
        activity.destroy();
        printer.close();
    }

    @Test
    public void printLabelPrintsEveryCopyOverUsb() {
        // Here the printer is plugged in before the activity starts.
        printer = LabelPrinterDevice.usb("X-12305678", "/dev/bus/usb/001/002", folder.getRoot());
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        Map<String, Object> label = new HashMap<>();
        label.put("labelType", "goodsPriceTag");
        label.put("printCount", "2");
        label.put("goodsCd", "8801234567893");
        label.put("goodsNm", "Snack 90g");
        label.put("price", "1,500");

        assertEquals("true", Host.send(messenger, "bluetoothLabelPrinter", "printLabel", label, 30000));
        assertEquals(2, printer.labels().size());
    }

    @Test
    public void unpluggingThePrinterDisconnects() {
        // The USB host feature is declared before the activity is built. The printer is attached
        // only afterwards, so Connected is reached after startup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        printer = LabelPrinterDevice.usb("X-12305678", "/dev/bus/usb/001/002", folder.getRoot());
        assertEquals(ConnectionState.Connected, waitFor(ConnectionState.Connected));

        // Dropping the link stands for unplugging; waitFor must then see the state fall to
        // Disconnected.
        printer.linkLost();
        assertEquals(ConnectionState.Disconnected, waitFor(ConnectionState.Disconnected));
    }

    /** Runs the host for up to 10 s of Android time until the SDK reaches the state; returns the state it is in. */
    private static ConnectionState waitFor(ConnectionState state) {
        // Each pass pumps the host once, and the loop stops early as soon as the state matches.
        for (int i = 0; i < 1000 && BluetoothPrinter.getInstance().getState() != state; i++) {
            Host.pump();
        }
        // Returning the current state even on timeout lets the caller's assertEquals show which
        // state was reached.
        return BluetoothPrinter.getInstance().getState();
    }
}
