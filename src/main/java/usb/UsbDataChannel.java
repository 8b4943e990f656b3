/*
 * Moves printer data over one claimed USB interface. findPrinterInterfaces picks the interface and
 * endpoints. The constructor claims the interface and, when an IN endpoint exists, creates a
 * UsbPrinterReader whose thread reads the incoming data. onData writes outgoing bytes in transfers
 * of at most the packet size, adding a two-byte header on HID interfaces. onReset stops the
 * reader, releases the interface and closes the connection, after which every write returns false.
 */
package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import app.printer.PacketReader;
import app.printer.PrinterListener;
import app.printer2.PrinterDefs;
import app.util.HexDispatcher;
import app.util.Logger;

public abstract class UsbDataChannel implements PrinterListener {

    /**
     * Shared by the reader, manager and thread classes in this package for their log output.
     */
    public static final Logger log = Logger.get("DzPrinter.DataChannelUSB");

    private UsbDevice device;

    private UsbDeviceConnection connection;

    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;

    protected final int interfaceClass;

    private UsbEndpointReader reader;

    private int maxPacketSize;

    private byte[] buffer;

    /**
     * The chosen interface, its IN and OUT endpoints (at most one of them null) and a display
     * name.
     */
    public static final class UsbInterfaceInfo {
        public final String name;
        public final UsbInterface usbInterface;
        public final UsbEndpoint endpointIn;
        public final UsbEndpoint endpointOut;

        public UsbInterfaceInfo(String name, UsbInterface usbInterface, UsbEndpoint endpointIn, UsbEndpoint endpointOut) {
            this.name = name;
            this.usbInterface = usbInterface;
            this.endpointIn = endpointIn;
            this.endpointOut = endpointOut;
        }
    }

    /**
     * Ranks the device's interfaces into nine slots and returns the lowest filled slot, or null.
     * The base slot is 0 for the printer class, 1 for HID and 2 for CDC data, and other classes
     * are skipped. Both endpoints keep the base, OUT only adds 3, IN only adds 6, and interfaces
     * with neither are skipped. For example, a HID interface with both endpoints (slot 1) beats a
     * printer interface with only an OUT endpoint (slot 3). Within a slot, the first interface
     * found wins.
     */
    public static UsbInterfaceInfo findPrinterInterfaces(UsbDevice usbDevice) {
        int i = 0;
        int interfaceCount = usbDevice.getInterfaceCount();

        UsbInterface[] interfaces = new UsbInterface[9];
        UsbEndpoint[] inEndpoints = new UsbEndpoint[9];
        UsbEndpoint[] outEndpoints = new UsbEndpoint[9];
        String productName = usbDevice.getProductName();

        while (i < interfaceCount) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            int interfaceClass = usbInterface.getInterfaceClass();

            // 优先级：打印机类 7，其次 HID 类 3，再次 CDC 数据类 10
            int offset = 0;

            if (interfaceClass != UsbConstants.USB_CLASS_PRINTER) {
                if (interfaceClass == UsbConstants.USB_CLASS_HID) {
                    offset = 1;
                } else if (interfaceClass != UsbConstants.USB_CLASS_CDC_DATA) {
                    i++;
                    continue;
                } else {
                    offset = 2;
                }
            }

            // With no product name, the name of the first class-matching interface that has one is
            // used, even if its endpoints later rule it out; the device name is the last fallback.
            if (TextUtils.isEmpty(productName)) {
                productName = usbInterface.getName();
            }

            int endpointCount = usbInterface.getEndpointCount();

            UsbEndpoint endpointIn = null;
            UsbEndpoint endpointOut = null;

            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);

