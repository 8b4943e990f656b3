package app.printer2;

import app.util.StateMachine;

final class SppSessionHandler extends StateMachine {
	private BluetoothPrinter printer;

	SppSessionHandler(BluetoothPrinter printer, String machineName) {
		super(machineName);
		this.printer = printer;
	}
	@Override
	public final int onStateEvent(int state, int eventFlags, int eventCode, Object eventData) {
		return printer.onBondFsmEvent(state, eventFlags, eventCode, eventData);
	}
	@Override
	public final int dispatchEventFull(int eventFlags, int eventCode, Object info) {
		// Unlike BleSessionHandler, there is no forwardBondEvent call; events go straight to the base
		// dispatch.
		return super.dispatchEventFull(eventFlags, eventCode, info);
	}
}
