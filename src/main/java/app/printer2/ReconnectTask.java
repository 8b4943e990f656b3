package app.printer2;

final class ReconnectTask implements Runnable {
	private BluetoothPrinter printer;
	private PrinterService.NfcInfo info;

	ReconnectTask(BluetoothPrinter printer, PrinterService.NfcInfo info) {
		super();
		this.printer = printer;
		this.info = info;
	}
	@Override
	public final void run() {
		// Resolves the NfcInfo address with the flag true and reports the result through
		// onDiscovery.
		printer.onDiscovery(BluetoothPrinter.normalizeAddress(info.toAddress(), true), info);
	}
}
