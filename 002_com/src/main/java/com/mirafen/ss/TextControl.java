package com.mirafen.ss;

import com.mirafen.drawing.ShapeRegion;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * A text box form control (control code 6) on a sheet. Its text lives in the shape's client
 * textbox; its model ties it to the lock of the book's group.
 */
public class TextControl extends SheetDrawingObject
{
    private Model model;

    public TextControl(Sheet sheet, FormControlDrawing drawing, ShapeRegion region)
    {
        this(sheet, drawing, region, (short) 6);
    }

    protected TextControl(Sheet sheet, FormControlDrawing drawing, ShapeRegion region, short eControl)
    {
        super(sheet, drawing, region, eControl);
        model = new Model();
        model.setGroup(sheet.m_book.getGroup());
    }

    protected TextControl(TextControl source, ComputeContext context)
    {
        super(source, context);
    }

    @Override
    protected Copyable sharedNewInstance(ComputeContext context)
    {
        return new TextControl(this, context);
    }

    @Override
    protected void sharedCopy(com.mirafen.util.CopySource source, ComputeContext context)
    {
        model = (Model) Helpers.clone(((TextControl) source).model, context);
        super.sharedCopy(source, context);
    }

    @Override
    public com.mirafen.mvc.BaseModel getModel()
    {
        return model;
    }

    /** The control's text is typed into it. */
    @Override
    public boolean isAllowText()
    {
        return true;
    }

    /** The model of a text control: it joins the book's group so edits take its lock. */
    public static class Model extends com.mirafen.mvc.ModelBase
    {
        Model()
        {
        }

        Model(Model source, ComputeContext context)
        {
            super(source, context);
        }

        @Override
        protected Copyable newInstanceEx(ComputeContext context)
        {
            return new Model(this, context);
        }
    }
}
