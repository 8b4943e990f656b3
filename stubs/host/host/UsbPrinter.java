// Stand-in for the label printer's USB side: a printer-class device (interface class 7, bulk IN and OUT endpoints)
// plugged into the host's USB port through Robolectric's UsbManager, with the app's bulk transfers carried by Link.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class UsbPrinter {
    /** The plugged-in printer that the app's connections reach. */
    private static volatile UsbPrinter plugged;

    private final UsbDevice device;
    private volatile boolean gone;
    /** Bytes the app sent (bulk OUT), for the stand-in to read. */
    final Fifo fromApp = new Fifo();
    /** Bytes the stand-in answered, for the app's bulk IN transfers. */
    private final Fifo replies = new Fifo();
    /** The stand-in's way to the app; closing it unplugs the printer. */
    final OutputStream toApp = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            replies.put(b, off, len);
        }

        @Override
        public void close() {
            unplug();
        }
    };

    private UsbPrinter(UsbDevice device) {
        this.device = device;
    }

    /**
     * Plugs the printer into the host's USB host port, with permission already granted, and announces it as the
     * system does. The monitor accepts vendor 0x0483 with products 0x5A00-0x5AFE from a manufacturer it lists;
     * name is the product name and deviceName the bus path (UsbDevice.getDeviceName), the printer's address.
     */
    public static UsbPrinter plugIn(String name, String deviceName) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbInterface printer = new UsbInterface(0, 0, name, 7, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {printer});
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x0483, 0x5A00, 0, 0, 0, "DETONG", name, "1.00",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        plugged = new UsbPrinter(device);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        plugged.announce(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        return plugged;
    }

    /** Takes the printer off the bus: it leaves the device list, transfers to it fail, and the detach is announced. */
    private void unplug() {
        if (!gone) {
            gone = true;
            shadowOf(usbManager()).removeUsbDevice(device);
            announce(UsbManager.ACTION_USB_DEVICE_DETACHED);
        }
    }

    private void announce(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Bytes on their way in one direction; unlike piped streams, not tied to the threads that use them. */
    static final class Fifo extends InputStream {
        private byte[] bytes = new byte[0];

        synchronized void put(byte[] b, int off, int len) {
            byte[] joined = Arrays.copyOf(bytes, bytes.length + len);
            System.arraycopy(b, off, joined, bytes.length, len);
            bytes = joined;
            notifyAll();
        }

        /** Up to len bytes, waiting at most timeout ms (0: no limit) for any; -1 when none came, as a bulk transfer. */
        synchronized int take(byte[] b, int off, int len, long timeout) {
            try {
                if (bytes.length == 0) {
                    wait(timeout);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            int k = Math.min(len, bytes.length);
            System.arraycopy(bytes, 0, b, off, k);
            bytes = Arrays.copyOfRange(bytes, k, bytes.length);
            return k > 0 ? k : -1;
        }

        @Override
        public synchronized int available() {
            return bytes.length;
        }

        @Override
        public int read() {
            byte[] b = new byte[1];
            return read(b, 0, 1) > 0 ? b[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            return take(b, off, len, 0);
        }
    }

    /**
     * The app's connection to the plugged-in printer. Robolectric's own ShadowUsbDeviceConnection writes every bulk
     * transfer, IN ones too, to one outgoing pipe, so no reply could reach the app. Registered for the start in
     * host/robolectric.properties (src/test/resources) and by @Config(shadows = UsbPrinter.Link.class) in tests.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Link {
        private volatile boolean closed;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        /**
         * Unlike Android's UsbDeviceConnection, this never checks offset and length against the
         * buffer, where Android throws IllegalArgumentException. It also ignores which device the
         * connection was opened on and reaches whichever printer was plugged in last.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbPrinter printer = plugged;
            if (closed || printer == null || printer.gone) {
                return -1;
            }
            // An OUT transfer here always takes every byte at once and ignores the timeout, while
            // a real device may accept fewer bytes or time out.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                printer.fromApp.put(buffer, offset, length);
                return length;
            }
            // The timeout applies only while no reply is waiting. Whatever bytes are queued then
            // come back at once, up to length, and can span several replies.
            return printer.replies.take(buffer, offset, length, timeout);
        }

        /**
         * Here close only makes later transfers on this connection return -1. It releases nothing.
         */
        @Implementation
        protected void close() {
            closed = true;
        }
    }
}
