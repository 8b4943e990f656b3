/*
 * Unless the app's screen state is Visible, moves handleFsmEvent to 537001984, then bondFsm to
 * 16777216 with 0 and CopyStatus.Cancelled; otherwise it does nothing.
 */
package app.printer2;

import app.util.BaseApplication;

final class CancelTask implements Runnable {
	private BluetoothPrinter printer;

	CancelTask(BluetoothPrinter printer) {
		super();
		this.printer = printer;
	}
	@Override
	public final void run() {
		if (BaseApplication.getScreenState() != BaseApplication.ScreenState.Visible) {
			printer.handleFsmEvent.transitionTo(537001984);
			printer.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Cancelled);
		}
	}
}
