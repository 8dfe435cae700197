/*
 * Tests that build a cell comment as a note shape on a sheet's drawing, write the model to bytes
 * and read them into a fresh model. Some tests wrap the note in CommentShape and others set its
 * fields directly. Each written file is read back with readXLSX for format code 15, or with read
 * on a stream for code 11. Two tests open the written zip: one rewrites its parts as another
 * program would write them, and one inspects the VML part.
 */
package com.mirafen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.ss.Book;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.util.CellGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cell comments job: a comment added to a cell through the sheet's drawing, shown with its
 * cell, author and text, kept in an .xlsx file, and removed.
 */
class CommentJobTest
{
    /**
     * Each test and each read-back gets its own book and CellGroup, so a read starts from an empty
     * workbook and counts only what the file holds.
     */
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
        // The shape added with type 4 is one that isComment reports true for, as the first
        // assertion below checks; the anchor places its box apart from the cell the note is set
        // on.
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
        // Format code 15 gives zip bytes that readXLSX can open once they are saved to a file.
        model.write(out, (short) 15);
        Path file = dir.resolve("comments.xlsx");
        Files.write(file, out.toByteArray());
        // A fresh model, so the single comment and its fields found below can only come from the
        // file.
        SpreadsheetModel read = newModel();
        read.readXLSX(file.toString());
        Sheet readSheet = read.getBook().getSheet(0);
        assertEquals(1, readSheet.getCommentsCount());
        // The comment is the drawing's only shape, so it is shape 0 of the read sheet.
        CommentShape readComment = new CommentShape(readSheet.getDrawingImpl().getShapeImpl(0));
        assertEquals(1, readComment.getRow());
        assertEquals(2, readComment.getCol());
        assertEquals("Reviewer", readComment.getAuthor());
        assertEquals("Check this total", readComment.getText());

