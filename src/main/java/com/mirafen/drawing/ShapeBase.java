/*
 * Provides a ShapeImpl base for shapes that supply a Model, with an Adapter that lets such a shape
 * act as a view inside a host ShapeView. Every constructor passes the constant 2 to ShapeImpl. The
 * constructors build a shape in one of five ways: by copying another ShapeBase, from a region,
 * under a given parent, from a ReadContext, or by taking over the anchors, flips, rotation, bounds
 * and name of a Stub. Stub is the model-less placeholder subclass. Adapter wraps a client
 * ViewAdapter and forwards most calls to it. Mouse coordinates, repaint rectangles and UI events
 * are shifted by the host rectangle's left and top, and getDC and release push and pop the host's
 * transform on the client's device context.
 */
package com.mirafen.drawing;

import ui.PanelComponent;
import ui.UIComponent;
import ui.UIEvent;

import com.mirafen.mvc.ControllerInfo;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.mvc.Model;
import com.mirafen.mvc.PrintJob;
import com.mirafen.mvc.PrintSource;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.mvc.ViewInfo;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.IconData;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.DeviceBitmap;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.ReadContext;
import com.mirafen.util.ShapeException;
import com.mirafen.util.StringUtil;

import java.awt.Dialog;
import java.awt.Dimension;

// Base class of shapes that provide a model and are displayed through an Adapter
// that forwards to the client view, offset by the shape's position.
abstract public class ShapeBase extends ShapeImpl
{
    /**
     * Copy constructor; all copying is done by ShapeImpl with the given compute context.
     */
    protected ShapeBase(
            ShapeBase copyFrom,
            ComputeContext cc)
    {
        super(copyFrom, cc);

    }

    public ShapeBase(
        ShapeDrawing drawing,
        ShapeRegion region,
        boolean makeEmpty)
    {
        // Takes a fresh ID from the drawing's picture cache and places the new shape under the
        // drawing's patriarch group.
        super(
            drawing,
            drawing.getPictureCache().nextID(),
            drawing.getPatriarchGroupShape(),
            (short) 2,
            makeEmpty);

        // The client anchor is initialised from a clone of region, not from the caller's object
        // itself.
        ShapeRegion clone = (ShapeRegion) region.clone(null);
        initClientAnchor(clone);
    }

    public ShapeBase(
        ShapeDrawing drawing,
        GroupShapeImpl parent)
    {
        // Same ID source as above, but under the given parent and never created empty.
        super(drawing, drawing.getPictureCache().nextID(), parent, (short) 2, false);

    }

    public ShapeBase(ShapeDrawing drawing, int guid, GroupShapeImpl parent, ReadContext context)
        throws Exception
    {
        // Keeps the ID and parent it is given. The context is accepted here but not read.
        super(drawing, guid, parent, (short) 2, false);
    }

    /**
     * Builds a real shape from a Stub that reuses the stub's drawing, ID and parent group.
     */
    public ShapeBase(Stub copyFrom)
    {
        super(copyFrom.m_dg, copyFrom.getID(), copyFrom.getParentGroupShape(), (short) 2, false);

        initClientAnchor(copyFrom.getClientAnchorReadOnly());

        setChildAnchor(copyFrom.getChildAnchorReadOnly());

        boolean isHorizontalFlip = copyFrom.isHorizontalFlip();
        setHorizontalFlip(isHorizontalFlip);

        boolean isVerticalFlip = copyFrom.isVerticalFlip();
        setVerticalFlip(isVerticalFlip);

        double nRotation = copyFrom.getRotation();
        setRotation(nRotation);

        // The stub's default bounds are copied into this shape's own bounds object.
        defaultBounds.copy(copyFrom.defaultBounds);

        // Runs after the geometry has been copied and before the stub is passed to add.
        initProperties();

        add(copyFrom);
        
        String name = copyFrom.getName();
        // getDefaultName is called on this shape, not on the stub, so a subclass's naming applies.
        // Stub's own override would return an empty string.
        if(StringUtil.isNullOrEmpty(name, true))
        {
            name = getDefaultName(copyFrom.getShapeNumber());
        }
        
        setName(name);
        
    }

