/*
 * Frames printer commands as type-tagged byte packets and parses them back. A framed packet is a
 * marker byte, the type, a one- or two-byte length, the data and a one-byte checksum. Type 0 means
 * the data is already raw bytes, which are sent without framing. encode, getEncodedSize,
 * writeLengthField and the variable-length short constructor share one length rule: values from
 * 0xC0 up take two bytes, and the first byte carries the 0xC0 flag. The markers and skipCrc are
 * static, so changing them affects every packet encoded or parsed afterwards, and Reader walks one
 * packet's data with its own cursor.
 */
package app.printer;

import app.util.HexDispatcher;
import app.util.NumberValue;
import app.util.TextUtil;

import java.io.InvalidObjectException;
import java.util.Arrays;

/**
 * Packet
 *
 */
public final class Packet
{
    /** type */
    public final byte type;
    /** value */
    public final byte[] data;

    /** emptyData */
    private static byte[] emptyData = new byte[0];

    /** startMarker */
    public static byte startMarker = (byte) 0x1F;
    /** endMarker */
    public static byte endMarker = (byte) 0x1F;
    /** setAlternateMarkers */
    public static void setAlternateMarkers() { startMarker = (byte) 0xAA; endMarker = (byte) 0xBB; }
    /** resetMarkers */
    public static void resetMarkers()        { startMarker = (byte) 0x1F; endMarker = (byte) 0x1F; }
    /** hasDefaultMarkers */
    public static boolean hasDefaultMarkers(){ return startMarker == 0x1F; }
    /** skipCrc */
    public static boolean skipCrc = false;

//****************************************************************

    /**
     * constructor
     * @param type byte
     */
    public Packet(byte type) { this.type = type; this.data = emptyData; }
    /**
     * constructor
     * @param type byte
     * @param value byte
     */
    public Packet(byte type, byte value) { this.type = type; this.data = new byte[]{value}; }
    /**
     * constructor
     * @param type byte
     * @param v1 byte
     * @param v2 byte
     */
    public Packet(byte type, byte v1, byte v2) { this.type = type; this.data = new byte[]{v1, v2}; }
    /**
     * constructor
     * @param type byte
     * @param v1 byte
     * @param v2 byte
     * @param v3 byte
     */
    public Packet(byte type, byte v1, byte v2, byte v3) { this.type = type; this.data = new byte[]{v1, v2, v3}; }

    //初始化短整型Packet。
    public Packet(byte type, short value) {
        // Uses the fixed two-byte big-endian form, the same as passing variableLength false.
        this(type, value, false);
    }

    /**
     * constructor
     * @param type byte
     * @param value short
     * @param variableLength boolean
     */
    public Packet(byte type, short value, boolean variableLength) {
        this.type = type;
        if (variableLength) {
            // In the variable form a value below 0xC0 fits in one byte; otherwise it takes two
            // bytes, with the high byte ORed with 0xC0 as a flag. Example: 300 (0x012C) gives C1
            // 2C, while 100 gives the single byte 64.
            if (value >= 0xC0) {
                data = new byte[2];
                data[0] = (byte) ((value >>> 8) | 0xC0);
                data[1] = (byte) (value);
            } else {
                data = new byte[1];
                data[0] = (byte) (value);
            }
        } else {
            // The fixed form is always two bytes, high byte first, with no flag bits.
            data = new byte[2];
            data[0] = (byte) (value >>> 8);
            data[1] = (byte) (value);
        }
    }

    //初始化普通Packet（含数据Packet）。
    /**
     * constructor
     * @param type byte
     * @param data byte[]
     */
    public Packet(byte type, byte[] data) {
        this.type = type;
        // A null array is replaced by the shared empty array, so data is never null and callers
        // reading data.length need no null test.
        this.data = (data == null ? emptyData : data);
    }


    //构造PrefixPackage的扩展类型。
    /**
     * constructor
     * @param type byte
     * @param prefix byte[]
     * @param prefixOffset int
     * @param prefixLength int
     * @param content byte[]
     * @param contentOffset int
     * @param contentLength int
     */
    public Packet(byte type,
                  byte[] prefix, int prefixOffset, int prefixLength,
                  byte[] content, int contentOffset, int contentLength)
    {
        // The type is always 0x21, whatever type argument is passed.
        this.type = 0x21;
        // The content part is sized as contentLength minus contentOffset, so contentLength acts as
        // an end index, matching the start and end positions passed to copyRange below.
        data = new byte[(contentLength - contentOffset) + prefixLength];

        HexDispatcher.copyRange(data, 0, prefix, prefixOffset, prefixOffset + prefixLength);
        HexDispatcher.copyRange(data, prefixLength, content, contentOffset, contentLength);
    }

