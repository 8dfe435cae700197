/*
 * Adapts the AWT clipboard to the application's ClipboardData types. setContents writes text or
 * other flavored objects, getContents reads back text, images (re-encoded as PNG) or stored
 * objects, and clearContents empties it. getClipboard obtains the clipboard lazily and falls back
 * to a private Clipboard when the system one cannot be had. A FlavorListener sets the shared
 * changed flag when the clipboard's flavors change, and a write clears that flag. Each read, write
 * or clear detaches the listener while it runs, so the class's own updates are not counted.
 */
package app.sheet.ui;

import app.peer.JdkAdapter;

import com.mirafen.ImageEncoder;
import com.mirafen.mvc.ClipboardAdapter;
import com.mirafen.mvc.ClipboardData;
import com.mirafen.mvc.DataFlavors;
import com.mirafen.mvc.ImageClipboardData;
import com.mirafen.mvc.TextClipboardData;
import com.mirafen.util.PasteException;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * This class uses the computer's clipboard to transfer data.
 */
public class ClipboardManager implements com.mirafen.mvc.HyperlinkHandler {
    private Clipboard clipboard;
    private FlavorListener flavorListener;
    /**
     * Set by the listener when outside content appears and cleared only by a setContents that
     * actually writes; while it is set, clearContents leaves the clipboard alone.
     */
    private boolean changed = false;
    /**
     * Time in milliseconds of the latest flavor event or own write; the listener measures its
     * three-second quiet period from this value.
     */
    private long lastEventTime = 0;

    public ClipboardManager() {
        flavorListener = new FlavorListener() {
            public void flavorsChanged(FlavorEvent ev) {
                long eventTime = System.currentTimeMillis();
                // Dont respond earlier than 3 seconds. Some toolkits/os throw an event for every little change.
                if ((eventTime - lastEventTime) > 3000)
                    changed = true;

                // Updated on every event, so events less than three seconds apart never set the
                // flag. After a write at 10000, an event at 11500 is ignored, while a later one at
                // 15000 (3500 after 11500) marks the clipboard changed.
                lastEventTime = eventTime;
            }
        };
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Returns true if the given flavor is available in the clipboard.
     */
    public boolean isDataFlavorSupported(DataFlavors _flavor) {
        Transferable trans = getClipboard().getContents(this);
        if (trans != null) {
            DataFlavor flavor = toDataFlavor(_flavor);
            return trans.isDataFlavorSupported(flavor);
        }
        return false;
    }

    public void clearContents() {
        // Only content this class wrote is cleared; once another program has replaced the
        // clipboard, its data is kept.
        if (changed)
            return;

        // Detached so the clearing write does not trip the changed flag; the finally block
        // reattaches it even if setContents throws, using the field that getClipboard has already
        // initialized.
        getClipboard().removeFlavorListener(flavorListener);

        try {
            ObjectTransferable contents = new ObjectTransferable(null, null);
            getClipboard().setContents(contents, contents);
        } finally {
            clipboard.addFlavorListener(flavorListener);
        }
    }

    /**
     * Throws a PasteException if no data of the given flavor is available in the clipboard.
     */
    public ClipboardData getContents(DataFlavors flavor) throws PasteException {
        getClipboard().removeFlavorListener(flavorListener);

        try {
            Transferable trans = getClipboard().getContents(this);

            if (trans == null) {
                throw new PasteException();
            }

            DataFlavor f;
            Object data;

            try {
                f = toDataFlavor(flavor);
                data = trans.getTransferData(f);

                // Identity comparison works here because toDataFlavor returns the shared
                // stringFlavor constant; the payload is turned into text with String.valueOf.
                if (f == DataFlavor.stringFlavor) {//if it is text
                    TextClipboardData retr = new TextClipboardData();
                    retr.setText(String.valueOf(data));
                    return retr;
                }
            } catch (UnsupportedFlavorException e) {
                // A missing flavor and a failed read are both reported to callers the same way, as
                // PasteException.
                throw new PasteException();
            } catch (IOException e) {
                throw new PasteException();
            }

            //Handles imageFlavor or anything else.
            if (f == JdkAdapter.getJDKAdapter().getImageFlavor()) {
                ImageClipboardData retr = new ImageClipboardData();

                java.awt.Image image = (java.awt.Image) data;
                // The image is re-encoded as PNG bytes rather than passed on as an AWT Image
                // object.
                retr.setImageBytes(new ImageEncoder().encodePNG(image));
                return retr;
            }

            // Other flavors must carry a ClipboardData object, otherwise this cast throws
            // ClassCastException.
            return (ClipboardData) data;
        } finally {
            clipboard.addFlavorListener(flavorListener);
        }
    }

    public void setContents(ClipboardData data) {
        // Captured before writing so lastEventTime marks the write itself; events within three
        // seconds after it are treated as echoes of this write.
        long eventTime = System.currentTimeMillis();
        // Stays true unless the image branch skips writing; the finally block uses it to decide
        // whether to reset the flag and timestamp.
        boolean written = true;
        getClipboard().removeFlavorListener(flavorListener);

        try {
            DataFlavors flavor = data.getDataFlavor();

            if (flavor == DataFlavors.eStringFlavor) {
                TextClipboardData text = (TextClipboardData) data;
                StringSelection stSel = new StringSelection(text.getText());
                getClipboard().setContents(stSel, stSel);
            } else if (flavor == DataFlavors.eImageFlavor) {
                // Image data is not placed on the clipboard.
                written = false;
            } else {
                ObjectTransferable contents = new ObjectTransferable(data, toDataFlavor(flavor));
                getClipboard().setContents(contents, contents);
            }
        } finally {
            clipboard.addFlavorListener(flavorListener);
            // The clipboard now holds our data, except for images, which leave the old contents in
            // place.
            if (written) {
                changed = false;
                lastEventTime = eventTime;
            }
        }
    }

    private static DataFlavor toDataFlavor(DataFlavors flavor) {
        if (flavor == DataFlavors.eStringFlavor) {
            return DataFlavor.stringFlavor;
        } else if (flavor == DataFlavors.eImageFlavor) {
            return JdkAdapter.getJDKAdapter().getImageFlavor();
        } else {
            // Each call builds a new DataFlavor, so callers can compare by identity only in the
            // string and image cases.
            return new DataFlavor(flavor.getRepresentationClass(), flavor.getPresentation());
        }
    }

    public Clipboard getClipboard() {
        if (clipboard == null) {
            try {
                // Can throw, for example HeadlessException when no display is available; any
                // Throwable leads to the local fallback below.
                clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            } catch (Throwable e) {
                // falls back to a local clipboard below
            }

            if (clipboard == null) {
                clipboard = new Clipboard("com.jxcel");//$NON-NLS-1$
            }

            // The listener is attached here once, when getClipboard first creates the clipboard.
            clipboard.addFlavorListener(flavorListener);
        }

        return clipboard;
    }

    public void setClipboard(Clipboard _clipboard) {
        // No listener is added here; the next getContents or setContents attaches it in its
        // finally block.
        clipboard = _clipboard;
    }
}
