/*
 * Adapts a ShapeImpl holding a cell comment to a small public API. Row, column and author go
 * through the AutoShapeImpl view of the shape, and text goes to the shape itself. Position is
 * translated between the shape's client anchor and a ShapeAnchorImpl that works in double
 * coordinates. Format and fill calls reach the shape through a ShapeFormatImpl created by the
 * drawing client of the Sheet found from the shape.
 */
package com.mirafen;

import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.drawing.FillFormat;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.paint.ColorRef;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.spreadsheet.PlacedShape;
import com.mirafen.ss.ShapeAnchorImpl;
import com.mirafen.spreadsheet.ShapeFormatImpl;
import com.mirafen.ss.Sheet;

import java.awt.Color;

/**
 * Wraps a drawing shape that carries a cell comment. The row, column and author accessors cast the
 * shape to AutoShapeImpl, so they throw ClassCastException for any other shape kind.
 */
public class CommentShape {
	
	/**
	 * The wrapped shape is stored by the package-private constructor without a null check, and
	 * every method dereferences it, so a null shape fails on first use.
	 */
	private ShapeImpl shape;
	
	CommentShape(ShapeImpl shape)
	{
		this.shape = shape;		
	}
	
	ShapeImpl getShape(){ return shape; };

	public short getRow()
	{
	    return ((AutoShapeImpl)shape).getRow();
	}
	
	public void setRow( short row)
	{
		((AutoShapeImpl)shape).setRow(row);
	}
	
	public short getCol()
	{
	    return ((AutoShapeImpl)shape).getCol();
	}
	
	public void setCol( short col)
	{
		((AutoShapeImpl)shape).setCol(col);
	}

	public String getAuthor()
	{
		return ((AutoShapeImpl)shape).getAuthor();
	}
	
	public void setAuthor( String author)
	{
		((AutoShapeImpl)shape).setAuthor(author);
	}

    public String getText()
    {
         return this.shape.getText();
    }
    
    public void seText( String text)
    {
         this.shape.setText(text);
    }
	
    public void setTextSelection( CellFormat format, int start, int end)
    throws Exception
    {
         // Without a client textbox the call returns having changed nothing; start and end go
         // unchanged to the text's setFont.
         if (this.shape.hasClientTextbox())
         {
            this.shape.m_ct.getMFText().setFont(format.getFont(), start, end);
         }
    }
    
	public void setPosition(double left, double top, double right, double bottom) throws Exception
	{
		// The current anchor seeds a ShapeAnchorImpl that takes the four double edges; a fresh
		// ClientAnchorImpl is then built from it and installed with setClientAnchorDirect.
		ClientAnchorImpl clientAnchorReadOnly = 
				(ClientAnchorImpl) this.shape.getClientAnchorReadOnly();
		
		PlacedShape anchor = new ShapeAnchorImpl( clientAnchorReadOnly, null);
		anchor.setPosition(left, top, right, bottom);

	    ClientAnchorImpl clientAnchor = new ClientAnchorImpl( 
	    		(ShapeAnchorImpl) anchor, null);
	    
		shape.setClientAnchorDirect(clientAnchor);
	}

	public ShapePos getPosition()
	{
		ShapeRegion r = this.shape.getClientAnchorReadOnly();
		PlacedShape anchor = new ShapeAnchorImpl((ClientAnchorImpl)r, null);
		
		// The four edges are read once into a GRObjectPos, so each call returns a new ShapePos
		// holding the values at that moment.
		GRObjectPos impl = new GRObjectPos(
                anchor.getLeft(), anchor.getTop(), anchor.getRight(), anchor.getBottom());
		
		return new ShapePos(impl);
	}
	
    protected ShapeFormat getFormat() throws Exception
    {
        Sheet sheet = Sheet.fromDrawingClient(this.shape.m_dg.getClient());

        ShapeFormatImpl shapeFormat = (ShapeFormatImpl)sheet.getDrawingClient().
		      createShapeFormat(this.shape.m_dg.m_dgg);
        
        // The format is created by the sheet's drawing client from this.shape.m_dg.m_dgg and
        // wrapped with the fixed value 2.
        return new ShapeFormat(shapeFormat, (short) 2);
    }
    
    protected void setFormat( ShapeFormat format)
    {
        Sheet sheet = Sheet.fromDrawingClient(this.shape.m_dg.getClient());
   
        ShapeFormatImpl impl = format.getImpl();

        impl.get(this.shape);
    }
    
	public void setFill( Color color)
	{
        Sheet sheet = Sheet.fromDrawingClient(this.shape.m_dg.getClient());
		ShapeFormatImpl format = (ShapeFormatImpl)sheet.getDrawingClient().
		      createShapeFormat(this.shape.m_dg.m_dgg);
		
		FillFormat fill = format.fill();
		// getRGB packs alpha into the top byte along with red, green and blue, so the whole packed
		// int is what reaches ColorRef.
		ColorRef colorRef = new ColorRef( color.getRGB(), false);
		
		fill.setSolid();
		fill.setForeColor(colorRef);

		// Once the fill is solid with the new colour, the shape is passed to the format's get, the
		// same step that setFormat ends with.
		format.get(this.shape);

	}
	
}
