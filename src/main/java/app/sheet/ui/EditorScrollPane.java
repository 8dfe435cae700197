/*
 * Hosts a StyledTextPane in a scroll pane with no border or scroll bars, and forwards focus, key
 * listeners and view data to that inner pane. setBoundsWithClip stores a clip rectangle in the
 * same coordinates as the bounds, which paint uses to limit drawing.
 */
package app.sheet.ui;

import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.Bounds;
import editor.EditorComponent;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public class EditorScrollPane extends JScrollPane implements EditorComponent {
    private StyledTextPane textArea;
    /**
     * A zero width or height means no clipping is applied.
     */
    private transient Rectangle clipBounds = new Rectangle();

    public EditorScrollPane(ViewAdapter viewAdapterIn, com.mirafen.mvc.ViewRegion componentAdapterIn, int typeIn) {
        super();
        textArea = new StyledTextPane(viewAdapterIn, componentAdapterIn, typeIn);
        setViewportView(textArea);
        setBorder(BorderFactory.createEmptyBorder());
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
        setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
    }

    public StyledTextPane getMFTextArea() {
        return textArea;
    }

    @Override
    public void addFocusListener(FocusListener listener) {
        // textArea is still null while the JScrollPane constructor runs, so listeners registered
        // then are dropped rather than forwarded.
        if (textArea != null) {
            textArea.addFocusListener(listener);
        }
    }

    @Override
    public void removeFocusListener(FocusListener listener) {
        if (textArea != null) {
            textArea.removeFocusListener(listener);
        }
    }

    @Override
    public void addKeyListener(KeyListener listenerIn) {
        if (textArea != null) {
            textArea.addKeyListener(listenerIn);
        }
    }

    @Override
    public void removeKeyListener(KeyListener listenerIn) {
        if (textArea != null) {
            textArea.removeKeyListener(listenerIn);
        }
    }

    @Override
    public void requestFocus() {
        super.requestFocus();
        // The scroll pane asks for focus first and the inner pane last.
        textArea.requestFocus();
    }

    public void destroy() {
    }

    public boolean isFocus() {
        return textArea.isFocus();
    }

    public void getBounds(Bounds bounds) {
        Rectangle rect = super.getBounds();
        bounds.setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    public Object getViewData() {
        return textArea.getViewData();
    }

    public void setViewData(Object dataIn) {
        textArea.setViewData(dataIn);
    }

    public void setBoundsWithClip(int xIn, int yIn, int widthIn, int heightIn, int clipXIn, int clipYIn, int clipWidthIn, int clipHeightIn) {
        clipBounds.setBounds(clipXIn, clipYIn, clipWidthIn, clipHeightIn);
        setBounds(xIn, yIn, widthIn, heightIn);
    }

    @Override
    public void paint(Graphics gr) {
        Shape oldClip = null;
        if (clipBounds.width != 0 && clipBounds.height != 0) {
            Rectangle compBounds = getBounds();
            // No clipping when the component lies entirely inside the clip rectangle.
            if (!clipBounds.contains(compBounds)) {
                oldClip = gr.getClip();
                int x = clipBounds.x - compBounds.x;
                int y = clipBounds.y - compBounds.y;
                // Only the clip's left and top edges are used, converted to component coordinates.
                // For bounds (100,50,200,40) and clip origin (120,60) the clip becomes
                // (20,10,180,30).
                gr.setClip(x, y, compBounds.width - x, compBounds.height - y);
            }
        }

        super.paint(gr);

        if (oldClip != null) {
            // Restores the previous clip so later painting with this Graphics is not narrowed.
            gr.setClip(oldClip);
        }
    }
}
