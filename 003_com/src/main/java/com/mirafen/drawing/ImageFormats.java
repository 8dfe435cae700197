package com.mirafen.drawing;

/**
 * The error and unknown formats occupy the first two slots, ahead of the real formats.
 */
public interface ImageFormats {
    // types of images supported by the drawing module
    public final static CalcEngine.ImageFormat[]
            s_imageFormats = {ImageFormatTypes.eFormatError, ImageFormatTypes.eFormatUnknown, ImageFormatTypes.eFormatEMF, ImageFormatTypes.eFormatWMF, ImageFormatTypes.eFormatPICT, ImageFormatTypes.eFormatJPG, ImageFormatTypes.eFormatPNG, ImageFormatTypes.eFormatDIB};
}
