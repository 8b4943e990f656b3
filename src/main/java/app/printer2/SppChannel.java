/*
 * Carries bytes between the SDK and a connected RFCOMM socket. Writes run on the caller's thread,
 * while onReaderEvent starts one reading thread that feeds each chunk to a PacketReader; the
 * packets it assembles go back through onPacket to the owner. onReset is the only way to stop: it
 * sets the flag the thread polls and closes the socket, which also unblocks a pending read.
 */
package app.printer2;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.printer.Packet;
import app.printer.PacketReader;
import app.printer.PrinterListener;
import app.util.Logger;
import printer.ble.BluetoothUtils;

/**
 * The SPP counterpart of UsbDataChannel: writes go to the RFCOMM socket, and a reader thread feeds
 * what the socket delivers to a PacketReader. Packets and the loss of the link reach the owner
 * through postDeviceTask and postConnectTask. Its name is the printer's MAC.
 */
final class SppChannel implements PrinterListener {

    private static final Logger log = Logger.get("DzPrinter.DataChannelSPP");

    private final BluetoothPrinter owner;
    private final BluetoothSocket socket;
    private final InputStream input;
    private final OutputStream output;
    private final String name;
    /**
     * Written by onReset and read by the reading thread, so volatile makes the change visible
     * there without locking.
     */
    private volatile boolean stopped = false;

    SppChannel(BluetoothPrinter owner, BluetoothSocket socket) throws IOException {
        this.owner = owner;
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        // Captured once at construction; null when the owner has no current address, and getName
        // then passes null to postConnectTask.
        this.name = owner.currentAddress != null ? owner.currentAddress.macAddress : null;
    }

    @Override
    public void onReaderEvent(PacketReader.Listener listener) {
        final PacketReader reader = new PacketReader() {
            @Override
            protected void onPacket(Packet packet) {
                SppChannel.this.onPacket(packet);
            }
        };
        // Each call starts another thread on the same input stream, so onReaderEvent must be
        // called once per channel.
        Thread thread = new Thread("SppChannel") {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    int n;
                    // stopped is tested only between reads; a blocked read returns only with data,
                    // with -1 at end of stream, or with the exception that the socket close in
                    // onReset raises.
                    while (!stopped && (n = input.read(buf)) >= 0) {
                        reader.receive(buf, 0, n);
                    }
                } catch (IOException e) {
                    log.info("SPP read failed: " + e.getMessage());
                }
                // The end of the stream or a failed read is the loss of the link.
                if (!stopped) {
                    onStatus(PrinterService.ConnectionState.Disconnected);
                }
            }
        };
        thread.start();
    }

    @Override
    public boolean onData(byte[] data, int offset, int count) {
        try {
            output.write(data, offset, count);
            output.flush();
            return true;
        } catch (IOException e) {
            log.info("SPP write failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onReset() {
        // The flag is set before the close, so the read failure the close causes is not reported
        // as a Disconnected status.
        stopped = true;
        BluetoothUtils.closeSocket(socket);
    }

    /** False: the printer's 119 credit governs how much is sent. */
    @Override
    public boolean isSupported(PrinterDefs.PrinterParam param) {
        return false;
    }

    @Override
    public void onPacket(Packet packet) {
        // Packets are not handled here; the owner receives each one through postDeviceTask, tagged
        // with this channel.
        owner.postDeviceTask(this, packet);
    }

    @Override
    public void onStatus(PrinterService.ConnectionState status) {
        owner.postConnectTask(this, getName(), status);
    }
}