    /**
     * writeLength
     * @param buffer byte[]
     * @param index int
     * @param value int
     * @return int
     */
    public static int writeLength(byte[] buffer, int index, int value) {
        // The int is cut to a short before encoding, so only its low 16 bits are used.
        return writeLengthField(buffer, index, (short) value);
    }
    /**
     * writeLengthField
     * @param buffer byte[]
     * @param index int
     * @param value short
     * @return int
     */
    public static int writeLengthField(byte[] buffer, int index, short value) {
        // Values from 0xC0 up take two bytes with the 0xC0 flag, and smaller ones take one byte.
        // Example: 200 (0xC8) writes C0 C8 and returns index+2, while 50 writes 32 and returns
        // index+1.
        if (value >= 0xC0) {
            buffer[index++] = (byte) ((value >>> 8) | 0xC0);
            buffer[index++] = (byte) (value);
        } else {
            buffer[index++] = (byte) (value);
        }
        // The returned index is where the next field should be written.
        return index;
    }

    /**
     * of
     * @param data byte[]
     * @return Packet
     */
    public static Packet of(byte... data)
    {
        // Type 0 marks raw bytes, so encode returns them as they are, with no marker, length or
        // checksum.
        return new Packet((byte)0, data);
    }

    /**
     * ofPrefix
     * @param data byte[]
     * @param prefixLen int
     * @return Packet
     */
    public static Packet ofPrefix(byte[] data, int prefixLen)
    {
        // A copy of the first prefixLen bytes is made only when the lengths differ; otherwise the
        // caller's array is used directly.
        if (prefixLen != data.length)
        {
            byte[] buffer = new byte[prefixLen];
            HexDispatcher.copyRange(buffer, 0, data, 0, prefixLen);
            data = buffer;
        }

        return Packet.of(data);
    }

    /**
     * parse
     * @param buffer byte[]
     * @param offset int
     * @param count int
     * @return Packet
     * @throws InvalidObjectException InvalidObjectException
     */
    public static Packet parse(byte[] buffer, int offset, int count) throws InvalidObjectException {
        // The frame must begin with endMarker. With the default markers this is the same 0x1F byte
        // that encode writes first.
        if (buffer[offset] != endMarker) {
            throw new InvalidObjectException("Package should start with 0x" + NumberValue.formatByte(Packet.endMarker));
        }

        int dataEnd;
        byte type;
        byte[] data;

        // A null result means the frame is still incomplete and the caller should supply more
        // bytes. Four is the smallest frame: marker, type, one length byte and checksum.
        if (count < 4)
            return null;

        // A length byte of 0xC0 or more starts the two-byte length form, so the header grows to
        // four bytes and the frame needs at least five.
        if ((buffer[offset + 2] & 0xFF) >= 0xC0) {
            if (count < 5)
                return null;
            // The flag bits are cleared from the high byte. Example: length bytes C1 2C give
            // 0x012C, which is 300 data bytes, so the checksum sits at offset+304.
            int length = NumberValue.toUnsignedShort(buffer[offset + 3], (byte) (buffer[offset + 2] & ~0xC0));
            if (count < 5 + length)
                return null;
            dataEnd = offset + 4 + length;
            // The sum covers type, length, data and the checksum byte. A correct checksum makes
            // that total's low byte 0xFF, so checksum returns 0. A checksum byte of 0x88 bypasses
            // the check, matching what encode writes when skipCrc is set.
            if (buffer[dataEnd] != (byte) 0x88 && checksum(buffer, offset + 1, dataEnd + 1) != 0) {
                throw new InvalidObjectException("Package CRC error!");
            } else if (length > 0) {
                type = buffer[offset + 1];
                data = Arrays.copyOfRange(buffer, offset + 4, dataEnd);
            } else {
                type = buffer[offset + 1];
                data = null;
            }
        } else {
            // Short form example: 1F 43 01 05 B6 has length 1 and needs count 5, and its checksum
            // B6 is at offset+4.
            int length = buffer[offset + 2] & 0xFF;
            if (count < 4 + length)
                return null;
            dataEnd = offset + 3 + length;
            if (buffer[dataEnd] != (byte) 0x88 && checksum(buffer, offset + 1, dataEnd + 1) != 0) {
                throw new InvalidObjectException("Package CRC error!");
            }
            if (length > 0) {
                type = buffer[offset + 1];
                data = Arrays.copyOfRange(buffer, offset + 3, dataEnd);
            } else {
                type = buffer[offset + 1];
                data = null;
            }
        }

        // Null data from an empty frame becomes the shared empty array in this constructor.
        return new Packet(type, data);
    }

