/*
 * Models one auto shape whose kind is held in the inherited m_eShape code, using the same numbers
 * as the AutoShapeConstants values (0 rectangle, 1 oval, 2 line, 3 text box, 4 comment, 9
 * polyline, 19 arc). Both creating constructors pass the fixed value 1 to the ShapeImpl
 * constructor and then record the kind through initShapeType, which also attaches a client textbox
 * for text boxes and comments. The kind then decides the default name, the default options that
 * initProperties writes, and the isComment and isAllowText answers. Cell position, author,
 * visibility and a stored OpenXML string travel with the shape and are carried into copies by
 * sharedCopy.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.paint.Palette;
import com.mirafen.ss.ShapeAnchorImpl;
import com.mirafen.spreadsheet.PlacedShape;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * Implementation of auto-shape (e.g. box, comment, etc).
 */
public class AutoShapeImpl 
	extends			ShapeImpl
{
	/**
	 * Row and column are plain shorts set only through setRow and setCol; nothing here checks them
	 * against a sheet's size.
	 */
	private short row; // Row of the cell.
	private short col; // Column of the cell.
	private String author; // author of this object.
	public boolean visibility; // visibility
	private String openXMLStringBuffer; 	
	/**
	 * Constructor for cloning.
	 */
	protected	AutoShapeImpl( AutoShapeImpl other, ComputeContext map )
	{
		// Leaves row, column, author, visibility and the OpenXML string at their defaults;
		// sharedCopy is where those are taken over from other.
		super( other, map );
	}

	/**
	 * Constructor for creation of an anchored shape.
	 */
	public	AutoShapeImpl( ShapeDrawing parent, ShapeRegion anAnchor, short shapeClassNbr )
	{
		super( parent, anAnchor, (short)1 );
		// The kind is set after base construction; a kind other than 3 or 4 gets no client
		// textbox.
		initShapeType(shapeClassNbr);
	}

	/**
	 * Constructor for reading from native file.
	 */
	public	AutoShapeImpl( ShapeDrawing parent, int anchorNbr, GroupShapeImpl anchorSet, short shapeClassNbr, com.mirafen.util.RecordInput dgContainer ) 
		throws Exception
	{
		// The kind is set up the same way as in the anchored constructor, after the base has read
		// its data from dgContainer; any Exception from that read propagates to the caller.
		super( parent, anchorNbr, anchorSet, (short)1, dgContainer );
		initShapeType(shapeClassNbr);
	}    
	

	protected Copyable sharedNewInstance( ComputeContext map )
	{
		return new AutoShapeImpl( this, map );
	}

	protected void sharedCopy( CopySource other, ComputeContext map )
	{
		super.sharedCopy(other, map);
		// Base state is copied first; the cast then requires other to be an AutoShapeImpl, and any
		// other CopySource fails with ClassCastException.
		AutoShapeImpl src =(AutoShapeImpl) other;
				
		row=src.row;
		col=src.col;				
		author=src.author;
		visibility=src.visibility;
		openXMLStringBuffer =src.openXMLStringBuffer;
		
	}
	
    protected  String getDefaultName()
	{	
		// Fallback resource id for every kind outside 0 to 3, such as comment 4, polyline 9 and
		// arc 19. The shape number is formatted into the chosen string, so an oval (kind 1) with
		// shape number 2 is named from resource 1073741874 with "2" as its argument.
		int resid = 1073741872;
		switch ( m_eShape )
		{
			case 0:
				resid = 1073741873;
				break;
			case 1:
				resid = 1073741874;
				break;
			case 2:
				resid = 1073741875;
				break;
			case 3:
				resid = 1073741876;
				break;
		}
		
		return ResourceHolder.INSTANCE.getResources( getGroup() ).formatString( resid, Integer.toString(getShapeNbr()) );
				
	}
	
	public void initProperties()
	{	
		// Palette entries 0 and 1 are converted with ShapeUtils.getMsoColor and written as option
		// values; which options receive them depends on the kind.
		Palette palette = m_dg.m_dgg.m_client.getPalette();
		
		// the first argument of putBool/putInt is the shape option id
		switch ( m_eShape )
		{
			// The line kind writes no value from palette entry 1 and sets its own group of boolean
			// and integer options.
			case 2:
				this.putBool( (short)188, true );
				this.putInt( (short)324, 4 );
				this.putBool( (short)383, false );
				this.putBool( (short)443, false );
				this.putInt( (short)448, ShapeUtils.getMsoColor(palette, 0) );
				this.putBool( (short)507, true );
				break;

			case 4:
				this.putInt( (short)385, ShapeUtils.getMsoColor(palette, 1) );
				this.putInt( (short)448, ShapeUtils.getMsoColor(palette, 0) );
				this.putInt( (short)447, 1048592 );
				this.putInt( (short)959, 131074 );
				
				break;
			case 9:
				this.putBool( (short)188, true );
				this.putInt( (short)385, ShapeUtils.getMsoColor(palette, 1) );
				this.putInt( (short)448, ShapeUtils.getMsoColor(palette, 0) );
				
				// The polyline kind also receives the first default geometry property as its
				// starting path.
				this.add(ShapeGeometry.defaultProperties[0]); // the default path of a polyline
				break;
			case 19:
				this.putBool( (short)188, true );
				this.putInt( (short)385, ShapeUtils.getMsoColor(palette, 1) );
				this.putInt( (short)447, 1048576 );
				this.putInt( (short)448, ShapeUtils.getMsoColor(palette, 0) );
				break;
			// Rectangle, oval, text box and any kind not listed above share this default set.
			default:
				this.putBool( (short)188, true );
			
				this.putInt( (short)385, ShapeUtils.getMsoColor(palette, 1) );
				
				this.putInt( (short)448, ShapeUtils.getMsoColor(palette, 0) );
		}
	}
	
	public boolean isComment()
	{
		// Kind 4 is the value used for eShapeComment in AutoShapeConstants.
		return m_eShape==4;
	}
	
	public boolean isAllowText()
	{
		// Only rectangle, oval, text box and comment accept text; line, polyline and arc do not.
		return m_eShape==0 
			|| m_eShape ==1
			|| m_eShape ==3
			|| m_eShape ==4; 
	}
	
	/**
	 * Initializes the shape type.
	 * @param shapeType the new shape type.
	 */
	private void initShapeType( short shapeType )
    {
        m_eShape = shapeType;
        
		// text boxes and comments carry a client textbox
		if ( shapeType == 3
			|| shapeType == 4 )
		{
			this.createClientTextbox();
		}
    }
	
	public void setRow( short row )
	{
		this.row = row;
	}
	
	public short getRow()
	{
		return this.row;
	}
	
	public void setCol( short col )
	{
		this.col = col;
	}
	
	public short getCol()
	{
		return this.col;
	}
	
	public void setAuthor(String value){
		
		// Besides storing the author, this switches the anchor to eMoveAndSize placement and
		// writes it back. A CellException from the anchor calls is printed and not rethrown, so
		// the author stays set while the placement may be unchanged.
		this.author=value;
		try {
			// The cast requires the anchor returned by the API to be a ShapeAnchorImpl.
			ShapeAnchorImpl anchor = ( ShapeAnchorImpl )this.getAPI().getShapeAnchor();				
			anchor.setPlacementStyle(PlacedShape.eMoveAndSize);
			this.getAPI().setShapeAnchor(anchor);			
		} catch (CellException e) {
			e.printStackTrace();
		}
	}
	
	public String getAuthor(){
		return this.author;		
		
	}
	
	public String getOpenXMLStringBuffer() {
		return openXMLStringBuffer;
	}

	public void setOpenXMLStringBuffer(String openXMLStringBuffer) {
		this.openXMLStringBuffer = openXMLStringBuffer;
	}
}
