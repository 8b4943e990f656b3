/*
 * Calls cleanupExpired and reposts itself every 300 ms while LE scanning or SPP discovery is
 * active. Once both have stopped, it calls cancelCleanup and stops rescheduling.
 */
package app.printer2;

final class PollTask implements Runnable {
	private BluetoothPrinter.DiscoveredDevices devices;

	PollTask(BluetoothPrinter.DiscoveredDevices devices) {
		super();
		this.devices = devices;
	}
	@Override
	public final void run() {
		final BluetoothPrinter printer = devices.printer;
		final boolean discovering = (printer.leScanCallback != null) || (printer.discoveryReceiver != null);
		if (discovering) {
			devices.cleanupExpired();
			devices.printer.postRunnableDelayed(this, 300L);
		} else {
			devices.cancelCleanup();
		}
	}
}
