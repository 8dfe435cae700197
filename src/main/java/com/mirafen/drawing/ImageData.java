package com.mirafen.drawing;

import com.mirafen.util.CellGroup;
import com.mirafen.util.UniqueId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/**
 * A picture kept in the picture table of a drawing group: its bytes, its format (the blip
 * type of drawing records), the IDs that name it, its size in pixels and its use count.
 */
public class ImageData
{
    /** Formats, by their blip type in drawing records. */
    public static final int eFormatError = 0;
    public static final int eFormatUnknown = 1;
    public static final int eFormatEMF = 2;
    public static final int eFormatWMF = 3;
    public static final int eFormatPICT = 4;
    public static final int eFormatJPG = 5;
    public static final int eFormatPNG = 6;
    public static final int eFormatDIB = 7;

    /** The record instance of each blip type, from EMF to DIB. */
    private static final int[] ESCHER_INSTANCES = {0, 0, 0x3D4, 0x216, 0x542, 0x46A, 0x6E0, 0x7A8};

    public int format;
    public int m_nWidth;
    public int m_nHeight;
    public int pixelWidth;
    public int pixelHeight;
    /** How many shapes use the picture. */
    public int size;
    /** The usage tag of the picture entry. */
    public int tag;

    private final byte[] data;
    private final String name;
    private final UniqueId primaryId;
    private final UniqueId secondaryId;
    private final boolean hasExtraId;
    private final char flagByte;
    private FillBlip blip;

    /**
     * A picture from its file bytes; the format is read from the bytes. A bitmap file is kept
     * as a device-independent bitmap, without its file header.
     * @param copy whether the bytes are copied rather than kept
     */
    public ImageData(byte[] bytes, boolean copy)
    {
        int detected = detectFormat(bytes);
        byte[] kept = bytes;
        if (bytes != null && detected == eFormatDIB && bytes.length > 14 && bytes[0] == 'B' && bytes[1] == 'M') {
            kept = new byte[bytes.length - 14];
            System.arraycopy(bytes, 14, kept, 0, kept.length);
        }
        else if (bytes != null && copy)
            kept = bytes.clone();
        this.data = kept;
        this.format = detected;
        this.name = null;
        this.primaryId = digest(kept);
        this.secondaryId = primaryId;
        this.hasExtraId = false;
        this.flagByte = (char) 0xFF;
        this.tag = 0xFF;
        measure();
    }

    /** The picture of a texture or pattern fill. */
    public ImageData(FillBlip texture)
    {
        this(texture.getData(), false);
        this.blip = texture;
    }

    /** A picture read from a picture table record. */
    public ImageData(byte[] data, int format, String name, short usage, int useCount, UniqueId primaryId,
                     UniqueId secondaryId, boolean hasExtraId, CellGroup group, char flagByte)
    {
        this.data = data;
        this.format = format;
        this.name = name;
        this.tag = usage;
        this.size = useCount;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.hasExtraId = hasExtraId;
        this.flagByte = flagByte;
        measure();
    }