    /**
     * checksum
     * @param buffer byte[]
     * @param ofs int
     * @param count int
     * @return byte
     */
    private static byte checksum(byte[] buffer, int ofs, int count)
    {
        // count is an end index, not a length. Bytes from ofs up to count-1 are summed as unsigned
        // values, and the sum is inverted, keeping its low 8 bits. Example: 43 01 05 sum to 0x49,
        // giving 0xB6.
        int sum = 0;
        while (ofs < count) {
            sum += (buffer[ofs++] & 0xFF);
        }
        return (byte)(~sum);
    }


    /**
     * 计算写入的大小。
     * @return int
     */
    public final int getEncodedSize() {
        int size = data.length;
        // Raw packets add nothing. Framed ones add the marker, type and checksum plus one or two
        // length bytes. Example: 1 data byte gives 5, and 200 bytes give 205.
        if (this.type == 0) {
            return size;
        } else if (size >= 0xC0) {
            return size + 5;
        } else {
            return size + 4;
        }
    }

    /**
     * encode
     * @return byte[]
     */
    public final byte[] encode() {
        // The stored array itself is returned, not a copy.
        if (type == 0) {
            //*没有类型，即源头提供了数据*//
            return data;
        }

        byte[] buffer = new byte[getEncodedSize()];

        //* HEADER *//
        buffer[0] = startMarker;
        buffer[1] = type;

        int size = data.length;
        // This length form must match getEncodedSize, which sized the buffer. The checksum covers
        // type, length and data, from index 1 up to but not including its own slot.
        if (size >= 0xC0) {
            //* LENGTH2(3) *//
            buffer[2] = (byte) ((size >>> 8) | 0xC0);
            buffer[3] = (byte) size;
            //* DATA(4) *//
            HexDispatcher.copyRange(buffer, 4, data, 0, size);

            //* CRC *//
            if (skipCrc) {
                // 0x88 in the checksum slot tells parse to skip verification.
                buffer[size + 4] = (byte) 0x88;
            } else {
                // Example: with 200 data bytes the length bytes are C0 C8 and the checksum lands
                // at index 204.
                buffer[size + 4] = checksum(buffer, 1, size + 4);
            }
        } else {
            //* LENGTH *//
            buffer[2] = (byte) size;
            //* DATA(3) *//
            HexDispatcher.copyRange(buffer, 3, data, 0, size);

            //* CRC *//
            if (skipCrc) {
                buffer[size + 3] = (byte) 0x88;
            } else {
                buffer[size + 3] = checksum(buffer, 1, size + 3);
            }
        }
        return buffer;
    }

    @Override
    public final String toString() {
        // Shows the encoded form, so raw packets print only their data and framed ones print the
        // whole frame.
        return HexDispatcher.toHexString(encode(), HexDispatcher.HexStyle.C_ARRAY);
    }

//***********************************************************************
//               Methods for data reading
//***********************************************************************
    /**
     * PacketReader
     */
    public final class Reader
    {
        /** packet */
        private Packet packet	= Packet.this;
        /** cursor */
        private int cursor		= 0;

        /**
         * 获取剩余字节数
         * Return the number of remaining bytes.
         *
         * @return int
         */
        public final int remaining() {
            // This is zero once all data is consumed; reads after that return 0, an empty string,
            // null or an empty array instead of throwing.
            return this.packet.data.length - this.cursor;
        }

