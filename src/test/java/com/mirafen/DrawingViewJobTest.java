/*
 * Checks what a shown View paints for its drawing layer. Each test builds a View inside a visible
 * JFrame through showView, changes sheets, shapes or chart data on the event thread with
 * OnScreen.run, and then reads colours. Most tests read them by painting the view into an
 * off-screen image through pixels and rgb; the last one reads them from the real screen with a
 * Robot. The frame field holds the window that showView opened, so close can dispose of it after
 * each test. Every test is skipped when no display is available.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.designer.OnScreen;
import com.mirafen.paint.IntRect;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The drawing in the shown view: each sheet shows only its own shapes, a chart follows each entry
 * in its range at once, and a shape added through the view shows at once.
 */
class DrawingViewJobTest
{
    /**
     * Set by showView on the event thread; it stays null when a test never opened a window, and
     * close checks for that.
     */
    private JFrame frame;

    /**
     * Disposes of the frame through invokeAndWait, so the window is gone before the next test
     * opens its own.
     */
    @AfterEach
    void close() throws Exception
    {
        if (frame != null)
            SwingUtilities.invokeAndWait(frame::dispose);
    }

    private View showView() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        // invokeAndWait returns only after the frame is shown, so the view already has the width
        // and height that pixels sizes its image from.
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(view);
            frame.setSize(640, 440);
            frame.setVisible(true);
        });
        return view;
    }

    /** The pixels of the rectangle as the view paints them. */
    private static int[] pixels(View view, IntRect r)
    {
        // The image covers the whole view because getRGB below reads it at the rectangle's own
        // coordinates; a rectangle reaching outside the view would make getRGB throw.
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        view.paint(g);
        // Returns the rectangle's pixels row by row, with the width as scan size; for example, a
        // 2-by-3 rectangle yields 6 ints, starting with the top row.
        return image.getRGB(r.left, r.top, r.getWidth(), r.getHeight(), null, 0, r.getWidth());
    }

    private static int rgb(View view, int x, int y)
    {
        // A one-pixel IntRect from (x, y) to (x+1, y+1); the mask drops the alpha byte that getRGB
        // sets, so the result compares with plain values such as 0x0000FF.
        return pixels(view, new IntRect(x, y, x + 1, y + 1))[0] & 0xFFFFFF;
    }

    private static IntRect rc(View view, GRObject object)
    {
        // Finds the shape's own view in the drawing view and takes its rectangle, in the same view
        // pixels that pixels reads.
        return new IntRect(view.m_ssView.getDrawingView().findShapeView(object.getShapeImpl()).getRC());
    }

    @Test
    void eachSheetShowsOnlyItsOwnDrawing() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        OnScreen.run(() -> {
            GRObject rectangle = view.addObject(GRObject.eRectangle, 1, 1, 3, 4);
            rectangle.setPattern((short) 1);
            rectangle.setPatternFG(0x0000FF);
            IntRect r = rc(view, rectangle);
            // The point sampled lies 5 pixels inside the top-left corner, which keeps it clear of
            // the shape's border.
            assertEquals(0x0000FF, rgb(view, r.left + 5, r.top + 5));
            view.setSheetsCount(2);
            view.setSheet(1);
            view.addObject(GRObject.eRectangle, 6, 1, 7, 2);
            // The second sheet's own rectangle starts at row 6, so the sampled point on this sheet
            // must show the white of an empty cell.
            assertEquals(0xFFFFFF, rgb(view, r.left + 5, r.top + 5), "the second sheet shows none of the first one's shapes");
            view.setSheet(0);
            assertEquals(0x0000FF, rgb(view, r.left + 5, r.top + 5));
        });
    }

    @Test
    void aChartFollowsEachEntryAtOnce() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        // One-element arrays carry values from one OnScreen.run lambda to the next, since a lambda
        // can only capture effectively final locals.
        IntRect[] r = new IntRect[1];
        int[][] ten = new int[1][];
        OnScreen.run(() -> {
            view.setNumber(0, 0, 10);
            view.setNumber(1, 0, 5);
            GRChart chart = (GRChart) view.addObject(GRObject.eChart, 2, 0, 6, 8);
            chart.setLinkRange("A1:A2", false);
            r[0] = rc(view, chart);
            ten[0] = pixels(view, r[0]);
            // The entry of 2 is made in this block and checked in the next one, so the chart has
            // to redraw with no other call in between.
            view.setNumber(0, 0, 2);
        });
        OnScreen.run(() -> {
            assertFalse(Arrays.equals(ten[0], pixels(view, r[0])), "the chart draws the entry of 2");
            view.setNumber(0, 0, 10);
        });
        // Matching the first image exactly shows that the chart draws 10 again just as it did
        // before.
        OnScreen.run(() -> assertTrue(Arrays.equals(ten[0], pixels(view, r[0])), "and 10 again when it is entered back"));
    }

    /**
     * A text box's text with no font runs of its own paints in the context's font, also on a
     * context that painted no cell before (it threw, as the context had no font metrics yet).
     */
    @Test
    void aTextBoxPaintsOnAFreshContext() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        OnScreen.run(() -> {
            view.addObject(GRObject.eText, 1, 1, 4, 4).setText("A note");
            com.mirafen.drawing.DrawingView drawing = view.m_ssView.getDrawingView();
            com.mirafen.paint.DeviceContextBase dc = drawing.getDC();
            // Paints straight onto the drawing view's own context before any cell has been
            // painted; the test passes when this does not throw. Release is paired with getDC.
            drawing.paint(dc, 0, 0, view.getWidth(), view.getHeight());
            drawing.release(dc);
        });
    }

    @Test
    void aShapeAddedThroughTheViewShowsAtOnce() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        Point[] at = new Point[1];
        OnScreen.run(() -> {
            IntRect r = rc(view, view.addObject(GRObject.eRectangle, 1, 1, 3, 4));
            // The view's screen location plus an offset 5 pixels into the rectangle gives the
            // screen point that the Robot samples.
            at[0] = view.getLocationOnScreen();
            at[0].translate(r.left + 5, r.top + 5);
        });
        Robot robot = new Robot();
        // Waiting for idle and then sleeping lets the window finish painting before the shape is
        // added.
        robot.waitForIdle();
        Thread.sleep(300);
        OnScreen.run(() -> {
            // A filled rectangle is added over the same cells, with no repaint or scroll
            // requested, so the pixel changes only if the view repaints by itself.
            GRObject rectangle = view.addObject(GRObject.eRectangle, 1, 1, 3, 4);
            rectangle.setPattern((short) 1);
            rectangle.setPatternFG(0x0000FF);
        });
        robot.waitForIdle();
        Thread.sleep(300);
        assertEquals(0x0000FF, robot.getPixelColor(at[0].x, at[0].y).getRGB() & 0xFFFFFF, "the screen shows it with no scroll");
    }
}
