/*
 * Posted by writeFinished(); on a later handler turn it reports whether the finished payload
 * succeeded through onStateChanged().
 */
package printer.ble;

// Notification for write finished successfully or failed.
final class WriteFinishedTask implements Runnable {
	private BleDataChannel owner;
	private byte[] data;
	private boolean success;

	WriteFinishedTask(BleDataChannel owner, byte[] writing, boolean success) {
		this.owner = owner;
		this.data = writing;
		this.success = success;
	}

	@Override
	public final void run() {
		owner.onStateChanged(success);
	}
}
