/*
 * Runs on the handler thread after connect(): a null gatt reports Disconnected, and otherwise the
 * task publishes the device and gatt and resets the MTU defaults.
 */
package printer.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import app.printer2.PrinterService;

// Stores the GATT connection started by BleDataChannel.connect().
final class ConnectTask implements Runnable {

	private BleDataChannel owner;
	private BluetoothGatt gatt;
	private BluetoothDevice device;

	ConnectTask(BleDataChannel owner, BluetoothGatt gatt, BluetoothDevice device) {
		this.owner = owner;
		this.gatt = gatt;
		this.device = device;
	}

	@Override
	public final void run() {
		if (gatt == null) {
			owner.transitionTo(BleDataChannel.STATE_DISCONNECTED);
			owner.onStatus(PrinterService.ConnectionState.Disconnected);
			return;
		}

		// Uses the same lock as isCurrentGatt(), which accepts callbacks from this gatt only after
		// this assignment.
		synchronized(owner) {
			owner.device = device;
			owner.gatt = gatt;
			owner.mtu = 23;
			owner.chunkSize = 20;
			owner.writeDelay = 5;
		}
	}
}
