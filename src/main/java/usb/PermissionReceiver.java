/*
 * Handles the permission-result broadcast and reports the device attached to the manager when
 * permission was granted and the device is supported.
 */
package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class PermissionReceiver extends BroadcastReceiver {

    private UsbDeviceManager owner;

    PermissionReceiver(UsbDeviceManager usbDeviceManager) {
        this.owner = usbDeviceManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        // Both the granted extra and the manager's own hasPermission check must agree; a denial or
        // a missing extra drops the broadcast without notifying anyone.
        if (intent.getBooleanExtra(
                UsbManager.EXTRA_PERMISSION_GRANTED, false
        ) && this.owner.usbManager.hasPermission(usbDevice)) {
            if (this.owner.isSupportedDevice(usbDevice)) {
                this.owner.onDeviceAttached(usbDevice);
            }
        }
    }
}