                // Only the first endpoint found in each direction is kept.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (endpointIn == null) {
                        endpointIn = endpoint;
                    }
                } else if (endpointOut == null) {
                    endpointOut = endpoint;
                }
            }

            if (endpointOut != null) {
                // A printer-class interface whose OUT endpoint has number 4 is passed over
                // entirely, whatever its IN endpoint.
                if (offset == 0 && endpointOut.getEndpointNumber() == 4) {
                    i++;
                    continue;
                }
                if (endpointIn == null) {
                    offset += 3;
                }
            } else {
                if (endpointIn == null) {
                    i++;
                    continue;
                }
                offset += 6;
            }

            if (interfaces[offset] == null) {
                interfaces[offset] = usbInterface;
                inEndpoints[offset] = endpointIn;
                outEndpoints[offset] = endpointOut;
            }

            i++;
        }

        if (TextUtils.isEmpty(productName)) {
            productName = usbDevice.getDeviceName();
        }

        for (i = 0; i < 9; i++) {
            UsbInterface found = interfaces[i];
            if (found != null) {
                return new UsbInterfaceInfo(productName, found, inEndpoints[i], outEndpoints[i]);
            }
        }

        return null;
    }

    private UsbDataChannel(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection, String name, UsbInterface usbInterface, UsbEndpoint endpointIn, UsbEndpoint endpointOut) {
        this.device = usbDevice;
        this.connection = usbDeviceConnection;
        this.usbInterface = usbInterface;
        this.endpointOut = endpointOut;

        this.interfaceClass = this.usbInterface.getInterfaceClass();
        this.maxPacketSize = endpointIn != null ? endpointIn.getMaxPacketSize() : 0;

        // The value kept comes from the OUT endpoint, or is 0 without one, and onData refuses
        // every write while it is 0.
        this.maxPacketSize = endpointOut != null ? endpointOut.getMaxPacketSize() : 0;
        this.connection.claimInterface(this.usbInterface, true);

        // A reader exists only with an IN endpoint; UsbPrinterReader starts its thread inside its
        // own constructor, so reading begins here, after the interface has been claimed.
        this.reader = endpointIn != null ? new UsbPrinterReader(this, this.connection, endpointIn) : null;
        // The framing buffer is allocated exactly when onData takes the HID path, that is, for a
        // HID interface with a positive packet size.
        this.buffer = this.maxPacketSize > 0 && this.interfaceClass == UsbConstants.USB_CLASS_HID ? new byte[this.maxPacketSize] : null;
    }

    public UsbDataChannel(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection, UsbInterfaceInfo usbInterfaceInfo) {
        this(usbDevice, usbDeviceConnection, usbInterfaceInfo.name, usbInterfaceInfo.usbInterface, usbInterfaceInfo.endpointIn, usbInterfaceInfo.endpointOut);
    }

    private boolean isOpen() {
        return this.connection != null;
    }

    /**
     * Setting stopped makes the read thread leave its loop after its current 20 ms read. The
     * connection is then released, closed and set to null, so isOpen turns false and a second
     * reset does nothing.
     */
    @Override
    public final void onReset() {
        if (isOpen()) {
            if (this.reader != null) {
                this.reader.stopped = true;
            }
            this.connection.releaseInterface(this.usbInterface);
            UsbDeviceManager.closeConnection(this.connection);
            this.connection = null;
        }
    }

    @Override
    public final String getName() {
        UsbDevice usbDevice = this.device;
        if (usbDevice == null) {
            return null;
        }
        return UsbDeviceManager.getDeviceName(usbDevice);
    }

    @Override
    public final boolean isSupported(PrinterDefs.PrinterParam operateParam) {
        return this.interfaceClass == UsbConstants.USB_CLASS_PRINTER;
    }

    /**
     * Returns false when the channel is closed, when there is no packet size, or when a transfer
     * fails or throws; each bulk transfer has a 1000 ms timeout.
     */
    @Override
    public final boolean onData(byte[] data, int offset, int length) {
        byte[] packet;
        if (!isOpen() || this.maxPacketSize <= 0) {
            return false;
        }
        int sent;
        while (length > 0) {
            try {
                // For example, with maxPacketSize 64 and 100 bytes to send, the first frame
                // carries 62 payload bytes with byte 1 set to 62. The second frame carries 38
                // bytes with byte 1 set to 38, and bytes 40 to 63 are zeroed. Each frame goes out
                // as a full 64 bytes.
                if (this.interfaceClass == UsbConstants.USB_CLASS_HID) {
                    // HID 接口：每包首字节为 30，次字节为有效数据长度
                    packet = this.buffer;
                    packet[0] = 30;
                    int chunk = this.maxPacketSize;
                    if (length >= chunk - 2) {
                        chunk -= 2;
                        packet[1] = (byte) chunk;
                        HexDispatcher.copyRange(packet, 2, data, offset, offset + chunk);
                    } else {
                        packet[1] = (byte) length;
                        // 不足一包时剩余部分补零
                        for (int k = length + 2; k < packet.length; k++) {
                            packet[k] = 0;
                        }
                        HexDispatcher.copyRange(this.buffer, 2, data, offset, offset + length);
                    }
                    int bulkTransfer = this.connection.bulkTransfer(this.endpointOut, this.buffer, 0, this.maxPacketSize, 1000);
                    if (bulkTransfer < 0) {
                        return false;
                    }
                    sent = bulkTransfer;
                    // A full-size transfer counts as maxPacketSize - 2 payload bytes, even for a
                    // short last frame, so length can drop below zero there, which still ends the
                    // loop. Any other positive size returns false. A return of 0 advances nothing,
                    // so the same data is framed again.
                    if (bulkTransfer > 0) {
                        int packetSize = this.maxPacketSize;
                        if (bulkTransfer != packetSize) {
                            return false;
                        }
                        sent = packetSize - 2;
                    }
                } else {
                    // Non-HID writes go straight from the caller's array, at most one packet per
                    // transfer, and a partial count moves offset and length by exactly that
                    // amount.
                    int transferred = this.connection.bulkTransfer(this.endpointOut, data, offset, Math.min(length, this.maxPacketSize), 1000);
                    if (transferred < 0) {
                        return false;
                    }
                    sent = transferred;
                }
            } catch (Throwable e) {
                log.info("writeData() exception!");
                return false;
            }
            offset += sent;
            length -= sent;
        }

        return true;
    }

    /**
     * Without an IN endpoint there is no reader, and the listener is dropped.
     */
    @Override
    public final void onReaderEvent(PacketReader.Listener listener) {
        if (this.reader != null) {
            this.reader.setListener(listener);
        }
    }
}
