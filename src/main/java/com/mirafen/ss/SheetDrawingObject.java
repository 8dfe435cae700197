/*
 * Base for shapes that sit on a sheet, adding the owning sheet, a control type code and a 3D
 * shading flag to ShapeBase. Constructors either take a drawing explicitly or fall back to the
 * sheet's own drawing, and the overload without the OLE flag passes false for it. The formula,
 * recalc and decoration members are neutral defaults: no formulas, nothing to recompute and no
 * cell decoration.
 */
package com.mirafen.ss;

import com.mirafen.drawing.GroupShapeImpl;
import com.mirafen.drawing.ShapeBase;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;

public abstract class SheetDrawingObject extends ShapeBase implements SheetObject
{
    public final Sheet  m_sheet;

    public short        m_eControl;            // Control type
    public boolean      m_b3DShading = false;

    public void initialize()
    {
    }

    protected SheetDrawingObject(
            SheetDrawingObject o2, 
            ComputeContext computeContext  )
    {
        super(o2, computeContext);
        // Only the sheet is set here, from what Helpers.getDstCopy returns for the source's sheet;
        // m_eControl stays 0 and m_b3DShading false until sharedCopy copies them from the source.
        m_sheet = (Sheet) Helpers.getDstCopy( o2.m_sheet, computeContext ); 
    }
  
    public SheetDrawingObject(Sheet sheet, FormControlDrawing drawing, ShapeRegion sObjRegion, short eControl)
    {
        this(sheet, drawing, sObjRegion, eControl, false);
    }

    public SheetDrawingObject(Sheet sheet, ShapeDrawing drawing, ShapeRegion sObjRegion, short eControl, boolean bOleObject)
    {
        super(drawing, sObjRegion, bOleObject);
        m_sheet     = sheet;
        m_eControl  = eControl;
    }

    public SheetDrawingObject(Sheet sheet, FormControlDrawing drawing, GroupShapeImpl dShapeGroup, short eControl)
    {
        super(drawing, dShapeGroup);
        m_sheet     = sheet;
        m_eControl  = eControl;
    }

    public SheetDrawingObject(Sheet sheet, ShapeRegion sObjRegion, short eControl) 
    {
        // Takes the sheet's own drawing, which makes this call resolve to the FormControlDrawing
        // overload above.
        this( sheet, sheet.getDrawingImpl(), sObjRegion, eControl );
    }

    public SheetDrawingObject(Sheet sheet, GroupShapeImpl dShapeGroup, short eControl) 
    {
        this( sheet, sheet.getDrawingImpl(), dShapeGroup, eControl );
    }

    public SheetDrawingObject(Sheet m_sheet, ShapeBase.Stub stub, short m_eControl)
    {
        super(stub);
        this.m_sheet = m_sheet;
        this.m_eControl = m_eControl;
    }
    
    @Override
    protected void sharedCopy( CopySource source,
            ComputeContext computeContext)
    {
        super.sharedCopy(source, computeContext);
        // The cast requires the source to be a SheetDrawingObject; any other type throws
        // ClassCastException.
        SheetDrawingObject sdo = (SheetDrawingObject)source;  
        m_eControl = sdo.m_eControl;
        m_b3DShading = sdo.m_b3DShading;
    }
    
    public Sheet getSheet()
    {
        return m_sheet;
    }

    /**
     * With no formulas, getFormula and getFormulaContainer give null for any ordinal and
     * getFormulaCount gives 0.
     */
    public Formula getFormula( int ordinal )
    {
        return null;
    }
    
    public FormulaContainer  getFormulaContainer( int ordinal )
    {
        return null;
    }

    public int getFormulaCount()
    {
        return 0;
    }

    public void recalc()
    {
    }

    public boolean getPlotVisibleValuesOnly()
    {
        return false;
    }

    @Override
    public void setFontsAsUsed()
    {
        super.setFontsAsUsed();
    }

    public HitTestableShape getCellDecoration()
    {
        return null;
    }

}
