/*
 * Drives PrinterManager and BluetoothPrinter against a simulated SPP label printer under
 * Robolectric, whose Rfcomm shadow binds each app socket to that printer. Blocking calls run on a
 * one-thread executor while the test thread pumps Android's clock and main looper through
 * Host.pumpUntil. The device is created before the manager so that the app's sockets reach it.
 */
package labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.printer2.BluetoothPrinter;
import app.printer2.PrinterService.ConnectionState;
import app.printer2.PrinterService.CopyStatus;
import app.printer2.PrinterService.PrinterUtils;
import host.Host;
import host.LabelPrinterDevice;

/** The SDK's connect and print flow over SPP, as PrinterManager drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LabelPrinterDevice.Rfcomm.class)
public class PrinterManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Runs a blocking call on another thread while the host keeps Android's clock moving. */
    private <T> T run(Callable<T> call, Runnable whileWaiting) throws Exception {
        // Runs elsewhere so this thread stays free to pump; a call waiting on main-looper work
        // would never return here, since only pump runs that looper.
        Future<T> future = executor.submit(call);
        // whileWaiting runs once per pump step, before the done check; the 30000 ms limit counts
        // wall time.
        Host.pumpUntil(() -> {
            whileWaiting.run();
            return future.isDone();
        }, 30000);
        return future.get();
    }

    @Test
    public void printsOnceConnectedAndFailsWhenTheLinkIsLostMidPrint() throws Exception {
        LabelPrinterDevice device = LabelPrinterDevice.spp("X-12305678", "00:11:22:33:44:55", folder.getRoot());
        PrinterManager manager = PrinterManager.Factory.create();
        assertTrue(run(() -> manager.openPrinter(""), () -> { }));
        assertEquals(ConnectionState.Connected, manager.getStatus());
        assertEquals("X-12305678", manager.getPrinterName());

        manager.startJob(50, 30, 0);
        manager.drawText("1,500", 2, 1, 38, 8.6, 8.6, 1);
        assertTrue(run(manager::commitJob, () -> { }));
        assertEquals(1, device.labels().size());

        // linkLost only sets a flag, so firing on every Printing step does no harm; the simulated
        // printer's thread then closes both streams, which ends the app's reads and fails its
        // writes.
        assertFalse(run(manager::commitJob, () -> {
            if (manager.getStatus() == ConnectionState.Printing) {
                device.linkLost();
            }
        }));
        // the failed print is reported before the state machine has handled the lost link
        Host.pumpUntil(() -> manager.getStatus() == ConnectionState.Disconnected, 30000);
        // pumpUntil also returns when its wait runs out, so this assertion is what fails if
        // Disconnected never comes.
        assertEquals(ConnectionState.Disconnected, manager.getStatus());
        // The cut job wrote no PNG, and labels() would throw if the simulated printer had stopped
        // on an error.
        assertEquals(1, device.labels().size());
        manager.quit();
    }

    @Test
    public void connectFromIdleReportsNoFailureAndIsReadyKeepsTheLink() throws Exception {
        LabelPrinterDevice device = LabelPrinterDevice.spp("X-12305678", "00:11:22:33:44:55", folder.getRoot());
        PrinterManager.Factory.create();
        BluetoothPrinter printer = (BluetoothPrinter) PrinterUtils.getPrinter();
        List<CopyStatus> heard = new CopyOnWriteArrayList<>();
        assertTrue(printer.connectDevice(PrinterUtils.getDefaultPrinter(), (status, obj) -> heard.add(status)));
        Host.pumpUntil(() -> heard.contains(CopyStatus.Success) && printer.getState() == ConnectionState.Connected, 30000);
        assertEquals(Arrays.asList(CopyStatus.Start, CopyStatus.Success), heard);

        assertTrue(printer.isReady());
        Set<ConnectionState> seen = EnumSet.noneOf(ConnectionState.class);
        // 300 steps of 10 ms are 3 s of Android time; any other state seen, even briefly, fails
        // the check below.
        for (int i = 0; i < 300; i++) {
            Host.pump();
            seen.add(printer.getState());
        }
        assertEquals(EnumSet.of(ConnectionState.Connected), seen);
        printer.quit();
        device.close();
    }
}
