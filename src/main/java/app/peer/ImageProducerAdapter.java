/*
 * Builds one MemoryImageSource from an ImageData when constructed, choosing the color model by the
 * data's type, and forwards every ImageProducer call to it. Consumers therefore always get the
 * same pixels, produced from the arrays given.
 */
package app.peer;

import image.ImageData;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Produces an AWT image from encoder image data: indexed data with its palette and its
 * transparent index, RGB data opaque or with its alpha.
 */
public class ImageProducerAdapter implements ImageProducer
{
    private final MemoryImageSource source;

    public ImageProducerAdapter(ImageData data)
    {
        int width = data.m_nWidth;
        int height = data.m_nHeight;
        if (data.isIndexed()) {
            // An 8-bit palette of getPaletteSize entries with m_nTransparentIndex as its
            // see-through entry; the pixels are one byte each, with rows width apart.
            ColorModel model = new IndexColorModel(8, data.getPaletteSize(), data.m_red, data.m_green, data.m_blue,
                    data.m_nTransparentIndex);
            source = new MemoryImageSource(width, height, model, data.m_bImage, 0, width);
        }
        else if (data.m_nColorType == ImageData.eRGBAlpha) {
            source = new MemoryImageSource(width, height, ColorModel.getRGBdefault(), data.m_iImage, 0, width);
        }
        else {
            // The masks read only the low 24 bits, so any top byte is ignored and the image is
            // opaque: 0x80FF0000 comes out as opaque red.
            ColorModel model = new DirectColorModel(24, 0xFF0000, 0x00FF00, 0x0000FF);
            source = new MemoryImageSource(width, height, model, data.m_iImage, 0, width);
        }
    }

    public void addConsumer(ImageConsumer consumer)
    {
        source.addConsumer(consumer);
    }

    public boolean isConsumer(ImageConsumer consumer)
    {
        return source.isConsumer(consumer);
    }

    public void removeConsumer(ImageConsumer consumer)
    {
        source.removeConsumer(consumer);
    }

    public void startProduction(ImageConsumer consumer)
    {
        source.startProduction(consumer);
    }

    public void requestTopDownLeftRightResend(ImageConsumer consumer)
    {
        source.requestTopDownLeftRightResend(consumer);
    }
}
