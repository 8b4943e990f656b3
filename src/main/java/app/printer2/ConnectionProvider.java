/*
 * Gives access to a PacketBuffer.PacketChain through a single getter.
 */
package app.printer2;

import app.printer.PacketBuffer;

public interface ConnectionProvider {
	public PacketBuffer.PacketChain getPacketChain();
}
