/*
 * Drawing tool that creates a form control between the dragged start and end points through the
 * controller's form-control factory, and never allows flipping.
 */
package com.mirafen.drawing;

import com.mirafen.util.ShapeException;

class FormControlTool extends DrawingTool {
    FormControlTool(DrawingController dc) {
        super(dc);
    }

    @Override
    public boolean hit() {
        // Any tool type other than 2 reports no hit; for type 2 the base class decides.
        return this.getToolType() != 2?false:super.hit();
    }

    @Override
    protected void addShape(DrawingView dv, DrawingController dc) throws ShapeException {
        dv.createFormControl(this.startPoint, this.endPoint, this.modifiers, dc.getDrawingModeFormControlFactory());
    }

    @Override
    protected int getUndoResourceID() {
        return 1073741825;
    }

    @Override
    protected boolean isAllowFlip(short tool) {
        return false;
    }
}
