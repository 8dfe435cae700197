package com.mirafen.drawing;

/**
 * The file reader that feeds a drawing reader: it hands on more bytes of the drawing records
 * and reads the parts of a shape that belong to the sheet (its anchor, client data and
 * textbox). The context is the one the drawing reader was started with.
 */
public interface DrawingReaderCallback
{
    /** Fills the reader's buffer with the next bytes; returns the new end of the data in it. */
    int getMoreBytes(Object context) throws Exception;

    void initDrawingClient(DrawingClient client, ShapeDrawing drawing) throws Exception;

    ShapeRegion readClientAnchor(Object context, byte[] data, int offset, int length) throws Exception;

    /** Reads the client data of a shape; returns the shape, or the one that replaces it. */
    ShapeImpl readClientData(Object context, ShapeImpl shape, byte[] data, int offset, int length) throws Exception;

    void readClientTextbox(Object context, ShapeImpl shape, byte[] data, int offset, int length) throws Exception;

    Object getFileRecoveryCookie();
}
