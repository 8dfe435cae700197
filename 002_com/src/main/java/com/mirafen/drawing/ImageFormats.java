/*
 * Lists the image format types from ImageData in one shared array, including the error and unknown
 * entries alongside concrete formats.
 */
package com.mirafen.drawing;

public interface ImageFormats {

    static final ImageFormat.ImageFormatType[] s_imageFormats = {
            ImageData.eFormatError,
            ImageData.eFormatUnknown,
            ImageData.eFormatEMF,
            ImageData.eFormatWMF,
            ImageData.eFormatPICT,
            ImageData.eFormatJPG,
            ImageData.eFormatPNG,
            ImageData.eFormatDIB
    };
}
