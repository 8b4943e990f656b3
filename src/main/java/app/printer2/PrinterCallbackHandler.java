package app.printer2;

import android.content.Context;

import app.printer.Packet;
import app.printer2.PrinterService.ConnectionState;
import printer.ble.BleDataChannel;
import printer.ble.BluetoothUtils;

final class PrinterCallbackHandler extends BleDataChannel {
    final BluetoothPrinter owner;

    PrinterCallbackHandler(BluetoothPrinter owner, Context ctx) {
        super(ctx);
        this.owner = owner;
    }

    @Override
    public final void onProgress(int step) {
        // Only the channel the owner currently holds as reconnect may report a device; callbacks
        // from any other instance are ignored.
        if (this == owner.reconnect) {
            String address = BluetoothUtils.getDeviceAddress(device);
            Discovery.Device pd = owner.createDeviceByAddress(address, step);
            // A null result means no device was made for this address, so nothing is posted.
            if (pd != null) {
                owner.printTask(new ConnectedNotifier(this, pd));
            }
        }
    }

    @Override
    public final void onStatus(ConnectionState status) {
        // Status and packets are forwarded from every channel, not only the reconnect one.
        owner.onPrinterState(this, getName(), status);
    }

    @Override
    public final void onPacket(Packet packet) {
        owner.connectedDevice(this, packet);
    }

    @Override
    public final void onStateChanged(boolean enabled) {
        BluetoothPrinter p2b = owner;
        if (this == p2b.reconnect) {
            p2b.printTask(new VolumeSetter(this, enabled));
        }
    }
}
