package app.peer;

import app.sheet.ui.AwtDrawContext;

import com.mirafen.mvc.PrintJob;
import com.mirafen.mvc.PrintSource;
import com.mirafen.mvc.ViewBase;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.util.CellGroup;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

import colors.ColorList;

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
     * buffers the painting of its components itself, so a buffered context is the same one. A
     * component that is not shown yet has no graphics: the context then paints on a scratch
     * image, which serves for measuring.
     */
    public DeviceContextBase getDC(Component component, Graphics graphics, ViewBase adapter, boolean buffered, CellGroup group) {
        if (graphics == null) {
            graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        }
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
    public void releaseDC(DeviceContextBase dc) {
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

    /**
     * A new image of the size: with colours, an indexed image of bitDepth bits a pixel (1, 2, 4
     * or 8) over them, whose rows are packed in whole bytes; without, a true-colour image.
     */
    public Image createImage(int bitDepth, int[] colorArray, int width, int height) {
        if (colorArray == null) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        int bits = bitDepth <= 1 ? 1 : bitDepth <= 2 ? 2 : bitDepth <= 4 ? 4 : 8;
        int size = Math.min(colorArray.length, 1 << bits);
        // The palette is padded to 2^bits entries, as the image's pixel size follows its length.
        byte[] r = new byte[1 << bits];
        byte[] g = new byte[r.length];
        byte[] b = new byte[r.length];
        for (int i = 0; i < size; i++) {
            r[i] = (byte) (colorArray[i] >> 16);
            g[i] = (byte) (colorArray[i] >> 8);
            b[i] = (byte) colorArray[i];
        }
        IndexColorModel model = new IndexColorModel(bits, r.length, r, g, b);
        return new BufferedImage(width, height,
                bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY, model);
    }

    /** The image as a BufferedImage: itself when it is one, else a copy drawn once. */
    public Image getImage(Image image) {
        if (image instanceof BufferedImage) {
            return image;
        }
        BufferedImage copy = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)),
                BufferedImage.TYPE_INT_ARGB);
        Graphics g = copy.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    /** True for an image of palette indices held in bytes. */
    public boolean isByteImage(Image image) {
        return image instanceof BufferedImage
                && ((BufferedImage) image).getColorModel() instanceof IndexColorModel
                && ((BufferedImage) image).getRaster().getDataBuffer() instanceof DataBufferByte;
    }

    /** The colours of an indexed image's palette, in index order. */
    public ColorList getImagePalette(Image image) {
        IndexColorModel model = (IndexColorModel) ((BufferedImage) image).getColorModel();
        int[] rgbs = new int[model.getMapSize()];
        model.getRGBs(rgbs);
        return new ColorList(rgbs, false, false, false);
    }

    /** The bytes of an indexed image: its palette indices row by row, rows packed in whole bytes. */
    public byte[] getPixelBytes(Image image) {
        byte[] data = ((DataBufferByte) ((BufferedImage) image).getRaster().getDataBuffer()).getData();
        return data.clone();
    }

    /** The pixels of the image as ARGB values, row by row from the top. */
    public int[] getPixels(Image image) {
        BufferedImage buffered = (BufferedImage) getImage(image);
        int width = buffered.getWidth();
        int height = buffered.getHeight();
        return buffered.getRGB(0, 0, width, height, null, 0, width);
    }
}
