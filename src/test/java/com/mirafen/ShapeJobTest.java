package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.Book;
import com.mirafen.ss.Sheet;

import org.junit.jupiter.api.Test;

/**
 * The shapes job: shapes added to a sheet, formatted, moved and resized through their object API,
 * and restacked.
 */
class ShapeJobTest
{
    @Test
    void shapesAreAddedFormattedMovedResizedAndRestacked() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        GRObject rectangle = sheet.addGRObject(GRObject.eRectangle, 1, 1, 3, 4);
        GRObject oval = sheet.addGRObject(GRObject.eOval, 2, 2, 5, 6);

        // a new shape takes a fill pattern and a line colour
        rectangle.setPattern((short) 5);
        rectangle.setLineColor(0xFF0000);
        assertEquals(5, rectangle.getPattern());
        assertEquals(0xFF0000, rectangle.getLineColor());

        rectangle.setPos(4, 5, 8, 10);
        GRObjectPos pos = rectangle.getPos();
        assertEquals(4, pos.getX1(), 0.01);
        assertEquals(5, pos.getY1(), 0.01);
        assertEquals(8, pos.getX2(), 0.01);
        assertEquals(10, pos.getY2(), 0.01);

        ShapeImpl back = rectangle.getShapeImpl();
        ShapeImpl front = oval.getShapeImpl();
        assertTrue(back.getZOrderPosition() < front.getZOrderPosition());
        back.bringToFront();
        assertTrue(back.getZOrderPosition() > front.getZOrderPosition());
        back.sendToBack();
        assertTrue(back.getZOrderPosition() < front.getZOrderPosition());
    }
}
