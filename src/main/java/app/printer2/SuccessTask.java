/*
 * When run, moves bondFsm to state 16777216 with argument 1 and CopyStatus.Success.
 */
package app.printer2;

final class SuccessTask implements Runnable {
	private BluetoothPrinter printer;

	SuccessTask(BluetoothPrinter printer) {
		super();
		this.printer = printer;
	}
	@Override
	public final void run() {
		printer.bondFsm.transitionToWithArgs(16777216, 1, PrinterService.CopyStatus.Success);
	}
}
