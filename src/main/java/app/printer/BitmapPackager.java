/*
 * Converts an Android Bitmap into a chain of printer command packets for one print job.
 * printBitmap reads layout and printer settings from a Bundle, starts a fresh PacketChain and
 * emits the setup packets. It then calls renderBitmap, which turns each row into 1-bit line bytes
 * and feeds a small state machine in printState that merges runs of blank lines and runs of
 * identical lines. flushLine sends each pending line in the cheapest encoding the printer's flags
 * allow, then sends a repeat packet for its identical copies. Per-line dot counts are collected
 * along the way and, for the default model, written back into a placeholder packet at the head of
 * the buffer. Models 16 and 303 take their own command paths, and getBuffer returns the result
 * once printBitmap has run.
 */
package app.printer;

import android.graphics.Bitmap;
import android.os.Bundle;

import barcode.BaseWriter;
import app.printer2.PrinterConfig;
import app.printer2.PrinterDefs;
import app.util.BitCounter;
import app.util.BitmapUtils;
import app.util.HexDispatcher;
import app.util.Logger;
import app.util.NumberValue;
import printer.ble.BluetoothUtils;

public final class BitmapPackager {
    private static final Logger log = Logger.get("DzPrinter.BitmapPackage");
    /**
     * Resolved once when the class loads; together with extendedStats it decides whether flushLine
     * tries the compressed encodings at all.
     */
    private static final boolean featureEnabled = BaseWriter.booleanOrDefault(PrinterConfig.ConfigDefaults.featureDefault, true);
    /**
     * Run lengths a 5-bit code can stand for: the low four bits of a code index this table and bit
     * 4 carries the bit value of the run. Entries 0 to 11 equal their index plus one, which
     * writeRunCode5 relies on to jump straight to an exact entry for counts up to 12.
     */
    private static final short[] rleCodes5Bit = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 16, 32, 64, 128};
    /**
     * Run lengths for 6-bit codes: the low five bits index this table and bit 5 carries the bit
     * value. Entries 0 to 19 equal their index plus one, so writeRunCode6 can pick an exact entry
     * for any count up to 20.
     */
    private static final short[] rleCodes6Bit = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 24, 32, 40, 48, 64, 80, 96, 128, 160, 192, 256, 384};
    /**
     * Alignment bits tested by renderBitmap: 512 and 1024 change how the image is placed and
     * cropped across the print width.
     */
    private int alignment;
    private boolean antiColor;
    private int bottomMargin;
    /**
     * Created anew by every printBitmap call; emit and emitBytes write into it, so neither may run
     * before printBitmap has set it.
     */
    private PacketBuffer.PacketChain buffer;
    /**
     * Output line width in bytes, set by renderBitmap from the used width in dots; it also caps
     * every encoder's output so a compressed line can never outgrow the raw line.
     */
    private int bytesPerLine;
    /**
     * Printer capability flags: 128 enables byte run-length lines, 16 the 5-bit run codes and 32
     * the 6-bit run codes, and bits 512 and 1024 give the default alignment.
     */
    private int compressionFlags;
    private int dpi;
    /**
     * Ring buffer of the dot counts of the most recent lines, sized by printBitmap to about 3 mm
     * of paper; updateDotStats reads its average into maxLeDots.
     */
    private int[] dotWindow;
    /**
     * Taken from Packet.hasDefaultMarkers; it lets emitBlankLines use the short three-byte feed
     * packet, is required for compression, and turns on the extra counters in the debug log.
     */
    private boolean extendedStats;
    private int horizontalOffset;
    private int leftMargin;
    /**
     * Last line actually sent, kept for the XOR encodings; emitBlankLines clears it so a line
     * after a blank gap is never encoded against a line from before the gap.
     */
    private byte[] prevLine;
    private int prevLineLength;
    // 1: idle, 2: counting blank lines, 3: holding a line that may repeat
    private int printState;
    /**
     * In state 2 the number of blank lines counted so far, in state 3 how many identical copies of
     * lastLine are pending.
     */
    private int repeatCount;
    private int rightMargin;
    private boolean rotated;
    /**
     * Byte offset inside the head packet where the placeholder command 37 starts, so printBitmap
     * can overwrite it with the final dot statistics.
     */
    private int startOffset;
    /**
     * Gray level at or below which a pixel is printed as a dot; printBitmap accepts 1 to 254 and
     * otherwise uses 192.
     */
    private int threshold;
    private int topMargin;
    private int verticalOffset;
    /**
     * Statistics for the debug log: sumLines counts blank lines, sumPrints lines sent
     * uncompressed, and the remaining counters the lines and bytes saved per compressed encoding
     * chosen in flushLine.
     */
    private int sumLines;
    private int sumPrints;
    private int rawRuns;
    private int rleRuns;
    private int repeatRuns45;
    private int rawRuns60;
    private int repeatRuns61;
    private int sumRepeats;
    private int rawDots45;
    private int rleDots;
    private int repeatDots45;
    private int rawDots60;
    private int repeatDots61;
    private BluetoothUtils.ConnectOptions printerInfo;
    private PrinterDefs.PrinterParam printerCaps;
    private short printerModel;
    private int printWidth;
    /**
     * maxSfDots is the largest dot count seen in a single line; maxLeDots is the largest average
     * dot count over the sliding window.
     */
    private int maxSfDots;
    private int maxLeDots;
    private int minSfDots;
    private int totalDots;
    private int windowSum;
    private int windowIndex;
    private int lastLineLength;
    /**
     * Pending line in state 3, already trimmed to lastLineLength bytes so that trailing zero bytes
     * are never sent.
     */
    private byte[] lastLine;
    private BitmapUtils.Rotation direction;
    private boolean useCompression;

    /**
     * Only copies printer data and resets counters; no packets exist until printBitmap runs, and
     * printState 1 marks the packager as idle.
     */
    public BitmapPackager(BluetoothUtils.ConnectOptions printerInfo, PrinterDefs.PrinterParam printerCaps) {
        this.extendedStats = Packet.hasDefaultMarkers();
        // Compression needs both the class-wide feature switch and the packet markers reported by
        // Packet.
        this.useCompression = featureEnabled && this.extendedStats;
        this.bytesPerLine = 48;
        this.alignment = 0;
        this.direction = BitmapUtils.Rotation.Normal;
        this.horizontalOffset = 0;
        this.verticalOffset = 0;
        this.threshold = 192;
        this.maxSfDots = 0;
        this.maxLeDots = 0;
        this.minSfDots = 0;
        this.totalDots = 0;
        this.leftMargin = 0;
        this.rightMargin = 0;
        this.topMargin = 0;
        this.bottomMargin = 0;
        this.sumLines = 0;
        this.sumPrints = 0;
        this.rawRuns = 0;
        this.rleRuns = 0;
        this.repeatRuns45 = 0;
        this.rawRuns60 = 0;
        this.repeatRuns61 = 0;
        this.sumRepeats = 0;
        this.rawDots45 = 0;
        this.rleDots = 0;
        this.repeatDots45 = 0;
        this.rawDots60 = 0;
        this.repeatDots61 = 0;
        this.printerInfo = printerInfo;
        this.printerCaps = printerCaps;
        this.printerModel = printerInfo.productVariant;
        this.compressionFlags = printerCaps.softwareFlags;
        this.dpi = printerCaps.printerDPI;
        this.printWidth = printerCaps.printerWidth;
        this.printState = 1;
    }

    /**
     * Byte-level run-length encoding of the first length bytes of line into output, returning the
     * number of bytes written. It returns 0 for an empty line or as soon as writeRunBytes finds
     * the result would exceed bytesPerLine, and flushLine treats 0 as a failed encoding. For
     * example the bytes 00 00 00 FF become the runs (00, 3) and (FF, 1) and are written as C3 00
     * C1 FF.
     */
    private int encodeRuns8Bit(byte[] line, int length, byte[] output) {
        if (length <= 0) {
            return 0;
        } else {
            NumberValue at = new NumberValue();
            int runValue = line[0];
            int runLength = 1;

            // Each change of byte value closes the current run and writes it before a new run
            // starts at the current byte.
            for (int i = 1; i < length; ++i) {
                if (line[i] == runValue) {
                    ++runLength;
                } else {
                    if (!this.writeRunBytes(output, at, (byte) runValue, runLength)) {
                        return 0;
                    }

                    runValue = line[i];
                    runLength = 1;
                }
            }

            // The last run is still open when the loop ends, so it has to be written here.
            if (!this.writeRunBytes(output, at, (byte) runValue, runLength)) {
                return 0;
            } else {
                return at.value;
            }
        }
    }

    /**
     * Encodes how line differs from prev as alternating runs of unchanged and changed bits, most
     * significant bit first, and returns the number of 5-bit codes written, not bytes. Unchanged
     * runs use bit value false and changed runs true; a zero-length first run is skipped by
     * writeRunCode5, and a trailing unchanged run is never written. It returns 0 when the codes
     * would not fit in bytesPerLine bytes or when the lines do not differ at all, which flushLine
     * counts as a failure.
     */
    private int encodeXorRuns5Bit(byte[] prev, int prevLength, byte[] line, int lineLength, byte[] output) {
        NumberValue at = new NumberValue();
        // Only the bytes both lines have can be compared directly; the tail of the longer line is
        // handled after this loop.
        int cmp = Math.min(prevLength, lineLength);
        int run = 0;
        int value = 0;
        int mask = 128;

        int i;
        // runs of bits that changed against the previous line
        for (i = 0; i < cmp; ++i) {
            while (true) {
                // Equal bits close a changed run and extend an unchanged one; a differing bit does
                // the opposite, so value always holds the length of the run in progress.
                if (((line[i] & mask) == (prev[i] & mask))) {
                    if (run != 0) {
                        if (!this.writeRunCode5(output, at, true, value)) {
                            return 0;
                        }

                        value = 1;
                        run = 0;
                    } else {
                        ++value;
                    }
                } else if (run == 0) {
                    if (!this.writeRunCode5(output, at, false, value)) {
                        return 0;
                    }

                    run = 1;
                    value = 1;
                } else {
                    ++value;
                }

                // After the lowest bit the mask goes back to the top bit and the for loop moves to
                // the next byte.
                if (mask == 1) {
                    mask = 128;
                    break;
                }

                mask >>>= 1;
            }
        }

        // Here i already equals cmp, which is below end, so the do-while runs at least once over
        // the longer line's remaining bytes.
        if (prevLength != lineLength) {
            byte[] data;
            int end;
            if (prevLength < lineLength) {
                data = line;
                end = lineLength;
            } else {
                data = prev;
                end = prevLength;
            }

            // the longer line's remaining bytes count against zeros
            do {
                while (true) {
                    if (((data[i] & mask) == 0)) {
                        if (run != 0) {
                            if (!this.writeRunCode5(output, at, true, value)) {
                                return 0;
                            }

                            value = 1;
                            run = 0;
                        } else {
                            ++value;
                        }
                    } else if (run == 0) {
                        if (!this.writeRunCode5(output, at, false, value)) {
                            return 0;
                        }

                        run = 1;
                        value = 1;
                    } else {
                        ++value;
                    }

                    if (mask == 1) {
                        mask = 128;
                        break;
                    }

                    mask >>>= 1;
                }
            } while (++i < end);
        }

        // Only a final changed run needs writing; a final unchanged run is left implicit.
        if (run != 0 && !this.writeRunCode5(output, at, true, value)) {
            return 0;
        } else {
            return at.value;
        }
    }

    private void emitByteCommand(byte command, byte value) {
        this.emit(new Packet(command, value));
    }

    private void emitShortCommand(byte command, short value, boolean variableLength) {
        this.emit(new Packet(command, value, variableLength));
    }

    /**
     * Wraps count bytes of data in a packet made of the start marker, the command byte, a length
     * field and the data; the block keeps four spare bytes for the length field. Nothing is
     * emitted when count is zero or less.
     */
    private void emitRawData(byte marker, byte[] data, int count) {
        if (count > 0) {
            byte[] block = new byte[count + 4 + 4];
            block[0] = Packet.startMarker;
            block[1] = marker;
            int at = Packet.writeLength(block, 2, count);
            HexDispatcher.copyRange(block, at, data, 0, count);
            this.emit(Packet.ofPrefix(block, at + count));
        }
    }

    /**
     * Emits commands that feed lineCount empty lines, records them in the dot statistics as lines
     * without dots, and adds them to sumLines. Zero or negative counts emit nothing.
     */
    private void emitBlankLines(int lineCount) {
        if (lineCount <= 0) {
            return;
        }

        this.updateDotStats(0, lineCount);
        this.sumLines += lineCount;
        // Models other than 16 and 303 use command 34, whose field holds the line count minus one.
        if (this.printerModel != 16 && this.printerModel != 303) {
            short clamp;
            // For example 40000 lines become two packets with 16383, each feeding 16384 lines,
            // leaving 7232 lines, which are sent as command 34 with 7231 because they exceed 255.
            while (lineCount > 16383) {
                clamp = 16383;
                this.emitShortCommand((byte) 34, clamp, true);
                lineCount -= clamp + 1;
            }

            if (lineCount > 0) {
                // Up to 255 lines fit the three-byte packet 27 74 n, which takes the count itself
                // rather than the count minus one, but only when extendedStats is set.
                if (!this.extendedStats || lineCount > 255) {
                    this.emitShortCommand((byte) 34, (short)(lineCount - 1), true);
                } else {
                    Packet pkt = Packet.of((byte) 27, (byte) 74, (byte) lineCount);
                    this.emit(pkt);
                }
            }
        } else {
            // Models 16 and 303 only get the three-byte packet, in steps of up to 255 lines; 600
            // lines become 255, 255 and 90.
            while (lineCount >= 255) {
                this.emit(Packet.of((byte) 27, (byte) 74, (byte) 255));
                lineCount -= 255;
            }

            if (lineCount > 0) {
                Packet pkt = Packet.of((byte) 27, (byte) 74, (byte) lineCount);
                this.emit(pkt);
            }
        }

        // The XOR encodings compare against the previous line sent, so after a gap there must be
        // no previous line.
        this.prevLine = null;
        this.prevLineLength = 0;
    }

    /**
     * Adds lineCount lines of lineDots dots each to the statistics: maximum single-line dots,
     * smallest nonzero line, the total, and the sliding window whose highest average becomes
     * maxLeDots. It reads dotWindow, so printBitmap must have allocated it first.
     */
    private void updateDotStats(int lineDots, int lineCount) {
        if (this.maxSfDots < lineDots) {
            this.maxSfDots = lineDots;
        } else if (lineDots > 0 && (this.minSfDots == 0 || this.minSfDots > lineDots)) {
            this.minSfDots = lineDots;
        }

        // The total counts every copy; 10 lines of 480 dots add 4800.
        this.totalDots += lineDots * lineCount;
        int i;
        // When the batch is at least as long as the window, the whole window holds this one value,
        // so it is refilled and its sum recomputed rather than stepped line by line.
        if (lineCount >= this.dotWindow.length) {
            for (i = 0; i < this.dotWindow.length; ++i) {
                this.dotWindow[i] = lineDots;
            }

            this.windowSum = this.dotWindow.length * lineDots;
            if (this.maxLeDots < lineDots) {
                this.maxLeDots = lineDots;
            }
        } else {
            // Otherwise the new lines are added to the sum first and each overwritten window slot
            // is subtracted, keeping windowSum equal to the sum of all slots.
            this.windowSum += lineDots * lineCount;

            for (i = 0; i < lineCount; ++i) {
                this.windowSum -= this.dotWindow[this.windowIndex];
                this.dotWindow[this.windowIndex] = lineDots;
                if (++this.windowIndex >= this.dotWindow.length) {
                    this.windowIndex = 0;
                }
            }

            // The window average, for example 4800 / 24 = 200 when ten 480-dot lines follow an
            // empty 24-slot window, becomes a candidate for maxLeDots.
            lineDots = this.windowSum / this.dotWindow.length;
            if (this.maxLeDots < lineDots) {
                this.maxLeDots = lineDots;
            }
        }
    }

    /**
     * Every packet passes through here into the chain that printBitmap created.
     */
    private void emit(Packet pkt) {
        this.buffer.addPacket(pkt);
    }

    private void emitBytes(byte[] data, int count) {
        this.buffer.addBytes(data, count);
    }

    /**
     * Mirrors and rotates the bitmap as configured, works out where the image lands across the
     * print width, sends the line width and line count commands, and then thresholds every row
     * into line bytes and drives the blank and repeat state machine. It returns false when the
     * input is null or a bitmap conversion fails, and true after the last row has been handed to
     * the state machine; the last pending line is flushed by printBitmap.
     */
    private boolean renderBitmap(Bitmap input) {
        if (input == null) {
            return false;
        } else {
            Bitmap mirrored = input;
            // Mirroring happens only when rotated is set, and its result is what gets rotated
            // next.
            if (this.rotated && (mirrored = BitmapUtils.mirrorHorizontally(input, 0)) == null) {
                return false;
            } else {
                // Rotation also converts to ARGB_8888, which is the pixel format getPixels reads
                // from below.
                Bitmap rotated = BitmapUtils.rotateAndConvert(mirrored, this.direction, Bitmap.Config.ARGB_8888);
                if (rotated == null) {
                    return false;
                } else {
                    int srcWidth = rotated.getWidth();
                    int srcHeight = rotated.getHeight();
                    // totalWidth is the image plus both margins in dots; overflow is how far it
                    // exceeds the printer width.
                    int totalWidth = this.leftMargin + srcWidth + this.rightMargin;
                    int usedWidth = this.printWidth;
                    int overflow = totalWidth - usedWidth;
                    int dstX;
                    int srcX;
                    int w;
                    // The image does not fit, so source columns are cropped. Flag 512 splits the
                    // overflow between both sides, flag 1024 crops only on the right, and
                    // otherwise the whole overflow is cut from the left. Example: width 384, a
                    // 400-dot image, no margins or offset, flag 512: overflow 16 becomes 8, offset
                    // -8 turns into skipping 8 source columns, and dstX 0, srcX 8, w 384.
                    if (overflow > 0) {
                        if ((this.alignment & 512) != 0) {
                            overflow /= 2;
                        } else if ((this.alignment & 1024) != 0) {
                            overflow = 0;
                        }

                        // A negative start position cannot be drawn, so it is turned into source
                        // columns to skip and the image begins at column 0.
                        int offset = this.leftMargin - overflow + this.horizontalOffset;
                        int skip;
                        if (offset >= 0) {
                            skip = 0;
                        } else {
                            skip = -offset;
                            offset = 0;
                        }

                        dstX = Math.min(offset, usedWidth);
                        srcX = Math.min(skip, srcWidth);
                        w = Math.min(usedWidth - dstX, srcWidth - srcX);
                    } else {
                        // The image fits, so nothing is cut for width; end is the rightmost dot
                        // the layout needs once the horizontal offset is applied for the chosen
                        // alignment.
                        int end;
                        if ((this.alignment & 512) != 0) {
                            end = totalWidth + (Math.abs(this.horizontalOffset) << 1);
                        } else if ((this.alignment & 1024) == 0) {
                            end = totalWidth - this.horizontalOffset;
                        } else {
                            end = totalWidth + this.horizontalOffset;
                        }

                        int shift = end - this.printWidth;
                        // The line is only as wide as needed, up to the printer width, so a narrow
                        // image also sends fewer bytes per line.
                        usedWidth = Math.max(Math.min(end, this.printWidth), 0);
                        // With a zero or positive offset the image is drawn from its first column.
                        // With the default alignment and no offset, a 200-dot image with 8-dot
                        // margins gives dstX 8, w 200 and a used width of 216.
                        if (this.horizontalOffset >= 0) {
                            int right;
                            if ((this.alignment & 512) != 0) {
                                overflow /= 2;
                                dstX = this.leftMargin + (this.horizontalOffset << 1) - (shift > 0 ? shift / 2 : 0);
                                right = this.rightMargin + srcWidth - overflow;
                            } else if ((this.alignment & 1024) == 0) {
                                dstX = this.leftMargin;
                                right = this.rightMargin + srcWidth;
                            } else {
                                dstX = this.leftMargin + this.horizontalOffset;
                                right = this.rightMargin + srcWidth - overflow;
                            }

                            dstX = Math.min(dstX, this.printWidth);
                            w = Math.max(Math.min(right - this.horizontalOffset, srcWidth), 0);
                            srcX = 0;
                        } else {
                            // A negative offset can push the image past the left edge, so skip
                            // turns the part that would land left of column 0 into source columns
                            // to drop.
                            int start;
                            int stop;
                            int skip;
                            if ((this.alignment & 512) == 0 && (this.alignment & 1024) != 0) {
                                start = this.leftMargin + this.horizontalOffset;
                                stop = srcWidth + this.leftMargin + this.horizontalOffset;
                                skip = -(this.leftMargin + this.horizontalOffset);
                            } else {
                                if ((this.alignment & 512) != 0) {
                                    overflow /= 2;
                                }

                                start = this.leftMargin - overflow + this.horizontalOffset;
                                stop = srcWidth + this.leftMargin - overflow + this.horizontalOffset;
                                skip = -(this.leftMargin - overflow + this.horizontalOffset);
                            }

                            dstX = Math.max(Math.min(start, this.leftMargin), 0);
                            w = Math.max(Math.min(stop, srcWidth), 0);
                            srcX = Math.min(Math.max(skip, 0), srcWidth);
                        }
                    }

                    // Rounds up to whole bytes: 216 dots need 27 bytes and 384 dots need 48.
                    this.bytesPerLine = (usedWidth + 7) / 8;
                    if (this.printerModel == 303) {
                        int gap = (this.printerInfo.bufferSize - usedWidth) / 2;
                        if (gap > 0) {
                            this.emitBytes(new byte[]{}, 3);
                        }
                    } else {
                        // Other models except 303 are told the line width in bytes before any line
                        // data.
                        this.emitShortCommand((byte) 39, (short)this.bytesPerLine, true);
                    }

                    // A negative vertical offset removes that many rows from the top; a positive
                    // one was already moved into topMargin by printBitmap.
                    int lines = srcHeight + Math.min(this.verticalOffset, 0) + this.topMargin + this.bottomMargin;
                    // Model 16 gets the line count as a four-byte command with the high byte
                    // first; model 303 gets no line count.
                    if (this.printerModel == 16) {
                        byte high = NumberValue.highByte(lines);
                        Packet pkt = new Packet((byte) 38, (byte) -64, high, (byte) lines);
                        this.emit(pkt);
                    } else if (this.printerModel != 303) {
                        this.emitShortCommand((byte) 38, (short) lines, true);
                    }

                    // rows read from the bitmap at a time
                    int len;
                    // Wider images read fewer rows at once, keeping the pixel buffer near ten
                    // million ints or fewer for widths below 20480.
                    if (srcWidth < 2048) {
                        len = 4096;
                    } else if (srcWidth < 5120) {
                        len = 2048;
                    } else if (srcWidth < 10240) {
                        len = 1024;
                    } else if (srcWidth < 20480) {
                        len = 512;
                    } else {
                        len = 256;
                    }

                    // The buffer holds one segment of rows, never more rows than the image has.
                    int[] pixels = new int[Math.min(srcHeight, len) * srcWidth];
                    int segmentY = 0;
                    int segmentHeight = 0;

                    // Rows above the start were dropped by a negative vertical offset and are
                    // never read.
                    for (int pixelsAt = Math.max(-this.verticalOffset, 0); pixelsAt < srcHeight; ++pixelsAt) {
                        // A new segment is loaded on the first row and whenever the row crosses a
                        // multiple of len; segmentY is aligned down, so a start row in the middle
                        // of a segment still loads the right block.
                        if (segmentHeight <= 0 || pixelsAt % len == 0) {
                            segmentY = pixelsAt / len * len;
                            if (segmentY + len > srcHeight) {
                                segmentHeight = srcHeight - segmentY;
                            } else {
                                segmentHeight = len;
                            }

                            rotated.getPixels(pixels, 0, srcWidth, 0, segmentY, srcWidth, segmentHeight);
                        }

                        byte[] data = new byte[this.bytesPerLine];
                        // Index of the first copied pixel of this row inside the segment buffer,
                        // already shifted past the cropped source columns.
                        int rowAt = (pixelsAt - segmentY) * srcWidth + srcX;

                        for (int xAt = 0; xAt < w; ++xAt) {
                            // Dark pixels become dots; antiColor inverts the choice, because the
                            // dot is set whenever the two differ.
                            boolean set = BitmapUtils.getGrayLevel(pixels[rowAt + xAt]) <= this.threshold;
                            if (set != this.antiColor) {
                                int pos = dstX + xAt;
                                // Bits fill each byte from the top bit down; dot 10 sets mask 0x20
                                // in byte 1.
                                data[pos / 8] = (byte)(data[pos / 8] | 128 >>> pos % 8);
                            }
                        }

                        if (this.printState != 1) {
                            int end;
                            // end becomes the index of the last nonzero byte, or -1 for a line
                            // without any dots.
                            for (end = Math.min(data.length, this.bytesPerLine) - 1; end >= 0 && data[end] == 0; --end) {
                            }

                            if (end >= 0) {
                                ++end;
                                switch (this.printState) {
                                    // A line with dots ends a blank run, so the counted blank
                                    // lines are sent before this line is stored.
                                    case 2:
                                        this.emitBlankLines(this.repeatCount);
                                        break;
                                    case 3:
                                        boolean repeat = false;
                                        // A repeat needs the same trimmed length and the same
                                        // bytes; equal copies only raise repeatCount and are sent
                                        // later as one repeat command.
                                        if (this.lastLineLength == end && end > 0 && end <= this.lastLine.length && end <= data.length) {
                                            repeat = true;

                                            for (int i = 0; i < end; ++i) {
                                                if (this.lastLine[i] != data[i]) {
                                                    repeat = false;
                                                    break;
                                                }
                                            }
                                        }

                                        // The continue skips storing the line, so lastLine stays
                                        // the first copy of the run.
                                        if (repeat) {
                                            ++this.repeatCount;
                                            continue;
                                        }

                                        // A different line sends the pending one with its repeat
                                        // count before replacing it.
                                        this.flushLine();
                                        break;
                                    default:
                                        continue;
                                }

                                // The new line becomes the pending line with one copy; its trimmed
                                // length is what later comparisons and encodings use.
                                this.lastLine = data;
                                this.lastLineLength = end;
                                this.repeatCount = 1;
                                this.printState = 3;
                            } else {
                                // A line without dots either extends the blank run or, after a
                                // data line, flushes that line and starts a blank run with this
                                // line as its first.
                                switch (this.printState) {
                                    case 2:
                                        ++this.repeatCount;
                                        break;
                                    case 3:
                                        this.flushLine();
                                        this.lastLine = null;
                                        this.lastLineLength = 0;
                                        this.repeatCount = 1;
                                        this.printState = 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    // Only bitmaps created here are recycled; the caller's input bitmap is left
                    // alone.
                    if (rotated != input) {
                        rotated.recycle();
                    }

                    if (mirrored != input) {
                        mirrored.recycle();
                    }

                    return true;
                }
            }
        }
    }

    // a count byte (0xC0 | n) precedes runs longer than two and single values above 0xC0
    private boolean writeRunBytes(byte[] output, NumberValue at, byte value, int runLength) {
        // Appends one run to output and returns false, without writing the piece that would
        // overflow, whenever the next piece would pass bytesPerLine. Runs of 63 or more go out in
        // pieces of 0xFF followed by the value.
        int pos;
        // A run of 130 becomes two pieces of 63, written as FF v FF v, and leaves 4, which is
        // written as C4 v.
        for (; runLength >= 63; runLength -= 63) {
            pos = at.value;
            if (pos + 2 > this.bytesPerLine) {
                return false;
            }

            output[pos] = -1;
            output[pos + 1] = value;
            at.value = pos + 2;
        }

        if (runLength != 1) {
            // A run of two costs two bytes either way, so low values are written twice as plain
            // bytes, while values above 0xC0 need the C2 count so they are not read as a count
            // byte.
            if (runLength == 2) {
                pos = at.value;
                if (pos + 2 > this.bytesPerLine) {
                    return false;
                }

                if ((value & 255) > 192) {
                    output[pos] = -62;
                    output[pos + 1] = value;
                    at.value = pos + 2;
                } else {
                    output[pos] = value;
                    output[pos + 1] = value;
                    at.value = pos + 2;
                }
            } else if (runLength > 0) {
                // Runs of 3 to 62 are written as the count byte 0xC0 | n followed by the value.
                pos = at.value;
                if (pos + 2 > this.bytesPerLine) {
                    return false;
                }

                output[pos] = (byte)(runLength | 192);
                output[pos + 1] = value;
                at.value = pos + 2;
            }
        } else if ((value & 255) > 192) {
            // A single value above 0xC0 needs the count C1 in front so it is not read as a count
            // byte.
            pos = at.value;
            if (pos + 2 > this.bytesPerLine) {
                return false;
            }

            output[pos] = -63;
            output[pos + 1] = value;
            at.value = pos + 2;
        } else {
            // Any other single value is written as it is, one byte.
            pos = at.value;
            if (pos + 1 > this.bytesPerLine) {
                return false;
            }

            at.value = pos + 1;
            output[pos] = value;
        }

        return true;
    }

    // packs run codes as consecutive 5-bit fields; at counts the codes written
    private boolean writeRunCode5(byte[] output, NumberValue at, boolean bit, int count) {
        // Splits count into codes taken greedily from rleCodes5Bit and ORs each code into output
        // right after the codes already written, so output must start zeroed. A count of zero or
        // less writes nothing and succeeds; false means the codes would pass bytesPerLine bytes.
        if (count <= 0) {
            return true;
        }

        // The byte where the next code begins, since every code before it took 5 bits.
        int pos = at.value * 5 / 8;
        int codeIndex = 15;

        // Example: 150 takes 128 (index 15), then steps down past 64 and 32 to 16 (index 12), and
        // the remaining 6 jumps straight to index 5, giving three codes.
        while (count > 0) {
            short runLength = rleCodes5Bit[codeIndex];
            if (count >= runLength) {
                count -= runLength;
                int code = (bit ? 16 : 0) | codeIndex;
                // Checked after counting the new code: all codes must fit in bytesPerLine * 8
                // bits.
                if (++at.value * 5 > this.bytesPerLine << 3) {
                    return false;
                }

                // at.value & 7 tells where the code that was just counted sits within each 5-byte
                // group of 8 codes, and so whether it fits inside the current byte or spills into
                // the next one.
                switch (at.value & 7) {
                    case 0:
                        output[pos] = (byte)(code | output[pos]);
                        ++pos;
                        break;
                    case 1:
                        output[pos] |= code << 3;
                        break;
                    case 2:
                        output[pos] |= code >>> 2;
                        output[pos + 1] |= (code & 3) << 6;
                        ++pos;
                        break;
                    case 3:
                        output[pos] |= code << 1;
                        break;
                    case 4:
                        output[pos] |= code >>> 4;
                        output[pos + 1] |= (code & 15) << 4;
                        ++pos;
                        break;
                    case 5:
                        output[pos] |= code >>> 1;
                        output[pos + 1] |= (code & 1) << 7;
                        ++pos;
                        break;
                    case 6:
                        output[pos] |= code << 2;
                        break;
                    case 7:
                        output[pos] |= code >>> 3;
                        output[pos + 1] |= (code & 7) << 5;
                        ++pos;
                        break;
                }
            } else if (count <= 12) {
                // Counts up to 12 are entries of the table themselves, so one code finishes the
                // run.
                codeIndex = count - 1;
            } else {
                --codeIndex;
            }
        }

        return true;
    }

    /**
     * Encodes a line as runs of clear bits (bit value false) and set bits (true), top bit first,
     * and returns the number of 5-bit codes written or 0 on empty input or overflow. A zero-length
     * first run is skipped, and a trailing clear run is left out because the line ends there
     * anyway.
     */
    private int encodeRuns5Bit(byte[] input, int length, byte[] buffer) {
        if (length <= 0) {
            return 0;
        }

        NumberValue at = new NumberValue();
        int index = 0;
        int run = 0;
        int value = 0;
        int mask = 128;

        while (true) {
            while (true) {
                // A set bit extends a set run or closes a clear run; a clear bit does the
                // opposite.
                if (((input[index] & mask) != 0)) {
                    if (run != 0) {
                        ++value;
                    } else {
                        if (!this.writeRunCode5(buffer, at, false, value)) {
                            return 0;
                        }

                        run = 1;
                        value = 1;
                    }
                } else if (run != 0) {
                    if (!this.writeRunCode5(buffer, at, true, value)) {
                        return 0;
                    }

                    value = 1;
                    run = 0;
                } else {
                    ++value;
                }

                // After the last byte only an open set run still needs writing before the code
                // count is returned.
                if (mask == 1) {
                    ++index;
                    mask = 128;
                    if (index < length) {
                        break;
                    }

                    if (run != 0 && !this.writeRunCode5(buffer, at, true, value)) {
                        return 0;
                    }

                    return at.value;
                }

                mask >>>= 1;
            }
        }
    }

    /**
     * The same changed-against-previous run encoding as encodeXorRuns5Bit, written with 6-bit
     * codes from rleCodes6Bit; it also returns the number of codes or 0 on failure.
     */
    private int encodeXorRuns6Bit(byte[] prev, int prevLength, byte[] line, int lineLength, byte[] output) {
        NumberValue at = new NumberValue();
        int cmp = Math.min(prevLength, lineLength);
        int run = 0;
        int value = 0;
        int mask = 128;

        int i;
        // runs of bits that changed against the previous line
        for (i = 0; i < cmp; ++i) {
            while (true) {
                if (((line[i] & mask) == (prev[i] & mask))) {
                    if (run != 0) {
                        if (!this.writeRunCode6(output, at, true, value)) {
                            return 0;
                        }

                        value = 1;
                        run = 0;
                    } else {
                        ++value;
                    }
                } else if (run == 0) {
                    if (!this.writeRunCode6(output, at, false, value)) {
                        return 0;
                    }

                    run = 1;
                    value = 1;
                } else {
                    ++value;
                }

                if (mask == 1) {
                    mask = 128;
                    break;
                }

                mask >>>= 1;
            }
        }

        // Past the shorter line, the longer line's bits are compared against zero, so the set bits
        // there count as changes.
        if (prevLength != lineLength) {
            byte[] data;
            int end;
            if (prevLength < lineLength) {
                data = line;
                end = lineLength;
            } else {
                data = prev;
                end = prevLength;
            }

            // the longer line's remaining bytes count against zeros
            do {
                while (true) {
                    if (((data[i] & mask) == 0)) {
                        if (run != 0) {
                            if (!this.writeRunCode6(output, at, true, value)) {
                                return 0;
                            }

                            value = 1;
                            run = 0;
                        } else {
                            ++value;
                        }
                    } else if (run == 0) {
                        if (!this.writeRunCode6(output, at, false, value)) {
                            return 0;
                        }

                        run = 1;
                        value = 1;
                    } else {
                        ++value;
                    }

                    if (mask == 1) {
                        mask = 128;
                        break;
                    }

                    mask >>>= 1;
                }
            } while (++i < end);
        }

        if (run != 0 && !this.writeRunCode6(output, at, true, value)) {
            return 0;
        } else {
            return at.value;
        }
    }

    /**
     * Sends the pending lastLine once plus a repeat for its remaining repeatCount - 1 copies, then
     * makes it the previous line for the XOR encodings. Leading zero bytes are skipped for the raw
     * forms, and the dot statistics count every copy. With compression every enabled encoding is
     * built and the one with the fewest bytes is sent; otherwise the model decides the raw form.
     */
    private void flushLine() {
        int repeatLen = this.repeatCount;
        if (repeatLen <= 0) {
            return;
        }

        byte[] data = this.lastLine;
        // start counts leading zero bytes, which the raw packets replace with an offset field.
        int start = 0;
        while (start < this.lastLineLength && data[start] == 0) {
            ++start;
        }

        int dataLen = this.lastLineLength - start;
        int totalDots = 0;

        for (int i = start; i < this.lastLineLength; ++i) {
            totalDots += BitCounter.countBits(data[i]);
        }

        // Dots are counted once and weighted by the number of copies.
        this.updateDotStats(totalDots, repeatLen);
        // Model 303 takes raster lines only, so its lines are never compressed.
        if (this.useCompression && this.printerModel != 303) {
            byte[] bytesRle = null;
            int bytesRleLen = 0;
            // Each encoder writes into a fresh zeroed buffer with four bytes to spare beyond
            // bytesPerLine; a disabled encoding keeps length 0 and is priced out below.
            if ((this.compressionFlags & 128) != 0) {
                bytesRle = new byte[this.bytesPerLine + 4];
                bytesRleLen = this.encodeRuns8Bit(data, this.lastLineLength, bytesRle);
            }

            byte[] runs5 = null;
            int runs5Len = 0;
            if ((this.compressionFlags & 16) != 0) {
                runs5 = new byte[this.bytesPerLine + 4];
                runs5Len = this.encodeRuns5Bit(data, this.lastLineLength, runs5);
            }

            byte[] xorRuns5 = null;
            int xorRuns5Len = 0;
            // The XOR forms need a previous line, which a preceding blank gap has cleared.
            if ((this.compressionFlags & 16) != 0 && this.prevLine != null) {
                xorRuns5 = new byte[this.bytesPerLine + 4];
                xorRuns5Len = this.encodeXorRuns5Bit(this.prevLine, this.prevLineLength, data, this.lastLineLength, xorRuns5);
            }

            byte[] runs6 = null;
            int runs6Len = 0;
            if ((this.compressionFlags & 32) != 0) {
                runs6 = new byte[this.bytesPerLine + 4];
                runs6Len = this.encodeRuns6Bit(data, this.lastLineLength, runs6);
            }

            byte[] xorRuns6 = null;
            int xorRuns6Len = 0;
            if ((this.compressionFlags & 32) != 0 && this.prevLine != null) {
                xorRuns6 = new byte[this.bytesPerLine + 4];
                xorRuns6Len = this.encodeXorRuns6Bit(this.prevLine, this.prevLineLength, data, this.lastLineLength, xorRuns6);
            }

            // bytes each encoding would send, header included; failed encodings get a prohibitive cost
            int rawCost = (start >= 192 ? 4 : 3) + (dataLen >= 192 ? 2 : 1) + dataLen;
            // A length of 0 means the encoder failed or was disabled, and bytesPerLine + 100
            // cannot beat the raw cost.
            int bytesRleCost = bytesRleLen <= 0 ? this.bytesPerLine + 100 : bytesRleLen + (bytesRleLen >= 192 ? 4 : 3);
            // Run code counts are turned into whole bytes: 5 or 6 bits per code, rounded up.
            int runs5Cost = runs5Len <= 0 ? this.bytesPerLine + 100 : (runs5Len * 5 + 7) / 8 + (runs5Len >= 192 ? 4 : 3);
            int xorRuns5Cost = xorRuns5Len <= 0 ? this.bytesPerLine + 100 : (xorRuns5Len * 5 + 7) / 8 + (xorRuns5Len >= 192 ? 4 : 3);
            int runs6Cost = runs6Len <= 0 ? this.bytesPerLine + 100 : (runs6Len * 6 + 7) / 8 + (runs6Len >= 192 ? 4 : 3);
            int xorRuns6Cost = xorRuns6Len <= 0 ? this.bytesPerLine + 100 : (xorRuns6Len * 6 + 7) / 8 + (xorRuns6Len >= 192 ? 4 : 3);

            // Candidates are tried in a fixed order: XOR 5-bit, XOR 6-bit, 5-bit, 6-bit, byte RLE.
            // Each needs to be strictly cheaper than raw, so raw wins every tie, while 5-bit wins
            // a tie against its 6-bit counterpart.
            if (xorRuns5Cost < rawCost && xorRuns5Cost < bytesRleCost && xorRuns5Cost < runs5Cost && xorRuns5Cost < runs6Cost && xorRuns5Cost <= xorRuns6Cost) {
                this.repeatRuns45 += repeatLen;
                // The dot counters of the compressed branches actually add up bytes saved against
                // the raw cost, and the run counters count lines including repeats.
                this.repeatDots45 += rawCost - xorRuns5Cost;
                this.emitRunLine5((byte) 45, xorRuns5, xorRuns5Len);
            } else if (xorRuns6Cost < rawCost && xorRuns6Cost < bytesRleCost && xorRuns6Cost < runs5Cost && xorRuns6Cost < runs6Cost) {
                this.repeatRuns61 += repeatLen;
                this.repeatDots61 += rawCost - xorRuns6Cost;
                this.emitRunLine6((byte) 61, xorRuns6, xorRuns6Len);
            } else if (runs5Cost < rawCost && runs5Cost < bytesRleCost && runs5Cost <= runs6Cost) {
                this.rleRuns += repeatLen;
                this.rleDots += rawCost - runs5Cost;
                this.emitRunLine5((byte) 44, runs5, runs5Len);
            } else if (runs6Cost < rawCost && runs6Cost < bytesRleCost) {
                this.rawRuns60 += repeatLen;
                this.rawDots60 += rawCost - runs6Cost;
                this.emitRunLine6((byte) 60, runs6, runs6Len);
            } else if (bytesRleCost < rawCost) {
                this.rawRuns += repeatLen;
                this.rawDots45 += rawCost - bytesRleCost;
                this.emitRawData((byte) 41, bytesRle, bytesRleLen);
            } else {
                // No encoding beats raw: packet 43 carries the start offset, the span length and
                // only the bytes from start up to the trimmed end.
                this.sumPrints += repeatLen;
                byte[] packetBytes = new byte[dataLen + 6];
                packetBytes[0] = Packet.startMarker;
                packetBytes[1] = 43;
                // Each writeLength returns the offset after the field it wrote, so the two fields
                // are chained.
                int at = Packet.writeLength(packetBytes, Packet.writeLength(packetBytes, 2, start), dataLen);
                HexDispatcher.copyRange(packetBytes, at, data, start, this.lastLineLength);
                Packet packet = Packet.ofPrefix(packetBytes, at + dataLen);
                this.emit(packet);
            }

            // The first copy has been sent; the rest go as one repeat command.
            --repeatLen;
            this.emitRepeat(repeatLen);
        } else {
            // Without compression each model uses its own raw form, and all copies count as
            // uncompressed prints.
            this.sumPrints += repeatLen;
            if (this.printerModel != 16) {
                if (this.printerModel != 303) {
                    byte[] header = new byte[4];
                    // Command 33 carries a copy count minus one together with the start offset.
                    // Above 16383 copies the first packet covers 16384 lines and emitRepeat sends
                    // the rest: 20000 copies become 16384 plus a repeat of 3616.
                    if (repeatLen > 16383) {
                        int headerLen = Packet.writeLengthField(header, Packet.writeLengthField(header, 0, (short) 16383), (short) start);
                        this.emit(new Packet((byte) 33, header, 0, headerLen, data, start, this.lastLineLength));
                        repeatLen -= 16384;
                        this.emitRepeat(repeatLen);
                    } else if (repeatLen > 0) {
                        // Up to 16383 copies fit the single packet, whose field holds the count
                        // minus one.
                        --repeatLen;
                        int headerLen = Packet.writeLengthField(header, Packet.writeLengthField(header, 0, (short) repeatLen), (short) start);
                        this.emit(new Packet((byte) 33, header, 0, headerLen, data, start, this.lastLineLength));
                    }
                } else {
                    // Model 303 gets the whole trimmed line from byte 0 behind an 8-byte header
                    // with the line length stored low byte first at offsets 4 and 5.
                    int lineLen = this.lastLineLength;
                    int packetLen = lineLen + 8;
                    byte[] packetBytes = new byte[packetLen];
                    packetBytes[0] = 29;
                    packetBytes[1] = 118;
                    packetBytes[2] = 48;
                    packetBytes[3] = 0;
                    packetBytes[4] = (byte) lineLen;
                    packetBytes[5] = NumberValue.highByte(lineLen);
                    packetBytes[6] = 1;
                    packetBytes[7] = 0;
                    HexDispatcher.copyRange(packetBytes, 8, data, 0, this.lastLineLength);

                    // emitRepeat sends nothing for model 303, so every copy is sent in full.
                    for (int i = 0; i < repeatLen; ++i) {
                        this.emitBytes(packetBytes, packetLen);
                    }
                }
            } else {
                // Model 16 uses the same packet 43 as the raw compressed fallback, followed by a
                // repeat command.
                byte[] packetBytes = new byte[dataLen + 6];
                packetBytes[0] = Packet.startMarker;
                packetBytes[1] = 43;
                int at = Packet.writeLength(packetBytes, Packet.writeLength(packetBytes, 2, start), dataLen);
                HexDispatcher.copyRange(packetBytes, at, data, start, this.lastLineLength);
                Packet packet = Packet.ofPrefix(packetBytes, at + dataLen);
                this.emit(packet);
                --repeatLen;
                this.emitRepeat(repeatLen);
            }
        }

        // The line just sent, not the next line, is what the next XOR encoding compares against.
        this.prevLine = this.lastLine;
        this.prevLineLength = this.lastLineLength;
    }

    /**
     * Sends 5-bit run codes as a packet whose length field holds the number of codes; the byte
     * count of the payload follows from it. Nothing is sent for zero codes.
     */
    private void emitRunLine5(byte cmd, byte[] data, int runCount) {
        if (runCount > 0) {
            // 20 codes fill 100 bits, which rounds up to 13 bytes.
            int bytes = (runCount * 5 + 7) / 8;
            byte[] packet = new byte[bytes + 4 + 4];
            packet[0] = Packet.startMarker;
            packet[1] = cmd;
            int at = Packet.writeLength(packet, 2, runCount);
            HexDispatcher.copyRange(packet, at, data, 0, bytes);
            this.emit(Packet.ofPrefix(packet, at + bytes));
        }
    }

    /**
     * Emits packets 46 that repeat the last line total more times; each length field holds a line
     * count minus one. Model 303 gets nothing, and zero or negative totals return early.
     */
    private void emitRepeat(int total) {
        if (total <= 0) {
            return;
        }

        this.sumRepeats += total;
        byte[] packet = new byte[]{Packet.startMarker, 46, 0, 0};
        int chunk;
        // Model 16 takes at most 192 lines per packet, written as 191; other models take up to
        // 16384, written as 16383.
        switch (this.printerModel) {
            case 16:
                chunk = 191;
                break;
            case 303:
                return;
            default:
                chunk = 16383;
                break;
        }

        // Example for model 16 and 400 lines: two packets of 191 cover 384 lines, and the
        // remaining 16 go out as 15.
        for (; total > chunk; total -= chunk + 1) {
            Packet.writeLengthField(packet, 2, (short) chunk);
            this.emit(Packet.of(packet));
        }

        if (total > 0) {
            // The last packet is cut to the bytes its length field actually used.
            this.emit(Packet.ofPrefix(packet, Packet.writeLengthField(packet, 2, (short)(total - 1))));
        }
    }

    // packs run codes as consecutive 6-bit fields; at counts the codes written
    private boolean writeRunCode6(byte[] output, NumberValue at, boolean bit, int count) {
        if (count <= 0) {
            return true;
        }

        // Every earlier code took 6 bits, so this is the byte where the next code starts.
        int pos = at.value * 6 / 8;
        int codeIndex = 31;

        // Greedy split over rleCodes6Bit: 500 takes 384 (index 31), then 96 (index 26) after
        // stepping down, and the remaining 20 jumps to index 19, three codes in all.
        while (count > 0) {
            short runLength = rleCodes6Bit[codeIndex];
            if (count >= runLength) {
                count -= runLength;
                int code = (bit ? 32 : 0) | codeIndex;
                if (++at.value * 6 > this.bytesPerLine << 3) {
                    return false;
                }

                // Four 6-bit codes fill three bytes; at.value & 3 tells where in that group the
                // counted code lies.
                switch (at.value & 3) {
                    case 0:
                        output[pos] = (byte)(code | output[pos]);
                        ++pos;
                        break;
                    case 1:
                        output[pos] |= code << 2;
                        break;
                    case 2:
                        output[pos] |= code >>> 4;
                        output[pos + 1] |= (code & 15) << 4;
                        ++pos;
                        break;
                    case 3:
                        output[pos] |= code >>> 2;
                        output[pos + 1] |= (code & 3) << 6;
                        ++pos;
                        break;
                }
            } else if (count <= 20) {
                codeIndex = count - 1;
            } else {
                --codeIndex;
            }
        }

        return true;
    }

    /**
     * Like encodeRuns5Bit but with 6-bit codes: runs of clear bits as false and set bits as true,
     * returning the code count or 0 on empty input or overflow.
     */
    private int encodeRuns6Bit(byte[] input, int length, byte[] buffer) {
        if (length <= 0) {
            return 0;
        } else {
            NumberValue at = new NumberValue();
            int index = 0;
            int run = 0;
            int value = 0;
            int mask = 128;

            while (true) {
                while (true) {
                    if (((input[index] & mask) != 0)) {
                        if (run != 0) {
                            ++value;
                        } else {
                            if (!this.writeRunCode6(buffer, at, false, value)) {
                                return 0;
                            }

                            run = 1;
                            value = 1;
                        }
                    } else if (run != 0) {
                        if (!this.writeRunCode6(buffer, at, true, value)) {
                            return 0;
                        }

                        value = 1;
                        run = 0;
                    } else {
                        ++value;
                    }

                    if (mask == 1) {
                        ++index;
                        mask = 128;
                        if (index < length) {
                            break;
                        }

                        if (run != 0 && !this.writeRunCode6(buffer, at, true, value)) {
                            return 0;
                        }

                        return at.value;
                    }

                    mask >>>= 1;
                }
            }
        }
    }

    /**
     * Sends 6-bit run codes with the code count in the length field and (count * 6 + 7) / 8
     * payload bytes; 20 codes take 15 bytes.
     */
    private void emitRunLine6(byte cmd, byte[] data, int runCount) {
        if (runCount > 0) {
            int bytes = (runCount * 6 + 7) / 8;
            byte[] packet = new byte[bytes + 4 + 4];
            packet[0] = Packet.startMarker;
            packet[1] = cmd;
            int at = Packet.writeLength(packet, 2, runCount);
            HexDispatcher.copyRange(packet, at, data, 0, bytes);
            this.emit(Packet.ofPrefix(packet, at + bytes));
        }
    }

    /**
     * Returns null both before any printBitmap call and when the chain holds nothing, so callers
     * only need one check.
     */
    public final PacketBuffer.PacketChain getBuffer() {
        return this.buffer != null && !this.buffer.isEmpty() ? this.buffer : null;
    }

    /**
     * Builds the whole job for bmp: resets the buffer, emits the model's preamble, reads every
     * option, resets state and statistics, renders the image, sends the remaining blank lines and
     * bottom margin, and closes the job. It returns false only when rendering fails or the state
     * machine ends in an unexpected state; the packets already emitted stay in the buffer.
     */
    public final boolean printBitmap(Bitmap bmp, Bundle options) {
        int value;
        // A missing Bundle behaves like one without keys, so every option takes its default.
        if (options == null) {
            options = new Bundle();
        }

        this.log.info("Start BitmapPackage");
        if (this.log.isDebugEnabled()) {
            this.log.debug(options.toString());
            this.log.debug("PrinterDPI   : " + this.dpi);
            this.log.debug("PrinterWidth : " + this.printWidth);
        }

        // Each call starts a new chain, so packets from an earlier job are dropped from this
        // packager.
        this.buffer = new PacketBuffer.PacketChain();
        switch (this.printerModel) {
            case 16:
                break;
            case 303:
                this.emitBytes(new byte[0], 11);
                break;
            default:
                this.emitShortCommand((byte) 32, (short) 0, false);
                // The head packet's length so far, taken before emitting command 37, is where that
                // command will begin inside the head's data.
                this.startOffset = this.buffer.getHead().getLength();
                byte[] area = new byte[4];
                // Placeholder values of 16384; the end of printBitmap writes the dot statistics
                // plus 16384, keeping the values in the same range so the encoded packet can
                // overwrite this one in place.
                Packet.writeLengthField(area, 0, (short) 16384);
                Packet.writeLengthField(area, 2, (short) 16384);
                this.emit(new Packet((byte) 37, area));
        }

        this.antiColor = options.getBoolean("ANTI_COLOR", false);
        this.rotated = options.getBoolean("", false);
        // Margins in 0.01 mm win over pixel values: 500 at 203 dpi gives round(5 * 7.992) = 40
        // dots. With neither key set the value is -1 and becomes 0.
        value = options.getInt("LEFT_MARGIN_01MM", -1);
        if (value < 0) {
            value = options.getInt("LEFT_MARGIN_PX", -1);
        } else {
            value = Math.round((float)value / 100.0F * ((float)this.dpi / 25.4F));
        }

        this.leftMargin = Math.max(0, value);
        value = options.getInt("RIGHT_MARGIN_01MM", -1);
        if (value < 0) {
            value = options.getInt("RIGHT_MARGIN_PX", -1);
        } else {
            value = Math.round((float)value / 100.0F * ((float)this.dpi / 25.4F));
        }

        this.rightMargin = Math.max(0, value);
        value = options.getInt("TOP_MARGIN_01MM", -1);
        if (value < 0) {
            value = options.getInt("TOP_MARGIN_PX", -1);
        } else {
            value = Math.round((float)value / 100.0F * ((float)this.dpi / 25.4F));
        }

        this.topMargin = Math.max(0, value);
        value = options.getInt("BOTTOM_MARGIN_01MM", -1);
        if (value < 0) {
            value = options.getInt("BOTTOM_MARGIN_PX", -1);
        } else {
            value = Math.round((float)value / 100.0F * ((float)this.dpi / 25.4F));
        }

        this.bottomMargin = Math.max(0, value);
        value = options.getInt("PRINT_DENSITY", -1);
        // Density and speed are sent only when below the printer's number of levels; model 303
        // receives the value plus one.
        if (value >= 0 && value < 255 && this.printerCaps.darknessCount > value) {
            this.emitByteCommand((byte) 67, (byte)(this.printerInfo.productVariant == 303 ? value + 1 : value));
        }

        value = options.getInt("PRINT_SPEED", -1);
        if (value >= 0 && value < 255 && this.printerCaps.speedCount > value) {
            this.emitByteCommand((byte) 68, (byte)(this.printerInfo.productVariant == 303 ? value + 1 : value));
        }

        short variant;
        // The gap type is sent to every model except 303; a gap length follows only for a nonzero
        // type on the other models.
        value = options.getInt("GAP_TYPE", -1);
        if (value >= 0 && value < 255) {
            if (this.printerInfo.productVariant != 303) {
                this.emitByteCommand((byte) 66, (byte) value);
            }

            variant = this.printerInfo.productVariant;
            if (value != 0 && variant != 16 && variant != 303) {
                value = options.getInt("GAP_LENGTH_01MM", -1);
                if (value < 0) {
                    value = options.getInt("GAP_LENGTH_PX", -1);
                    if (value >= 0) {
                        // Pixel gap lengths are converted to 0.01 mm, for example 24 px at 203 dpi
                        // gives 60960 / 203 = 300.
                        value = value * 2540 / this.dpi;
                    }
                }

                if (value >= 0) {
                    // Lengths above 16383 use a three-byte form with the top bits set, clamped at
                    // 4194303, the largest value 22 bits can hold.
                    if (value > 16383) {
                        int clamped = Math.min(value, 4194303);
                        this.emit(new Packet((byte) 69, new byte[]{(byte) (clamped >>> 16 | 0xC0), (byte) (clamped >>> 8), (byte) clamped}));
                    } else {
                        this.emitShortCommand((byte) 69, (short)value, true);
                    }
                }
            }
        }

        variant = this.printerInfo.productVariant;
        if (variant != 16 && variant != 303) {
            value = options.getInt("MOTOR_MODE", -1);
            if (value >= 0 && value < 255) {
                this.emitByteCommand((byte) 71, (byte) value);
            }
        }

        // Without an explicit alignment the printer's own flag bits 512 and 1024 apply.
        this.alignment = options.getInt("PRINT_ALIGNMENT", this.compressionFlags & 1536);
        value = options.getInt("PRINT_DIRECTION", -1);
        if (value >= 0) {
            this.direction = BitmapUtils.Rotation.fromDegrees(value);
        } else {
            this.direction = BitmapUtils.Rotation.Normal;
        }

        this.log.debug("Direction    : " + this.direction.toString());
        // Integer.MIN_VALUE marks a missing key because offsets may be negative; the pixel key
        // then defaults to 0.
        value = options.getInt("HORIZONTAL_OFFSET_01MM", Integer.MIN_VALUE);
        if (value == Integer.MIN_VALUE) {
            value = options.getInt("HORIZONTAL_OFFSET_PX", 0);
        } else {
            value = Math.round((float)value / 100.0F * ((float)this.dpi / 25.4F));
        }

        this.horizontalOffset = value;
        this.log.debug("HorOffset    : " + this.horizontalOffset);
        value = options.getInt("VERTICAL_OFFSET_01MM", Integer.MIN_VALUE);
        if (value == Integer.MIN_VALUE) {
            value = options.getInt("VERTICAL_OFFSET_PX", 0);
        } else {
            value = Math.round((float)value / 100.0F * ((float)this.dpi / 25.4F));
        }

        this.verticalOffset = value;
        this.log.debug("VerOffset    : " + this.verticalOffset);
        value = options.getInt("IMAGE_THRESHOLD", -1);
        // Threshold values outside 1 to 254 fall back to 192.
        if (value > 0 && value < 255) {
            this.threshold = value;
        } else {
            this.threshold = 192;
        }

        this.log.debug("Threshold    : " + this.threshold);
        // A positive vertical offset is just extra top margin; only a negative one is left for
        // renderBitmap, which then drops top rows.
        if (this.verticalOffset > 0) {
            value = this.topMargin;
            value += this.verticalOffset;
            this.topMargin = value;
            this.verticalOffset = 0;
        }

        // Starting in the blank state with the top margin as its count lets leading blank image
        // rows merge with the margin into one feed.
        this.printState = 2;
        this.repeatCount = 0 + this.topMargin;
        this.prevLine = null;
        this.lastLine = null;
        this.prevLineLength = 0;
        this.lastLineLength = 0;
        // About 3 mm worth of lines: 203 dpi gives 203 * 3 / 25.4 + 0.5 = 24.48, so 24 slots.
        this.dotWindow = new int[(int)((double)((float)this.dpi * 3.0F) / 25.4 + 0.5)];
        this.windowSum = 0;
        this.windowIndex = 0;
        this.maxSfDots = 0;
        this.maxLeDots = 0;
        this.minSfDots = 0;
        this.totalDots = 0;
        this.sumLines = 0;
        this.sumPrints = 0;
        this.rawRuns = 0;
        this.rleRuns = 0;
        this.repeatRuns45 = 0;
        this.rawRuns60 = 0;
        this.repeatRuns61 = 0;
        this.sumRepeats = 0;
        this.rawDots45 = 0;
        this.rleDots = 0;
        this.repeatDots45 = 0;
        this.rawDots60 = 0;
        this.repeatDots61 = 0;
        // Nothing more is sent when rendering fails, and the job is not closed.
        if (!this.renderBitmap(bmp)) {
            return false;
        } else {
            // The final blank run and the bottom margin go out as one feed; a pending data line is
            // flushed first and the bottom margin follows it.
            switch (this.printState) {
                case 2:
                    value = this.repeatCount;
                    value += this.bottomMargin;
                    break;
                case 3:
                    this.flushLine();
                    value = this.bottomMargin;
                    break;
                default:
                    return false;
            }

            this.emitBlankLines(value);
            this.printState = 1;
            switch (this.printerModel) {
                case 16:
                    this.emitBytes(new byte[0], 1);
                    break;
                case 303:
                    this.emitBytes(new byte[0], 4);
                    break;
                default:
                    // The dot statistics are known only now, so the encoded command 37 is copied
                    // over the placeholder recorded at startOffset before the final command 40 is
                    // added.
                    byte[] area = new byte[4];
                    Packet.writeLengthField(area, 0, (short)(this.maxSfDots + 16384));
                    Packet.writeLengthField(area, 2, (short)(this.maxLeDots + 16384));
                    byte[] encoded = new Packet((byte) 37, area).encode();
                    HexDispatcher.copyInto(this.buffer.getHead().data, this.startOffset, encoded);
                    this.emit(new Packet((byte) 40));
            }

            // Every line counted: blank lines plus all lines sent by any encoding, repeats
            // included.
            int imageLines = this.sumLines + (this.sumPrints + this.rawRuns + this.rleRuns + this.repeatRuns45 + this.rawRuns60 + this.repeatRuns61);
            if (this.log.isDebugEnabled()) {
                if (this.antiColor) {
                    this.log.debug("Anti  Color  : YES");
                }

                this.log.debug("Line  Bytes  : " + this.bytesPerLine);
                this.log.debug("Image Lines  : " + imageLines);
                this.log.debug("Buffer Count : " + this.buffer.count());
                this.log.debug(" MaxSfDots   : " + this.maxSfDots);
                this.log.debug(" MaxLEDots   : " + this.maxLeDots);
                this.log.debug(" MinSfDots   : " + this.minSfDots);
                this.log.debug(" TotalDots   : " + this.totalDots);
                this.log.debug(" =============");
                this.log.debug(" SumLines    : " + this.sumLines);
                this.log.debug(" SumPrints   : " + this.sumPrints);
                if (this.extendedStats) {
                    this.log.debug("" + this.rawRuns);
                    this.log.debug("" + this.rleRuns);
                    this.log.debug("" + this.repeatRuns45);
                    this.log.debug("" + this.rawRuns60);
                    this.log.debug("" + this.repeatRuns61);
                    this.log.debug(" SumRepeats  : " + this.sumRepeats);
                    this.log.debug(" =============");
                    this.log.debug("" + this.rawDots45);
                    this.log.debug("" + this.rleDots);
                    this.log.debug("" + this.repeatDots45);
                    this.log.debug("" + this.rawDots60);
                    this.log.debug("" + this.repeatDots61);
                }
            }

            this.log.info(" Total Bytes : " + this.buffer.totalSize());
            // The ratio compares the bytes actually buffered with sending every line uncompressed
            // at bytesPerLine bytes.
            int imageBytes = this.bytesPerLine * imageLines;
            this.log.info(" Image Bytes : " + imageBytes);
            this.log.info(String.format("    Percent  : %.2f%%", Double.valueOf(this.buffer.totalSize() * 100.0 / imageBytes)));
            this.log.info("End   BitmapPackage");
            return true;
        }
    }

    @Override
    public final String toString() {
        // Summarizes the packet count and byte size of the last job, or reports an empty package.
        if (this.buffer != null && !this.buffer.isEmpty()) {
            return "Bitmap Buffer Count : " + this.buffer.count() + ", Total Bytes : " + this.buffer.totalSize();
        } else {
            return "Empty Bitmap Package";
        }
    }

    /**
     * Named values matching the literals 1, 2 and 3 that the printState field uses for idle, blank
     * counting and a pending data line.
     */
    public static final class PrintState {
        public static final int IDLE = 1;
        public static final int BLANK = 2;
        public static final int DATA = 3;
        private static final int[] VALUES = {1, 2, 3};

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }
}
