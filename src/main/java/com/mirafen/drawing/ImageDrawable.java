package com.mirafen.drawing;

import java.awt.Image;

/**
 * A picture of a drawing decoded into an image that a device context draws.
 */
public class ImageDrawable extends com.mirafen.paint.ImageData
{
    public ImageDrawable(Image image)
    {
        super(image);
    }
}
