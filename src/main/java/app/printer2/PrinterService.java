/*
 * Declares the printer service contract: init with a listener, connect, reconnect, disconnect,
 * send raw bytes, start a print, read the state and quit. PrinterUtils looks up paired devices
 * through BluetoothUtils and gets service instances from BluetoothPrinter. PrinterAddress
 * identifies a device by connection type plus a case-insensitive address. NfcInfo parses a framed
 * NFC payload into device details, and toAddress turns that into a PrinterAddress by way of
 * ConnectionType.fromCode. The listener interfaces and enums carry discovery, progress, adapter
 * and connection events back to callers.
 */
package app.printer2;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import app.printer.Packet;
import app.util.NumberValue;
import app.util.TextUtil;
import printer.ble.BluetoothUtils;
import usb.UsbDeviceManager;

public interface PrinterService {

    void disconnect();

    void cancel();

    void quit();

    List<PrinterAddress> getDiscoveredDevices();

    boolean connect(PrinterAddress deviceAddress);

    boolean connectAndWait(PrinterAddress deviceAddress);

    NfcInfo getConnectedInfo();

    boolean reconnect();

    boolean isReady();

    boolean sendBytes(byte[] data);

    boolean init(Context context, PrinterEventListener listener);

    boolean startPrint(BitmapProvider bitmapProvider, Bundle bundle);

    ConnectionState getState();

    static class PrinterUtils {

        public static boolean matches(String name, String query) {
            return BluetoothUtils.matchesPattern(name, query);
        }

        public static PrinterAddress getDefaultPrinter() {
            // A null query is handed on to findFirstDevice, so BluetoothUtils decides what null
            // matches.
            return findFirstDevice(null);
        }

        /**
         * Tries findPairedDevices with second argument 0 first, then with 2, and returns the first
         * element of the first non-empty list. If both lists are empty it returns null.
         */
        public static PrinterAddress findFirstDevice(String query) {
            List<PrinterAddress> devices = BluetoothUtils.findPairedDevices(query, 0);
            if (!devices.isEmpty()) {
                return devices.get(0);
            }
            devices = BluetoothUtils.findPairedDevices(query, 2);
            if (!devices.isEmpty()) {
                return devices.get(0);
            }
            return null;
        }

        public static List<PrinterAddress> findDevices(String query) {
            // Uses only the second lookup (argument 2) from findFirstDevice and returns its list
            // unchanged.
            return BluetoothUtils.findPairedDevices(query, 2);
        }

        public static PrinterService getPrinterByType(short type) {
            // createInstance builds a service for the given type, while getPrinter asks
            // getInstance for the current one; sendCommand always goes through getPrinter.
            return BluetoothPrinter.createInstance(type);
        }

        public static PrinterService getPrinter() {
            return BluetoothPrinter.getInstance();
        }

        public static boolean sendCommand(int command) {
            // The command is cast to a byte, so only its low 8 bits are sent; for example, 0x105
            // is sent as 0x05. The first byte, 68, is fixed.
            Packet packet = new Packet((byte) 68, (byte) command);
            // Returns sendBytes' own result for the encoded packet.
            return getPrinter().sendBytes(packet.encode());
        }
    }

    static interface StatusListener {
        void onStatus(CopyStatus copyStatus, Object data);
    }

    static interface ByteDataListener extends StatusListener {
        void onData(byte[] data);
    }

    static interface PrinterEventListener {
        void onDiscovery(PrinterAddress printerAddress, Object info);

        void onPrintProgress(PrinterAddress printerAddress, Object payload, CopyStep copyStep, Object stepInfo);

        void onProgressInfo(AdapterEvent adapterEvent, Object info);

        void onStateChange(PrinterAddress printerAddress, ConnectionState connectionState);
    }

    static enum AdapterEvent {
        AdapterEnabling,
        AdapterEnabled,
        AdapterDisabled,
        DeviceBonding,
        DeviceBonded,
        DeviceUnbonded
    }

