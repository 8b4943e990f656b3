/*
 * Collects encoded packets and raw bytes into fixed-size byte arrays, and chains such arrays when
 * one is not enough. A PacketBuffer never grows: length counts the bytes used in data, and each
 * write returns false and writes nothing if the bytes would not fit. PacketChain keeps a singly
 * linked list of Segment buffers from head to tail. It appends each chunk whole to the tail and
 * opens a new segment when the tail lacks room, so a chunk is never split across segments. Reading
 * the chain means walking getHead and getNext and taking each segment's data up to getLength.
 */
package app.printer;

import app.util.HexDispatcher;

/**
 * PacketBuffer
 *
 */
public class PacketBuffer
{
    /** length */
    protected int length = 0;
    /** buffer */
    public final byte[] data;

    /**
     * constructor
     * @param size int
     */
    private PacketBuffer(int size)
    {
        this.data = new byte[size];
    }

    /**
     * constructor
     * @param data byte[]
     * @param size int
     */
    public PacketBuffer(byte[] data, int size)
    {
        // Capacity is at least DEFAULT_BUFFER_SIZE (1000), and a larger size widens it. Example:
        // size 4000 makes a 4000-byte array, while size 10 makes a 1000-byte one.
        this(size > DEFAULT_BUFFER_SIZE ? size : DEFAULT_BUFFER_SIZE);
        if (data != null && size > 0)
        {
            // If size exceeds the supplied array, only data.length bytes are copied and counted as
            // used.
            if (size > data.length)
                size = data.length;

            HexDispatcher.copyRange(this.data, 0, data, 0, size);
            this.length = size;
        }
    }

    /** DEFAULT_BUFFER_SIZE */
    private static final int DEFAULT_BUFFER_SIZE = 1000;
    /**
     * constructor
     */
    public PacketBuffer() { this(DEFAULT_BUFFER_SIZE); }


    /**
     * appendPacket
     * @param packet Packet
     * @return boolean
     */
    private boolean appendPacket(Packet packet)
    {
        int requiredLen = packet.getEncodedSize();
        // The encoded size is checked before encoding, so a packet that does not fit leaves the
        // buffer unchanged.
        if (this.length + requiredLen > this.data.length)
            return false;

        HexDispatcher.copyInto(this.data, this.length, packet.encode());
        this.length += requiredLen;

        return true;
    }

    /**
     * getLength
     * @return int
     */
    public final int getLength() { return this.length; }
    public final boolean writeByte(byte type) { return this.appendPacket(new Packet(type)); }
    public final boolean writePair(byte type, byte value) { return this.appendPacket(new Packet(type, value)); }
    public final boolean writeTriple(byte type, byte v1, byte v2) { return this.appendPacket(new Packet(type, v1, v2)); }
    public final boolean writeCommandShort(byte type, short value) { return this.appendPacket(new Packet(type, value)); }
    public final boolean writeShort(byte type, short value, boolean variableLength) { return this.appendPacket(new Packet(type, value, variableLength)); }
    /**
     * writeData
     * @param type byte
     * @param data byte[]
     * @return boolean
     */
    public final boolean writeData(byte type, byte[] data)
    {
        return this.appendPacket(new Packet(type, data));
    }
    //直接写入字节没有约束。
    /**
     * writeBytes
     * @param data byte[]
     * @param count int
     * @return boolean
     */
    public final boolean writeBytes(byte[] data, int count) {
        if (data == null)
            return false;

        // count is clamped to the array length, and a negative count becomes zero, in which case
        // nothing is written and true is still returned.
        count = Math.min(data.length, count);
        if (count < 0) count = 0;

        // A write that would overflow is refused whole rather than partly written.
        if (this.length + count > this.data.length)
            return false;

        HexDispatcher.copyRange(this.data, this.length, data, 0, count);
        this.length += count;

        return true;
    }

    /**
     * getUsed
     * @return int
     */
    public final int getUsed()
    {
        return this.length;
    }

    /**
     * remaining
     * @return int
     */
    public final int remaining()
    {
        return this.data.length - this.length;
    }

