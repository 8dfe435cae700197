package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.ss.Book;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.Sheet;

import org.junit.jupiter.api.Test;

/**
 * The cell comments job: a comment added to a cell through the sheet's drawing, shown with its
 * cell, author and text, and removed.
 */
class CommentJobTest
{
    @Test
    void aCellCommentIsAddedShownAndRemoved() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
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

        sheet.clearAllComments();
        assertEquals(0, sheet.getCommentsCount());
    }
}
