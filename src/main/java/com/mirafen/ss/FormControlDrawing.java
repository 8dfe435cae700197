/*
 * A sheet drawing that creates charts and form controls on the sheet behind its drawing client,
 * and converts anchor offsets between cell-relative units and EMUs. addFormControl maps a numeric
 * control code to a new shape, adds it and invalidates the layout; the inner API class reaches it
 * through FormControlType values after turning a placed shape into a client anchor. getRCSize
 * reads the sizes of the anchor's two columns and two rows, and both conversion methods scale by
 * them: column offsets count 1/1024 of a column width and row offsets 1/256 of a row height, each
 * size multiplied by 635.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.PlacedShape;
import com.mirafen.spreadsheet.FormControlType;
import com.mirafen.spreadsheet.FormControlTypes;
import com.mirafen.drawing.DrawingClient;
import com.mirafen.drawing.DrawingGroup;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.LongRect;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.ShapeException;

public class FormControlDrawing extends ShapeDrawing implements SheetElement, com.mirafen.util.PooledObject
{
    public FormControlDrawing(DrawingClient client, DrawingGroup drawingGroup)
    {
        super(client, drawingGroup);
    }

    /**
     * A drawing that a reader reads: DrawingClient.createDrawing hands the reader on as the
     * shape data. ShapeDrawing's form takes the free pictures' DibGroup, which a read drawing
     * starts without.
     */
    public FormControlDrawing(DrawingClient client,
            DrawingGroup drawingGroup, int streamId, com.mirafen.util.ShapeData reader)
    {
        super(client, drawingGroup, streamId, (com.mirafen.util.DibGroup) null);
    }
    
    protected FormControlDrawing(FormControlDrawing rhs, ComputeContext cc)
    {
        super(rhs, cc);
    }
    
    @Override
    protected Copyable sharedNewInstance(ComputeContext info)
    {
        // Copies made through the copy mechanism stay FormControlDrawings, so they keep this
        // class's control creation and anchor conversions.
        return new FormControlDrawing(this, info);
    }

    @Override
    protected void sharedCopy(CopySource source, ComputeContext info)
    {
        super.sharedCopy(source, info);
    }

    public ShapeImpl addFormControl(short nControl, ShapeRegion shapeLocation) throws ShapeException
    {
        // Client is the sheet
        getClient().checkAllowNewShapes();
        // Only codes 5, 18, 20, 6 and 10 create a control; any other code returns null.
        switch(nControl)
        {
        // Only the chart gets setDefaults before it is added; the other controls are added as
        // constructed.
        case 5 :
            com.mirafen.spreadsheet.ChartShape chart = new com.mirafen.spreadsheet.ChartShape(Sheet.fromDrawingClient(getClient()), shapeLocation);
            
            chart.setDefaults();
            addShape(chart);
            // Each branch invalidates the object layout after addShape, so the new shape is laid
            // out before it is next drawn.
            invalidateObjLayout();
            
            return chart;
        case 18 :
        case 20 : 
            // Codes 18 and 20 both create a ComboCell, and the code itself is passed on to it.
            ComboCell lb = new ComboCell(Sheet.fromDrawingClient(getClient()), shapeLocation, nControl, false);
            addShape(lb);
            invalidateObjLayout();
            
            return lb;
            
        case 6 :
            // The text and check-box controls also receive this drawing, unlike the chart and
            // combo cell.
            TextControl text = new TextControl(Sheet.fromDrawingClient(getClient()), this, shapeLocation);
            addShape(text);
            invalidateObjLayout();
            
            return text;

        case 10 :
            FieldCheckBoxButton lbl = new FieldCheckBoxButton(Sheet.fromDrawingClient(getClient()), this, shapeLocation);
            addShape(lbl);
            invalidateObjLayout();
            
            return lbl;

        }

        return null;
    }
    
    @Override
    protected ShapeDrawing.ApiImpl createApi()
    {
        return new API();
    }

    public class API extends ShapeDrawing.ApiImpl implements SheetDrawingHost
    {
        /**
         * Going through addFormControl means a chart added here is also subject to the new-shape
         * check and the layout invalidation.
         */
        public com.mirafen.spreadsheet.ChartShape addChart(final PlacedShape shapeRegion) throws ShapeException
        {
            // The cast relies on the chart type producing a com.mirafen.spreadsheet.ChartShape in addFormControl.
            return (com.mirafen.spreadsheet.ChartShape) addFormControl(FormControlTypes.eControlChart, shapeRegion);
        }
        
        public ShapeImpl addFormControl(
                final FormControlType control,
                final PlacedShape shapeRegion) throws ShapeException
        {
            // The placed shape becomes a client anchor first; the outer method may throw
            // ShapeException or return null for a code it does not handle.
            return FormControlDrawing.this.addFormControl(
                    control.getValue(), 
                    FormControlDrawing.this.getClient().getClientAnchor(null, shapeRegion));
        }        
    }    

    @Override
    public void convertShapeOffsetsFromEmus(ClientAnchorImpl clientAnchor, IntRect anchorRect)
    {
        final LongRect size = new LongRect();
        // Offsets are relative to the size of the anchor's own start and end cells, so each side
        // uses its own column or row size.
        getRCSize(clientAnchor, size);
       
        // A zero column width or row height yields an offset of 0 instead of a division by zero.
        // Example: left 63500 with a column size of 100 gives 63500 * 1024 / (100 * 635) = 1024,
        // then narrowed to short.
        if (size.left == 0)
            clientAnchor.m_nC1 = 0;
        else
            clientAnchor.m_nC1 = (short)(anchorRect.left * 1024.0 / (size.left * 635L));
        
        if (size.right == 0)
            clientAnchor.m_nC2 = 0;
        else
            clientAnchor.m_nC2 = (short)(anchorRect.right * 1024.0 / (size.right * 635L));

        // Rows use 256 parts: top 31750 with a row height of 100 gives 31750 * 256 / 63500 = 128.
        if (size.top == 0)
            clientAnchor.m_nR1 = 0;
        else
            clientAnchor.m_nR1 = (short)(anchorRect.top * 256.0 / (size.top * 635L));
        
        if (size.bottom == 0)
            clientAnchor.m_nR2 = 0;
        else
            clientAnchor.m_nR2 = (short)(anchorRect.bottom * 256
                    / (size.bottom * 635L));
    }
    
    public void getRCSize(ClientAnchorImpl anchor, LongRect size)
    {
        final Sheet sheet = Sheet.fromDrawingClient(getClient());
        
        // Column widths pass through convertColWidth with true, while row heights are used as
        // getRowHeight returns them.
        size.left   = sheet.convertColWidth(sheet.getColWidth(anchor.getCol1()), true);
        size.right  = sheet.convertColWidth(sheet.getColWidth(anchor.getCol2()), true);
        size.top    = (sheet.getRowHeight(anchor.getRow1()));
        size.bottom = (sheet.getRowHeight(anchor.getRow2()));
    }

    @Override
    public void convertShapeOffsetsToEmus(ClientAnchorImpl ca, IntRect anchorRect)
    {
        final LongRect size = new LongRect();
        getRCSize(ca, size);
        
        // The inverse of the conversion above: C1 1024 with a column size of 100 gives 1024 / 1024
        // * 100 * 635 = 63500; the int cast truncates any fraction.
        final int cX1      = (int)(ca.m_nC1 / 1024.0
                * size.left * 635.0);
        final int cX2      = (int)(ca.m_nC2 / 1024.0
                * size.right * 635.0);
        final int cY1       = (int)(ca.m_nR1 / 256.0
                * size.top * 635.0);
        final int cY2       = (int)(ca.m_nR2 / 256.0
                * size.bottom * 635.0);
        
        // The arguments go in the order left, top, right, bottom.
        anchorRect.set(cX1, cY1
                , cX2, cY2);       
    }

}
