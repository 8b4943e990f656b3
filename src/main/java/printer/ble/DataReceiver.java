/*
 * Forwards each packet that PacketReader assembles from the bytes handleDataMessage() feeds it to
 * the owning channel's onPacket().
 */
package printer.ble;

import app.printer.Packet;
import app.printer.PacketReader;

// receive incoming byte stream
final class DataReceiver extends PacketReader {
	private BleDataChannel owner;

	DataReceiver(BleDataChannel owner) {
		this.owner = owner;
	}

	@Override protected final void onPacket(Packet packet) {
		owner.onPacket(packet);
	}
}
