package com.mirafen.ss;

import com.mirafen.drawing.ShapeBase;
import com.mirafen.drawing.ShapeRegion;

/**
 * Makes the form control of one type on the sheet that a view shows: the drawing adds what it
 * makes at the anchor that the user dragged or that the API gave.
 */
public class FormControl
{
    final SSView view;

    /** The control type (FormControlTypes): 20 a combo box, 5 a chart. */
    public final short formType;

    public FormControl(SSView view, short formType)
    {
        this.view = view;
        this.formType = formType;
    }

    /** The control of this type at the anchor, on the view's sheet; null for a type it can't make. */
    public ShapeBase createFormControl(ShapeRegion anchor)
    {
        switch (formType) {
            case 20:
                return new ComboCell(view.getSheet(), anchor);
            case 5: {
                // A chart of the view's selection.
                com.mirafen.spreadsheet.ChartShape chartShape = new com.mirafen.spreadsheet.ChartShape(view.getSheet(), anchor);
                chartShape.setDefaults();
                chartShape.parseSelection(view.getSelection());
                return chartShape;
            }
            default:
                return null;
        }
    }
}
