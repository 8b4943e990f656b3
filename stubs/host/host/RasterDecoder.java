// Printer-side half of the label printer stand-in: reads the host byte stream, answers queries, decodes raster pages.
package host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/** Transport-free: SPP, BLE or USB code passes every received chunk to {@link #feed} and sends back what it returns. */
public final class RasterDecoder {
    /** Answer to each query 119: status 0 (112), then 100 × 500 bytes of credit (119). */
    private static final byte[] REPLY = {0x1F, 0x70, 1, 0, (byte) 0x88, 0x1F, 0x77, 1, 0x64, (byte) 0x88};
    /** Thrown when the buffered bytes end inside a command; the command is read again once more bytes arrive. */
    private static final RuntimeException MORE = new RuntimeException("incomplete command");

    private final File outDir;
    private final List<File> labels = new ArrayList<>();
    private final List<byte[]> rows = new ArrayList<>();
    private byte[] buf = new byte[4096];
    private int n, pos, bpl, lines = -1;

    public RasterDecoder(File outDir) {
        this.outDir = outDir;
        outDir.mkdirs();
    }

    /** Takes bytes the host wrote (any split); returns the bytes to write back, empty when none. */
    public synchronized byte[] feed(byte[] b, int off, int len) {
        if (n + len > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(2 * buf.length, n + len));
        }
        System.arraycopy(b, off, buf, n, len);
        n += len;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int done = 0;
        try {
            while (done < n) {
                pos = done;
                command(reply);
                done = pos;
            }
        } catch (RuntimeException e) {
            if (e != MORE) {
                throw e;
            }
        }
        System.arraycopy(buf, done, buf, 0, n - done);
        n -= done;
        return reply.toByteArray();
    }

    /** The PNG files written so far, one per page, in order. */
    public synchronized List<File> labels() {
        return new ArrayList<>(labels);
    }

    // Reads one command at pos; every read comes before any effect, so an incomplete command changes nothing.
    private void command(ByteArrayOutputStream reply) {
        int m = u8();
        if (m == 0x1B) {
            if (u8() == 0x4A) {
                blank(u8());
            }
            return;
        }
        if (m != 0x1F) {
            return; // not a command start: skipped
        }
        int t = u8();
        switch (t) {
            case 0x2B: { // var(start) var(len) data, no checksum
                int start = var(), len = var(), end = pos + len;
                need(end);
                rows.add(row(start, end));
                pos = end;
                return;
            }
            case 0x29: { // var(len) byte-RLE, no checksum
                int len = var(), end = pos + len;
                need(end);
                byte[] r = new byte[bpl];
                for (int x = 0; pos < end; ) {
                    int c = u8(), k = c > 0xC0 ? c & 0x3F : 1;
                    int v = c > 0xC0 ? u8() : c;
                    for (; k > 0 && x < bpl; k--) {
                        r[x++] = (byte) v;
                    }
                }
                rows.add(r);
                return;
            }
            case 0x2E: { // var(n): previous row n + 1 more times
                int k = var() + 1;
                byte[] last = rows.isEmpty() ? new byte[bpl] : rows.get(rows.size() - 1);
                while (k-- > 0) {
                    rows.add(last);
                }
                return;
            }
            case 0x2C: case 0x2D: case 0x3C: case 0x3D:
                throw new UnsupportedOperationException(String.format("5/6-bit RLE row 0x%02X is not decoded", t));
        }
        int len = var(), end = pos + len + 1; // standard frame: payload, then checksum (not checked)
        need(end);
        switch (t) {
            case 0x77: reply.write(REPLY, 0, REPLY.length); break;
            case 0x20: rows.clear(); bpl = 0; lines = -1; break;
            case 0x27: bpl = var(); break;
            case 0x26: lines = var(); break;
            case 0x21: {
                int k = var() + 1, start = var();
                byte[] r = row(start, end - 1);
                while (k-- > 0) {
                    rows.add(r);
                }
                break;
            }
            case 0x22: blank(var() + 1); break;
            case 0x28: page(); break;
        }
        pos = end;
    }

    private int u8() {
        need(pos + 1);
        return buf[pos++] & 0xFF;
    }

    private int var() {
        int b = u8();
        return b < 0xC0 ? b : (b & 0x3F) << 8 | u8();
    }

    private void need(int end) {
        if (end > n) {
            throw MORE;
        }
    }

    /** A row of bpl bytes: start zero bytes, then buf[pos, end). */
    private byte[] row(int start, int end) {
        byte[] r = new byte[bpl];
        System.arraycopy(buf, pos, r, start, Math.max(0, Math.min(end - pos, bpl - start)));
        return r;
    }

    private void blank(int k) {
        while (k-- > 0) {
            rows.add(new byte[bpl]);
        }
    }

    private void page() {
        if (lines >= 0 && rows.size() != lines) {
            throw new IllegalStateException("page has " + rows.size() + " rows, 0x26 announced " + lines);
        }
        BufferedImage img = new BufferedImage(bpl * 8, rows.size(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < bpl * 8; x++) {
                img.setRGB(x, y, (rows.get(y)[x >> 3] >> (7 - (x & 7)) & 1) != 0 ? 0 : 0xFFFFFF);
            }
        }
        File f = new File(outDir, "label-" + (labels.size() + 1) + ".png");
        try {
            ImageIO.write(img, "png", f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        labels.add(f);
        rows.clear();
    }
}
