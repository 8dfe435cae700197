/*
 * Draws one shape view for a DrawingView. render pushes the view's transform, then fills, draws
 * extras, outlines and draws the overlay in that order, and finally restores the transform.
 * drawExtras, drawOverlay and drawHandles are empty hooks for subclasses. Saved transforms live in
 * a private stack whose matrix slots are created lazily and reused, so each pushTransform must be
 * matched by a popTransform. drawDragOutline draws an XOR frame, and layoutSizers places the
 * handle points on the view.
 */
package com.mirafen.drawing;

import com.mirafen.paint.IntRect;
import com.mirafen.paint.RegionRect;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

abstract class ShapeDrawer implements com.mirafen.mvc.Interactive {

    DrawingView owner;
    private RegionRect boundsRect;
    private FillFormatData fillPaint;
    LineFormat linePen;
    int[][] pointOffsets;
    TransformArray transformStack;
    TransformMatrix workTransform;
    static Class transformClass;

    ShapeDrawer(DrawingView owner) {
        // Two rows of nine values, read column by column as x,y offsets. The first and last
        // columns are equal (-1,-3), so the points close on themselves.
        this.pointOffsets = new int[][]{{-1, 1, 3, 3, 1, -1, -3, -3, -1}, {-3, -3, -1, 1, 3, 3, 1, -1, -3}};
        this.boundsRect = new RegionRect();
        this.fillPaint = new FillFormatData();
        this.linePen = new LineFormat();
        this.transformStack = new TransformArray();
        // Created on the first pushTransform from the owner's adapter and reused as scratch space
        // for every concatenation.
        this.workTransform = null;
        this.owner = owner;
    }

    void render(PaintContext context, ShapeView view) {
        // When printing, a shape whose property 959 is false is skipped before any transform is
        // pushed, so no pop is owed.
        if (context.isPrinting() && !view.getShape().getBool((short) 959)) {
            return;
        }

        // The view transform stays applied across all four drawing steps, so fill, extras, outline
        // and overlay share one coordinate space.
        this.pushTransform(context, view.getTransform());
        this.fillShape(context, view);
        this.drawExtras(context, view);
        this.outlineShape(context, view);
        this.drawOverlay(context, view);
        this.popTransform(context);
    }

    void fillShape(PaintContext context, ShapeView view) {
        // The fill and pen objects are shared across shapes and reloaded from each shape before
        // use.
        this.fillPaint.set(this.owner, view.getShape());
        context.setFill(this.fillPaint);
        context.fillShape(view.getShapeAdapter(), view.getRC());
    }

    void drawExtras(PaintContext context, ShapeView view) {
    }

    void outlineShape(PaintContext context, ShapeView view) {
        this.linePen.set(this.owner, view.getShape());
        context.setPen(this.linePen);
        context.drawShape(view.getShapeAdapter(), view.getRC());
    }

    void drawOverlay(PaintContext context, ShapeView view) {
    }

    void drawHandles(PaintContext context, ShapeView view) {
    }

    void drawDragOutline(PaintContext context, int x, int y, int width, int height, short hitCode, short frameType,
            boolean thick, TransformMatrix transform) {
        // Without a context, borrow one from the owner and hand it back afterwards
        boolean ownsContext = context == null;
        if (ownsContext) {
            context = (PaintContext) this.owner.getDC();
        }

        this.pushTransform(context, transform);

        try {
            context.setPen(thick ? 4 : 1, 1, 4);
            // In XOR mode, drawing the same frame twice erases it, so a drag outline can be
            // removed by drawing it again.
            context.setXORMode();
            // min and max normalise a negative size. For example, x 10 with width -30 frames from
            // -20 with width 30.
            this.drawFrame(context, frameType, Math.min(x, x + width), Math.min(y, y + height), Math.max(width, -width),
                    Math.max(height, -height));
            context.setPaintMode();
        } finally {
            // Runs even if drawing throws, so the stack depth stays balanced.
            this.popTransform(context);
            if (ownsContext) {
                this.owner.release(context);
            }

        }

    }

