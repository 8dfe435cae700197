package com.mirafen.drawing;

/**
 * The error and unknown formats occupy the first two slots, ahead of the real formats.
 */
public interface ImageFormats {
    // types of images supported by the drawing module, by their blip type
    public final static int[]
            s_imageFormats = {ImageData.eFormatError, ImageData.eFormatUnknown, ImageData.eFormatEMF, ImageData.eFormatWMF, ImageData.eFormatPICT, ImageData.eFormatJPG, ImageData.eFormatPNG, ImageData.eFormatDIB};
}
