/*
 * Checks that PrintOptions turns a settings Bundle into command frames placed ahead of the frames
 * from its chain provider. commands() supplies a chain holding one 0x28 frame. hex() flattens the
 * resulting chain by walking segments from the head and reading each segment's first getLength()
 * bytes.
 */
package app.printer;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintOptionsTest {

    static String hex(PacketBuffer.PacketChain chain) {
        StringBuilder sb = new StringBuilder();
        for (PacketBuffer.Segment s = chain.getHead(); s != null; s = s.getNext())
            for (int i = 0; i < s.getLength(); i++) sb.append(String.format("%02x", s.data[i]));
        return sb.toString();
    }

    static String commands(Bundle settings) {
        PacketBuffer.PacketChain chain = new PacketBuffer.PacketChain();
        chain.addPacket(new Packet((byte) 0x28));
        return hex(new PrintOptions(() -> chain, settings).getCommands());
    }

    @Test
    public void settingsPrecedeProviderCommands() {
        Bundle b = new Bundle();
        b.putInt("PRINT_DENSITY", 3);
        b.putInt("PRINT_SPEED", 2);
        b.putInt("GAP_TYPE", 1);
        b.putInt("GAP_LENGTH_01MM", 300);
        b.putInt("MOTOR_MODE", 256);
        // Density, speed and gap type become 0x43, 0x44 and 0x42 frames, and gap length becomes a
        // 0x45 frame. MOTOR_MODE 256 adds no frame.
        assertEquals("1f430103b8" + "1f440102b8" + "1f420101bb" + "1f4502c12ccb" + "1f2800d7", commands(b));
    }

    @Test
    public void longGapLengthUsesThreeByteForm() {
        Bundle b = new Bundle();
        b.putInt("GAP_LENGTH_01MM", 20000);
        // 20000 is 0x4E20, written as 0xC0 followed by both of its bytes, so the length field is
        // 3.
        assertEquals("1f4503c04e2089" + "1f2800d7", commands(b));
    }
}
