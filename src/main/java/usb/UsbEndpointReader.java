/*
 * Base for reading one IN endpoint on a dedicated thread. ReadThread loops over readBulk, passes
 * raw bytes to the subclass's onData and reports a failure through onDisconnected. The subclass
 * feeds bytes to the PacketReader handler, whose packets come back through onEvent.
 */
package usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.printer.Packet;
import app.printer.PacketReader;

public abstract class UsbEndpointReader {

    protected final PacketReader handler = new ReaderCallback(this);

    private UsbDeviceConnection connection;

    protected final UsbEndpoint endpoint;

    private final Thread readThread;

    /**
     * volatile, so a stop set from another thread, as onReset does, is seen by the read loop at
     * its next check.
     */
    volatile boolean stopped;

    public UsbEndpointReader(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint) {
        this(usbDeviceConnection, usbEndpoint, 8);
    }

    private UsbEndpointReader(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, int priority) {
        this.connection = usbDeviceConnection;
        this.endpoint = usbEndpoint;

        // One reader thread per instance at priority 8, started by the subclass once its own
        // fields are set, and ended by setting stopped.
        this.readThread = new ReadThread(this);
        this.readThread.setPriority(priority);
    }

    protected final void start() {
        this.readThread.start();
    }

    protected abstract void onData(byte[] data, int length);

    protected abstract void onDisconnected();

    protected abstract void onEvent(Packet packet);

    public final void setListener(PacketReader.Listener listener) {
        this.handler.setListener(listener);
    }

    protected final int readBulk(byte[] data, int timeout) {
        // Returns the byte count read, or a negative value on error or timeout, which the read
        // loop skips.
        return this.connection.bulkTransfer(this.endpoint, data, data.length, 20);
    }
}
