package com.mirafen.drawing;

import com.mirafen.mvc.Controller;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.IntPoint;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.LongRect;
import com.mirafen.ss.FormControl;
import com.mirafen.util.ShapeException;

/**
 * The view of the shapes of the active drawing, laid over the view of its client (a sheet, a
 * chart): one pane of shape views for each pane of the client, the renderers of the kinds of
 * shapes, and the drawing controller that the client hands in.
 */
public class DrawingView extends com.mirafen.mvc.BaseView implements AnchorUpdater
{
    public final DrawingGroup drawingGroup;

    /** The view that shows the drawing. */
    public final ClientView clientView;

    /** Gives the active drawing. */
    final ClientView drawingOwner;

    /** Allows or refuses the selection of a shape. */
    final ClientView selectionChecker;

    private final ViewPane[] panes = new ViewPane[4];

    /** The layout version of the drawing group that the selection was last checked at. */
    private int selectionVersion;

    /** The layout version of the drawing group that each pane's views were built at. */
    private final int[] paneVersions = new int[4];

    /** The drawing that each pane's views were built on. */
    private final ShapeDrawing[] paneDrawings = new ShapeDrawing[4];

    private DrawingController controller;

    private final ShapeRenderer shapeRenderer;

    private final ShapeListPainter groupRenderer;

    private final CroppedPictureRenderer pictureRenderer;

    private final ViewShapeRenderer hostedViewRenderer;

    private final ShapePainter framePainter;

    public DrawingView(DrawingGroup drawingGroup, ClientView clientView)
    {
        super(null, clientView.getAdapter());
        this.drawingGroup = drawingGroup;
        this.clientView = clientView;
        this.drawingOwner = clientView;
        this.selectionChecker = clientView;
        this.shapeRenderer = new ShapeRenderer(this) {
            /** A shape's textbox text is drawn inside it, but not while it is edited there. */
            @Override
            void paintContent(PaintContext pc, ShapeView view)
            {
                ShapeImpl shape = view.getShape();
                if (shape.m_ct != null && !getClientController().isEditTextbox(shape.m_ct))
                    pc.drawText(shape.m_ct.getMFText(), view.getRC(), com.mirafen.paint.DeviceContextBase.WORDBREAK);
            }
        };
        this.groupRenderer = new ShapeListPainter(this);
        this.pictureRenderer = new CroppedPictureRenderer(this);
        this.hostedViewRenderer = new ViewShapeRenderer(this) {
            /** A hosted view (a form control's) paints from its shape's top-left corner. */
            @Override
            void paintContent(PaintContext pc, ShapeView view)
            {
                com.mirafen.paint.TransformMatrix origin = getAdapter().createTransform();
                origin.translate(view.getRC().left, view.getRC().top);
                pushTransform(pc, origin);
                try {
                    super.paintContent(pc, view);
                } finally {
                    popTransform(pc);
                }
            }
        };
        this.framePainter = new ShapePainter(this);
    }

    @Override
    public void getLock()
    {
        clientView.getLock();
    }

    @Override
    public void releaseLock()
    {
        clientView.releaseLock();
    }

    @Override
    public Controller getController()
    {
        return controller;
    }

    public void setController(DrawingController controller)
    {
        this.controller = controller;
    }

    /** The shapes paint with the palette of the view that shows them. */
    @Override
    public com.mirafen.paint.Palette getPalette()
    {
        return clientView.getPalette();
    }

    public ClientController getClientController()
    {
        return clientView.getClientController();
    }

    public ClientPainter getClientPainter(int pane)
    {
        return clientView.getClientPainter(pane);
    }

    /**
     * The selected shapes; once the drawing's shapes changed, the selection drops those deleted
     * before it answers.
     */
    public SelectionManager getSelection()
    {
        SelectionManager sm = clientView.getDrawingSelection();
        if (sm != null && selectionVersion != drawingGroup.getLayoutVersion()) {
            selectionVersion = drawingGroup.getLayoutVersion();
            sm.setNeedsUpdate();
        }
        return sm;
    }

