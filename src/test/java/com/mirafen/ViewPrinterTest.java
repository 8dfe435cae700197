/*
 * Exports a view to PDF and measures how much ink the first page's image carries, for a sheet
 * before and after a chart is added, and for a chart sheet before and after a round trip through
 * .xlsx. inkOfFirstPage finds the first image stream by its Width, Height and Length keys,
 * inflates its bytes as RGB and counts the pixels with any channel under 200.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;

/** A sheet, then a chart on it, and a chart sheet printed to PDF through the view's PdfPrinter and PdfStream. */
class ViewPrinterTest
{
    /** The non-white pixels of the first page image of the PDF. */
    private static int inkOfFirstPage(View view) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        view.exportPDF(out);
        byte[] pdf = out.toByteArray();
        // ISO-8859-1 maps each byte to one char, so the regex's match offsets are byte offsets
        // into pdf.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // The lazy .*? takes the first Length after the Width and Height; m.end() falls on the
        // first byte after the stream keyword's line break.
        Matcher m = Pattern.compile("/Width (\\d+) /Height (\\d+).*?/Length (\\d+) >>\\s*stream\r?\n").matcher(text);
        assertTrue(m.find(), "the page is in the file");
        int width = Integer.parseInt(m.group(1)), height = Integer.parseInt(m.group(2));
        Inflater inflater = new Inflater();
        // Inflates only Length bytes from that offset into width × height × 3 bytes, one RGB
        // triple per pixel.
        inflater.setInput(pdf, m.end(), Integer.parseInt(m.group(3)));
        byte[] rgb = new byte[width * height * 3];
        int n = 0;
        while (n < rgb.length && !inflater.finished())
            n += inflater.inflate(rgb, n, rgb.length - n);
        int ink = 0;
        for (int i = 0; i < rgb.length; i += 3)
            if ((rgb[i] & 0xFF) < 200 || (rgb[i + 1] & 0xFF) < 200 || (rgb[i + 2] & 0xFF) < 200)
                ink++;
        return ink;
    }

    @Test
    void sheetAndChartPrintToPdf() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Hello");
        view.setNumber(1, 0, 3);
        view.setNumber(2, 0, 5);
        int sheetInk = inkOfFirstPage(view);
        assertTrue(sheetInk > 0, "the cells are printed");
        view.addChart(1, 1, 6, 12);
        // The chart must add more than 1000 inked pixels to the count for the cells alone.
        assertTrue(inkOfFirstPage(view) > sheetInk + 1000, "the chart is printed over the cells");
    }

    /** A new chart sheet's chart takes the default size, the page within its margins, and prints there. */
    @Test
    void chartSheetPrintsItsChartOnThePage() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setNumSheets(2);
        view.setNumber(0, 0, 3);
        view.setNumber(1, 0, 5);
        view.addChartSheet(1);
        // The chart sheet's chart is linked to A1:A2 of Sheet1, the two numbers set above.
        view.m_bookModel.getBook().getSheetImpl(1).getChartSheetFcChartImpl().setLinkRange("Sheet1!A1:A2", false);
        assertTrue(inkOfFirstPage(view) > 10000, "the chart fills the page");

        // read back from .xlsx, a view that opens on the chart sheet paints its chart and prints it
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        view.writeXLSX(file);
        View read = new View((com.mirafen.ss.Book) null, null);
        // Sized first, so the paint below has a 640 by 440 area.
        read.setSize(640, 440);
        read.readXLSX(new java.io.ByteArrayInputStream(file.toByteArray()));
        read.setSheet(1);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(640, 440, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setClip(0, 0, 640, 440);
        javax.swing.SwingUtilities.invokeAndWait(() -> read.paint(g));
        int black = 0;
        for (int y = 0; y < 440; y++)
            for (int x = 0; x < 640; x++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0)
                    black++;
        // Pure black must cover less than a quarter of the image, 70400 pixels.
        assertTrue(black < 640 * 440 / 4, "the chart is drawn by its chart view, not as a black shape");
        assertTrue(inkOfFirstPage(read) > 10000, "the chart read back fills the page");
    }
}