    static enum CopyStatus {
        Start,
        Success,
        Success2,
        Failed,
        Cancelled,
        Timeout,
        Info
    }

    /**
     * Connected, Connected2, Printing and Working all share code 2, so getCode can't tell them
     * apart; only the enum constant itself can.
     */
    static enum ConnectionState {
        Connecting(1),
        Connected(2),
        Connected2(2),
        Printing(2),
        Working(2),
        Disconnected(0)
        ;

        private ConnectionState(int code) {
            this.code = code;
        }

        private final int code;

        public final int getCode() {
            return code;
        }

        /** Connecting (code 1) is not connected. */
        public final boolean isConnected() {
            // Every state with code 2 counts as connected; Disconnected, with code 0, does not.
            return code == 2;
        }
    }

    /**
     * Each constant holds a fixed code: SPP 0x10, BLE 0x14, DUAL 0x1F, WiFi 0xF0, USB 0xF8.
     * fromCode maps codes back to constants.
     */
    static enum ConnectionType {
        SPP(0x10),
        BLE(0x14),
        DUAL(0x1F),
        WiFi(0xF0),
        USB(0xF8);

        private ConnectionType(int code) {
            this.code = code;
        }

        private final int code;

        public final int getCode() {
            return code;
        }

        public static int codeOf(ConnectionType type) {
            // A null type gives 0, which fromCode maps to SPP, so a null type comes back as SPP
            // after a round trip.
            return type != null ? type.getCode() : 0;
        }

        /**
         * True only for SPP, BLE and DUAL; WiFi, USB and null give false.
         */
        public static boolean isBluetooth(ConnectionType type) {
            if (type == null) {
                return false;
            }
            switch (type) {
                case SPP:
                case BLE:
                case DUAL:
                    return true;
                default:
                    return false;
            }
        }

        public static boolean isDual(ConnectionType type) {
            return type == DUAL;
        }

        public static boolean isUsb(ConnectionType type) {
            if (type == null) {
                return false;
            }
            return type == USB;
        }

        public static ConnectionType fromCode(int code) {
            // Codes 0xF0 to 0xF7 give WiFi, and 0xF8 gives USB. Every other int, including
            // negative ones and 0xF9 to 0xFF, is decided by its low nibble.
            if (code < 0xF0 || code >= 0xF8) {
                if (code == 0xF8) {
                    return ConnectionType.USB;
                }
                // Bluetooth variants are told apart by the low nibble
                switch (code & 0xF) {
                    case 0x04:
                        return ConnectionType.BLE;
                    case 0x0F:
                        return ConnectionType.DUAL;
                    default:
                        return ConnectionType.SPP;
                }
            } else {
                return ConnectionType.WiFi;
            }
        }
    }

    static enum CopyStep {
        Connected,
        StartCopy,
        DataEnded,
        Success,
        Failed
    }

    static enum PrintResult {
        OK, IsPrinting, IsRotating,
        VolTooLow, VolTooHigh,
        TphNotFound, TphTooHot, TphTooCold, TphOpened,
        LabelCanOpend, CoverOpened, No_Paper,
        No_Ribbon, Unmatched_Ribbon, Usedup_Ribbon, Usedup_Ribbon2,
        Cancelled, Disconnected, Timeout, Other
    }

    /**
     * Addresses are immutable: all three fields are final, and clone makes a shallow copy that
     * shares the same strings and enum.
     */
    static class PrinterAddress implements Cloneable {
        public PrinterAddress(String shownName, String macAddress, ConnectionType addressType) {
            this.macAddress = macAddress;
            this.addressType = addressType;
            this.shownName = shownName;
        }

        public PrinterAddress(String macAddress, ConnectionType addressType) {
            this(null, macAddress, addressType);
        }

        /**
         * The address comes from UsbDeviceManager.getDeviceName, and the shown name is copied from
         * USB_PRINTER, so every USB address displays the same name.
         */
        public PrinterAddress(UsbDevice usbDevice) {
            this.macAddress = UsbDeviceManager.getDeviceName(usbDevice);
            this.addressType = ConnectionType.USB;
            this.shownName = USB_PRINTER.shownName;
        }