    public DeviceContextBase getDC()
    {
        return getAdapter().getDC();
    }

    public void release(DeviceContextBase dc)
    {
        getAdapter().release(dc);
    }

    /**
     * The pane of the client's pane number, built on first use and again once the drawing's
     * shapes changed or the client shows another drawing or another shape tree (an undo puts a
     * copy of the tree in place); null without a drawing or a painter.
     */
    public ViewPane getPane(int pane)
    {
        ShapeDrawing drawing = clientView.hasActiveDrawing() ? clientView.getActiveDrawing() : null;
        if (panes[pane] != null && (paneDrawings[pane] != drawing
                || panes[pane].shapeTree.getShape() != drawing.getPatriarchGroupShape())) {
            panes[pane].shapeTree.uninit();
            panes[pane] = null;
        }
        if (panes[pane] == null && drawing != null && getClientPainter(pane) != null) {
            panes[pane] = new ViewPane(this, pane);
            paneDrawings[pane] = drawing;
            paneVersions[pane] = drawingGroup.getLayoutVersion();
        } else if (panes[pane] != null && paneVersions[pane] != drawingGroup.getLayoutVersion()) {
            paneVersions[pane] = drawingGroup.getLayoutVersion();
            panes[pane].rebuildAndInvalidate();
        }
        return panes[pane];
    }

    /**
     * After a change of the model: each visible pane follows the drawing's shapes and the
     * drawing shown, and what it shows anew is repainted.
     */
    public void updatePanes()
    {
        for (int i = 0; i < panes.length; i++) {
            ViewPane before = panes[i];
            if (clientView.isVisiblePane(i) && getPane(i) != before && panes[i] != null)
                panes[i].invalidateTree();
        }
    }

    /** The painter of the frames that tools draw for the shape kind nResID. */
    ShapePainter getShapePainter(short nResID, short bcFront)
    {
        return framePainter;
    }

    /** The renderer for the kind of shape that the view shows. */
    ShapeRenderer getRenderer(ShapeView view)
    {
        if (view instanceof GroupView)
            return groupRenderer;
        if (view.getView() instanceof com.mirafen.mvc.ContainerView)
            return hostedViewRenderer;
        if (view.getShape() instanceof PictureShape)
            return pictureRenderer;
        return shapeRenderer;
    }

    /**
     * A new view for the shape: groups get a group view, form controls and charts the view that
     * the client makes for them, other shapes a plain shape view.
     */
    ShapeView newShapeView(ShapeImpl shape)
    {
        if (shape.isGroup())
            return new GroupView();
        if (shape instanceof ShapeBase) {
            ShapeBase.Adapter adapter = new ShapeBase.Adapter(getAdapter());
            ShapeView view = clientView.newShapeView(shape, adapter);
            if (view != null)
                return view;
        }
        return new ShapeView();
    }

    /** The view of the shape in the active pane; null when the shape has none there. */
    public ShapeView findShapeView(ShapeImpl shape)
    {
        ViewPane pane = getPane(clientView.getActivePane());
        return pane == null ? null : pane.shapeTree.findShapeView(shape);
    }

    /** The topmost shape view under the point in the pane; null when none is hit. */
    public ShapeView hitShapeView(int pane, int x, int y)
    {
        ViewPane p = getPane(pane);
        if (p == null || !p.isInDrawingClient(x, y))
            return null;
        return p.shapeTree.hitShapeView(x, y);
    }

