package app.peer;

import app.sheet.ui.AwtDrawContext;

import com.mirafen.mvc.PrintJob;
import com.mirafen.mvc.PrintSource;
import com.mirafen.mvc.ViewBase;
import com.mirafen.paint.DC;
import com.mirafen.util.CellGroup;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;

/**
 * What the Swing adapters need of the JDK in one place: the device contexts they paint with,
 * focusability, mouse buttons and events, the image clipboard flavour and the installed fonts.
 * One instance serves every adapter (getJDKAdapter()).
 */
public class JdkAdapter {

    private static JdkAdapter instance;

    public JdkAdapter() {
        instance = this;
    }

    public static JdkAdapter getJDKAdapter() {
        if (instance == null) {
            instance = new JdkAdapter();
        }
        return instance;
    }

    /** The font families installed. */
    public static String[] getAvailableFonts() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    /**
     * A device context that paints on the graphics of the component for the adapter. Swing
     * buffers the painting of its components itself, so a buffered context is the same one.
     */
    public DC getDC(Component component, Graphics graphics, ViewBase adapter, boolean buffered, CellGroup group) {
        AwtDrawContext dc = new AwtDrawContext();
        dc.init(component, graphics, adapter, false, group);
        return dc;
    }

    /**
     * A job that prints the source's pages through a Java printer job (the canvas, when it is
     * one); the adapter's lock, of the group given, guards the painting.
     */
    public PrintJob createPrintJob(PrintSource source, Component container, ViewBase adapter, CellGroup group, Object canvas) {
        return new PrintJob(source, adapter, canvas);
    }

    /** Frees what a context of getDC holds. */
    public void releaseDC(DC dc) {
        if (dc != null) {
            dc.dispose();
        }
    }

    public void setFocusable(Component component, boolean focusable) {
        component.setFocusable(focusable);
    }

    /** The button of the event (MouseEvent.BUTTON1 and so on). */
    public int getButton(MouseEvent event) {
        return event.getButton();
    }

    public DataFlavor getImageFlavor() {
        return DataFlavor.imageFlavor;
    }

    /** An event of the given id at x, y of the source, with the time, keys and button of the cause. */
    public MouseEvent createMouseEvent(Component source, int id, MouseEvent cause, int x, int y) {
        return new MouseEvent(source, id, cause.getWhen(), cause.getModifiersEx(), x, y,
                cause.getClickCount(), cause.isPopupTrigger(), cause.getButton());
    }

    /** Forgets the shared instance, so the next getJDKAdapter() makes a new one. */
    public void destroy() {
        if (instance == this) {
            instance = null;
        }
    }
}
