/*
 * Handles one SPP result posted by SppDiscoveryReceiver. It rechecks discoveryReceiver, so a
 * result that arrives after discovery stopped is dropped. Otherwise it records the address and
 * reports it with CopyStatus.Info.
 */
package app.printer2;

final class SppFoundTask implements Runnable {
	private SppDiscoveryReceiver receiver;
	private PrinterDefs.DiscoveredAddress address;

	SppFoundTask(SppDiscoveryReceiver receiver, PrinterDefs.DiscoveredAddress address) {
		super();
		this.receiver = receiver;
		this.address = address;
	}
	@Override
	public final void run() {
		if (receiver.printer.discoveryReceiver != null) {
			receiver.printer.discovered.record(address, false);
			receiver.printer.onDiscovery(address, PrinterService.CopyStatus.Info);
			receiver.printer.notifyCopyStatus(PrinterService.CopyStatus.Info, address);
		}
	}
}
