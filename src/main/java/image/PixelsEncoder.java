package image;

import java.io.ByteArrayOutputStream;

/**
 * Encodes an indexed image as a GIF file. The image data is written with LZW codes that never
 * grow past the first code size: the encoder sends a clear code before the table would need
 * wider codes, so each code stands for one pixel or a run of one color.
 */
public class PixelsEncoder
{
    public byte[] encode(ImageData image)
    {
        if (!image.isIndexed())
            throw new IllegalArgumentException("GIF needs an indexed image");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int paletteSize = Math.max(2, image.getPaletteSize());
        int tableBits = 1;
        while ((1 << tableBits) < paletteSize)
            tableBits++;

        writeAscii(out, image.m_nTransparentIndex >= 0 ? "GIF89a" : "GIF87a");
        writeShort(out, image.m_nWidth);
        writeShort(out, image.m_nHeight);
        out.write(0x80 | ((tableBits - 1) << 4) | (tableBits - 1));
        out.write(0);
        out.write(0);
        for (int i = 0; i < (1 << tableBits); i++) {
            boolean present = i < image.getPaletteSize();
            out.write(present ? image.m_red[i] & 0xFF : 0);
            out.write(present ? image.m_green[i] & 0xFF : 0);
            out.write(present ? image.m_blue[i] & 0xFF : 0);
        }
        if (image.m_nTransparentIndex >= 0) {
            out.write(0x21);
            out.write(0xF9);
            out.write(4);
            out.write(1);
            writeShort(out, 0);
            out.write(image.m_nTransparentIndex);
            out.write(0);
        }
        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, image.m_nWidth);
        writeShort(out, image.m_nHeight);
        out.write(0);

        int minCodeSize = Math.max(2, tableBits);
        out.write(minCodeSize);
        writeBlocks(out, compress(image, minCodeSize));
        out.write(0);
        out.write(0x3B);
        return out.toByteArray();
    }

    /**
     * Writes every pixel as its own code. The decoder adds a table entry after each code but
     * the first; a clear code is sent before the entries would make the codes one bit wider.
     */
    private static byte[] compress(ImageData image, int minCodeSize)
    {
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int maxEntries = (1 << codeSize) - 2 - clear;
        BitWriter bits = new BitWriter();
        bits.write(clear, codeSize);
        int sinceClear = 0;
        int count = image.m_nWidth * image.m_nHeight;
        for (int i = 0; i < count; i++) {
            if (sinceClear == maxEntries) {
                bits.write(clear, codeSize);
                sinceClear = 0;
            }
            bits.write(image.m_bImage[i] & 0xFF, codeSize);
            sinceClear++;
        }
        bits.write(end, codeSize);
        return bits.toByteArray();
    }

    private static void writeBlocks(ByteArrayOutputStream out, byte[] data)
    {
        for (int pos = 0; pos < data.length; pos += 255) {
            int n = Math.min(255, data.length - pos);
            out.write(n);
            out.write(data, pos, n);
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int value)
    {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static void writeAscii(ByteArrayOutputStream out, String s)
    {
        for (int i = 0; i < s.length(); i++)
            out.write(s.charAt(i));
    }

    /** Packs codes least significant bit first, as GIF does. */
    private static final class BitWriter
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int buffer;
        private int count;

        void write(int code, int size)
        {
            buffer |= code << count;
            count += size;
            while (count >= 8) {
                out.write(buffer & 0xFF);
                buffer >>>= 8;
                count -= 8;
            }
        }

        byte[] toByteArray()
        {
            if (count > 0) {
                out.write(buffer & 0xFF);
                buffer = 0;
                count = 0;
            }
            return out.toByteArray();
        }
    }
}
