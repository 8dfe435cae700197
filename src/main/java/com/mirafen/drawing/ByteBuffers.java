package com.mirafen.drawing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian byte buffers for the drawing records: an output that grows as it is written,
 * and a wrapper that reads a byte array in record byte order.
 */
public final class ByteBuffers
{
    private ByteBuffers()
    {
    }

    /**
     * A growable output. The limit is the end of what has been written; writing past it moves it.
     */
    public static class Output
    {
        private byte[] data;
        private int position;
        private int limit;

        protected Output(int capacity)
        {
            data = new byte[Math.max(capacity, 16)];
        }

        public static Output allocate(int capacity)
        {
            return new Output(capacity);
        }

        private void ensure(int end)
        {
            if (end > data.length) {
                byte[] grown = new byte[Math.max(end, data.length * 2)];
                System.arraycopy(data, 0, grown, 0, limit);
                data = grown;
            }
        }

        private void advance(int count)
        {
            position += count;
            if (position > limit)
                limit = position;
        }

        public Output put(byte b)
        {
            ensure(position + 1);
            data[position] = b;
            advance(1);
            return this;
        }

        public Output put(byte[] bytes)
        {
            return put(bytes, 0, bytes.length);
        }

        public Output put(byte[] bytes, int offset, int length)
        {
            ensure(position + length);
            System.arraycopy(bytes, offset, data, position, length);
            advance(length);
            return this;
        }

        public Output put(ByteBuffer src)
        {
            ByteBuffer copy = src.duplicate();
            byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            return put(bytes);
        }

        public Output putShort(short value)
        {
            ensure(position + 2);
            writeShort(position, value);
            advance(2);
            return this;
        }

        public Output putChar(char value)
        {
            return putShort((short) value);
        }

        public Output putInt(int value)
        {
            ensure(position + 4);
            writeInt(position, value);
            advance(4);
            return this;
        }

        /** Writes an int at an absolute index without moving the position. */
        public Output putInt(int index, int value)
        {
            ensure(index + 4);
            writeInt(index, value);
            if (index + 4 > limit)
                limit = index + 4;
            return this;
        }

        private void writeShort(int at, short value)
        {
            data[at] = (byte) value;
            data[at + 1] = (byte) (value >> 8);
        }

        private void writeInt(int at, int value)
        {
            data[at] = (byte) value;
            data[at + 1] = (byte) (value >> 8);
            data[at + 2] = (byte) (value >> 16);
            data[at + 3] = (byte) (value >> 24);
        }

        /** Skips bytes, which stay zero when they are new. */
        public Output skip(int count)
        {
            ensure(position + count);
            for (int i = limit; i < position + count; i++)
                data[i] = 0;
            advance(count);
            return this;
        }

        public int position()
        {
            return position;
        }

        public Output position(int newPosition)
        {
            position = newPosition;
            return this;
        }

        public int limit()
        {
            return limit;
        }

        /** Cuts the written data to the new limit; limit(0) empties the output. */
        public Output limit(int newLimit)
        {
            ensure(newLimit);
            limit = newLimit;
            if (position > limit)
                position = limit;
            return this;
        }

        /** The written bytes, from the current position to the limit. */
        public ByteBuffer getByteBuffer()
        {
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, limit).order(ByteOrder.LITTLE_ENDIAN);
            buffer.position(position);
            return buffer;
        }

        /** A copy of all the bytes written so far. */
        public byte[] toByteArray()
        {
            byte[] bytes = new byte[limit];
            System.arraycopy(data, 0, bytes, 0, limit);
            return bytes;
        }
    }

    /** An output that builds the data of one complex property. */
    public static class Writer extends Output
    {
        protected Writer(int capacity)
        {
            super(capacity);
        }

        public static Writer allocate(int capacity)
        {
            return new Writer(capacity);
        }
    }

    /** Reads byte arrays in record byte order. */
    public static class Wrapper
    {
        private Wrapper()
        {
        }

        public static ByteBuffer wrap(byte[] bytes)
        {
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        }

        public static ByteBuffer wrap(byte[] bytes, int offset, int length)
        {
            return ByteBuffer.wrap(bytes, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
        }
    }
}