        // This clears the original sheet, not the read one; its count goes from 1 to 0.
        sheet.clearAllComments();
        assertEquals(0, sheet.getCommentsCount());
    }

    @Test
    void aCommentReadFromXlsxHasItsTextAndIsShownOrHiddenAsTheFileSays(@TempDir Path dir) throws Exception
    {
        SpreadsheetModel model = newModel();
        ClientAnchorImpl anchor = new ClientAnchorImpl();
        anchor.setBounds(3, 1, 5, 4);
        AutoShapeImpl note = (AutoShapeImpl) model.getBook().getSheet(0).getDrawingImpl().addAutoShape((short) 4, anchor);
        note.setRow((short) 1);
        note.setAuthor("Reviewer");
        note.setText("Check this total");
        // Marked visible, so the file marks the note visible and the read shape is drawn.
        note.visibility = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 15);
        Path file = dir.resolve("ours.xlsx");
        Files.write(file, out.toByteArray());

        // written by this program: shown, with its text
        SpreadsheetModel read = newModel();
        read.readXLSX(file.toString());
        AutoShapeImpl shown = (AutoShapeImpl) read.getBook().getSheet(0).getDrawingImpl().getShapeImpl(0);
        assertEquals("Check this total", shown.getText());
        assertTrue(shown.m_visible, "a visible comment is drawn");

        // as another program writes it: the shape type as "202.0", a hidden note, a text with no runs
        Path other = dir.resolve("other.xlsx");
        // Copies every entry of the written zip into a new one, decoding each as UTF-8 text and
        // rewriting only the VML and comments parts.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file));
                ZipOutputStream to = new ZipOutputStream(Files.newOutputStream(other))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                String text = new String(in.readAllBytes(), UTF_8);
                if (e.getName().endsWith(".vml"))
                    text = text.replace("o:spt=\"202\"", "o:spt=\"202.0\"").replace("visibility:visible", "visibility:hidden");
                // The pattern has no DOTALL flag, so it spans from the first run to the last on
                // one line; for example, <text><r>a</r><r>b</r></text> becomes <text><t>Check this
                // total</t></text>.
                if (e.getName().contains("comments"))
                    text = text.replaceAll("<r>.*</r>", "<t>Check this total</t>");
                // A new entry carries only the name, so the old entry's recorded sizes do not bind
                // the rewritten, different-length text.
                to.putNextEntry(new ZipEntry(e.getName()));
                to.write(text.getBytes(UTF_8));
            }
        }
        read = newModel();
        read.readXLSX(other.toString());
        Sheet sheet = read.getBook().getSheet(0);
        assertEquals(1, sheet.getCommentsCount());
        AutoShapeImpl hidden = (AutoShapeImpl) sheet.getDrawingImpl().getShapeImpl(0);
        assertEquals("Check this total", hidden.getText());
        assertFalse(hidden.m_visible, "a hidden comment is not drawn");
    }

    @Test
    void aCommentReadFromXlsIsShownOrHiddenAsItsNoteSaysWithTheFillOfTheFile() throws Exception
    {
        SpreadsheetModel model = newModel();
        for (int row = 1; row <= 2; row++)
        {
            ClientAnchorImpl anchor = new ClientAnchorImpl();
            anchor.setBounds(row, 3, row + 2, 5);
            AutoShapeImpl note = (AutoShapeImpl) model.getBook().getSheet(0).getDrawingImpl().addAutoShape((short) 4, anchor);
            note.setRow((short) row);
            // Row 1 is hidden and row 2 is shown, so drawing shapes 0 and 1 below are the hidden
            // and the shown note, in the order they were added.
            note.visibility = row == 2;
            // the fill as other programs write it: system color 80, the tooltip background
            note.putInt((short) 385, 0x08000050);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Format code 11 gives bytes that are read back from a stream through read, not through
        // readXLSX.
        model.write(out, (short) 11);

        SpreadsheetModel read = newModel();
        read.read(new ByteArrayInputStream(out.toByteArray()));
        Sheet sheet = read.getBook().getSheet(0);
        assertFalse(sheet.getDrawingImpl().getShapeImpl(0).m_visible, "a hidden comment is not drawn");
        assertTrue(sheet.getDrawingImpl().getShapeImpl(1).m_visible, "a shown comment is drawn");
        // The system-color fill put on the note comes back as the plain RGB 0xFFFFE1.
        assertEquals(0xFFFFE1, sheet.getDrawingImpl().getShapeImpl(1).getFillColor());
    }

    @Test
    void eachCommentOfASheetIsSavedAsANoteShapeWithItsOwnId() throws Exception
    {
        SpreadsheetModel model = newModel();
        for (int row = 1; row <= 2; row++)
        {
            ClientAnchorImpl anchor = new ClientAnchorImpl();
            // Two notes on rows 1 and 2 of the same sheet, so the VML part must hold two shapes.
            anchor.setBounds(3, row, 5, row + 2);
            AutoShapeImpl note = (AutoShapeImpl) model.getBook().getSheet(0).getDrawingImpl().addAutoShape((short) 4, anchor);
            note.setRow((short) row);
            note.setAuthor("Reviewer");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 15);
        // If no VML entry is found, this stays empty, the count below is 0 and the test fails.
        String vml = "";
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;)
                if (e.getName().endsWith(".vml"))
                    vml = new String(in.readAllBytes(), UTF_8);
        }
        // Takes the id of each v:shape tag, drops repeats and counts what is left; two notes
        // sharing an id would count 1. The VML text is the failure message.
        assertEquals(2, java.util.regex.Pattern.compile("<v:shape id=\"([^\"]*)\"").matcher(vml).results()
                .map(m -> m.group(1)).distinct().count(), vml);
    }

    @Test
    void aCommentWithoutAnAuthorIsSavedToXlsx(@TempDir Path dir) throws Exception
    {
        SpreadsheetModel model = newModel();
        ClientAnchorImpl anchor = new ClientAnchorImpl();
        anchor.setBounds(3, 1, 5, 4);
        AutoShapeImpl note = (AutoShapeImpl) model.getBook().getSheet(0).getDrawingImpl().addAutoShape((short) 4, anchor);
        // No author is set, so the note is written without one and must still be read back with
        // its text.
        note.setRow((short) 1);
        note.setText("Check this total");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.write(out, (short) 15);
        Path file = dir.resolve("anonymous.xlsx");
        Files.write(file, out.toByteArray());

        SpreadsheetModel read = newModel();
        read.readXLSX(file.toString());
        assertEquals(1, read.getBook().getSheet(0).getCommentsCount());
        assertEquals("Check this total", ((AutoShapeImpl) read.getBook().getSheet(0).getDrawingImpl().getShapeImpl(0)).getText());
    }
}
