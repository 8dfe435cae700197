/*
 * Builds a PNG byte stream in memory: the signature, an IHDR header, a palette and transparency
 * chunk when needed, one IDAT chunk of deflated rows and an empty IEND. rows lays out the raw
 * scanlines, deflate compresses them, and writeChunk frames each chunk with its length and CRC.
 * Palette images keep their own bit depth; every other image is written at 8 bits per sample.
 */
package image;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Encodes image data as a PNG file: indexed images with their palette at the bit depth of their
 * palette, other images as RGB or RGB with alpha.
 */
public class PixelBytesEncoder
{
    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    public byte[] encode(ImageData image)
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(SIGNATURE);
            // Palette images take PNG color type 3; eRGB and eRGBAlpha pass straight through,
            // since their values 2 and 6 are the PNG color types for RGB and RGB with alpha.
            int colorType = image.isIndexed() ? 3 : image.m_nColorType;
            int bitDepth = image.isIndexed() ? image.m_nBitsPerPixel : 8;

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(image.m_nWidth);
            h.writeInt(image.m_nHeight);
            h.writeByte(bitDepth);
            h.writeByte(colorType);
            // Compression method 0 (deflate), filter method 0 and no interlacing.
            h.writeByte(0);
            h.writeByte(0);
            h.writeByte(0);
            writeChunk(out, "IHDR", header.toByteArray());

            if (image.isIndexed()) {
                int n = image.getPaletteSize();
                byte[] palette = new byte[n * 3];
                // Three bytes per entry in red, green, blue order.
                for (int i = 0; i < n; i++) {
                    palette[i * 3] = image.m_red[i];
                    palette[i * 3 + 1] = image.m_green[i];
                    palette[i * 3 + 2] = image.m_blue[i];
                }
                writeChunk(out, "PLTE", palette);
                if (image.m_nTransparentIndex >= 0) {
                    // Alpha entries run only up to the transparent index and are opaque except
                    // that one: index 2 gives 255, 255, 0, and later entries stay opaque under PNG
                    // rules.
                    byte[] alpha = new byte[image.m_nTransparentIndex + 1];
                    for (int i = 0; i < alpha.length; i++)
                        alpha[i] = (byte) (i == image.m_nTransparentIndex ? 0 : 255);
                    writeChunk(out, "tRNS", alpha);
                }
            }
            else if (colorType == ImageData.eRGB && image.m_nTransparentRGB >= 0) {
                int rgb = image.m_nTransparentRGB;
                // Each channel is a 16-bit sample whose high byte is 0, holding the 8-bit red,
                // green and blue of the key color.
                writeChunk(out, "tRNS", new byte[] {0, (byte) (rgb >> 16), 0, (byte) (rgb >> 8), 0, (byte) rgb});
            }

            writeChunk(out, "IDAT", deflate(rows(image, colorType, bitDepth)));
            writeChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }
        catch (IOException e) {
            // The checked IOException declared by the stream writes is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The filtered rows: each row starts with filter type 0 (none). */
    private static byte[] rows(ImageData image, int colorType, int bitDepth)
    {
        int width = image.m_nWidth;
        int height = image.m_nHeight;
        int bytesPerPixel = colorType == ImageData.eRGBAlpha ? 4 : 3;
        // Packed palette rows round up to whole bytes: width 5 at 2 bits needs (10 + 7) / 8 = 2
        // bytes; RGB rows take 3 bytes per pixel and RGBA rows 4.
        int rowBytes = image.isIndexed() ? (width * bitDepth + 7) / 8 : width * bytesPerPixel;
        // One extra byte per row holds the filter type; the array starts zeroed, which the OR of
        // packed indices below relies on.
        byte[] data = new byte[(rowBytes + 1) * height];
        int pos = 0;
        for (int y = 0; y < height; y++) {
            data[pos++] = 0;
            if (image.isIndexed()) {
                int perByte = 8 / bitDepth;
                for (int x = 0; x < width; x++) {
                    int index = image.m_bImage[y * width + x] & 0xFF;
                    // The leftmost pixel goes in the high bits: at 2 bits, x = 5 lands in byte 1
                    // with shift 8 - 2 * (1 + 1) = 4.
                    int shift = 8 - bitDepth * (x % perByte + 1);
                    // The mask keeps an index wider than the bit depth from spilling into a
                    // neighbor's bits.
                    data[pos + x / perByte] |= (byte) ((index & ((1 << bitDepth) - 1)) << shift);
                }
                pos += rowBytes;
            }
            else {
                for (int x = 0; x < width; x++) {
                    int argb = image.m_iImage[y * width + x];
                    // ARGB is unpacked into PNG byte order red, green, blue, then alpha from the
                    // top byte when the type has it.
                    data[pos++] = (byte) (argb >> 16);
                    data[pos++] = (byte) (argb >> 8);
                    data[pos++] = (byte) argb;
                    if (bytesPerPixel == 4)
                        data[pos++] = (byte) (argb >>> 24);
                }
            }
        }
        return data;
    }

    private static byte[] deflate(byte[] data)
    {
        // The whole buffer is given at once and finish() marks the end of input, so deflate can
        // emit the complete stream.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Drains output until the stream is complete; end() then frees the deflater's native
        // memory.
        while (!deflater.finished())
            out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
    {
        DataOutputStream d = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        // DataOutputStream writes big-endian, as PNG requires; the CRC covers the type and data
        // but not the length.
        d.writeInt(data.length);
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        // The cast keeps the low 32 bits of the CRC value.
        d.writeInt((int) crc.getValue());
    }
}
