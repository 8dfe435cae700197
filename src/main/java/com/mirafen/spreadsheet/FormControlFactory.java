/*
 * Creates a drawing shape on the view's current sheet at a given anchor, choosing its kind by the
 * type code stored at construction.
 */
package com.mirafen.spreadsheet;

import com.mirafen.drawing.ShapeRegion;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.SSView;
import com.mirafen.ss.Sheet;
import com.mirafen.drawing.ShapeBase;

/**
 * Internal class for creating form controls.
 */
public class FormControlFactory extends com.mirafen.util.ObjectBase implements RichDrawingObject {
    SSView view;
    short type;

    FormControlFactory(SSView view, short type) {
        this.view = view;
        this.type = type;
    }

    /**
     * Type 20 gives a combo cell; type 5 gives a chart shape set to its defaults and then filled
     * from the view's current selection; any other type returns null, so callers must check the
     * result.
     */
    public ShapeBase createFormControl(ShapeRegion anchor) {
        switch (type) {
            case 20:
                return new ComboCell(activeSheet(), anchor);

            case 5: {
                ChartShape chartShape = new ChartShape(activeSheet(), anchor);
                chartShape.setDefaults();
                chartShape.parseSelection(view.getSelection());
                return chartShape;
            }
        }
        return null;
    }

    /**
     * The sheet is read from the view on each call, so shapes go to whichever sheet is current
     * when they are created.
     */
    private Sheet activeSheet() {
        return view.getSheet();
    }
}
