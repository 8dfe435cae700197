package app.peer;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image in a format of its own, for the image encoder; a class named for the format
 * in the mapper table is one.
 */
public interface ImageCompressor
{
    /** Writes the image; false if it could not. */
    boolean compress(OutputStream os, Image image) throws IOException;
}
