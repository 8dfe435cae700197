/*
 * Registers a drawing host with the book that owns its drawing group as soon as the client is
 * constructed, and die removes that registration again. When visitAllFormulas is asked for shared
 * formulas, it walks every drawing of the host and every shape in its patriarch group, from last
 * to first. Each shape that has a wrapper gets its formulas of the given type marked as used.
 * Without that request the visit does nothing.
 */
package com.mirafen.spreadsheet;

import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.Book;
import com.mirafen.ss.ShapeWrapper;

/**
 * Registers a drawing host with its book so that the book can visit the
 * formulas of the host's shapes.
 */
public class DrawingGroupClient implements FormulaVisitor
{
    DrawingGroup drawingHost;

    public DrawingGroupClient(DrawingGroup drawingHost)
    {
        this.drawingHost = drawingHost;
        Book book = Book.fromDrawingGroupClient(this.drawingHost.getDrawingGroup().m_client);
        book.addDrawingGroupClient(this);
    }

    public void visitAllFormulas(boolean sharedFormulas, boolean visitRanges, boolean doSort, short formulaType)
                    throws InterruptedException
    {
        if (sharedFormulas)
        {
            int i = drawingHost.getDrawingCount();
            while (i-- > 0)
            {
                ShapeDrawing drawing = drawingHost.getDrawing(i);
                int j = drawing.getPatriarchGroupShape().m_shapes.getSize();
                while (j-- > 0)
                {
                    // Slots may hold null and shapes may lack a wrapper; both are skipped.
                    Object s = drawing.getPatriarchGroupShape().m_shapes.getObject(j);
                    if (s != null)
                    {
                        ShapeWrapper so = ((ShapeImpl) s).m_cd;
                        if (so != null)
                            so.markFormulasUsed(formulaType);
                    }
                }
            }
        }
    }

    public void die()
    {
        Book book = Book.fromDrawingGroupClient(drawingHost.getDrawingGroup().m_client);
        book.removeDrawingGroupClient(this);
    }
}
