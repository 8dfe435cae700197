package imaging;

import com.mirafen.drawing.PictureShape;

/**
 * The bytes of a picture as they are saved into a package, and the kind of image they hold,
 * told by their first bytes. The kinds are the blip codes of the drawing records: 2 EMF, 3 WMF,
 * 5 JPEG, 6 PNG, 7 DIB (bitmap), and -1 for GIF, which has none.
 */
public class ImageLoader
{
    public static final int GIF = -1;
    public static final int EMF = 2;
    public static final int WMF = 3;
    public static final int JPEG = 5;
    public static final int PNG = 6;
    public static final int DIB = 7;

    /** English metric units in one pixel at 96 pixels an inch. */
    private static final int EMUS_PER_PIXEL = 9525;

    public ImageLoader(final PictureShape shape)
    {
        final byte[] image = shape.getImage();
        data = image != null ? image : shape.getImageData();
    }

    public static int EMU2Pixels(final long emus)
    {
        return (int)(emus / EMUS_PER_PIXEL);
    }

    public byte[] getImageData()
    {
        return data;
    }

    /** The kind of the image; PNG when the bytes are not known. */
    public int getImageType()
    {
        final byte[] b = data;
        if (b == null || b.length < 4) {
            return PNG;
        }
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return GIF;
        }
        if ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            return JPEG;
        }
        if (b[0] == 'B' && b[1] == 'M') {
            return DIB;
        }
        if ((b[0] & 0xff) == 0xD7 && (b[1] & 0xff) == 0xCD && (b[2] & 0xff) == 0xC6 && (b[3] & 0xff) == 0x9A) {
            return WMF;
        }
        if (b[0] == 1 && b[1] == 0 && b.length > 44 && b[40] == ' ' && b[41] == 'E' && b[42] == 'M' && b[43] == 'F') {
            return EMF;
        }
        if ((b[0] == 1 || b[0] == 2) && b[1] == 0 && b[2] == 9 && b[3] == 0) {
            return WMF;
        }
        return PNG;
    }

    private final byte[] data;
}
