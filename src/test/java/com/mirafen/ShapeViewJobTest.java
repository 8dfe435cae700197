/*
 * Drives shapes, pictures, charts and form controls in a framed view through painting and
 * synthetic mouse events. rgb and count paint the whole view into an off-screen image to read its
 * colours. rc gives a shape's pixel rectangle from the drawing view. drag sends move, press, an
 * optional drag and release, so a zero offset is a click. Each test makes its changes and checks
 * inside OnScreen.run, and tests that span several runs pass state through one-element arrays.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import app.chart.ChartView;
import com.mirafen.designer.OnScreen;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.IntRect;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ControlShape;
import com.mirafen.ss.FieldCheckBoxButton;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Shapes, pictures and form controls in the shown view: drawn over the cells, selected, moved, sized,
 * restacked and grouped with the mouse; form controls act on their linked cells: a combo box opens
 * its list and puts the item picked there, a check box sets it.
 */
class ShapeViewJobTest
{
    private JFrame frame;

    @AfterEach
    void close() throws Exception
    {
        // Stays null when a headless run skips the test before showView.
        if (frame != null)
            SwingUtilities.invokeAndWait(frame::dispose);
    }

    private View showView() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(view);
            frame.setSize(640, 440);
            frame.setVisible(true);
        });
        return view;
    }

    private static int rgb(View view, int x, int y)
    {
        // The image has no alpha, and the mask keeps only the 24 colour bits, so results compare
        // against plain 0xRRGGBB values.
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        view.paint(g);
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    private static IntRect rc(View view, GRObject object)
    {
        // Returns the rectangle that the shape's view in the sheet's drawing view holds, copied
        // into a new IntRect.
        return new IntRect(view.m_ssView.getDrawingView().findShapeView(object.getShapeImpl()).getRC());
    }

    private static void mouse(Component c, int id, int x, int y, int modifiers)
    {
        // Button 1 is down for every event except a move, and modifiers such as shift are added on
        // top.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                (id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK) | modifiers, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    private static void drag(Component c, int x, int y, int dx, int dy, int modifiers)
    {
        mouse(c, MouseEvent.MOUSE_MOVED, x, y, modifiers);
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y, modifiers);
        // With no offset no drag event is sent, so the press and release act as a plain click.
        if (dx != 0 || dy != 0)
            mouse(c, MouseEvent.MOUSE_DRAGGED, x + dx, y + dy, modifiers);
        mouse(c, MouseEvent.MOUSE_RELEASED, x + dx, y + dy, modifiers);
    }

    @Test
    void shapesAreDrawnSelectedMovedSizedRestackedAndGroupedWithTheMouse() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        OnScreen.run(() -> {
            GRObject rectangle = view.addObject(GRObject.eRectangle, 1, 1, 3, 4);
            rectangle.setPattern((short) 1);
            rectangle.setPatternFG(0x0000FF);
            IntRect r = rc(view, rectangle);
            // Pattern 1 with foreground 0x0000FF paints solid blue inside the shape.
            assertEquals(0x0000FF, rgb(view, r.left + 5, r.top + 5), "the rectangle is drawn over the cells");

            // a shape added to the painted view shows too, above the one before it
            GRObject second = view.addObject(GRObject.eRectangle, 2, 2, 5, 6);
            second.setPattern((short) 1);
            second.setPatternFG(0xFF0000);
            IntRect o = rc(view, second);
            // The second rectangle spans columns 2 to 5 and rows 2 to 6, against the first's 1 to
            // 3 and 1 to 4. A point 3 pixels inside its top-left corner therefore lies on both.
            int overlapX = o.left + 3, overlapY = o.top + 3;
            // Added later, the red rectangle lies on top at the overlap.
            assertEquals(0xFF0000, rgb(view, overlapX, overlapY));

            // a picture is drawn from its image
            BufferedImage green = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = green.createGraphics();
            g.setColor(java.awt.Color.green);
            g.fillRect(0, 0, 8, 8);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(green, "png", png);
            // The picture takes the PNG bytes and stands on columns 6 to 7, rows 1 to 3; its
            // centre shows the image's green.
            IntRect p = rc(view, view.addPictureX(6, 1, 7, 3, png.toByteArray()));
            assertEquals(0x00FF00, rgb(view, p.left + p.getWidth() / 2, p.top + p.getHeight() / 2));

            // a click selects the shape; brought to the front it covers the other
            drag(view, r.left + 5, r.top + 5, 0, 0, 0);
            assertEquals(1, view.getSelectedObjectCount());
            assertEquals(rectangle.getShapeImpl(), view.getSelectedObject(0).getShapeImpl());
            view.objectBringToFront();
            // Brought to the front, the blue rectangle now covers the overlap; sent to the back,
            // red shows there again.
            assertEquals(0x0000FF, rgb(view, overlapX, overlapY));
            view.objectSendToBack();
            assertEquals(0xFF0000, rgb(view, overlapX, overlapY));

            // dragged, it moves half a column and a row; its bottom-right handle sizes it
            GRObjectPos before = rectangle.getPos();
            // The rectangle spans two columns and three rows, so half its width and a third of its
            // height stand for one column and one row. A drag of column / 2 and row is then
            // expected to move it by 0.5 and 1.
            int column = r.getWidth() / 2, row = r.getHeight() / 3;
            drag(view, r.left + 5, r.top + 5, column / 2, row, 0);
            GRObjectPos moved = rectangle.getPos();
            assertEquals(before.getX1() + 0.5, moved.getX1(), 0.05);
            assertEquals(before.getY1() + 1, moved.getY1(), 0.1);
            // Its width in columns stays the same, so the drag moved the shape without sizing it.
            assertEquals(before.getX2() - before.getX1(), moved.getX2() - moved.getX1(), 0.05);
            // The rectangle is read again after the move, so the next drag starts on its new
            // bottom-right corner.
            r = rc(view, rectangle);
            drag(view, r.right, r.bottom, column, 0, 0);
            GRObjectPos sized = rectangle.getPos();
            assertEquals(moved.getX1(), sized.getX1(), 0.05);
            // Dragging that corner by a column widens the shape by one and leaves its left edge in
            // place.
            assertEquals(moved.getX2() + 1, sized.getX2(), 0.05);

            // with shift the other shape joins the selection; grouped, a drag moves both
            drag(view, o.right - 5, o.bottom - 5, 0, 0, InputEvent.SHIFT_DOWN_MASK);
            assertEquals(2, view.getSelectedObjectCount());
            com.mirafen.ss.DrawingAPI drawing = view.m_bookModel.getDrawing();
            assertTrue(drawing.groupShapes(drawing.getSelectedShapes()).isGroup());
            // The two rectangles became one group, leaving the group and the picture.
            assertEquals(2, drawing.getShapeCount(), "the group and the picture");
            GRObject group = view.getSelectedObject(0);
            double groupX = group.getPos().getX1();
            drag(view, o.right - 5, o.bottom - 5, column, 0, 0);
            // Dragged by a column, the group's left edge moves by one.
            assertEquals(groupX + 1, group.getPos().getX1(), 0.05);
            drawing.ungroupShapes(drawing.getSelectedShapes());
            // Ungrouped, the rectangle keeps the group's move: it sits one column right of where
            // the sizing left it.
            assertEquals(sized.getX1() + 1, rectangle.getPos().getX1(), 0.05);

            // a deleted shape leaves the selection
            view.setSelection(rectangle);
            assertEquals(1, view.getSelectedObjectCount());
            view.m_bookModel.removeObject(rectangle);
            // Removing the object through the book model also takes it out of the view's
            // selection.
            assertEquals(0, view.getSelectedObjectCount());
        });
    }

    /** Paints the view, then checks that the shape stands on B5:L6. */
    private static void assertOnCells(View view, GRObject shape)
    {
        // The result is ignored; the paint lays out the shape views before their rectangles are
        // read.
        rgb(view, 0, 0);
        IntRect cells = new IntRect();
        // Rows 4 to 5 and columns 1 to 11 are B5:L6. The shape was added with corners 1, 4 and 12,
        // 6, so its right and bottom positions are the cell edges after the last covered cell.
        view.m_ssView.rangeToPixels(4, 1, 5, 11, cells);
        // Comparing the strings puts both rectangles in the failure message.
        assertEquals(cells.toString(), rc(view, shape).toString());
    }

    @Test
    void shapesFollowTheWheelTheTopRowTheZoomAndTheWindowSize() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        // A one-element array lets the lambdas set and share the shape across the two runs.
        GRObject[] bar = new GRObject[1];
        OnScreen.run(() -> {
            bar[0] = view.addObject(GRObject.eRectangle, 1, 4, 12, 6);
            bar[0].setPattern((short) 1);
            bar[0].setPatternFG(0x0000FF);
            assertOnCells(view, bar[0]);
            // a notch toward the user scrolls the sheet down a row
            view.dispatchEvent(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
                    100, 100, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
            // A wheel rotation of 1 with a scroll amount of 1 moves the top row from 0 to 1.
            assertEquals(1, view.getTopRow());
            assertOnCells(view, bar[0]);
            view.setTopRow(3);
            assertOnCells(view, bar[0]);
            view.setTopRow(0);
            // The scale ends at 100, so the widening below starts from normal size.
            for (int scale : new int[] { 150, 75, 100 }) {
                view.setViewScale(scale);
                assertOnCells(view, bar[0]);
            }
            // The widened frame is checked in the second run, not in this one.
            frame.setSize(1000, 440);
            frame.validate();
        });
        OnScreen.run(() -> {
            IntRect r = rc(view, bar[0]);
            assertTrue(r.right > 700);
            // x 690 is past the old 640-pixel width, so blue there shows the shape drawn on the
            // newly shown part.
            assertEquals(0x0000FF, rgb(view, 690, r.top + 5), "the widened view draws the shape past its old edge");
        });
    }

    /** Counts the pixels of the colour within the rectangle as the view paints it. */
    private static int count(View view, IntRect r, int color)
    {
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        view.paint(g);
        int n = 0;
        // The ranges are half-open: the pixel columns and rows at right and bottom are not
        // counted.
        for (int x = r.left; x < r.right; x++)
            for (int y = r.top; y < r.bottom; y++)
                n += (image.getRGB(x, y) & 0xFFFFFF) == color ? 1 : 0;
        return n;
    }

    /** A turned group turns each of its shapes, also those painted after a group inside it. */
    @Test
    void aTurnedGroupTurnsTheShapesAfterAGroupInsideIt() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        OnScreen.run(() -> {
            com.mirafen.ss.DrawingAPI drawing = view.m_bookModel.getDrawing();
            com.mirafen.drawing.ShapeDrawing sheet = view.m_bookModel.getBook().getSheet(0).getDrawingImpl();
            com.mirafen.drawing.ShapeCollection shapes = new com.mirafen.drawing.ShapeCollection(sheet);
            for (int column = 1; column < 3; column++) {
                GRObject blue = view.addObject(GRObject.eRectangle, column, 1, column + 1, 2);
                blue.setPattern((short) 1);
                blue.setPatternFG(0x0000FF);
                shapes.add(blue.getShapeImpl());
            }
            // The two blue rectangles on columns 1 to 3 form the inner group. The outer group then
            // holds this inner group together with the red rectangle on columns 5 to 6.
            com.mirafen.drawing.ShapeImpl inner = drawing.groupShapes(shapes);
            GRObject red = view.addObject(GRObject.eRectangle, 5, 1, 6, 2);
            red.setPattern((short) 1);
            red.setPatternFG(0xFF0000);
            IntRect r = rc(view, red);
            shapes = new com.mirafen.drawing.ShapeCollection(sheet);
            shapes.add(inner);
            shapes.add(red.getShapeImpl());
            com.mirafen.drawing.ShapeImpl outer = drawing.groupShapes(shapes);
            // Read before the turn, so g is the outer group's unturned rectangle.
            IntRect g = new IntRect(view.m_ssView.getDrawingView().findShapeView(outer).getRC());
            outer.setRotationInDegrees(180);
            assertEquals(0, count(view, r, 0xFF0000), "the red one has left its place");
            // A half turn mirrors about the group's centre, so red's left edge r.left lands at
            // g.left + g.right - r.left, and the area from g.left up to there must hold red. Every
            // shape stands on rows 1 to 2, so the mirrored red keeps red's own rows.
            assertTrue(count(view, new IntRect(g.left, r.top, g.left + g.right - r.left, r.bottom), 0xFF0000) > 0,
                    "and stands at the other end of the turned group");
        });
    }

    /** A chart on the sheet is drawn at the size of its cells at each zoom, not at its first size. */
    @Test
    void aChartIsDrawnAtTheSizeOfItsCellsAtEachZoom() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        OnScreen.run(() -> {
            view.setNumber(0, 0, 3);
            GRObject chart = view.addObject(GRObject.eChart, 1, 1, 5, 8);
            ControlShape shape = (ControlShape) view.m_ssView.getDrawingView().findShapeView(chart.getShapeImpl());
            for (int scale : new int[] { 150, 75 }) {
                view.setViewScale(scale);
                // The paint before reading lets the chart take its size at this scale.
                rgb(view, 0, 0);
                IntRect r = rc(view, chart);
                Bounds drawn = ((ChartView) shape.getView()).getRenderer();
                // Width and height are joined into one string, so a failure shows both and names
                // the scale.
                assertEquals(r.getWidth() + "x" + r.getHeight(), drawn.width + "x" + drawn.height, "at " + scale);
            }
        });
    }

    @Test
    void formControlsDrawnInTheViewSetTheirLinkedCells() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = showView();
        IntRect[] box = new IntRect[1];
        GRObject[] combo = new GRObject[1];
        OnScreen.run(() -> {
            view.setText(0, 0, "Red");
            view.setText(1, 0, "Green");
            view.setText(2, 0, "Blue");
            combo[0] = view.addObject(GRObject.eDropDown, 2, 1, 4, 2);
            ComboCell cell = (ComboCell) combo[0].getShapeImpl();
            // A1:A3 holds Red, Green and Blue. The link E1 is row 0, column 4, which is read back
            // below.
            cell.setRange("A1:A3");
            cell.setCellLink("E1");
            assertEquals(3, cell.getNumItems(), "the items come from the input range");
            box[0] = rc(view, combo[0]);
            // Six pixels in from the right edge, at mid-height, lies on the drop button, which is
            // not plain white.
            assertTrue(rgb(view, box[0].right - 6, box[0].top + box[0].getHeight() / 2) != 0xFFFFFF,
                    "its button is drawn");
            // A click near the right edge opens the list, which is looked for in the next run.
            drag(view, box[0].right - 5, box[0].top + 5, 0, 0, 0);
        });
        Component[] list = new Component[1];
        OnScreen.run(() -> {
            // Scans every window for a shown PopupListPanel and keeps the last one found.
            for (Window w : Window.getWindows())
                if (OnScreen.find(w, PopupListPanel.class) != null && OnScreen.find(w, PopupListPanel.class).isShowing())
                    list[0] = OnScreen.find(w, PopupListPanel.class);
            assertTrue(list[0] != null, "the click opens the list");
            // the second item ("Green") is picked
            int row = list[0].getHeight() / 3;
            drag(list[0], 20, row + row / 2, 0, 0, 0);
            // The combo box's value is the picked item's 1-based position, and the same 2 goes
            // into E1.
            assertEquals(2, combo[0].getValue());
            assertEquals(2, view.getNumber(0, 4));
            assertTrue(!list[0].isShowing(), "the choice closes the list");
        });

        // a check box shows its label over the cells; a click checks it and sets its cell, another clears both
        JCheckBox[] check = new JCheckBox[1];
        OnScreen.run(() -> {
            GRObject checkBox = view.addObject(GRObject.eCheckBox, 2, 4, 4, 5);
            // Links the check box to the cell at row 0, column 5, which is F1.
            checkBox.setCell(GRObject.eCellValue, 0, 5);
            checkBox.setText("Agree");
            // The paint places the check box component, so its y can be read.
            rgb(view, 0, 0);
            check[0] = ((FieldCheckBoxButton) checkBox.getShapeImpl()).getCheckBox();
            assertEquals(rc(view, checkBox).top + 1, check[0].getY());
        });
        OnScreen.run(() -> {
            assertTrue(check[0].isShowing());
            drag(check[0], 5, 5, 0, 0, 0);
            assertTrue(check[0].isSelected());
            // The object after the combo box reports 1 while the box is checked, and F1 shows
            // TRUE.
            assertEquals(1, combo[0].getNextObject().getValue());
            assertEquals("TRUE", view.getText(0, 5));
            drag(check[0], 5, 5, 0, 0, 0);
            // A second click clears the box, and F1 then shows FALSE.
            assertEquals("FALSE", view.getText(0, 5));
        });
    }
}
