/*
 * Covers two PrinterService decoders. ConnectionType.fromCode maps a code byte to a link type, and
 * NfcInfo.fromIntent reads printer details from the first NDEF record of an NFC intent. payload()
 * builds a 28-byte framed record whose fields trace to the asserted values. A wrong length byte or
 * an empty payload makes fromIntent return null.
 */
package app.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Parcelable;
import app.printer2.PrinterService.ConnectionType;
import app.printer2.PrinterService.NfcInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {

    @Test
    public void connectionTypeFromCode() {
        assertEquals(ConnectionType.WiFi, ConnectionType.fromCode(0xF0));
        assertEquals(ConnectionType.WiFi, ConnectionType.fromCode(0xF7));
        // 0xF7 is still WiFi and 0xF8 is USB, so these two cases pin the boundary between them.
        assertEquals(ConnectionType.USB, ConnectionType.fromCode(0xF8));
        assertEquals(ConnectionType.BLE, ConnectionType.fromCode(0x24));
        assertEquals(ConnectionType.DUAL, ConnectionType.fromCode(0xFF));
        assertEquals(ConnectionType.SPP, ConnectionType.fromCode(0));
    }

    static Intent nfc(byte[] payload) {
        NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "a/b".getBytes(), new byte[0], payload);
        // The extra key is the value of NfcAdapter.EXTRA_NDEF_MESSAGES.
        return new Intent().putExtra("android.nfc.extra.NDEF_MESSAGES", new Parcelable[]{new NdefMessage(record)});
    }

    static byte[] payload() {
        byte[] p = new byte[28];
        p[0] = (byte) 0xAA;
        // The length byte 25 is three less than the payload size; the reject test changes it to
        // 24.
        p[1] = 25;
        // Bytes 1 to 6 come back reversed as the address 06:05:04:03:02:01.
        for (int i = 2; i < 8; i++) p[i] = (byte) (i - 1);
        p[10] = 3;
        p[11] = (byte) 0xCB;
        // Read low byte first, 0x80 then 0x01 give the width 0x0180 = 384. Byte 11, 0xCB, is the
        // DPI 203, and byte 15 is the address type 2.
        p[13] = (byte) 0x80;
        p[14] = 1;
        p[15] = 2;
        p[24] = 'X';
        p[25] = '-';
        p[26] = '1';
        p[27] = (byte) 0xBB;
        return p;
    }

    @Test
    public void nfcInfoReadsFramedPayload() {
        NfcInfo info = NfcInfo.fromIntent(nfc(payload()));
        assertEquals("X-1", info.deviceName);
        assertEquals("06:05:04:03:02:01", info.deviceAddress);
        assertEquals(3, info.deviceType);
        assertEquals(203, info.deviceDPI);
        assertEquals(384, info.deviceWidth);
        assertEquals(2, info.deviceAddrType);
    }

    @Test
    public void nfcInfoRejectsWrongLengthByte() {
        byte[] p = payload();
        p[1] = 24;
        assertNull(NfcInfo.fromIntent(nfc(p)));
        assertNull(NfcInfo.fromIntent(nfc(new byte[0])));
    }
}
