/*
 * Registered by a UsbDeviceManager for attach and detach broadcasts. It filters each device
 * through the manager's isSupportedDevice, sends attached devices into the permission flow and
 * reports detached ones to onDeviceDetached.
 */
package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class AttachReceiver extends BroadcastReceiver {

    private UsbDeviceManager owner;

    AttachReceiver(UsbDeviceManager usbDeviceManager) {
        this.owner = usbDeviceManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null action matches neither branch, and the broadcast is ignored.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // requestDevice reports the device attached at once when permission is already held,
            // and otherwise asks the user; a missing device extra fails the support check.
            if (this.owner.isSupportedDevice(device)) {
                this.owner.requestDevice(device);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (this.owner.isSupportedDevice(device)) {
                this.owner.onDeviceDetached(device);
            }
        }
    }
}
