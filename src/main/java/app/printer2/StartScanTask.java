package app.printer2;

final class StartScanTask implements Runnable {
	private BluetoothPrinter printer;

	StartScanTask(BluetoothPrinter printer) {
		super();
		this.printer = printer;
	}
	@Override
	public final void run() {
		// Deferred call to releaseWakeLockIfIdle with true.
		printer.releaseWakeLockIfIdle(true);
	}
}