    @Override
    /**
     * toString
     */
    public String toString() {
        // Only the used part is formatted, not the whole capacity.
        return HexDispatcher.formatHex(data, 0, length, HexDispatcher.HexStyle.C_ARRAY);
    }

    /**
     * PacketChain
     */
    public static class PacketChain
    {
        /** head */
        private Segment head = null;
        /** tail */
        private Segment tail = null;

        /**
         * 获取链表头节点。
         * @return Segment
         */
        public final Segment getHead()
        {
            return this.head;
        }

        /**
         * addPair
         * @param type byte
         * @param value byte
         * @return boolean
         */
        public final boolean addPair(byte type, byte value)
        {
            return this.addPacket(new Packet(type, value));
        }

        /**
         * addPacket
         * @param packet Packet
         * @return boolean
         */
        public final boolean addPacket(Packet packet)
        {
            if (packet == null)
                return false;
            byte[] data = packet.encode();
            return this.addBytes(data, data.length);
        }

        /**
         * addAll
         * @param chain PacketChain
         * @return boolean
         */
        public final boolean addAll(PacketChain chain)
        {
            if (chain == null)
                return false;
            // The other chain's segments are copied in order. A failure stops the copy and returns
            // false, and bytes already added stay in place.
            for (Segment head = chain.getHead(); head != null; head = head.getNext())
            {
                if (!this.addBytes(head.data, head.getLength()))
                    return false;
            }
            return true;
        }

        //数据表示不含类型字节等。
        /**
         * addData
         * @param data byte[]
         * @return boolean
         */
        public final boolean addData(byte[] data)
        {
            if (data == null)
                return false;
            return this.addBytes(data, data.length);
        }

        /**
         * addBytes
         * @param data byte[]
         * @param count int
         * @return boolean
         */
        public final boolean addBytes(byte[] data, int count)
        {
            // Null or empty arrays are refused, and a count above the array length is cut to it.
            if (data == null || data.length <= 0)
                return false;
            if (count > data.length)
                count = data.length;

            PacketBuffer tail = this.tail;
            // A new segment is opened when there is no tail or the chunk exceeds the tail's free
            // space. Its capacity is the larger of count and 1000, so the chunk fits it. Example:
            // with 900 of 1000 bytes used, 200 bytes start a new segment, while 50 bytes go into
            // the old one.
            if (tail == null || count > tail.remaining())
            {
                Segment node = new Segment(null, count);
                if (this.tail == null)
                {
                    this.tail = node;
                    this.head = node;
                }
                else
                {
                    this.tail.next = node;
                    this.tail = node;
                }
            }

            return this.tail.writeBytes(data, count);
        }

        /**
         * count
         * @return int
         */
        public final int count()
        {
            int count = 0;
            // Counts segments, not packets or bytes.
            for (Segment node = this.head; node != null; node = node.getNext()) count++;
            return count;
        }

        /**
         * totalSize
         * @return int
         */
        public final int totalSize()
        {
            int size = 0;
            for (Segment node = this.head; node != null; node = node.getNext()) size += node.getUsed();
            return size;
        }

        /**
         * isEmpty
         * @return boolean
         */
        public final boolean isEmpty()
        {
            // Only the head is checked: the chain is empty when it has no segment or its first
            // segment holds no bytes.
            return this.head == null || this.head.length <= 0;
        }
    }

    /**
     * Segment
     */
    public static final class Segment extends PacketBuffer
    {
        /**
         * constructor; the given data is not copied.
         * @param data byte[]
         * @param size int
        */
        public Segment(byte[] data, int size)
        {
            this(null, size, null);
        }

        /**
         * constructor
         * @param data byte[]
         * @param size int
         * @param next Segment
         */
        private Segment(byte[] data, int size, Segment next)
        {
            super(data, size);
        }

        /** next */
        protected Segment next = null;
        /**
         * getNext
         * @return Segment
         */
        public final Segment getNext()
        {
            return this.next;
        }
    }
}
