/*
 * Base painter for shape views: it skips invisible shapes, and when printing it also skips shapes
 * whose property 959 is false. It then paints fill, content, outline and decorations under the
 * view's transform, and subclasses override the empty hooks. Saved transforms live on a stack that
 * allocates one matrix per depth and refills it on later pushes, so each pushTransform needs a
 * matching popTransform.
 */
package com.mirafen.drawing;

import com.mirafen.paint.IntRect;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.util.Array;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

abstract class ShapeRenderer {
    DrawingView context;

    /**
     * Stack of saved transforms where depth, not the array size, marks the top; slots above depth
     * keep their matrices for reuse.
     */
    private class TransformArray extends Array {
        private int depth = 0;

        public TransformArray() {
            super(TransformMatrix.class);
        }

        @Override
        public Copyable newInstance(ComputeContext compute) {
            return new TransformArray();
        }

        @Override
        protected void copyFrom(CopySource src, ComputeContext compute,
                                boolean fCopyValue) {
            super.copyFrom(src,compute,fCopyValue);

            // A copy made without values keeps depth at 0, so it starts empty.
            if(fCopyValue)
                this.depth = ((TransformArray)src).depth;
        }

        public Object pop() {
            if (depth ==0)
                return null;

            // Hands back the slot's own matrix, which the next push at this depth refills.
            return getObjects()[--depth];
        }

        public void push(Object obj ) {
            TransformMatrix pushed = (TransformMatrix) obj;
            growSize(depth+1);
            TransformMatrix trans = (TransformMatrix)getObjects()[depth];
            // A slot reached for the first time gets a new matrix from the adapter; later pushes
            // reuse it.
            if (trans == null)
                getObjects()[depth] = trans = ShapeRenderer.this.context.getAdapter().createTransform();
            depth++;
            trans.copy(pushed);
        }
    }

    private IntRect sizerBounds = new IntRect();

    private FillFormatData fill = new FillFormatData();

    LineFormat pen = new LineFormat();

    TransformArray transformStack = new TransformArray();

    int directionOffsets[][] = {{-1, 1, 3, 3, 1, -1, -3, -3, -1}, {-3, -3, -1, 1, 3, 3, 1, -1, -3}};

    TransformMatrix combinedTransform = null;

    ShapeRenderer(DrawingView _context) {
        this.context = _context;
    }

    void paint(PaintContext paint, ShapeView view) {
        if (!view.getShape().m_visible)
            return;

        if(paint.isPrinting() && !view.getShape().getBool((short) 959))
            return;

        // The outline is drawn after the fill and content, so it lies on top of the image.
        pushTransform(paint, view.getTransform());

        fillShape(paint, view);

        paintContent(paint, view);

        drawOutline(paint, view);

        paintDecorations(paint, view);

        popTransform(paint);
    }

    void drawDragRect(PaintContext parent, int x, int y, int cx, int cy,
                      short shapeFlags, short oTyp, boolean shadow,
                      TransformMatrix trans) {
        PaintContext paint = parent;
        // With no parent context, one is taken from the view and released in finally, even if
        // drawing throws.
        boolean fWeOpenedDC = parent == null;

        if (fWeOpenedDC)
            paint = (PaintContext) this.context.getDC();

        pushTransform(paint, trans);

        try {
            paint.setPen(shadow ? 4 : 1, 1, 4);
            paint.setXORMode();

            // Negative extents are normalised: for example, x=50 and cx=-20 give x=30 and a width
            // of 20.
            drawFrame(paint, oTyp, Math.min(x, x + cx), Math.min(y, y + cy),
                      Math.max(cx, -cx), Math.max(cy, -cy));

            paint.setPaintMode();
        }
        finally {
            popTransform(paint);

            if (fWeOpenedDC)
                this.context.release(paint);
        }
    }

    void drawFrame(PaintContext dc, short oTyp, int x, int y, int cx, int cy) {
        dc.frameRect(x, y, cx, cy);
    }

    void drawOutline(PaintContext paint, ShapeView view) {
        pen.set(this.context, view.getShape());
        paint.setPen(pen);
        paint.drawShape(view.getShapeAdapter(),view.getRC());
    }

    void fillShape(PaintContext paint, ShapeView view) {
        fill.set(this.context, view.getShape());
        paint.setFill(fill);
        paint.fillShape(view.getShapeAdapter(),view.getRC());
    }

    void paintContent(PaintContext dc, ShapeView view) {
    }

    void paintDecorations(PaintContext dc, ShapeView view) {
    }

    void paintExtras(PaintContext dc, ShapeView view) {
    }

    void layoutSizers(ShapeView view) {
        IntRect rct = view.getBoundsInto(sizerBounds);

        // Midpoints use integer division: for example, left 10 and width 101 give midx 60.
        int midx = rct.left + rct.getWidth() / 2;
        int midy = rct.top + rct.getHeight() / 2;

        // Sizer indexes 1..8 run clockwise from top centre to top left.
        view.getSizers()[8].set(rct.left, rct.top);
        view.getSizers()[1].set(midx, rct.top);
        view.getSizers()[2].set(rct.right, rct.top);
        view.getSizers()[7].set(rct.left, midy);
        view.getSizers()[3].set(rct.right, midy);
        view.getSizers()[6].set(rct.left, rct.bottom);
        view.getSizers()[5].set(midx, rct.bottom);
        view.getSizers()[4].set(rct.right, rct.bottom);
        // The rotation handle sits 18 units above the top centre.
        view.getRotator().set(midx, rct.top - 18);
    }

    final boolean isTallEnough(IntRect rect) {
        // The height must be strictly more than 22 units; exactly 22 is not enough.
        return rect.getHeight() > 22;
    }

    final boolean isWideEnough(IntRect rect) {
        return rect.getWidth() > 22;
    }

    /**
     * A null trans pushes the current transform and leaves the context transform unchanged, so
     * each push is matched by its pop.
     */
    protected void pushTransform(PaintContext dc, TransformMatrix trans) {
        // One scratch matrix, created on first use, holds the previous transform concatenated with
        // trans.
        if (combinedTransform == null)
            combinedTransform = this.context.getAdapter().createTransform();

        TransformMatrix prev = dc.getTransform();

        // The previous transform is pushed even when trans is null, so the matching pop always has
        // an entry to restore.
        this.transformStack.push(prev);

        if (trans != null) {
            combinedTransform.copy(prev);
            combinedTransform.concatenate(trans);
            dc.setTransform(combinedTransform);
        }
    }

    protected void popTransform(PaintContext dc) {
        TransformMatrix prev = (TransformMatrix) this.transformStack.pop();
        // A pop with no matching push finds the stack empty, gets null and leaves the context
        // transform as it is.
        if (prev != null)
            dc.setTransform(prev);
    }
}
