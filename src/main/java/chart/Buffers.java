package chart;

import java.nio.ByteBuffer;

/**
 * Helpers on byte buffers, as the chart fill's image properties write them.
 */
public final class Buffers
{
    private Buffers()
    {
    }

    public static final class BufferUtil
    {
        private BufferUtil()
        {
        }

        /** Moves the buffer's position on by count bytes, leaving them as they are (a field filled in later). */
        public static void skip(ByteBuffer buffer, int count)
        {
            buffer.position(buffer.position() + count);
        }
    }
}
