package com.mirafen.ss;

import com.mirafen.drawing.ShapeRegion;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * A button on a sheet (the object code 7 that a button has in files): its caption lives in the
 * shape's client textbox, and a click on it tells the sheet's listeners; its model ties it to
 * the lock of the book's group.
 */
public class TextControl extends SheetDrawingObject
{
    private Model model;

    public TextControl(Sheet sheet, FormControlDrawing drawing, ShapeRegion region)
    {
        this(sheet, drawing, region, (short) 7);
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

    /** The caption is typed into it. */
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

    /** The view of a button: its face with the caption in the middle. */
    public static class View extends com.mirafen.mvc.PanelLayout
    {
        private final ControlShape host;

        public View(ControlShape host)
        {
            super(((SheetDrawingObject) host.getShape()).getModel(), host.m_adapter);
            this.host = host;
        }

        @Override
        public void paint(com.mirafen.paint.DeviceContextBase dc, int x, int y, int w, int h)
        {
            com.mirafen.paint.IntRect face = new com.mirafen.paint.IntRect(0, 0, host.getRC().getWidth(), host.getRC().getHeight());
            dc.paintChildButton(face.left, face.top, face.getWidth(), face.getHeight(), false);
            dc.setTextColor(0);
            if (host.getShape().m_ct != null)
                dc.drawText(host.getShape().m_ct.getMFText(), face, com.mirafen.paint.DeviceContextBase.CENTER | com.mirafen.paint.DeviceContextBase.VCENTER);
            super.paint(dc, x, y, w, h);
        }

        @Override
        protected Copyable sharedNewInstance(ComputeContext context)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void sharedCopy(com.mirafen.util.CopySource source, ComputeContext context)
        {
            throw new UnsupportedOperationException();
        }
    }

    /** A press on the button tells the sheet controller's listeners and the view's UI listeners. */
    public static class Controller extends com.mirafen.mvc.PanelController
    {
        private final com.mirafen.mvc.Mouser clicker = new com.mirafen.mvc.Mouser(this, (short) 12, false) {
            @Override
            public boolean hit()
            {
                return !isPopupTrigger();
            }

            @Override
            public boolean down()
            {
                View view = (View) getView();
                com.mirafen.mvc.Controller sheetController = ((com.mirafen.drawing.ShapeBase.Adapter) view.getAdapter()).getClient().getView().getController();
                if (sheetController instanceof com.mirafen.spreadsheet.Controller)
                    ((com.mirafen.spreadsheet.Controller) sheetController).notifyObjClicked(new com.mirafen.GRObject(view.host.getShape()));
                view.actionPerformed(view);
                return true;
            }
        };

        public Controller(View view)
        {
            super(view);
        }

        @Override
        protected boolean findMouser(com.mirafen.mvc.Mouser[] found)
        {
            if (super.findMouser(found))
                return true;
            found[0] = clicker;
            return clicker.hit();
        }

        @Override
        protected Copyable sharedNewInstance(ComputeContext context)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void sharedCopy(com.mirafen.util.CopySource source, ComputeContext context)
        {
            throw new UnsupportedOperationException();
        }
    }
}
