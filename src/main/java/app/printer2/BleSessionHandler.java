package app.printer2;

import app.util.StateMachine;

final class BleSessionHandler extends StateMachine {
	private BluetoothPrinter printer;

	BleSessionHandler(BluetoothPrinter printer, String machineName) {
		super(machineName);
		this.printer = printer;
	}
	@Override
	public final int onStateEvent(int state, int eventFlags, int eventCode, Object eventData) {
		// State events go to onFsmEvent, and its return value is passed back unchanged.
		return printer.onFsmEvent(state, eventFlags, eventCode, eventData);
	}
	@Override
	public final int dispatchEventFull(int eventFlags, int eventCode, Object info) {
		// The printer sees every event through forwardBondEvent before the base class dispatches it.
		printer.forwardBondEvent(eventFlags, eventCode, info);
		return super.dispatchEventFull(eventFlags, eventCode, info);
	}
}