        public final String macAddress;
        public final ConnectionType addressType;
        public final String shownName;

        public static boolean isUsb(PrinterAddress address) {
            if (address == null) {
                return false;
            }
            return ConnectionType.isUsb(address.addressType);
        }

        /**
         * Fixed USB entry; its "/dev/usb" path is stored in macAddress.
         */
        public static PrinterAddress USB_PRINTER = new PrinterAddress("USB Label Printer", "/dev/usb", ConnectionType.USB);

        @Override
        public PrinterAddress clone() {
            try {
                return (PrinterAddress) super.clone();
            } catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        public boolean matchesAddress(String deviceName) {
            // A null or empty name never matches. Otherwise the comparison ignores case, so
            // "aa:bb" matches "AA:BB", and a null macAddress matches nothing.
            if (TextUtils.isEmpty(deviceName)) {
                return false;
            }
            return deviceName.equalsIgnoreCase(macAddress);
        }

        /** The key of the discovered-devices map: equal addresses give equal keys. */
        public String getKey() {
            return TextUtil.toUpperLocale(macAddress);
        }

        public boolean hasMacAddress() {
            return !TextUtils.isEmpty(macAddress);
        }

        /**
         * shownName plays no part in equality; two addresses are equal when their types are the
         * same and their addresses match ignoring case. A String argument is compared with
         * macAddress alone, so a PrinterAddress can equal a plain address string.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            try {
                if (obj instanceof PrinterAddress) {
                    PrinterAddress other = (PrinterAddress) obj;
                    if (addressType != other.addressType) {
                        return false;
                    }
                    return matchesAddress(other.macAddress);
                }
                if (obj instanceof String) {
                    return matchesAddress((String) obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        public String upperName() {
            return TextUtil.upperOrEmpty(shownName);
        }

        @Override
        public String toString() {
            return "PrinterAddress [shownName=" + shownName + ", macAddress=" + macAddress + ", addressType=" + addressType + "]";
        }
    }

    /**
     * Device details read from an NFC tag. fromIntent fills only the type, name, address, address
     * type, DPI and width; the other strings are null and the flags are 0.
     */
    static class NfcInfo implements Cloneable
    {
        protected NfcInfo(int deviceType, String deviceName, String deviceVersion, String softwareVersion, String deviceAddress, int deviceAddrType
                , int deviceDPI, int deviceWidth, String manufacturer, String seriesName, String devIntName, int peripheralFlags, int hardwareFlags, int softwareFlags
                , String extraInfo) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.deviceDPI = deviceDPI;
            this.deviceWidth = deviceWidth;
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.peripheralFlags = peripheralFlags;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
            this.extraInfo = extraInfo;
        }

        public final int peripheralFlags;
        public final int hardwareFlags;
        public final int softwareFlags;
        public final String extraInfo;
        public final int deviceType;
        public final String deviceName;
        public final String deviceVersion;
        public final String softwareVersion;
        public final String deviceAddress;
        public final int deviceAddrType;
        public final int deviceDPI;
        public final int deviceWidth;
        public final String manufacturer;
        public final String seriesName;
        public final String devIntName;

        @Override
        public NfcInfo clone() {
            NfcInfo clone;
            try {
                clone = (NfcInfo) super.clone();
            } catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
                return null;
            }
            return clone;
        }