    /**
     * Paints the shapes of every visible pane over the client, each clipped to its pane.
     */
    @Override
    public void paint(DeviceContextBase dc, int x, int y, int width, int height)
    {
        if (!clientView.hasActiveDrawing())
            return;
        PaintContext pc = (PaintContext) dc;
        IntRect bounds = new IntRect();
        for (int i = 0; i < panes.length; i++) {
            if (!clientView.isVisiblePane(i))
                continue;
            ViewPane pane = getPane(i);
            if (pane == null)
                continue;
            clientView.getPaneBounds(i, bounds);
            // the client's rows and columns may have moved since (scrolled, zoomed, sized): the
            // shapes and the clip follow them
            pane.markClipRectDirty();
            pane.shapeTree.layout();
            IntRect clip = pane.getClipRect();
            pc.saveClip(clip);
            pane.setPainter(pc);
            try {
                paintShapes(pc, pane);
                paintSelection(pc, pane);
            } finally {
                pane.clearPainter();
                pc.restoreClip();
            }
        }
    }

    /** Bottom views first, then the others in z-order, then those on top. */
    private static void paintShapes(PaintContext pc, ViewPane pane)
    {
        for (int layer = 0; layer < 3; layer++) {
            for (ShapeView v = pane.getFirstShapeView(); v != null; v = v.next) {
                int own = v.isPaintOnBottom() ? 0 : v.isPaintOnTop() ? 2 : 1;
                if (own == layer)
                    v.getShapePainter().paint(pc, v);
            }
        }
    }

    /**
     * Prints the shapes over every page through a pane on the page's drawing host (the client
     * painter of the sheet printer), laid out again for each page; the printer has already set
     * the page's origin and clip on dc.
     */
    @Override
    public com.mirafen.mvc.OverlayPrinter createPrinter(com.mirafen.mvc.PrintInfo printInfo, boolean preview,
            java.awt.print.PrinterJob job, ClientPainterProvider provider)
    {
        if (!clientView.hasActiveDrawing())
            return null;
        final ViewPane page = new ViewPane(this, provider.getClientPainter());
        return (dc, pageIndex) -> {
            PaintContext pc = (PaintContext) dc;
            page.refreshLayout();
            page.setPainter(pc);
            try {
                paintShapes(pc, page);
            } finally {
                page.clearPainter();
            }
        };
    }

    private void paintSelection(PaintContext pc, ViewPane pane)
    {
        SelectionManager sm = getSelection();
        if (sm == null)
            return;
        for (int i = 0; i < sm.getSelectionCount(); i++) {
            ShapeView v = pane.shapeTree.findShapeView(sm.getSelection(i));
            if (v == null)
                continue;
            IntRect r = v.getBoundsInto(new IntRect());
            pc.setPen(1, 1, 4);
            pc.frameRect(r.left, r.top, r.getWidth(), r.getHeight());
            for (int k = 1; k < v.getSizers().length; k++) {
                IntPoint s = v.getSizers()[k];
                pc.frameRect(s.x - 3, s.y - 3, 7, 7);
            }
        }
    }

    /** Repaints the handles of the selected shapes. */
    public void invalidateSelection()
    {
        SelectionManager sm = getSelection();
        if (sm == null)
            return;
        for (ViewPane pane : panes) {
            if (pane == null)
                continue;
            for (int i = 0; i < sm.getSelectionCount(); i++) {
                ShapeView v = pane.shapeTree.findShapeView(sm.getSelection(i));
                if (v != null)
                    v.invalidate();
            }
        }
    }

    /** The zoom of the client view, in percent. */
    public int getViewScale()
    {
        return clientView.getViewScale();
    }

    /** Deletes the selected shapes from the drawing. */
    public void deleteSelection() throws com.mirafen.CellException
    {
        getSelection().delete();
        refreshLayout();
    }

    /** The zoom of the client changed: every pane lays its shapes out again. */
    public void viewScaleChanged()
    {
        for (ViewPane pane : panes) {
            if (pane != null)
                pane.onViewScaleChanged();
        }
        invalidate();
    }

    /** The shapes of the drawing changed: the panes build their views again. */
    public void refreshLayout()
    {
        for (ViewPane pane : panes) {
            if (pane != null)
                pane.rebuildAndInvalidate();
        }
    }

