/*
 * A Handler on the given Looper that answers message code 2 by sending 0x30000000 to the printer;
 * it ignores every other code.
 */
package app.printer2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ConnectHandler extends Handler {
	private BluetoothPrinter printer;

	ConnectHandler(BluetoothPrinter printer, Looper looper) {
		super(looper);
		this.printer = printer;
	}
	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 2) {
			printer.sendEmptyMessage(0x30000000);
		}
	}
}
