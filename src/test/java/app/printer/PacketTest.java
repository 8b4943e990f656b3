/*
 * Exercises Packet framing. encode writes 0x1F, the type, a length field, the payload and then a
 * trailer byte, which parse checks before it rebuilds type and data. In each expected frame
 * spelled out byte by byte, the trailer is the complement of the low byte of the sum of type,
 * length and payload bytes: for example 0x28 + 0x00 = 0x28 gives 0xD7. The tests also cover the
 * two-byte length form, the static skipCrc switch, PacketBuffer writes, offset arguments and the
 * nested Reader that decodes a payload.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InvalidObjectException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class PacketTest {

    /**
     * Narrows each int to its low byte, so tests can write 0xFF-style literals without casts.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /**
     * skipCrc is static, so a test that sets it would otherwise change every later encode and
     * parse in the same JVM.
     */
    @After
    public void reset() {
        Packet.skipCrc = false;
    }

    @Test
    public void encodesFrameWithOneByteLengthAndChecksum() throws Exception {
        assertArrayEquals(bytes(0x1F, 0x28, 0x00, 0xD7), new Packet((byte) 0x28).encode());
        byte[] frame = new Packet((byte) 0x43, (byte) 5).encode();
        assertArrayEquals(bytes(0x1F, 0x43, 0x01, 0x05, 0xB6), frame);
        Packet p = Packet.parse(frame, 0, frame.length);
        assertEquals(0x43, p.type);
        assertArrayEquals(bytes(5), p.data);
    }

    @Test
    public void twoByteLengthRoundTrips() throws Exception {
        byte[] payload = new byte[300];
        payload[299] = 7;
        byte[] frame = new Packet((byte) 0x21, payload).encode();
        assertEquals(305, frame.length);
        // 300 is 0x012C. The length field is 0xC0 ORed onto the high byte, followed by the low
        // byte, so the frame is 1 + 1 + 2 + 300 + 1 = 305 bytes.
        assertEquals((byte) 0xC1, frame[2]);
        assertEquals((byte) 0x2C, frame[3]);
        // With the frame one byte short, parse returns null rather than throwing.
        assertNull(Packet.parse(frame, 0, frame.length - 1));
        assertArrayEquals(payload, Packet.parse(frame, 0, frame.length).data);
    }

    @Test
    public void trailer88SkipsChecksumBothWays() throws Exception {
        Packet.skipCrc = true;
        assertArrayEquals(bytes(0x1F, 0x43, 0x01, 0x05, 0x88), new Packet((byte) 0x43, (byte) 5).encode());
        // The 0x88 trailer is accepted here, although the computed trailer would be 0x23, the
        // complement of 0x77 + 0x01 + 0x64 = 0xDC.
        Packet p = Packet.parse(bytes(0x1F, 0x77, 0x01, 0x64, 0x88), 0, 5);
        assertEquals(100, p.new Reader().readWord());
    }

    @Test
    public void callerArgumentsAndOffsetsAreHonoured() throws Exception {
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeCommandShort((byte) 0x45, (short) 0x1234);
        buffer.writeShort((byte) 0x48, (short) 0x0102, false);
        assertArrayEquals(bytes(0x1F, 0x45, 0x02, 0x12, 0x34, 0x72, 0x1F, 0x48, 0x02, 0x01, 0x02, 0xB2),
                Arrays.copyOf(buffer.data, buffer.getLength()));
        // The expected data takes bytes 1 and 2 of the first array and bytes 8 and 9 of the
        // second.
        assertArrayEquals(bytes(1, 2, 8, 9), new Packet((byte) 0x21, bytes(9, 1, 2), 1, 2, bytes(7, 8, 9), 1, 3).data);
        Packet p = Packet.parse(bytes(0xAA, 0xBB, 0x1F, 0x43, 0x01, 0x05, 0xB6), 2, 5);
        assertEquals(0x43, p.type);
        assertArrayEquals(bytes(5), p.data);
    }

    @Test(expected = InvalidObjectException.class)
    public void badChecksumIsRejected() throws Exception {
        Packet.parse(bytes(0x1F, 0x43, 0x01, 0x05, 0xB7), 0, 5);
    }

    @Test
    public void readerReadsVarWordsAndUnsignedValues() {
        Packet.Reader r = new Packet((byte) 0x52, bytes(0xC1, 0x2C, 0x10, 0xFF, 0x01)).new Reader();
        assertEquals(300, r.readWord());
        assertEquals(0x10, r.readWord());
        assertArrayEquals(new int[]{255, 1}, r.readValue());
        assertEquals(0, r.remaining());
    }
}