        public static NfcInfo fromIntent(Intent intent)
        {
            if (intent == null) {
                return null;
            }
            // Only the first NDEF message from the intent extra is read, and only the first record
            // within that message.
            Parcelable[] ndefArray = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
            if (ndefArray == null || ndefArray.length <= 0 || ndefArray[0] == null) {
                return null;
            }
            byte[] payload = ((NdefMessage) ndefArray[0]).getRecords()[0].getPayload();
            // Framed payload: header byte, length byte (excluding header, length and tail), data, tail byte
            if (payload == null || payload.length < 9 || payload[0] != NFC_HEADER || payload[payload.length - 1] != NFC_TAIL || (payload[1] & 255) != payload.length - 3) {
                return null;
            } else if (payload.length <= 25) {
                return null;
            } else {
                // The name is read from offset 24, bounded by the index of the tail byte.
                String name = TextUtil.readStringAt(payload, 24, payload.length - 1);
                // Bytes 2 to 7 are printed in reverse order; for example, bytes 01 02 03 04 05 06
                // give "06:05:04:03:02:01".
                String address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", Integer.valueOf(payload[7] & 255), Integer.valueOf(payload[6] & 255), Integer.valueOf(payload[5] & 255), Integer.valueOf(payload[4] & 255), Integer.valueOf(payload[3] & 255), Integer.valueOf(payload[2] & 255));
                // Byte 10 gives the device type, bytes 11 and 12 the DPI, bytes 13 and 14 the
                // width, and byte 15 the address type, which toAddress later passes through
                // fromCode. The & 255 masks keep each byte value in the range 0 to 255.
                return new NfcInfo(payload[10] & 255, name, null, null, address, payload[15] & 255, NumberValue.toUnsignedShort(payload[11], payload[12]), NumberValue.toUnsignedShort(payload[13], payload[14]), null, null, null, 0, 0, 0, null);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;

            try {
                NfcInfo other = (NfcInfo) obj;
                if (deviceAddrType != other.deviceAddrType) {
                    return false;
                }
                if (!TextUtil.equalsIgnoreCaseNullSafe(deviceName, other.deviceName)) {
                    return false;
                }
                if (!TextUtil.equalsIgnoreCaseNullSafe(deviceVersion, other.deviceVersion)) {
                    return false;
                }
                if (!TextUtil.equalsIgnoreCaseNullSafe(softwareVersion, other.softwareVersion)) {
                    return false;
                }
                if (!TextUtil.equalsIgnoreCaseNullSafe(deviceAddress, other.deviceAddress)) {
                    return false;
                }
                if (deviceDPI != other.deviceDPI) {
                    return false;
                }
                if (deviceType != other.deviceType) {
                    return false;
                }
                if (deviceWidth != other.deviceWidth) {
                    return false;
                }
                if (!TextUtil.equalsIgnoreCaseNullSafe(manufacturer, other.manufacturer)) {
                    return false;
                }
                if (!TextUtil.equalsIgnoreCaseNullSafe(seriesName, other.seriesName)) {
                    return false;
                }
                if (!TextUtil.equalsIgnoreCaseNullSafe(devIntName, other.devIntName)) {
                    return false;
                }
                if (peripheralFlags != other.peripheralFlags) {
                    return false;
                }
                if (hardwareFlags != other.hardwareFlags) {
                    return false;
                }
                if (softwareFlags != other.softwareFlags) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        public String toString() {
            return "PrinterNfcInfo [deviceType=" + deviceType
                    + ", deviceName=" + deviceName
                    + ", deviceVersion=" + deviceVersion
                    + ", softwareVersion=" + softwareVersion
                    + ", deviceAddress=" + deviceAddress
                    + ", deviceAddrType=" + deviceAddrType
                    + ", deviceDPI=" + deviceDPI
                    + ", deviceWidth=" + deviceWidth
                    + ", manufacturer=" + manufacturer
                    + ", seriesName=" + seriesName
                    + ", devIntName=" + devIntName
                    + ", peripheralFlags=" + peripheralFlags
                    + ", hardwareFlags=" + hardwareFlags
                    + ", softwareFlags=" + softwareFlags
                    + "]";
        }

        private static final byte NFC_HEADER = (byte) 0xAA;
        private static final byte NFC_TAIL = (byte) 0xBB;

        public PrinterAddress toAddress() {
            // The device name becomes the shown name. The address type is decoded by fromCode, so
            // 0x14 gives BLE and 0x30 gives SPP.
            return new PrinterAddress(deviceName, deviceAddress, ConnectionType.fromCode(deviceAddrType));
        }
    }
}
