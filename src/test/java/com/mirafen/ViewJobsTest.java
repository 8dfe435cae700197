/*
 * Checks View, built with no book of its own, through painting into images, cell format changes,
 * printing, the freeing of its lock after failures, reads and writes by URL, and mouse and key
 * input in a shown frame. Printing goes through ImagePrinterJob, which draws every page onto a
 * white image and keeps the images in order, so the tests count pages and look for ink in chosen
 * regions. The pixel checks, hasDarkPixel and paintsColor, search regions rather than compare
 * whole images, so they hold across fonts and screen resolutions. Tests that need a display are
 * skipped when headless and run their steps on the event thread through OnScreen.run.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The view opens with its sheet and edit bar, and a sheet prints through the view. */
class ViewJobsTest {

    /** A printer that prints each page onto an image of the page's size. */
    static class ImagePrinterJob extends PrinterJob {
        /**
         * Set by setPageable; when present it decides the page count, each page's format and its
         * printable, and painter and format go unused.
         */
        Pageable pageable;
        Printable painter;
        /**
         * Used with painter only when no pageable was set; it is a default PageFormat unless
         * setPrintable with a format replaced it.
         */
        PageFormat format = new PageFormat();
        /**
         * One image for each page the printable drew; it grows across print calls, so a test that
         * prints again needs a new job.
         */
        final List<BufferedImage> pages = new ArrayList<>();

        public void setPageable(Pageable document) { pageable = document; }
        public void setPrintable(Printable painter) { this.painter = painter; }
        public void setPrintable(Printable painter, PageFormat format) { this.painter = painter; this.format = format; }
        public boolean printDialog() { return true; }
        public PageFormat pageDialog(PageFormat page) { return page; }
        public PageFormat defaultPage(PageFormat page) { return (PageFormat) page.clone(); }
        public PageFormat validatePage(PageFormat page) { return page; }
        public void setCopies(int copies) { }
        public int getCopies() { return 1; }
        public String getUserName() { return "test"; }
        public void setJobName(String jobName) { }
        public String getJobName() { return "test"; }
        public void cancel() { }
        public boolean isCancelled() { return false; }

        /**
         * Draws pages one after another onto images as wide and high as the page in points, one
         * pixel per point, truncated to whole pixels; a page is kept only if its printable did not
         * answer NO_SUCH_PAGE, and that answer ends the job.
         */
        public void print() throws PrinterException {
            // With a pageable the loop stops at its page count; with only a painter the condition
            // is always true and the loop ends only when the painter answers NO_SUCH_PAGE.
            for (int i = 0; pageable != null ? i < pageable.getNumberOfPages() : true; i++) {
                PageFormat page = pageable != null ? pageable.getPageFormat(i) : format;
                BufferedImage image = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                // The white ground means any dark pixel on the page came from the printable.
                g.setColor(Color.white);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                Printable printable = pageable != null ? pageable.getPrintable(i) : painter;
                if (printable.print(g, page, i) == Printable.NO_SUCH_PAGE)
                    return;
                pages.add(image);
            }
        }
    }

    /**
     * Looks only at the lowest byte of each pixel, its blue channel, over the half-open box x0 to
     * x1 by y0 to y1; an empty box gives false. Black 0x000000 counts as dark, the heading grey
     * 0xC0C0C0, white and magenta do not, while pure green 0x00FF00 would count since its blue is
     * 0.
     */
    private static boolean hasDarkPixel(BufferedImage image, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((image.getRGB(x, y) & 0xFF) < 0x80)
                    return true;
        return false;
    }

