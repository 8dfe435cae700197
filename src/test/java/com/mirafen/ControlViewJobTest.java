package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.mirafen.designer.OnScreen;
import com.mirafen.paint.IntRect;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A button, a list box and a text box in the shown view: drawn over the cells with their caption,
 * items and text; a click on the button tells the view's object listeners.
 */
class ControlViewJobTest
{
    private JFrame frame;

    @AfterEach
    void close() throws Exception
    {
        if (frame != null)
            SwingUtilities.invokeAndWait(frame::dispose);
    }

    private static BufferedImage paint(View view)
    {
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        view.paint(g);
        return image;
    }

    /** The pixels of the image in the rectangle, inset by 3, that are darker than light grey. */
    private static int ink(BufferedImage image, IntRect r)
    {
        int n = 0;
        for (int x = r.left + 3; x < r.right - 3; x++)
            for (int y = r.top + 3; y < r.bottom - 3; y++)
                if ((image.getRGB(x, y) & 0xFF) < 0x80)
                    n++;
        return n;
    }

    private static IntRect rc(View view, GRObject object)
    {
        return new IntRect(view.m_ssView.getDrawingView().findShapeView(object.getShapeImpl()).getRC());
    }

    private static void mouse(View view, int id, int x, int y)
    {
        view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static void drag(View view, int x, int y, int dx, int dy)
    {
        mouse(view, MouseEvent.MOUSE_MOVED, x, y);
        mouse(view, MouseEvent.MOUSE_PRESSED, x, y);
        if (dx != 0 || dy != 0)
            mouse(view, MouseEvent.MOUSE_DRAGGED, x + dx, y + dy);
        mouse(view, MouseEvent.MOUSE_RELEASED, x + dx, y + dy);
    }

    private static void click(View view, int x, int y)
    {
        drag(view, x, y, 0, 0);
    }

    @Test
    void buttonListBoxAndTextBoxDrawAndAct() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless());
        View view = new View((com.mirafen.ss.Book) null, null);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.add(view);
            frame.setSize(640, 440);
            frame.setVisible(true);
        });
        List<GRObject> clicked = new ArrayList<>();
        OnScreen.run(() -> {
            // a text box draws its text inside its frame
            GRObject text = view.addObject(GRObject.eText, 1.5, 1.5, 4, 4);
            IntRect t = rc(view, text);
            int empty = ink(paint(view), t);
            assertTrue((paint(view).getRGB(t.left, t.top + 3) & 0xFF) < 0x80, "framed as a rectangle, not an oval");
            text.setText("Hello");
            assertEquals("Hello", text.getText());
            assertTrue(ink(paint(view), t) > empty + 20, "the text is drawn");

            // drawn with the text box tool, a text box opens for typing; the text typed becomes its text
            view.m_bookModel.getDrawing().drawShape(com.mirafen.drawing.AutoShapeTypes.eShapeTextBox);
            IntRect cellB10 = new IntRect(t.left, t.top + t.getHeight() * 3, t.right, t.bottom + t.getHeight() * 3);
            drag(view, cellB10.left, cellB10.top, cellB10.getWidth(), cellB10.getHeight());
            com.mirafen.spreadsheet.Controller controller = (com.mirafen.spreadsheet.Controller) view.m_ssView.getController();
            assertTrue(controller.isEditTextbox(view.getSelectedObject(0).getShapeImpl().m_ct), "the new text box is edited");
            OnScreen.type(controller.getEditTextboxArea().getNativeComponent(), "Typed");
            controller.endEditTextbox(true);
            assertEquals("Typed", view.getSelectedObject(0).getText());

            // a button draws its caption on its face; a click on it tells the object listeners
            GRObject button = view.addObject(GRObject.eButton, 1, 6, 3, 8);
            assertEquals(GRObject.eButton, button.getType());
            IntRect b = rc(view, button);
            int face = ink(paint(view), b);
            button.setText("Go");
            assertTrue(ink(paint(view), b) > face + 10, "the caption is drawn");
            view.addObjectListener(new ObjectListener() {
                public void objectClicked(ObjectEvent e) { clicked.add(e.getObject()); }
                public void objectDblClicked(ObjectEvent e) { }
                public void objectGotFocus(ObjectEvent e) { }
                public void objectLostFocus(ObjectEvent e) { }
                public void objectValueChanged(ObjectEvent e) { }
            });
            click(view, b.left + b.getWidth() / 2, b.top + b.getHeight() / 2);
            assertEquals(1, clicked.size());
            assertEquals(button.getShapeImpl(), clicked.get(0).getShapeImpl());

            // a list box shows the items of its input range; a click on the second puts 2 in its linked cell
            view.setText(10, 0, "Red");
            view.setText(11, 0, "Green");
            view.setText(12, 0, "Blue");
            GRObject list = view.addObject(GRObject.eListBox, 4, 1, 6, 8);
            assertEquals(GRObject.eListBox, list.getType());
            IntRect l = rc(view, list);
            int blank = ink(paint(view), l);
            com.mirafen.ss.ComboCell cell = (com.mirafen.ss.ComboCell) list.getShapeImpl();
            cell.setRange("A11:A13");
            cell.setCellLink("G1");
            assertTrue(ink(paint(view), l) > blank + 20, "the items are drawn");
            int row = l.getHeight() / 7; // an item takes a row's height
            click(view, l.left + 10, l.top + row * 3 / 2);
            assertEquals(2, list.getValue());
            assertEquals(2, view.getNumber(0, 6));
        });
    }
}
