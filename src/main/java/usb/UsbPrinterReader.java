/*
 * Ties a reader to one UsbDataChannel. Disconnects and packets go to the channel, and for HID
 * interfaces the two-byte frame is stripped before the bytes reach the packet handler. The thread
 * starts as the last step of construction, after channel is set.
 */
package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.printer.Packet;
import app.printer2.PrinterService;
import app.util.TextUtil;

final class UsbPrinterReader extends UsbEndpointReader {

    private UsbDataChannel channel;

    UsbPrinterReader(UsbDataChannel channel, UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint) {
        super(usbDeviceConnection, usbEndpoint);
        this.channel = channel;
        start();
    }

    @Override
    protected final void onDisconnected() {
        this.channel.onStatus(PrinterService.ConnectionState.Disconnected);
    }

    @Override
    protected final void onEvent(Packet packet) {
        this.channel.onPacket(packet);
    }

    @Override
    protected final void onData(byte[] data, int length) {
        if (this.channel.interfaceClass == UsbConstants.USB_CLASS_HID) {
            if (length >= 2) {
                int header = data[0];
                // 首字节 30 为数据包，16~29 为设备日志
                if (header == 30) {
                    // Byte 1 gives the payload length, clamped to what was actually read: with 64
                    // bytes read and byte 1 at 255, 62 bytes are passed on.
                    int size = data[1] & 255;
                    if (size > length - 2) {
                        size = length - 2;
                    }
                    this.handler.receive(data, 2, size);
                    return;
                }
                // Headers 16 to 29 are logged with the header minus 16 in the tag, so header 18
                // gives DEVLOG-2. Other headers, including bytes read as negative values, and
                // reads shorter than two bytes are dropped.
                if (header >= 16 && header < 30) {
                    UsbDataChannel.log.info("DEVLOG-" + (data[0] - 16) + " " + TextUtil.readStringAt(data, 2, length));
                    return;
                }
                return;
            }
            return;
        }
        // Data from non-HID interfaces reaches the handler unchanged.
        this.handler.receive(data, 0, length);
    }
}