    /** The API object of a shape view's controller; null when no view has one. */
    public Object getAPIObject(Object kind)
    {
        for (ViewPane pane : panes) {
            if (pane == null)
                continue;
            Object api = pane.getAPIObject(kind);
            if (api != null)
                return api;
        }
        return null;
    }

    /** The client anchor of the rectangle spanned by two points of the active pane. */
    ShapeRegion anchorFor(IntPoint start, IntPoint end)
    {
        ViewPane pane = getPane(clientView.getActivePane());
        return pane.getClientPainter().getClientAnchor(null,
                Math.min(start.x, end.x), Math.min(start.y, end.y),
                Math.max(start.x, end.x), Math.max(start.y, end.y));
    }

    /**
     * Adds an auto shape of the given type over the rectangle that the tool dragged; with
     * allowFlip, a drag up or to the left flips it.
     */
    public ShapeImpl createShape(IntPoint start, IntPoint end, int modifiers, short shapeType, boolean allowFlip)
            throws ShapeException
    {
        ShapeImpl shape = clientView.getActiveDrawing().addAutoShape(shapeType, anchorFor(start, end));
        if (allowFlip) {
            if (end.x < start.x)
                shape.m_bFlipH = true;
            if (end.y < start.y)
                shape.m_bFlipV = true;
        }
        refreshLayout();
        return shape;
    }

    /** Adds the form control that the factory makes over the rectangle that the tool dragged. */
    public ShapeImpl createFormControl(IntPoint start, IntPoint end, int modifiers, FormControl factory)
            throws ShapeException
    {
        ShapeImpl shape = clientView.getActiveDrawing().addFormControl(factory, anchorFor(start, end));
        getSelection().setSelection(shape, (short) 5);
        refreshLayout();
        return shape;
    }

    /** A shape joining a group keeps its place: its pixel rectangle becomes its child anchor. */
    public void initChildAnchor(ShapeImpl shape)
    {
        ShapeView v = findShapeView(shape);
        IntRect rc = new IntRect();
        if (v != null)
            rc.copy(v.getRC());
        else {
            // no painted pane (a view not shown): the drawing client's pixel rectangle
            LongRect r = new LongRect();
            shape.m_dg.getClient().getRectPixels(shape.getClientAnchorReadOnly(), r);
            rc.copy(r);
        }
        shape.initChildAnchor(rc);
    }

    /** A shape leaving its group keeps its place: its pixel rectangle becomes its client anchor. */
    public void updateClientAnchor(ShapeImpl shape)
    {
        ShapeView v = findShapeView(shape);
        if (v == null) {
            // no painted pane: the child anchor scaled from the group's space to its pixel rectangle
            DrawingClient client = shape.m_dg.getClient();
            GroupShapeImpl group = shape.getParentGroupShape();
            LongRect g = new LongRect();
            client.getRectPixels(group.getClientAnchorReadOnly(), g);
            IntRect cs = group.getCoordinateSpaceReadOnly(), ca = shape.getChildAnchorReadOnly();
            double sx = (double) g.getWidth() / (cs.right - cs.left), sy = (double) g.getHeight() / (cs.bottom - cs.top);
            ShapeRegion region = client.getClientAnchor(0, 0, 0, 0);
            client.setRectPixels(region, new LongRect(g.left + Math.round((ca.left - cs.left) * sx), g.top + Math.round((ca.top - cs.top) * sy),
                    g.left + Math.round((ca.right - cs.left) * sx), g.top + Math.round((ca.bottom - cs.top) * sy)));
            shape.initClientAnchor(region);
            return;
        }
        IntRect rc = v.getRC();
        ViewPane pane = getPane(clientView.getActivePane());
        shape.initClientAnchor(pane.getClientPainter().getClientAnchor(null, rc.left, rc.top, rc.right, rc.bottom));
    }
}
