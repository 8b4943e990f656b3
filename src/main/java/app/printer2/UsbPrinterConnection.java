/*
 * USB data channel that hands its callbacks to the owning BluetoothPrinter. Status changes go to
 * postConnectTask along with this channel and its name, and received packets go to postDeviceTask.
 * PrinterCallbackHandler forwards its status and packets the same way, so the owner handles USB
 * and BLE channels on one path.
 */
package app.printer2;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.printer.Packet;
import app.printer2.PrinterService.ConnectionState;
import usb.UsbDataChannel;

final class UsbPrinterConnection extends UsbDataChannel {
    private BluetoothPrinter owner;

    UsbPrinterConnection(BluetoothPrinter owner, UsbDevice device, UsbDeviceConnection connection, UsbInterfaceInfo iface) {
        super(device, connection, iface);
        this.owner = owner;
    }

    @Override
    public final void onStatus(ConnectionState status) {
        owner.postConnectTask(this, getName(), status);
    }

    @Override
    public final void onPacket(Packet packet) {
        owner.postDeviceTask(this, packet);
    }
}
