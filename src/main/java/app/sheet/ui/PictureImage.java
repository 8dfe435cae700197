package app.sheet.ui;

import com.mirafen.drawing.ImageDrawable;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * A picture's bytes decoded into an image to draw, such as a header or footer picture. Formats
 * that Java cannot read (metafiles) draw as an empty picture of one pixel.
 */
public class PictureImage extends ImageDrawable {

    /** The format code the picture was stored with (ImageData.eFormat...). */
    private final int format;

    public PictureImage(ByteBuffer bytes, int format) {
        super(decode(bytes));
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    /** The decoded image. */
    public Image getAWTImage() {
        return getImage();
    }

    private static Image decode(ByteBuffer buffer) {
        if (buffer != null) {
            ByteBuffer view = buffer.duplicate();
            view.rewind();
            byte[] data = new byte[view.remaining()];
            view.get(data);
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image != null) {
                    return image;
                }
            } catch (IOException e) {
                // not a format that Java reads
            }
        }
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }
}
