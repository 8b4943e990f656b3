/*
 * Forwards each packet that the PacketReader base delivers to the owning reader's onEvent.
 */
package usb;

import app.printer.Packet;
import app.printer.PacketReader;

final class ReaderCallback extends PacketReader {

    private UsbEndpointReader reader;

    ReaderCallback(UsbEndpointReader usbEndpointReader) {
        this.reader = usbEndpointReader;
    }

    @Override
    protected final void onPacket(Packet packet) {
        UsbEndpointReader usbEndpointReader = this.reader;
        usbEndpointReader.onEvent(packet);
    }
}
