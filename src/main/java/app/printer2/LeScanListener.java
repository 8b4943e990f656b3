/*
 * Receives BLE scan callbacks and acts only while the printer's leScanCallback is set. It converts
 * each device and RSSI with toScanResult and posts any non-null result as a LeFoundTask to be
 * handled later.
 */
package app.printer2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import printer.ble.BluetoothUtils;

final class LeScanListener implements BluetoothAdapter.LeScanCallback {
	final BluetoothPrinter printer;
	LeScanListener(BluetoothPrinter printer) {
		super();
		this.printer = printer;
	}
	@SuppressWarnings("deprecation")
	@Override
	public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (printer.leScanCallback != null) {
			if (BluetoothPrinter.LOG.isVerboseEnabled() && device != null) {
				// The verbose line is written only when matchesPattern accepts the name with a
				// null pattern; logging never changes what gets posted.
				if (BluetoothUtils.matchesPattern(device.getName(), null)) {
					BluetoothPrinter.LOG.verbose(String.format("BLE discovery: %s, %s, %s", device.getName(), device.getAddress(), BluetoothUtils.getTypeOfDevice(device)));
				}
			}
			final PrinterDefs.DiscoveredAddress address = BluetoothPrinter.toScanResult(device, rssi);
			if (address != null) {
				printer.postRunnable(new LeFoundTask(this, address));
			}
		}
	}
}
