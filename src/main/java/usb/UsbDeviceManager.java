/*
 * Watches USB attach, detach and permission broadcasts for one Context and turns them into
 * onDeviceAttached and onDeviceDetached calls for devices that pass isSupportedDevice. The
 * constructor registers both receivers, and unregister removes them. A newly attached device goes
 * through requestDevice, which reports it at once when permission is held and otherwise asks the
 * user; the grant arrives later through the permission receiver. The static helpers open, close
 * and name connections and devices, logging any exception and returning null instead of throwing.
 */
package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import app.printer2.PrinterConfig;
import app.util.BaseApplication;
import app.util.TextUtil;

import barcode.BaseWriter;

import java.util.HashMap;

public abstract class UsbDeviceManager {

    /**
     * Read once when the manager is built; when true, requestDevice refuses while the app's screen
     * state is not Visible.
     */
    private boolean autoPermission = BaseWriter.booleanOrDefault(PrinterConfig.ConfigDefaults.USB_FOREGROUND_ONLY, true);

    private Context context;

    public final UsbManager usbManager;

    /**
     * Both receivers are created during field initialization, before the constructor body, so they
     * exist even when no USB service is found and registration is skipped.
     */
    private BroadcastReceiver attachReceiver = new AttachReceiver(this);

    private BroadcastReceiver permissionReceiver = new PermissionReceiver(this);

    protected abstract void onDeviceAttached(UsbDevice usbDevice);

    protected abstract void onDeviceDetached(UsbDevice usbDevice);

    /**
     * Returns the first supported device in the map's iteration order, which HashMap leaves
     * unspecified, so with several supported devices attached the choice among them is arbitrary.
     */
    public final UsbDevice findAnyDevice() {
        if (this.usbManager == null) {
            return null;
        }

        try {
            HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();

            if (deviceList == null) {
                return null;
            }

            for (UsbDevice device : deviceList.values()) {
                if (isSupportedDevice(device)) {
                    return device;
                }
            }

        } catch (Throwable e) {
            UsbDataChannel.log.error(e.getMessage());
        }

        return null;
    }

