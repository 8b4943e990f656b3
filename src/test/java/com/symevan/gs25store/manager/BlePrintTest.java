/*
 * Drives printLabel end to end over an emulated BLE printer. setUp creates the LabelPrinterDevice
 * before starting MainActivity and takes the messenger the Dart side would use; tearDown destroys
 * the activity before closing the device. One test expects both copies of a two-copy label. The
 * other cuts the link once the app has begun writing a print job, and expects the call to answer
 * false with nothing printed.
 */
package com.symevan.gs25store.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import host.Host;
import host.LabelPrinterDevice;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** printLabel through MainActivity to a printer the SDK reaches over BLE ("X-14305678" is BLE-only). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlePrintTest {
    private static final String MAC = "00:11:22:33:44:66";
    private static final Map<String, Object> LABEL = Map.of("labelType", "goodsPriceTag", "printCount", "2",
            "goodsCd", "8801234567893", "goodsNm", "새우깡 90g", "price", "1,500");

    @Rule
    public TemporaryFolder out = new TemporaryFolder();

    private LabelPrinterDevice printer;
    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;

    @Before
    public void setUp() throws Exception {
        printer = LabelPrinterDevice.ble("X-14305678", MAC, out.getRoot());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        printer.close();
    }

    @Test
    public void printLabelPrintsEveryCopyOverBle() {
        // printCount "2" must produce two label files before the reply text true comes back.
        assertEquals("true", Host.send(messenger, "bluetoothLabelPrinter", "printLabel", LABEL, 60000));
        assertEquals(2, printer.labels().size());
    }

    @Test
    public void linkLostDuringTheFirstLabelFailsThePrint() {
        Host.Reply reply = new Host.Reply();
        // The call is sent without Host.send so that the loop below can pump the host and act
        // between steps.
        messenger.send("bluetoothLabelPrinter", new MethodCall("printLabel", LABEL), reply);
        boolean lost = false;
        // Android time: a print that never hears of the loss waits 60 s for its result (PrinterManager)
        long end = SystemClock.uptimeMillis() + 50000;
        while (reply.text() == null && SystemClock.uptimeMillis() < end) {
            Host.pump();
            // lost makes the link drop only once, at the first pump after the job has started.
            if (!lost && jobStarted()) {
                printer.linkLost();
                lost = true;
            }
        }
        assertEquals("false", reply.text());
        assertEquals(0, printer.labels().size());
    }

    // The last chunk the app wrote opens a print job (0x20), so the first label is on its way.
    private static boolean jobStarted() {
        // The most recent GATT connection to MAC holds the app's latest write. With no connection,
        // chunk stays null and the check is false.
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        byte[] chunk = links.isEmpty() ? null : shadowOf(links.get(links.size() - 1)).getLatestWrittenBytes();
        return chunk != null && chunk.length > 1 && chunk[0] == 0x1F && chunk[1] == 0x20;
    }
}
