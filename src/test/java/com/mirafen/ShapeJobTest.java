package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.drawing.AutoShapeTypes;
import com.mirafen.drawing.ShapeCollection;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeRange;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRunList;
import com.mirafen.spreadsheet.PlacedShape;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.Book;
import com.mirafen.ss.DrawingAPI;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.util.CellGroup;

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

        // the sheet's drawing hands its shapes out by index and by name
        assertSame(rectangle.getShapeImpl(), sheet.getDrawing().getShape(0));
        assertSame(oval.getShapeImpl(), sheet.getDrawing().findShape(oval.getShapeImpl().getName()));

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

    /** Deleting rows 3 to 6 under a shape on rows 5 to 11 crops its top and moves the rest up. */
    @Test
    void deletingRowsThroughAShapeCropsAndMovesIt() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        GRObject rectangle = book.getSheet(0).addGRObject(GRObject.eRectangle, 1, 4, 3, 10);
        model.deleteRange(2, 0, 5, 16383, (short) 3);
        GRObjectPos pos = rectangle.getPos();
        assertEquals(2, pos.getY1(), 0.01);
        assertEquals(6, pos.getY2(), 0.01);
    }

    @Test
    void shapesAreGroupedAndUngroupedThroughTheApiWithNoViewShown() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        SpreadsheetModel model = new SpreadsheetModel(book);
        Sheet sheet = book.getSheet(0);
        GRObject rectangle = sheet.addGRObject(GRObject.eRectangle, 1, 1, 3, 4);
        GRObject oval = sheet.addGRObject(GRObject.eOval, 2, 2, 5, 6);
        DrawingAPI drawing = model.getDrawing();

        ShapeCollection shapes = new ShapeCollection(sheet.getDrawingImpl());
        shapes.add(rectangle.getShapeImpl());
        shapes.add(oval.getShapeImpl());
        ShapeImpl group = drawing.groupShapes(shapes);
        assertTrue(group.isGroup());
        assertEquals(1, drawing.getShapeCount());

        // ungrouped, each shape is back where it was
        ShapeCollection groups = new ShapeCollection(sheet.getDrawingImpl());
        groups.add(group);
        drawing.ungroupShapes(groups);
        assertEquals(2, drawing.getShapeCount());
        GRObjectPos pos = rectangle.getPos();
        assertEquals(3, pos.getX2(), 0.01);
        assertEquals(4, pos.getY2(), 0.01);
        assertEquals(2, oval.getPos().getX1(), 0.01);
    }

    /** A text box's font asked or set past the end of its text is refused, and the book stays unlocked. */
    @Test
    void aFontRangePastATextBoxsTextIsRefusedAndLeavesTheBookUnlocked() throws Exception
    {
        Book book = new Book();
        book.initBook();
        GRObject note = book.getSheet(0).addGRObject(GRObject.eText, 1, 1, 3, 4);
        note.setText("A note");
        assertThrows(CellException.class, () -> note.getFontBold(0, 6));
        assertThrows(CellException.class, () -> note.setFontBold(true, 0, 6));
        assertTrue(book.getGroup().canGetLock(new Object()));
    }

    /** A shape made a text box after it was drawn takes a text. */
    @Test
    void aShapeMadeATextBoxTakesAText() throws Exception
    {
        Book book = new Book();
        book.initBook();
        GRObject box = book.getSheet(0).addGRObject(GRObject.eRectangle, 1, 1, 3, 4);
        box.getShapeImpl().getAPI().setAutoShapeType(AutoShapeTypes.eShapeTextBox);
        box.setText("A note");
        assertEquals("A note", box.getText());
    }

    /** A font asked or set for a range of a text box's characters is that range's font alone. */
    @Test
    void aTextBoxsFontRangeReportsTheFontOfThoseCharactersAlone() throws Exception
    {
        Book book = new Book();
        book.initBook();
        GRObject note = book.getSheet(0).addGRObject(GRObject.eText, 1, 1, 3, 4);
        note.setText("A note");
        FontRunList runs = note.getShapeImpl().m_ct.text.getRuns();
        Font bold = new Font(book.getGroup());
        bold.m_bBold = true;
        runs.addFont(new Font(book.getGroup()), 0);
        runs.addFont(bold, 2);
        assertEquals(0, note.getFontBold(0, 1));
        assertEquals(1, note.getFontBold(2, 5));
        assertEquals(-1, note.getFontBold());

        // set on a range, a font goes to those characters alone, and the others keep theirs
        note.setFontItalic(true, 1, 3);
        assertEquals(0, note.getFontItalic(0, 0));
        assertEquals(1, note.getFontItalic(1, 3));
        assertEquals(0, note.getFontItalic(4, 5));
        assertEquals(0, note.getFontBold(0, 1));
        assertEquals(1, note.getFontBold(2, 5));
    }

    /** A format shared by shapes placed differently leaves each shape's placement as it was. */
    @Test
    void aSharedFormatOfShapesPlacedDifferentlyKeepsEachPlacement() throws Exception
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        Sheet sheet = book.getSheet(0);
        ShapeImpl floating = sheet.addGRObject(GRObject.eRectangle, 1, 1, 3, 4).getShapeImpl();
        ShapeImpl sized = sheet.addGRObject(GRObject.eOval, 2, 2, 5, 6).getShapeImpl();
        ClientAnchorImpl anchor = (ClientAnchorImpl) floating.getClientAnchor();
        anchor.m_bDontMove = true;
        anchor.m_bDontSize = true;
        floating.releaseClientAnchor();

        ShapeCollection shapes = new ShapeCollection(sheet.getDrawingImpl());
        shapes.add(floating);
        shapes.add(sized);
        ShapeRange range = shapes.getAPI();
        range.setFormat(range.getFormat());
        ClientAnchorImpl kept = (ClientAnchorImpl) sized.getClientAnchorReadOnly();
        assertFalse(kept.m_bDontMove || kept.m_bDontSize);
    }
}
