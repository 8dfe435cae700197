/*
 * Drawing tool that creates a shape of its current type between the dragged points and, when that
 * shape has a client textbox, selects it and starts editing the text.
 */
package com.mirafen.drawing;

import com.mirafen.paint.RegionRect;
import com.mirafen.util.ShapeException;

class TextBoxTool extends DrawingTool {
    TextBoxTool(DrawingController dc) {
        super(dc);
    }

    @Override
    public boolean hit() {
        // Any tool type other than 1 reports no hit; for type 1 the base class decides.
        return this.getToolType() != 1?false:super.hit();
    }

    @Override
    protected void addShape(DrawingView dv, DrawingController dc) throws ShapeException {
        short shapeType = this.getShapeType();
        ShapeImpl shape = dv.createShape(this.startPoint, this.endPoint, this.modifiers, shapeType, this.isAllowFlip(shapeType));
        // A shape without a client textbox is left unselected, and no text editing starts.
        if(shape.hasClientTextbox()) {
            dv.getSelection().setSelection(shape, (short)5);
            dv.getClientController().startEditTextbox(shape.m_ct, new RegionRect());
        }

    }

    @Override
    protected int getUndoResourceID() {
        return 1073741824;
    }

    @Override
    protected boolean isAllowFlip(short tool) {
        // Only shape type 2 may be flipped; addShape passes this result to createShape.
        return tool == 2;
    }
}
