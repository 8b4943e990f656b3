package app.printer2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import printer.ble.BluetoothUtils;

final class RfcommConnectTask implements Runnable {
	private BluetoothPrinter printer;

	RfcommConnectTask(BluetoothPrinter printer) {
		super();
		this.printer = printer;
	}
	@Override
	public final void run() {
		BluetoothSocket socket = null;
		BluetoothDevice device = null;
		String macAddress = null;
		// The MAC is read under the printer's lock. With no MAC or device, no attempt is made,
		// and the null socket is still handed on below.
		synchronized (printer.lock) {
			if (printer.currentAddress != null) {
				macAddress = printer.currentAddress.macAddress;
			}
		}
		if (macAddress != null) {
			device = BluetoothUtils.getDefaultRemoteDevice(macAddress);
		}
		if (device != null) {
			// Up to 10 attempts. The first waits 10 ms and each later one 200 ms, so 10 + 9 × 200
			// = 1810 ms of waiting at most.
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(i == 0 ? 10 : 200);
				} catch (InterruptedException e) {}
				// stop retrying once another connect attempt has taken over
				synchronized (printer.lock) {
					if (printer.connectThread != Thread.currentThread()) {
						break;
					}
				}
				try {
					socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID);
					socket.connect();
				} catch (Throwable th) {
					// A failed socket is closed before the next attempt, so at most one socket is
					// open at a time.
					if (socket != null) {
						BluetoothUtils.closeSocket(socket);
					}
					socket = null;
				}
				if (socket != null) {
					break;
				}
			}
		}
		synchronized (printer.lock) {
			// Only the thread still stored in connectThread attaches the result, which may be null.
			// A superseded thread closes its socket instead.
			if (printer.connectThread == Thread.currentThread()) {
				printer.sendMessageObj(8388608, socket);
			} else if (socket != null) {
				BluetoothUtils.closeSocket(socket);
			}
		}
	}
}