    /**
     * Public and overridable. In the code shown it is called only when a shape is built from a
     * Stub. It sets three boolean properties to true.
     */
    public void initProperties()
    {
        putBool((short) 119, true);
        putBool((short) 125, true);
        putBool((short) 188, true);
    }

    /**
     * The internal model for the shape.
     */
    public static final class Stub extends ShapeBase
    {
        /**
         * Holds the value from setShapeNumber. The Stub-copy constructor reads it back to build a
         * default name.
         */
        private int m_nShapeNumber;

        @Override
        public Model getModel()
        {
            return null;
        }

        public Stub(ShapeDrawing drawing, int guid, GroupShapeImpl parent, ReadContext context)
            throws Exception
        {
            super(drawing, guid, parent, context);
        }

        /**
         * The context argument is ignored; only the number is stored.
         */
        public void setShapeNumber(int number,  ReadContext context)
        {
            m_nShapeNumber = number;
        }
        
        public int getShapeNumber()
        {
            return m_nShapeNumber;
        }

        @Override
        public String getDefaultName(int nShapeNumber)
        {
            // Stubs have no default name of their own.
            return "";
        }
        
        

    }

    @Override
    public boolean usesFillFormat()
    {
        return false;
    }

    @Override
    public boolean usesLineFormat()
    {
        return false;
    }

    // Derived classes have to provide the model.
    public abstract Model getModel();

    /**
     * Acts as the view for a single shape inside the whole view's client adapter. Most calls go
     * straight to client. Calls involving position convert between the client's coordinates and
     * the host rectangle's coordinates by the host rectangle's top-left.
     */
    public static class Adapter extends ViewAdapter
    {

        /**
         * The adapter for the whole view. It is set once in the constructor and receives every
         * forwarded call.
         */
        ViewAdapter client;

        /**
         * Set by init(ShapeView). Any method that reads the host rectangle, painter or transform
         * needs init to have run first.
         */
        ShapeView host;

        /**
         * The preferred size is the host rectangle's width and height. getPreferredSize later
         * rebuilds a Dimension from these fields.
         */
        void setSizeFrom(IntRect rc)
        {
            preferredWidth = rc.getWidth();
            preferredHeight = rc.getHeight();
        }

        /**
         * ViewAdapter's own two-argument init runs with the host's view and controller, then host
         * is stored, then the size is taken from the host rectangle.
         */
        public void init(ShapeView host)
        {
            super.init(host.getView(), host.getController());
            this.host = host;
            setSizeFrom(host.getRC());
        }

        /**
         * A no-op, so only init(ShapeView) initialises this adapter.
         */
        @Override
        public void init(ViewInfo viewInfo, ControllerInfo controllerInfo)
        {
        }

        @Override
        public boolean isRepaint()
        {
            return client.isRepaint();
        }

        @Override
        public void setRepaint(boolean repaint)
        {
            client.setRepaint(repaint);
        }

        @Override
        public PrintJob createPrintJob(PrintSource printInfo, Object printerJob)
        {
            return client.createPrintJob(printInfo, printerJob);
        }

        //
        // This is any mouse-clicking that does not result in an
        // action on the object.
        //
        @Override
        public boolean userClick()
        {
            // The click goes to the controller of the host painter's view, which is cast to
            // DrawingController, with the host itself as the target.
            return ((DrawingController) host.getPainter().m_view.getController()).userClick(host);

        }

        /**
         * Passes host-relative mouse coordinates, as computed by getMouseX and getMouseY below.
         */
        @Override
        public void userMove()
        {
            ((DrawingController) host.getPainter().m_view.getController()).userMove(host, getMouseX(), getMouseY());

        }

        @Override
        public boolean hasClient()
        {
            return true;
        }

        @Override
        public ViewAdapter getClient()
        {
            return client;
        }