        /**
         * readString
         * @param charset charset
         * @return string
         */
        public final String readString(String charset) {
            int remaining = this.remaining();
            if (remaining <= 0)
                return "";

            // The mutable NumberValue carries the start position into the call, and the cursor is
            // then taken from its value, so reading a string moves the cursor along.
            NumberValue index = new NumberValue(cursor);

            String result = TextUtil.readCString(this.packet.data, index, packet.data.length, charset);
            this.cursor = index.value;

            return result != null ? result : "";
        }

        /**
         * readBytes
         * @param length int
         * @return byte[]
         */
        public final byte[] readBytes(int length) {
            // A request longer than what remains returns null without moving the cursor; a length
            // of zero returns an empty array.
            if (length > this.remaining())
                return null;

            byte[] result = new byte[length];
            for (int i = 0; i < length; ++i)
                result[i] = this.packet.data[this.cursor + i];

            this.cursor += length;
            return result;
        }

        /**
         * readByte
         * @return byte
         */
        public final byte readByte() {
            byte result = 0;
            // At the end of data 0 is returned and the cursor stays put, so a real 0 byte and
            // running out look alike unless remaining is checked.
            if (this.cursor < this.packet.data.length)
                result = this.packet.data[this.cursor++];
            return result;
        }

        //读取短整型数据（有符号）。
        /**
         * readShort
         * @return short
         */
        public final short readShort() {
            short result = 0;
            // Two bytes are read high byte first, the order the fixed short constructor writes.
            // With only one byte left, that byte is returned alone as 0 to 255; with none, the
            // result is 0.
            if ((this.cursor + (2)) <= this.packet.data.length) {
                result = (short) NumberValue.toUnsignedShort(this.packet.data[this.cursor + 1], this.packet.data[this.cursor + 0]);
                this.cursor += 2;
            }
            else if (this.cursor < this.packet.data.length) {
                result = (short) (this.packet.data[this.cursor] & 0xFF);
                this.cursor++;
            }
            return result;
        }

        //读取可变长度的整型数据（有符号）。
        /**
         * readVarShort
         * @return short
         */
        public final short readWord() {

            short result = 0;
            // Reads the variable-length form. A first byte below 0xC0 is the whole value;
            // otherwise it and the next byte make the value with the flag cleared, so C1 2C reads
            // as 300 and advances by 2. If only one byte remains, it is taken alone even when it
            // is 0xC0 or more.
            if (this.cursor < this.packet.data.length) {
                result = (short) (this.packet.data[this.cursor] & 0xFF);
                if (result <0xC0 || (this.cursor + (2)) > this.packet.data.length){
                    this.cursor++;
                }else {
                    result = (short) NumberValue.toUnsignedShort(this.packet.data[this.cursor + 1], (byte)(result & ~0xC0));
                    this.cursor += 2;
                }
            }

            return result;
        }

        /**
         * readInt
         * @return int
         */
        public final int readInt() {
            int result = 0;
            // With fewer than four bytes left, 0 is returned and the cursor is unchanged.
            if ((this.cursor + (4)) > this.packet.data.length)
                return result;

            // Big-endian: 00 00 01 2C reads as 300.
            result = (this.packet.data[this.cursor + 3] & 0xFF)
                    | ((this.packet.data[this.cursor + 2] & 0xFF) << 8)
                    | ((this.packet.data[this.cursor + 1] & 0xFF) << 16)
                    | ((this.packet.data[this.cursor] & 0xFF) << 24);
            this.cursor += 4;
            return result;
        }

        /**
         * readRestString
         * @return string
         */
        public final String readString() {
            // Passes a null charset on to readString(String).
            return this.readString(null);
        }

        /**
         * readRemainingBytes
         * @return byte[]
         */
        public final byte[] readRemaining() {
            // Consumes everything left, giving an empty array when nothing remains.
            return this.readBytes(this.remaining());
        }

        /**
         * readRemainingInts
         * @return int[]
         */
        public final int[] readValue() {
            int length = this.remaining();
            if (length > this.remaining())
                return null;

            // Each remaining byte becomes an unsigned int, so 0xFF gives 255, and the cursor then
            // moves to the end.
            int[] ints = new int[length];
            for (int i = 0; i < length; ++i)
                ints[i] = this.packet.data[this.cursor + i] & 0xFF;
            this.cursor += length;

            return ints;
        }

//******************************************************************

    }
}
