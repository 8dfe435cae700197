package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.ss.Book;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.util.CellGroup;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cell comments job: a comment added to a cell through the sheet's drawing, shown with its
 * cell, author and text, kept in an .xlsx file, and removed.
 */
class CommentJobTest
{
    private static SpreadsheetModel newModel()
    {
        Book book = new Book(new CellGroup());
        book.init(true);
        return new SpreadsheetModel(book);
    }

    @Test
    void aCellCommentIsAddedShownKeptInTheFileAndRemoved(@TempDir Path dir) throws Exception
    {
        SpreadsheetModel model = newModel();
        Sheet sheet = model.getBook().getSheet(0);
        ClientAnchorImpl anchor = new ClientAnchorImpl();
        anchor.setBounds(3, 1, 5, 4);
        AutoShapeImpl note = (AutoShapeImpl) sheet.getDrawingImpl().addAutoShape((short) 4, anchor);
        CommentShape comment = new CommentShape(note);
        comment.setRow((short) 1);
        comment.setCol((short) 2);
        comment.setAuthor("Reviewer");
        comment.seText("Check this total");

        assertTrue(note.isComment());
        assertEquals(1, sheet.getCommentsCount());
        assertEquals(1, comment.getRow());
        assertEquals(2, comment.getCol());
        assertEquals("Reviewer", comment.getAuthor());
        assertEquals("Check this total", comment.getText());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 15);
        Path file = dir.resolve("comments.xlsx");
        Files.write(file, out.toByteArray());
        SpreadsheetModel read = newModel();
        read.readXLSX(file.toString());
        Sheet readSheet = read.getBook().getSheet(0);
        assertEquals(1, readSheet.getCommentsCount());
        CommentShape readComment = new CommentShape(readSheet.getDrawingImpl().getShapeImpl(0));
        assertEquals(1, readComment.getRow());
        assertEquals(2, readComment.getCol());
        assertEquals("Reviewer", readComment.getAuthor());
        assertEquals("Check this total", readComment.getText());

        sheet.clearAllComments();
        assertEquals(0, sheet.getCommentsCount());
    }
}