    /** The format of picture file bytes, from their first bytes. */
    public static int detectFormat(byte[] b)
    {
        if (b == null || b.length < 4)
            return eFormatError;
        if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8)
            return eFormatJPG;
        if ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            return eFormatPNG;
        if (b[0] == 'B' && b[1] == 'M')
            return eFormatDIB;
        if (b[0] == 40 && b[1] == 0 && b[2] == 0 && b[3] == 0)
            return eFormatDIB;
        if (b[0] == 1 && b[1] == 0 && b[2] == 0 && b[3] == 0 && b.length > 44
                && b[40] == ' ' && b[41] == 'E' && b[42] == 'M' && b[43] == 'F')
            return eFormatEMF;
        if (((b[0] & 0xFF) == 0xD7 && (b[1] & 0xFF) == 0xCD && (b[2] & 0xFF) == 0xC6 && (b[3] & 0xFF) == 0x9A)
                || (b[0] == 1 && b[1] == 0 && b[2] == 9 && b[3] == 0))
            return eFormatWMF;
        return eFormatUnknown;
    }

    public static boolean isFormatMetafile(int format)
    {
        return format == eFormatEMF || format == eFormatWMF || format == eFormatPICT;
    }

    private static UniqueId digest(byte[] bytes)
    {
        UniqueId id = new UniqueId();
        if (bytes != null) {
            try {
                byte[] d = MessageDigest.getInstance("MD5").digest(bytes);
                System.arraycopy(d, 0, id.m_bytes, 0, 16);
            }
            catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return id;
    }

    /** Reads the pixel size of bitmaps; metafiles keep a size of 0. */
    private void measure()
    {
        if (data == null)
            return;
        if (format == eFormatDIB && data.length >= 12) {
            pixelWidth = readInt(data, 4);
            pixelHeight = Math.abs(readInt(data, 8));
        }
        else if (format == eFormatJPG || format == eFormatPNG) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image != null) {
                    pixelWidth = image.getWidth();
                    pixelHeight = image.getHeight();
                }
            }
            catch (IOException e) {
                pixelWidth = 0;
                pixelHeight = 0;
            }
        }
        // EMUs at 96 pixels an inch: 9525 a pixel.
        m_nWidth = pixelWidth * 9525;
        m_nHeight = pixelHeight * 9525;
    }

    private static int readInt(byte[] b, int at)
    {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    public String getName()
    {
        return name;
    }

    public int getFormat()
    {
        return format;
    }

    public UniqueId getPrimaryGUID()
    {
        return primaryId;
    }

    /** The picture bytes. */
    public byte[] getImageArray()
    {
        return data;
    }

    public byte[] getImageBytes()
    {
        return data;
    }

    public ByteBuffer getImageBuf()
    {
        return data == null ? null : ByteBuffer.wrap(data);
    }

    /** The fill picture this image stands for, made on first use. */
    public FillBlip getBlip()
    {
        if (blip == null)
            blip = new FillBlip(name, data, primaryId, tag);
        return blip;
    }

    public boolean isUsed()
    {
        return size > 0 && data != null;
    }

    /** The blip type written for this picture in the picture table. */
    public int getEscherFormat()
    {
        return format;
    }

    /** The record type of a blip of the given type. */
    public short getEscherRec(int blipType)
    {
        return (short) (0xF018 + blipType);
    }

    /** The record instance of a blip of the given type; one more when there is a second ID. */
    public short getEscherInst(int blipType)
    {
        int inst = blipType >= 0 && blipType < ESCHER_INSTANCES.length ? ESCHER_INSTANCES[blipType] : 0;
        return (short) (hasExtraId ? inst + 1 : inst);
    }

    /** Writes the blip record body as the picture table reader reads it back. */
    public void writeImageData(int blipType, ByteBuffers.Output out)
    {
        out.put(secondaryId.m_bytes);
        if (hasExtraId)
            out.put(primaryId.m_bytes);
        if (!isFormatMetafile(blipType))
            out.put((byte) flagByte);
        if (data != null)
            out.put(data);
    }

    /** The ID written first in a blip record. */
    public UniqueId getSecondaryGUID()
    {
        return secondaryId;
    }

    /** Whether a blip record holds the primary ID after the first one. */
    public boolean isUIDPrimaryWithBlip()
    {
        return hasExtraId;
    }

    public boolean isFormatMetafile()
    {
        return isFormatMetafile(format);
    }

    /** Writes the blip record body into a buffer, as writeImageData does into an output. */
    public void writeImageData(int blipType, ByteBuffer out)
    {
        out.put(secondaryId.m_bytes);
        if (hasExtraId)
            out.put(primaryId.m_bytes);
        if (!isFormatMetafile(blipType))
            out.put((byte) flagByte);
        if (data != null)
            out.put(data);
    }

    /** Stores this picture as the texture of a pattern fill: its bytes, then its name. */
    public void writePatternImage(PropertySet properties)
    {
        if (data != null)
            properties.putBytes((short) 390, data);
        FillBlip fill = getBlip();
        if (fill.getName() != null)
            properties.putString((short) 391, fill.getName());
    }

    private ImageDrawable drawable;

    /**
     * The picture as an image to draw, decoded once: PNG, JPEG and bitmaps decode; a metafile,
     * which nothing here can render, draws as an empty picture of its size.
     */
    public ImageDrawable getImageAdapter(com.mirafen.mvc.ViewAdapter adapter)
    {
        if (drawable == null) {
            java.awt.Image image = null;
            byte[] bytes = format == eFormatDIB ? toBitmapFile(data) : data;
            if (bytes != null && !isFormatMetafile(format)) {
                try {
                    image = ImageIO.read(new ByteArrayInputStream(bytes));
                } catch (IOException e) {
                    image = null;
                }
            }
            if (image == null)
                image = new BufferedImage(Math.max(1, pixelWidth), Math.max(1, pixelHeight), BufferedImage.TYPE_INT_ARGB);
            drawable = new ImageDrawable(image);
        }
        return drawable;
    }

    /** A device-independent bitmap with the 14-byte file header put back before it. */
    private static byte[] toBitmapFile(byte[] dib)
    {
        if (dib == null || dib.length < 16)
            return dib;
        int headerSize = readInt(dib, 0);
        int bitCount = (dib[14] & 0xFF) | (dib[15] & 0xFF) << 8;
        int colorsUsed = dib.length >= 36 ? readInt(dib, 32) : 0;
        int compression = dib.length >= 20 ? readInt(dib, 16) : 0;
        int colors = colorsUsed != 0 ? colorsUsed : (bitCount <= 8 ? 1 << bitCount : 0);
        int masks = compression == 3 && headerSize == 40 ? 12 : 0;
        int offset = 14 + headerSize + colors * 4 + masks;
        byte[] file = new byte[dib.length + 14];
        file[0] = 'B';
        file[1] = 'M';
        writeInt(file, 2, file.length);
        writeInt(file, 10, offset);
        System.arraycopy(dib, 0, file, 14, dib.length);
        return file;
    }

    private static void writeInt(byte[] b, int at, int value)
    {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
        b[at + 2] = (byte) (value >> 16);
        b[at + 3] = (byte) (value >> 24);
    }
}
