package usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.printer.Packet;
import app.printer.PacketReader;

public abstract class UsbEndpointReader {

    /**
     * Packets parsed by handler come back through onEvent.
     */
    protected final PacketReader handler = new ReaderCallback(this);

    private UsbDeviceConnection connection;

    protected final UsbEndpoint endpoint;

    volatile boolean stopped;

    public UsbEndpointReader(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint) {
        this(usbDeviceConnection, usbEndpoint, 8);
    }

    private UsbEndpointReader(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, int priority) {
        this.connection = usbDeviceConnection;
        this.endpoint = usbEndpoint;

        // One reader thread per instance, started in the constructor at priority 8 and ended by
        // setting stopped.
        Thread readThread = new ReadThread(this);
        readThread.setPriority(priority);
        readThread.start();
    }

    protected abstract void onData(byte[] data, int length);

    protected abstract void onDisconnected();

    protected abstract void onEvent(Packet packet);

    /**
     * Only replaces the handler's listener; nothing is written to the device.
     */
    public final void send(PacketReader.Listener listener) {
        this.handler.setListener(listener);
    }

    protected final int readBulk(byte[] data, int timeout) {
        // Reads up to data.length bytes with a 20 ms timeout.
        return this.connection.bulkTransfer(this.endpoint, data, data.length, 20);
    }
}
