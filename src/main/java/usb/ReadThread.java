package usb;

final class ReadThread extends Thread {

    private UsbEndpointReader reader;

    ReadThread(UsbEndpointReader usbEndpointReader) {
        this.reader = usbEndpointReader;
    }

    @Override
    public final void run() {
        try {
            int maxPacketSize = this.reader.endpoint.getMaxPacketSize();
            // The buffer holds one packet, or 64 bytes when the endpoint reports no size.
            byte[] buf = new byte[maxPacketSize > 0 ? maxPacketSize : 64];
            // The loop exits once the reader is stopped, or by exception, which is reported as a
            // disconnect. Empty or failed reads are skipped.
            while (!this.reader.stopped) {
                int read = this.reader.readBulk(buf, 20);
                if (read > 0) {
                    this.reader.onData(buf, read);
                }
            }
        } catch (Throwable e) {
            UsbDataChannel.log.info("readData() exception!");
            this.reader.onDisconnected();
        }
    }
}
