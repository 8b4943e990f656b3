// Stand-in for the label printer device: a bonded Bluetooth SPP or BLE printer, or a USB one (UsbPrinter), served
// inside a Robolectric test.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class LabelPrinterDevice {
    /** The SPP printer that the app's RFCOMM sockets reach. */
    private static volatile LabelPrinterDevice sppPrinter;

    /** The link: what the app sent, and the way back to it (an SPP printer's change with each socket). */
    private volatile InputStream in;
    private volatile OutputStream out;
    private final RasterDecoder decoder;
    private final Thread thread;
    private volatile boolean stopped;
    private volatile RuntimeException failure;

    private LabelPrinterDevice(InputStream in, OutputStream out, RasterDecoder decoder) {
        this.in = in;
        this.out = out;
        this.decoder = decoder;
        thread = new Thread(this::serve, "label-printer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The stand-in printer on the given transport (spp, ble, usb); for usb, mac is the device name, e.g. /dev/bus/usb/001/002. */
    public static LabelPrinterDevice attach(String transport, String name, String mac, File outDir) throws IOException {
        switch (transport) {
            case "spp": return spp(name, mac, outDir);
            case "ble": return ble(name, mac, outDir);
            case "usb": return usb(name, mac, outDir);
            default: throw new IllegalArgumentException("unknown transport " + transport);
        }
    }

    /** Registers a bonded classic device and serves each socket the app gets from createRfcommSocketToServiceRecord (Rfcomm). */
    public static LabelPrinterDevice spp(String name, String mac, File outDir) throws IOException {
        pair(name, mac, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // until the app's first socket, an unused one; app writes reach a socket's sink, the feeder's bytes reach the app
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        sppPrinter = new LabelPrinterDevice(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(),
                new RasterDecoder(outDir));
        return sppPrinter;
    }

    /** Turns the adapter on and adds a bonded device of that name, address and type to it. */
    static BluetoothDevice pair(String name, String mac, int type) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setType(type);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Registers a bonded LE device and serves its GATT link (see BlePrinter). */
    public static LabelPrinterDevice ble(String name, String mac, File outDir) throws IOException {
        BlePrinter radio = new BlePrinter(name, mac);
        return new LabelPrinterDevice(radio.in, radio.out, new RasterDecoder(outDir));
    }

    /** Plugs in a USB printer with the given product and device name; losing the link unplugs it. */
    public static LabelPrinterDevice usb(String name, String deviceName, File outDir) {
        UsbPrinter printer = UsbPrinter.plugIn(name, deviceName);
        return new LabelPrinterDevice(printer.fromApp, printer.toApp, new RasterDecoder(outDir));
    }

    /** The labels printed so far; throws if the stand-in stopped on an error. */
    public List<File> labels() {
        if (failure != null) {
            throw new IllegalStateException("label printer stand-in failed", failure);
        }
        return decoder.labels();
    }

    /** Ends the link as a printer losing power: the app's reads reach end of stream and its writes fail. */
    public void linkLost() {
        // Only a flag: the link ends when serve next checks it, so a chunk already being read is
        // still decoded and answered, unlike a power cut, which stops at once.
        stopped = true;
    }

    public void close() throws InterruptedException {
        linkLost();
        thread.join();
        if (sppPrinter == this) {
            sppPrinter = null;
        }
    }

    // The one thread that reads and writes the pipes (they fail once their last reader or writer thread has ended).
    // It polls, as a blocked read fails when the app's writing thread has ended.
    private void serve() {
        byte[] b = new byte[4096];
        try {
            while (!stopped) {
                InputStream in = this.in;
                OutputStream out = this.out;
                try {
                    int a = in.available();
                    if (a == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    int r = in.read(b, 0, Math.min(a, b.length));
                    byte[] reply = decoder.feed(b, 0, r);
                    if (reply.length > 0) {
                        out.write(reply);
                        out.flush();
                    }
                } catch (IOException e) {
                    // a link that the app has replaced by a new socket is left behind
                    if (in == this.in) {
                        throw e;
                    }
                }
            }
        } catch (RuntimeException e) {
            failure = e;
        } catch (IOException | InterruptedException e) {
            // the app's end of the link is gone
        } finally {
            try {
                out.close();
                in.close();
            } catch (IOException ignored) {
                // piped streams do not fail on close
            }
        }
    }

    /**
     * Bluetooth devices whose every RFCOMM socket is a new one, as a printer takes a new link after the app closed
     * its last; Robolectric's own shadow hands out one socket for good. The SPP printer serves the newest.
     * Registered for the start in host/robolectric.properties (src/test/resources) and by
     * @Config(shadows = LabelPrinterDevice.Rfcomm.class) in tests.
     */
    @Implements(BluetoothDevice.class)
    public static class Rfcomm extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // The uuid is ignored, whereas Android uses it to find the service to connect to.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // Sockets from any device, not only the paired printer, are bound to the one SPP
            // printer.
            LabelPrinterDevice printer = sppPrinter;
            if (printer != null) {
                printer.in = shadowOf(socket).getOutputStreamSink();
                printer.out = shadowOf(socket).getInputStreamFeeder();
            }
            return socket;
        }
    }
}