    /**
     * 关闭连接
     *
     * @param connection UsbDeviceConnection 链接
     */
    public static void closeConnection(UsbDeviceConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable e) {
                UsbDataChannel.log.error(e.getMessage());
            }
        }
    }

    /**
     * 在 {@code UsbManager} 中创建一个新的连接
     *
     * @param usbManager UsbManager
     * @param usbDevice UsbDevice
     * @return 返回一个 UsbDeviceConnection
     */
    public static UsbDeviceConnection openConnection(UsbManager usbManager, UsbDevice usbDevice) {
        // A null manager or device, or an exception from openDevice, gives null, so callers must
        // check the result.
        if (usbManager != null && usbDevice != null) {
            try {
                return usbManager.openDevice(usbDevice);
            } catch (Throwable e) {
                UsbDataChannel.log.error(e.getMessage());
                return null;
            }
        }

        return null;
    }

    /**
     * 通过 {@code UsbDevice} 的方法 {@code getDeviceName()} 获取设备名
     *
     * @param usbDevice UsbDevice 对象
     * @return 返回设备名字
     */
    public static String getDeviceName(UsbDevice usbDevice) {
        if (usbDevice == null) {

            return null;
        }
        try {

            return usbDevice.getDeviceName();
        } catch (Throwable e) {
            UsbDataChannel.log.error(e.getMessage());
            return null;
        }
    }

    /**
     * 监听 USB 设备广播事件
     *
     * @param context Context
     */
    public UsbDeviceManager(Context context) {
        this.context = context;
        // Without a USB service, no receivers are registered, and findAnyDevice, findDevice and
        // requestDevice return null or false.
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (this.usbManager == null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();

        // 注册监听 USB 设备插上事件
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // 注册监听 USB 设备拔下事件
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The permission receiver registered next is not exported; the broadcast still reaches it
        // because the PendingIntent built in requestDevice carries the same action and targets
        // this package.
        this.context.registerReceiver(attachReceiver, intentFilter);

        // 通讯过程中用户是否授权检查
        this.context.registerReceiver(permissionReceiver, new IntentFilter("com.dothantech.usb.action"),
                android.content.Context.RECEIVER_NOT_EXPORTED
        );
    }

    /**
     * 根据打印名称去 UsbManager 注册的 USB 列表中过滤出对应的 USB 设备名
     *
     * @param deviceName 设备名字
     * @return 返回 UsbDevice
     */
    public final UsbDevice findDevice(String deviceName, boolean requestPermission) {
        if (this.usbManager == null || TextUtils.isEmpty(deviceName)) {
            return null;
        }
        try {
            HashMap<String, UsbDevice> usbDeviceHashMap = this.usbManager.getDeviceList();

            if (usbDeviceHashMap == null) {
                return null;
            }

            for (UsbDevice item : usbDeviceHashMap.values()) {
                // Names are compared ignoring case, and an unsupported device with the requested
                // name is passed over.
                if (TextUtil.equalsIgnoreCaseNullSafe(deviceName, getDeviceName(item))) {
                    if (isSupportedDevice(item)) {
                        // Without permission it is asked for; the grant reports the device attached.
                        if (requestPermission && !this.usbManager.hasPermission(item)) {
                            requestDevice(item);
                        }
                        // The device is returned at once, whether or not permission has been
                        // granted yet.
                        return item;
                    }
                }
            }

        } catch (Throwable e) {
            UsbDataChannel.log.error(e.getMessage());
        }

        return null;
    }

    /**
     * 获取 USB 设备是否是打印源设备
     *
     * @param usbDevice UsbDevice
     * @return 如果是打印源设备返回true，否则为false
     */
    public boolean isSupportedDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        // 非指定的 VID/PID 范围时，需校验版本号末尾的校验串
        if (vendorId != 1155 || productId < 23040 || productId >= 23295) {
            // Outside that range the check string is built from the ids. Its first part is the low
            // three bits of the sum of each id shifted right by 0, 4, 8 and 12 bits (the & applies
            // to the whole sum). Then come a dot and the two nibbles of both ids XORed and folded
            // to one byte, each written in decimal. For example, vendorId 1 and productId 2 give
            // sum 3 and checksum 3, so the version must end with "3.03".
            int mix = vendorId ^ productId;
            int checksum = (mix ^ (mix >>> 8)) & 255;
            String suffix = ((vendorId >>> 12) + (vendorId >>> 8) + (vendorId >>> 4) + vendorId + (productId >>> 12) + (productId >>> 8) + (productId >>> 4) + productId & 7) + "." + ((checksum >>> 4) & 15) + (checksum & 15);
            if (!usbDevice.getVersion().endsWith(suffix)) {
                return false;
            }
        }

        // On both paths, the upper-cased manufacturer name, empty when absent, must then contain
        // one of five fixed substrings.
        String upperLocale = TextUtil.nullToEmpty(TextUtil.toUpperLocale(usbDevice.getManufacturerName()));
        return upperLocale.indexOf("DETONG") >= 0 || upperLocale.indexOf("DOTHANTECH") >= 0 || upperLocale.indexOf("YINLIFUN") >= 0 || upperLocale.indexOf("PINGJIANG") >= 0 || upperLocale.indexOf("PINGDONG") >= 0;
    }

    /**
     * 授权 USB 设备
     *
     * @param usbDevice UsbDevice
     * @return 请求授权成功返回true
     */
    public final boolean requestDevice(UsbDevice usbDevice) {

        if (usbDevice == null || this.usbManager == null) {

            return false;
        }

        // With autoPermission set, nothing is requested and false is returned unless the app's
        // screen state is Visible.
        if (BaseApplication.getScreenState() != BaseApplication.ScreenState.Visible && this.autoPermission) {

            return false;
        }

        try {
            // With permission already held, the device is reported attached on the calling thread;
            // otherwise true only means the request was sent.
            if (this.usbManager.hasPermission(usbDevice)) {
                onDeviceAttached(usbDevice);
            } else {
                // The PendingIntent is mutable so that the system can add the device and granted
                // extras before broadcasting it, and setPackage keeps that broadcast within this
                // app.
                this.usbManager.requestPermission(
                        usbDevice,
                        PendingIntent.getBroadcast(this.context.getApplicationContext(), 0, new Intent("com.dothantech.usb.action").setPackage(this.context.getPackageName()), PendingIntent.FLAG_MUTABLE)
                );
            }
            return true;

        } catch (Throwable e) {

            UsbDataChannel.log.error(e.getMessage());
            return false;
        }
    }

    /**
     * 取消 USB 设备相关的广播监听
     */
    public final void unregister() {
        // Call this only once, and only after the constructor has registered the receivers:
        // Android throws IllegalArgumentException when asked to unregister a receiver that is not
        // registered.
        this.context.unregisterReceiver(this.attachReceiver);
        this.context.unregisterReceiver(this.permissionReceiver);
    }
}
