/*
 * Base for serializers that write a drawing shape as text to a StringWriter; subclasses supply
 * Serialize, and SerializeShapeType writes nothing unless overridden. GetAnchorValue turns a
 * shape's client anchor into comma-separated text: start column, x offset, start row, y offset,
 * then the same four for the end corner.
 */
package com.mirafen.ss;

import com.mirafen.drawing.ShapeImpl;

import java.io.StringWriter;

public abstract class DrawingPartsShapeSerializer
{

    public DrawingPartsShapeSerializer()
    {
    }

    public void SerializeShapeType(StringWriter sw)
    {
    }

    public abstract void Serialize(StringWriter stringwriter, ShapeImpl sp, DrawingPartsHandler options);

    public static String GetAnchorValue(ShapeImpl sp)
    {
        ClientAnchorImpl backendAnchor = (ClientAnchorImpl)sp.getClientAnchor();
        int r1 = backendAnchor.getRow1();
        int r2 = backendAnchor.getRow2();
        int c1 = backendAnchor.getCol1();
        int c2 = backendAnchor.getCol2();
        com.mirafen.paint.LongRect rect = new com.mirafen.paint.LongRect();
        FormControlDrawing dgContainer = (FormControlDrawing)sp.m_dg;
        dgContainer.getRCSize(backendAnchor, rect);
        // Each side of rect is converted from twips to pixels (1440 twips and 96 pixels per inch)
        // and truncated. The anchor offset is then taken as a fraction of that: over 1024 for the
        // column offsets, over 256 for the row offsets. For example, rect.left 1440 gives 96
        // pixels, and m_nC1 512 gives dx1 48.
        int dx1 = (int)((double)backendAnchor.m_nC1 / (double)1024F * (double)(int)((double)rect.left / (double)1440F * (double)96F));
        int dx2 = (int)((double)backendAnchor.m_nC2 / (double)1024F * (double)(int)((double)rect.right / (double)1440F * (double)96F));
        int dy1 = (int)((double)backendAnchor.m_nR1 / (double)256F * (double)(int)((double)rect.top / (double)1440F * (double)96F));
        int dy2 = (int)((double)backendAnchor.m_nR2 / (double)256F * (double)(int)((double)rect.bottom / (double)1440F * (double)96F));
        return c1 + ", " + dx1 + ", " + r1 + ", " + dy1 + ", " + c2 + ", " + dx2 + ", " + r2 + ", " + dy2;
    }
}