    @Test
    void viewPaintsGridHeadingsAndTabs() throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setSize(600, 400);
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The magenta ground marks every pixel the view leaves unpainted, which the tab check
        // below relies on.
        g.setColor(Color.magenta);
        g.fillRect(0, 0, 600, 400);
        g.setClip(0, 0, 600, 400);
        // invokeAndWait paints on the event thread and returns only after the paint is done, so
        // the pixels can be read at once.
        SwingUtilities.invokeAndWait(() -> view.paint(g));
        assertEquals(0xFFFFFF, image.getRGB(300, 200) & 0xFFFFFF, "cells are white");
        assertEquals(0xC0C0C0, image.getRGB(160, 27) & 0xFFFFFF, "column headings are grey, below the edit bar");
        // Widths follow the screen's resolution (96 headless, the display's own otherwise), so the
        // letters are looked for along the whole heading band right of column A's letter.
        assertTrue(hasDarkPixel(image, 150, 20, 600, 36), "a column heading has its letter");
        // The point (50, 390), ten pixels above the bottom edge, is taken as the tab strip's
        // place; no longer magenta means something was drawn there.
        assertTrue(image.getRGB(50, 390) != Color.magenta.getRGB(), "the sheet tabs are painted");
        // Only the view's direct children are checked; the flag stays true once any child is a
        // Panel.
        boolean editBar = false;
        for (java.awt.Component child : view.getComponents())
            editBar |= child instanceof Panel;
        assertTrue(editBar, "the edit bar's panel is on the view");
    }

    /**
     * Paints the view into a 300 by 200 image that starts black, since a new TYPE_INT_RGB image is
     * zero-filled, then looks for a pixel whose RGB equals rgb exactly, alpha ignored. A search
     * for black would also match any part left unpainted; the tests look for 0x800000 and
     * 0x00FF00.
     */
    private static boolean paintsColor(View view, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 300, 200);
        SwingUtilities.invokeAndWait(() -> view.paint(g));
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 300; x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
                    return true;
        return false;
    }

    /** A changed palette entry repaints a border of that entry in the entry's new color. */
    @Test
    void aBorderTakesTheNewColorOfItsPaletteEntry() throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setSize(300, 200);
        // A baseline: the color must be absent before the border is set, so the later true comes
        // from the border alone.
        assertFalse(paintsColor(view, 0x800000));
        // A format is read for the range, changed and written back with setCellFormat; the change
        // shows in the paint only after that write.
        CellFormat format = view.getCellFormat(1, 1, 1, 1);
        format.getFormat().setBottomBorder((short) 5);
        format.getFormat().setBottomBorderColor(0x800000); // entry 16
        view.setCellFormat(format, 1, 1, 1, 1);
        assertTrue(paintsColor(view, 0x800000), "the border has its color");
        // Only the palette entry changes, not the cell's format, so a green border shows that the
        // border's color is looked up through its entry when painting.
        view.setPaletteEntry(16, Color.green);
        assertTrue(paintsColor(view, 0x00FF00), "the border has the entry's new color");
    }

    /** A format laid over cells of differing reading orders keeps each cell's own. */
    @Test
    void aFormatOverCellsOfDifferingReadingOrdersKeepsEachOne() throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null);
        // Column 1 gets reading order 1 and column 2 order 2, so the two cells differ.
        for (int col = 1; col <= 2; col++) {
            CellFormat format = view.getCellFormat(1, col, 1, col);
            format.getFormat().setReadingOrder((short) col);
            view.setCellFormat(format, 1, col, 1, col);
        }
        // The format read over both cells can hold only one reading order; after only word wrap is
        // changed and the format is written back, each cell is expected to gain word wrap and keep
        // its own order.
        CellFormat both = view.getCellFormat(1, 1, 1, 2);
        both.getFormat().setWordWrap(true);
        view.setCellFormat(both, 1, 1, 1, 2);
        assertTrue(view.getCellFormat(1, 2, 1, 2).getFormat().isWordWrap());
        assertEquals(1, view.getCellFormat(1, 1, 1, 1).getFormat().getReadingOrder());
        assertEquals(2, view.getCellFormat(1, 2, 1, 2).getFormat().getReadingOrder());
    }

    @Test
    void printingASheetPrintsItsCells() throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null);
        // Row 0, column 0 is the only filled cell, so all of the page's text comes from it.
        view.setText(0, 0, "Hello");
        ImagePrinterJob job = new ImagePrinterJob();
        view.filePrint(false, job);
        assertEquals(1, job.pages.size());
        BufferedImage page = job.pages.get(0);
        assertTrue(hasDarkPixel(page, 40, 40, 120, 80), "the cell text is on the page at the top-left margin");
        // From y 200 to 700 and x 40 to 500 no dark pixel may appear, so the one cell is all the
        // page carries there.
        assertTrue(!hasDarkPixel(page, 40, 200, 500, 700), "the rest of the page is empty");
    }

    /** A draw of the sheet that fails, here on arrays too short for its counts, still frees the book. */
    @Test
    void aFailedDrawFreesTheBookForOtherThreads() throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null);
        Graphics2D g = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).createGraphics();
        // Zero-length arrays paired with the given counts make the draw throw; any subtype of
        // RuntimeException passes assertThrows.
        assertThrows(RuntimeException.class, () -> view.draw(g, 0, 0, 300, 200, 0, 0, new int[0], new int[0], 0, 0, 0, 0));
        assertOtherThreadTakesTheLock(view);
    }

    /**
     * Another thread takes and gives back the view's lock; if the lock is still held it blocks, is
     * still alive after the five-second join, and the assertion fails. As a daemon it cannot keep
     * the JVM running if it stays blocked.
     */
    private static void assertOtherThreadTakesTheLock(View view) throws Exception {
        Thread other = new Thread(() -> { view.getLock(); view.releaseLock(); });
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive(), "another thread takes the book's lock");
    }

    /** A clear with no part named asks first; confirmed on a protected sheet it is refused and still frees the book. */
    @Test
    void aRefusedClearFreesTheBookForOtherThreads() throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null) {
            public int messageBox(String message, String title, short flags) {
                return 4; // the user answers yes
            }
        };
        // The text is there to show that the refused clear changed nothing.
        view.setText(0, 0, "Kept");
        // The sheet is protected before the clear, so editClear throws CellException after the box
        // is answered.
        view.setSheetProtected(0, true, null);
        assertThrows(CellException.class, () -> view.editClear((short) 0));
        assertEquals("Kept", view.getText(0, 0));
        assertOtherThreadTakesTheLock(view);
    }

    /** A book written to a URL is sent there, as a book read from a URL is fetched from it. */
    @Test
    void aBookWrittenToAUrlIsSentThere() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().getPort().
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        // Copies the whole request body into received and only then answers 200 with a length of
        // -1, which in this server API means no response body.
        server.createContext("/book", exchange -> {
            exchange.getRequestBody().transferTo(received);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The finally stops the server even when writeURL throws, so no listener outlives the
        // test.
        try {
            View view = new View((com.mirafen.ss.Book) null, null);
            view.setText(0, 0, "Sent");
            view.writeURL("http://localhost:" + server.getAddress().getPort() + "/book", View.FileExcel97);
        } finally {
            server.stop(0);
        }
        View read = new View((com.mirafen.ss.Book) null, null);
        // A separate view reads the received bytes, so the check passes only if the body was a
        // complete workbook holding A1's text.
        read.readFromBlob(received.toByteArray());
        assertEquals("Sent", read.getText(0, 0));
    }

    /** A read from a URL that can't be fetched or isn't a workbook fails, and the book keeps its cells. */
    @Test
    void aFailedReadFromAUrlThrowsAndKeepsTheBook(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Kept");
        // A file URL to a file never written fails with IOException.
        assertThrows(java.io.IOException.class, () -> view.readURL(dir.resolve("missing.xls").toUri().toString()));
        // This file exists and can be opened, so the failure comes from reading its content as a
        // workbook, as CellException rather than IOException.
        java.nio.file.Path broken = java.nio.file.Files.write(dir.resolve("broken.xls"), new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, 0, 0});
        assertThrows(CellException.class, () -> view.readURL(broken.toUri().toString()));
        // After both failed reads A1 still holds its text, so a failed read leaves the current
        // book in place.
        assertEquals("Kept", view.getText(0, 0));
    }

    /**
     * A hidden comment (as an .xlsx keeps it) adds no page, and a chart past the first page's
     * columns prints within the page's cells, not in its right margin.
     */
    @Test
    void aHiddenCommentAddsNoPageAndAChartPrintsWithinItsPage() throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Hello");
        com.mirafen.ss.ClientAnchorImpl anchor = new com.mirafen.ss.ClientAnchorImpl();
        anchor.setBounds(12, 1, 20, 4);
        com.mirafen.drawing.AutoShapeImpl note = (com.mirafen.drawing.AutoShapeImpl)
                view.m_bookModel.getBook().getSheet(0).getDrawingImpl().addAutoShape((short) 4, anchor);
        note.setAuthor("Clerk");
        note.setText("Checked");
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        // Written as .xlsx and read into a new view, so the note prints with the hidden state the
        // file carries.
        view.writeXLSX(file);
        View read = new View((com.mirafen.ss.Book) null, null);
        read.readXLSX(new java.io.ByteArrayInputStream(file.toByteArray()));
        ImagePrinterJob job = new ImagePrinterJob();
        read.filePrint(false, job);
        // One page only: the note must not add a page.
        assertEquals(1, job.pages.size());

        read.addChart(5, 1, 15, 12);
        // A new job, since pages keeps the images of every earlier print.
        job = new ImagePrinterJob();
        read.filePrint(false, job);
        BufferedImage page = job.pages.get(0);
        assertTrue(hasDarkPixel(page, 40, 40, 120, 80), "the cells are printed");
        // The last 45 pixels of the page's width, top to bottom, must hold no dark pixel, so the
        // chart stays left of that band.
        assertTrue(!hasDarkPixel(page, page.getWidth() - 45, 0, page.getWidth(), page.getHeight()), "nothing is in the right margin");
    }

    /** A chart sheet prints through the chart's own view, which no window shows. */
    @Test
    void printingAChartSheetPrintsAPage() throws Exception {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setNumber(1, 0, 3);
        view.insertSheets(1, 1);
        // Index 1 is the sheet that insertSheets added just before; it becomes a chart sheet.
        view.addChartSheet(1);
        ImagePrinterJob job = new ImagePrinterJob();
        view.filePrint(false, job);
        // Exactly one page is expected from the whole print.
        assertEquals(1, job.pages.size());
    }

    /**
     * Builds and shows the frame on the event thread; the one-element array lets the lambda hand
     * the frame back, and invokeAndWait makes sure it is set before the return.
     */
    private static JFrame show(View view) throws Exception {
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame();
            frame[0].add(view);
            frame[0].setSize(640, 440);
            frame[0].setVisible(true);
        });
        return frame[0];
    }

    /** In the shown view a click on a cell makes it the active cell. */
    @Test
    void clickingACellSelectsIt() throws Exception {
        // An assumption, so a headless run reports the test as skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = new View((com.mirafen.ss.Book) null, null);
        JFrame[] frame = {show(view)};
        try {
            // Waits up to 100 times 20 ms, two seconds, for focus, and goes on even if the window
            // never gets it.
            for (int i = 0; i < 100 && !frame[0].isFocused(); i++)
                Thread.sleep(20); // the window is active, as when the user clicks in it
            com.mirafen.designer.OnScreen.run(() -> {
                // MOUSE_MOVED carries no button mask and the others button 1's, all at (300, 200)
                // in view coordinates with a click count of 1; dispatchEvent delivers each at once
                // on the event thread.
                for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                    view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
                            id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, 300, 200, 1, false, MouseEvent.BUTTON1));
                // The message carries both values, so a failure shows which cell the click
                // reached.
                assertTrue(view.getRow() > 0 && view.getCol() > 0, "row " + view.getRow() + " col " + view.getCol());
            });
        } finally {
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }

    /** In the shown view Page Up moves the active cell with the sheet, as Page Down does. */
    @Test
    void pageUpMovesTheActiveCellWithTheSheet() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = new View((com.mirafen.ss.Book) null, null);
        JFrame frame = show(view);
        try {
            com.mirafen.designer.OnScreen.run(() -> view.setActiveCell(1, 0));
            // Each key goes in its own OnScreen.run, so what one key queues on the event thread
            // has run before the next key is pressed.
            for (int key : new int[] {KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_PAGE_UP})
                com.mirafen.designer.OnScreen.run(() -> com.mirafen.designer.OnScreen.press(view, key, 0));
            com.mirafen.designer.OnScreen.run(() -> {
                assertTrue(view.getTopRow() > 0, "the sheet is paged down");
                // Down twice and up once leaves the sheet one page down, and the active row must
                // sit at its new top row.
                assertEquals(view.getTopRow(), view.getActiveRow());
            });
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** In the shown view the fill handle dragged down from two cells continues each one's series. */
    @Test
    void theFillHandleContinuesTheSeriesOfEachColumn() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = new View((com.mirafen.ss.Book) null, null);
        JFrame frame = show(view);
        try {
            for (int i = 0; i < 100 && !frame.isFocused(); i++)
                Thread.sleep(20); // the window is active, as when the user drags in it
            com.mirafen.designer.OnScreen.run(() -> {
                // Two fill lists are set, one holding Mon,Tue,Wed and one Jan,Feb,Mar; A1 Mon and
                // B1 Jan, with A1:B1 selected, are where the fill starts.
                view.setAllowAutoFill(true);
                view.setAutoFillItems(0, "Mon,Tue,Wed");
                view.setAutoFillItems(1, "Jan,Feb,Mar");
                view.setText(0, 0, "Mon");
                view.setText(0, 1, "Jan");
                view.setSelection(0, 0, 0, 1);
                java.awt.Rectangle source = new java.awt.Rectangle(), target = new java.awt.Rectangle();
                view.rangeToPixels(0, 0, 0, 1, source);
                view.rangeToPixels(2, 1, 2, 1, target);
                // from the handle at the selection's bottom-right corner down to B3
                int x = source.x + source.width, y = source.y + source.height, y2 = target.y + target.height / 2;
                // Each entry pairs an event id with its y; x stays at the selection's right edge,
                // so the drag runs straight down from the handle to the middle of B3.
                for (int[] event : new int[][] {{MouseEvent.MOUSE_MOVED, y}, {MouseEvent.MOUSE_PRESSED, y},
                        {MouseEvent.MOUSE_DRAGGED, y2}, {MouseEvent.MOUSE_RELEASED, y2}})
                    view.dispatchEvent(new MouseEvent(view, event[0], 0, event[0] == MouseEvent.MOUSE_MOVED ? 0
                            : InputEvent.BUTTON1_DOWN_MASK, x, event[1], 1, false, MouseEvent.BUTTON1));
                // Each column goes on with its own list: A1 Mon, A2 Tue, A3 Wed and B1 Jan, B2
                // Feb, B3 Mar, so row index 2 must read Wed and Mar.
                assertEquals("Wed Mar", view.getText(2, 0) + " " + view.getText(2, 1));
            });
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