        @Override
        public void getBounds(Bounds bounds)
        {
            // The bounds are the host rectangle, not the preferred size.
            bounds.set(host.getRC());
        }
        
        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(preferredWidth, preferredHeight);
        }

        @Override
        public UIComponent getMouseComponent()
        {
            return client.getMouseComponent();
        }

        @Override
        public int getMouseButton()
        {
            return client.getMouseButton();
        }

        @Override
        public int getMouseX()
        {
            // Converts to host-relative coordinates. For example, a client x of 150 with a host
            // left of 100 gives 50.
            return client.getMouseX() - host.getRC().left;
        }

        @Override
        public int getMouseY()
        {
            return client.getMouseY() - host.getRC().top;
        }

        @Override
        public int getScreenMouseX()
        {
            return client.getScreenMouseX();
        }

        @Override
        public int getScreenMouseY()
        {
            return client.getScreenMouseY();
        }

        @Override
        public boolean isMouseClick()
        {
            return client.isMouseClick();
        }

        @Override
        public boolean isAltDown()
        {
            return client.isAltDown();
        }

        @Override
        public boolean isControlDown()
        {
            return client.isControlDown();
        }

        @Override
        public boolean isScrollLock()
        {
            return client.isScrollLock();
        }

        @Override
        public boolean isShiftDown()
        {
            return client.isShiftDown();
        }

        @Override
        public boolean isMouseDown()
        {
            return client.isMouseDown();
        }

        // The client accounts for the overall view, not the shape view, so these
        // only return true if the shape associated with this host is the focus.
        @Override
        public boolean isFocus()
        {
            // True only while the client view has focus and the selection's focus is this host's
            // shape.
            return client.isFocus() && host.getPainter().m_view.getSelection().getFocus() == host.getShape();
        }

        @Override
        public boolean isActive()
        {
            return client.isActive() && host.getPainter().m_view.getSelection().getFocus() == host.getShape();
        }

        @Override
        public boolean isDisplayable()
        {
            return client.isDisplayable();
        }

        /**
         * Created lazily on the first getDC through client.createTransform, then reused on every
         * later call.
         */
        TransformMatrix combinedTransform = null;

        /**
         * Holds the device context's own transform between getDC and release. It is null when
         * nothing was pushed.
         */
        TransformMatrix savedTransform = null;

        @Override
        public DeviceContextBase getDC()
        {
            if (combinedTransform == null)
                combinedTransform = createTransform();

            DeviceContextBase dc = client.getDC();
            // Only shapes with a transform change the context. The combined transform starts as a
            // copy of the context's current transform, and the host's transform is then
            // concatenated onto it.
            if (host.getTransform() != null)
            {
                savedTransform = dc.getTransform();
                combinedTransform.copy(savedTransform);
                combinedTransform.concatenate(host.getTransform());

                dc.setTransform(combinedTransform);
            }
            return dc;
        }

        @Override
        public TransformMatrix createTransform()
        {
            return client.createTransform();
        }

        @Override
        public boolean isShowing()
        {
            // Always reports showing, whatever the client's state.
            return true;
        }

        @Override
        public int messageBox(String messageText, String title, short messageType)
        {
            return client.messageBox(messageText, title, messageType);
        }

        @Override
        public void release(DeviceContextBase dc)
        {
            // Restores the transform only if getDC pushed one. Clearing the field stops a second
            // release from restoring it again. The client releases the context afterwards.
            if (savedTransform != null)
            {
                dc.setTransform(savedTransform);
                savedTransform = null;
            }
            client.release(dc);
        }

        @Override
        public void repaint(int x, int y, int width, int height)
        {
            // Converts host-relative coordinates to client coordinates. For example, x=10 with a
            // host left of 100 repaints from 110; width and height stay the same.
            client.repaint(x + host.getRC().left, y + host.getRC().top, width, height);
        }

        @Override
        public void requestFocus()
        {
            // Focuses the client first, then makes this host's shape the selection focus. A
            // ShapeException from the selection is swallowed, so the client keeps focus anyway.
            client.requestFocus();
            try
            {
                host.getPainter().m_view.getSelection().setFocus(host.getShape(),(short)0);
            }
            catch(ShapeException e)
            {
            	// just ignore
            }
        }

