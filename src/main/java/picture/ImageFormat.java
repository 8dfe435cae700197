package picture;

import com.mirafen.drawing.ImageData;

import java.util.Arrays;

/**
 * Tells the format of a picture from its bytes: the ImageData format codes (JPEG, PNG, bitmap,
 * EMF, WMF, unknown, error).
 */
public final class ImageFormat
{
    private ImageFormat()
    {
    }

    /** The format of the picture whose bytes start at offset. */
    public static int getFormat(byte[] image, int offset)
    {
        if (image == null || offset < 0 || offset >= image.length)
            return ImageData.eFormatError;
        byte[] bytes = offset == 0 ? image : Arrays.copyOfRange(image, offset, image.length);
        return ImageData.detectFormat(bytes);
    }
}
