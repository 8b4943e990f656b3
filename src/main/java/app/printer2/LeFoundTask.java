/*
 * Handles one BLE result posted by LeScanListener. It rechecks leScanCallback, so a result that
 * arrives after scanning stopped is dropped. Otherwise it records the address, then reports it
 * with CopyStatus.Info.
 */
package app.printer2;

final class LeFoundTask implements Runnable {
	private LeScanListener listener;
	private PrinterDefs.DiscoveredAddress address;

	LeFoundTask(LeScanListener listener, PrinterDefs.DiscoveredAddress address) {
		super();
		this.listener = listener;
		this.address = address;
	}
	@Override
	public final void run() {
		if (listener.printer.leScanCallback != null) {
			listener.printer.discovered.record(address, false);
			listener.printer.onDiscovery(address, PrinterService.CopyStatus.Info);
			listener.printer.notifyCopyStatus(PrinterService.CopyStatus.Info, address);
		}
	}
}
