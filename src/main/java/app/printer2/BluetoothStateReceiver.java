/*
 * Turns system Bluetooth broadcasts into calls on the owning BluetoothPrinter. Adapter state
 * changes go to handleAdapterState. Bond state changes go to onBondEvent with the device, the
 * state and the reason. A pairing request also goes to onBondEvent, with the fixed code 0x2710 and
 * reason -1. Each handled case is logged through BluetoothPrinter.LOG first, and actions or states
 * not listed here are dropped.
 */
package app.printer2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver {
	private BluetoothPrinter printer;

	BluetoothStateReceiver(BluetoothPrinter printer) {
		super();
		this.printer = printer;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Actions are matched case-insensitively, so each branch compares the action string rather
		// than relying on the receiver's registration.
		if (intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")) {
			// A missing extra yields -1, which matches no case below, so nothing is forwarded.
			final int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
			switch (adapterState) {
				// STATE_OFF is only logged and never forwarded; the other three adapter states all
				// reach handleAdapterState with the raw state value.
				case BluetoothAdapter.STATE_OFF:
					BluetoothPrinter.LOG.debug("BluetoothAdapter.STATE_OFF");
					return;
				case BluetoothAdapter.STATE_TURNING_ON:
					BluetoothPrinter.LOG.debug("BluetoothAdapter.STATE_TURNING_ON");
					printer.handleAdapterState(adapterState);
					return;
				case BluetoothAdapter.STATE_ON:
					BluetoothPrinter.LOG.debug("BluetoothAdapter.STATE_ON");
					printer.handleAdapterState(adapterState);
					return;
				case BluetoothAdapter.STATE_TURNING_OFF:
					BluetoothPrinter.LOG.debug("BluetoothAdapter.STATE_TURNING_OFF");
					printer.handleAdapterState(adapterState);
					return;
			}
		} else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
			final BluetoothDevice peer = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			// Both extras default to -1 when absent. A bond state outside the three cases is
			// ignored, while a reason of -1 is passed on unchanged.
			final int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
			final int bondReason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);
			switch (bondState) {
				case BluetoothDevice.BOND_NONE:
					BluetoothPrinter.LOG.debug("BluetoothDevice.BOND_NONE " + peer.toString());
					printer.onBondEvent(peer, bondState, bondReason);
					return;
				case BluetoothDevice.BOND_BONDING:
					BluetoothPrinter.LOG.debug("BluetoothDevice.BOND_BONDING " + peer.toString());
					printer.onBondEvent(peer, bondState, bondReason);
					return;
				case BluetoothDevice.BOND_BONDED:
					BluetoothPrinter.LOG.debug("BluetoothDevice.BOND_BONDED " + peer.toString());
					printer.onBondEvent(peer, bondState, bondReason);
					return;
			}
		} else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.PAIRING_REQUEST")) {
			final BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			BluetoothPrinter.LOG.debug("BluetoothDevice.ACTION_PAIRING_REQUEST " + device.toString());
			// No bond state is read for a pairing request, so the fixed code 0x2710 is passed in
			// the bond-state slot, together with reason -1.
			printer.onBondEvent(device, 0x2710, -1);
		}
	}
}
