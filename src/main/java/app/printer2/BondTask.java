package app.printer2;

import android.bluetooth.BluetoothDevice;

import printer.ble.BluetoothUtils;

final class BondTask implements Runnable {
	private BluetoothPrinter printer;
	private BluetoothDevice device;

	BondTask(BluetoothPrinter printer, BluetoothDevice device) {
		super();
		this.printer = printer;
		this.device = device;
	}
	@Override
	public final void run() {
		final BluetoothPrinter.DeviceTarget pinner = printer.onPrinterState;
		// Nothing happens when onPrinterState is null. Otherwise its pin is passed to
		// setPin.
		if (pinner != null) {
			BluetoothUtils.setPin(device, pinner.pin);
		}
	}
}
