/*
 * Checks that PacketReader holds back a frame split over two receive calls and passes it to
 * onPacket only once its last byte has arrived. The anonymous subclass records each delivered
 * Packet in got.
 */
package app.printer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketReaderTest {

    @Test
    public void reassemblesPacketSplitAcrossReads() {
        List<Packet> got = new ArrayList<>();
        PacketReader reader = new PacketReader() {
            @Override
            protected void onPacket(Packet pkg) {
                got.add(pkg);
            }
        };
        // The bytes O, K and newline come before the 0x1F start byte. AF is the complement of the
        // low byte of 0x43 + 0x02 + 0x05 + 0x06 = 0x50.
        byte[] frame = PacketTest.bytes('O', 'K', 0x0A, 0x1F, 0x43, 0x02, 0x05, 0x06, 0xAF);
        reader.receive(frame, 0, 5);
        assertEquals(0, got.size());
        reader.receive(frame, 5, 4);
        assertEquals(1, got.size());
        assertEquals(0x43, got.get(0).type);
        assertEquals(2, got.get(0).data.length);
    }
}
