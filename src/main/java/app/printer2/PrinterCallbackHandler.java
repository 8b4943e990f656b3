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
        // Only the channel the owner currently holds as transport may report a device; callbacks
        // from any other instance are ignored.
        if (this == owner.transport) {
            String address = BluetoothUtils.getDeviceAddress(device);
            PrinterDefs.DiscoveredAddress discoveredAddress = owner.createDeviceByAddress(address, step);
            // A null result means no device was made for this address, so nothing is posted.
            if (discoveredAddress != null) {
                owner.postRunnable(new ConnectedNotifier(this, discoveredAddress));
            }
        }
    }

    @Override
    public final void onStatus(ConnectionState status) {
        // Status and packets are forwarded from every channel, not only the transport one.
        owner.postConnectTask(this, getName(), status);
    }

    @Override
    public final void onPacket(Packet packet) {
        owner.postDeviceTask(this, packet);
    }

    @Override
    public final void onStateChanged(boolean enabled) {
        if (this == owner.transport) {
            owner.postRunnable(new VolumeSetter(this, enabled));
        }
    }
}
