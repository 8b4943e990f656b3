package app.printer2;

import app.printer.Packet;

/**
 * Defers handling one received packet to wherever this task is posted.
 */
final class DeviceTask implements Runnable {
	private BluetoothPrinter printer;
	private Packet packet;

	DeviceTask(BluetoothPrinter printer, Packet packet) {
		super();
		this.printer = printer;
		this.packet = packet;
	}
	@Override
	public final void run() {
		printer.handleCommand(packet);
	}
}