    void drawFrame(PaintContext context, short frameType, int left, int top, int width, int height) {
        context.frameRect(left, top, width, height);
    }

    // Places the eight resize handles around the bounds and the rotate handle above them
    void layoutSizers(ShapeView view) {
        IntRect bounds = view.getBoundsInto(this.boundsRect);
        int centerX = bounds.left + bounds.getWidth() / 2;
        int centerY = bounds.top + bounds.getHeight() / 2;
        // Sizers 1 to 8 run clockwise from top-centre to top-left; index 0 is not set here. For
        // bounds 0,0 to 100,50 the centre is 50,25 and the rotator sits at 50,-18.
        view.getSizers()[8].set(bounds.left, bounds.top);
        view.getSizers()[1].set(centerX, bounds.top);
        view.getSizers()[2].set(bounds.right, bounds.top);
        view.getSizers()[7].set(bounds.left, centerY);
        view.getSizers()[3].set(bounds.right, centerY);
        view.getSizers()[6].set(bounds.left, bounds.bottom);
        view.getSizers()[5].set(centerX, bounds.bottom);
        view.getSizers()[4].set(bounds.right, bounds.bottom);
        view.getRotator().set(centerX, bounds.top - 18);
    }

    final boolean isTall(RegionRect bounds) {
        // Strictly more than 22 units; exactly 22 counts as neither tall nor wide.
        return bounds.getHeight() > 22;
    }

    final boolean isWide(RegionRect bounds) {
        return bounds.getWidth() > 22;
    }

    // Saves the current transform and applies the given one on top of it
    protected void pushTransform(PaintContext context, TransformMatrix transform) {
        if (this.workTransform == null) {
            this.workTransform = this.owner.getAdapter().createTransform();
        }

        // The current transform is always pushed, so each push is matched by its pop; a null
        // transform leaves the context transform unchanged.
        TransformMatrix current = context.getTransform();
        this.transformStack.push(current);
        if (transform != null) {
            this.workTransform.copy(current);
            this.workTransform.concatenate(transform);
            context.setTransform(this.workTransform);
        }

    }

    protected void popTransform(PaintContext context) {
        // An empty stack yields null, so an unmatched pop leaves the context transform unchanged.
        TransformMatrix saved = (TransformMatrix) this.transformStack.pop();
        if (saved != null) {
            context.setTransform(saved);
        }

    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Failure to find the class yields null instead of an exception.
            return null;
        }
    }

    // Stack of saved transforms; slots are reused between pushes
    private class TransformArray extends Array {
        private int size = 0;

        protected void copyFrom(ArrayValue source, UndoContext undo, boolean copyState) {
            super.copyFrom(source, undo, copyState);
            // The logical size is carried over only when state is copied; otherwise the copy keeps
            // its own size.
            if (copyState) {
                this.size = ((TransformArray) source).size;
            }

        }

        public CopyableNode newInstance(UndoContext undo) {
            return ShapeDrawer.this.new TransformArray();
        }

        public Object pop() {
            // The popped matrix stays in the array and is overwritten by the next push at that
            // depth, so it must be applied before pushing again.
            return this.size == 0 ? null : this.elements[--this.size];
        }

        public void push(Object value) {
            TransformMatrix transform = (TransformMatrix) value;
            this.growSize(this.size + 1);
            // Slots past the current size survive pops, so a matrix is created only the first time
            // the stack reaches a given depth.
            TransformMatrix slot = (TransformMatrix) this.elements[this.size];
            if (slot == null) {
                this.elements[this.size] = slot = ShapeDrawer.this.owner.getAdapter().createTransform();
            }

            ++this.size;
            slot.copy(transform);
        }

        public TransformArray() {
            // The TransformMatrix class is looked up once and cached in the static transformClass
            // for every later stack.
            super(ShapeDrawer.transformClass != null ? ShapeDrawer.transformClass
                    : (ShapeDrawer.transformClass = ShapeDrawer.classForName("com.mirafen.paint.TransformMatrix")));
        }
    }
}
