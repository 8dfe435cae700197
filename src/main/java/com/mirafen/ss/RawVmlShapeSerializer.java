package com.mirafen.ss;

import com.mirafen.drawing.ShapeImpl;

import java.io.StringWriter;

/**
 * Writes a form control back as the VML it was read from: the control keeps the markup of its
 * shape, and that markup goes out unchanged.
 */
public class RawVmlShapeSerializer extends ShapeSerializer
{
    public RawVmlShapeSerializer()
    {
    }

    @Override
    public void Serialize(StringWriter sw, ShapeImpl shape, DrawingPartWriter drawingPartWriter)
    {
        final String markup = ((ComboCell)shape).getOpenXMLStringBuffer();
        if (markup != null) {
            sw.write(markup);
        }
    }
}
