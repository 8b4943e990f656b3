/*
 * Builds the chain of setup commands sent before printing from optional Bundle settings, then
 * appends the commands the connection provider supplies. Each setting is read with a default of
 * -1, so a missing key adds no command.
 */
package app.printer;

import android.os.Bundle;

import app.printer2.ConnectionProvider;

/**
 * PrintOptions
 *
 */
public final class PrintOptions
{
    /** buffer */
    private PacketBuffer.PacketChain buffer = new PacketBuffer.PacketChain();

    /**
     * constructor
     * @param provider ConnectionProvider
     * @param settings Bundle
     */
    public PrintOptions(ConnectionProvider provider, Bundle settings)
    {
        if (settings != null) {
            int value;
            value = settings.getInt("PRINT_DENSITY", -1);
            // Only values that fit in one unsigned byte are sent; out-of-range values are skipped.
            if (value >= 0 && value <= 255) {
                this.buffer.addPair((byte) 0x43, (byte) value);
            }
            value = settings.getInt("PRINT_SPEED", -1);
            if (value >= 0 && value <= 255) {
                this.buffer.addPair((byte) 0x44, (byte)value);  //打印速度
            }

            value = settings.getInt("GAP_TYPE", -1);
            if (value >= 0 && value <= 255) {
                this.buffer.addPair((byte)'B', (byte)value);  //间隙类型
            }

            value = settings.getInt("GAP_LENGTH_01MM", -1);
            if (value >= 0) {  //间隙长度
                // Up to 0x3FFF the variable-length short form is used. Larger values are capped at
                // 0x3FFFFF and take three bytes, with the 0xC0 flag in the first. Example: 20000
                // (0x4E20) gives C0 4E 20.
                if (value > 0x3FFF) {
                    value = Math.min(value, 0x3F_FFFF);
                    byte[] buffer = new byte[] {
                            (byte) ((value >>> 16) | 0xC0),
                            (byte) (value >>> 8),
                            (byte) (value)
                    };
                    this.buffer.addPacket(new Packet((byte)'E', buffer));
                } else {
                    this.buffer.addPacket(new Packet((byte)'E', (short)value, true));
                }
            }

            value = settings.getInt("MOTOR_MODE", -1);
            if (value >= 0 && value <= 255) {
                this.buffer.addPair((byte)'G', (byte)value);  //电机模式
            }
        }
        // The provider's commands always follow the settings commands.
        this.buffer.addAll(provider.getPacketChain());
    }

    /**
     * getCommands
     * @return PacketBuffer.PacketChain
     */
    public final PacketBuffer.PacketChain getCommands() {
        // Null, not an empty chain, signals that there is nothing to send.
        return (buffer.isEmpty() ? null : buffer);
    }
}
