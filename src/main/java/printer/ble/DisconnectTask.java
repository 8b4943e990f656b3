/*
 * Posted by onReset() after the gatt is closed; moves the owner to STATE_DISCONNECTED, then calls
 * onStatus() with ConnectionState.Disconnected.
 */
package printer.ble;

import app.printer2.PrinterService;

// Reports the closed connection.
final class DisconnectTask implements Runnable {
	private BleDataChannel owner;

	DisconnectTask(BleDataChannel owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.transitionTo(BleDataChannel.STATE_DISCONNECTED);
		owner.onStatus(PrinterService.ConnectionState.Disconnected);
	}
}
