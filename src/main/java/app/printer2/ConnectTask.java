package app.printer2;

/**
 * Defers postStateTask using the address and state captured at construction.
 */
final class ConnectTask implements Runnable {
	private BluetoothPrinter printer;
	private String address;
	private PrinterService.ConnectionState state;

	ConnectTask(BluetoothPrinter printer, String address, PrinterService.ConnectionState state) {
		super();
		this.printer = printer;
		this.address = address;
		this.state = state;
	}
	@Override
	public final void run() {
		printer.postStateTask(address, state);
	}
}
