/*
 * Defines callbacks that write the bodies of client anchor, client data and client textbox records
 * into an output buffer.
 */
package com.mirafen.drawing;

public interface ClientDataWriter {
    void writeClientAnchor(ByteBuffers.Output output, Object data, ShapeRegion shapeRegion, DrawingClient drawingClient) throws Exception;

    void writeClientData(ByteBuffers.Output output, Object data, ShapeImpl shapeImpl) throws Exception;

    void writeClientTextbox(ByteBuffers.Output output, Object data, ShapeImpl shapeImpl) throws Exception;
}
