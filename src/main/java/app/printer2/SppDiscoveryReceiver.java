/*
 * The SPP counterpart of LeScanListener. While discoveryReceiver is set, each FOUND or
 * NAME_CHANGED broadcast becomes a DiscoveredAddress via toScanResult, using the RSSI from
 * readRssi. Any non-null result is posted as an SppFoundTask. Other actions, and any broadcast
 * after discoveryReceiver is cleared, are ignored.
 */
package app.printer2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import printer.ble.BluetoothUtils;

final class SppDiscoveryReceiver extends BroadcastReceiver {
	final BluetoothPrinter printer;
	SppDiscoveryReceiver(BluetoothPrinter printer) {
		super();
		this.printer = printer;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (printer.discoveryReceiver != null) {
			final String action = intent.getAction();
			if ("android.bluetooth.device.action.FOUND".equalsIgnoreCase(action) || "android.bluetooth.device.action.NAME_CHANGED".equalsIgnoreCase(action)) {
				final BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
				// Logging is skipped for a null device, but that device is still passed to
				// toScanResult below.
				if (BluetoothPrinter.LOG.isVerboseEnabled() && device != null) {
					BluetoothPrinter.LOG.verbose(String.format("SPP discovery: %s, %s, %s", device.getName(), device.getAddress(), BluetoothUtils.getTypeOfDevice(device)));
				}
				final PrinterDefs.DiscoveredAddress address = BluetoothPrinter.toScanResult(device, BluetoothPrinter.readRssi(intent));
				if (address != null) {
					printer.postRunnable(new SppFoundTask(this, address));
				}
			}
		}
	}
}