        /**
         * A no-op, because the size and position come from the host rectangle.
         */
        @Override
        public void setBounds(int x, int y, int width, int height)
        {

        }

        @Override
        public void doModal(Dialog dialog)
        {
            client.doModal(dialog);
        }

        @Override
        public void add(Object control, boolean opaque, int order)
        {
            client.add(control, opaque, order);
        }

        @Override
        public void remove(Object control, boolean opaque)
        {
            client.remove(control, opaque);
        }

        /**
         * Adding and removing listeners do nothing on this adapter.
         */
        @Override
        public void addListeners(Object object)
        {
        }

        @Override
        public void removeListeners(Object object)
        {
        }

        @Override
        public void childIsActive()
        {
            client.childIsActive();
        }

        @Override
        public PanelComponent getPanel()
        {
            // A shape adapter has no panel of its own.
            return null;
        }

        @Override
        public short setCursor(short kind)
        {
            return client.setCursor(kind);
        }

        @Override
        public short createCursor(DeviceBitmap bImage, int type)
        {
            return client.createCursor(bImage, type);
        }

        @Override
        public void deleteCursor(short kind)
        {
            client.deleteCursor(kind);
        }

        @Override
        public IconData createImageIcon(DeviceBitmap deviceIndependentBitmap, int width, int height)
        {
            return client.createImageIcon(deviceIndependentBitmap, width, height);
        }

        @Override
        public boolean isInvertOnDrag()
        {
            return client.isInvertOnDrag();
        }

        @Override
        public void updateGUILater()
        {
            client.updateGUILater();
        }

        @Override
        public void setVisible(boolean visible)
        {
        }

        @Override
        public int getUILocale()
        {
            return client.getUILocale();
        }

        /**
         * Marks the adapter as not standalone and binds it to the client for its whole life.
         */
        Adapter(ViewAdapter cl)
        {
            super();
            standalone = false;
            client = cl;
        }

        @Override
        public LocaleInfo getBasicLocaleInfo()
        {
            return client.getBasicLocaleInfo();
        }

        @Override
        public boolean isPopupTrigger()
        {
            return client.isPopupTrigger();
        }

        @Override
        public void beginDrag(MouseTracker event)
        {
            client.beginDrag(event);
        }

        @Override
        public int getTextHeight(Font font)
        {
            return client.getTextHeight(font);
        }

        /**
         * Width and height are read live from the host rectangle, not from the preferred size
         * stored at init.
         */
        @Override
        public int getWidth()
        {
            return host.getRC().getWidth();
        }
        
        @Override
        public int getHeight()
        {
            return host.getRC().getHeight();
        }
        
        protected UIEvent translateEvent(UIEvent event)
        {
            // offset the event coordinates by the host's position
            int xOffset = (host.getRC().left);
            // The event object itself is changed, not copied. For example, with a host at
            // (100,50), m_x 5 becomes 105, and a selection rectangle (0,0,20,10) becomes
            // (100,50,120,60) as a new IntRect.
            int yOffset = (host.getRC().top);

            event.m_x += xOffset;
            event.m_y += yOffset;

            IntRect rcSelection = event.m_rcSelection;
            event.m_rcSelection = new IntRect(rcSelection.left + xOffset, rcSelection.top + yOffset, rcSelection.right + xOffset,
                    rcSelection.bottom + yOffset);
            // Counts one more adapter level that the event has passed through on its way out.
            event.m_nRecursion++;
            return event;
        }

        @Override
        public void fireUIEvent(UIEvent event)
        {
            // The event is translated into client coordinates before the client fires it.
            client.fireUIEvent(translateEvent(event));
        }

        @Override
        public boolean wantsUIEvents()
        {
            return client.wantsUIEvents();
        }

        @Override
        public void checkController()
        {
            client.checkController();
        }
    }
    

}
