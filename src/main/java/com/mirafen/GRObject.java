/*
 * Wraps one drawing shape on a spreadsheet sheet as a scriptable object that exposes its kind,
 * position, name, text, fonts, alignment, line, fill, arrow, picture and list settings. Most
 * accessors first test the shape (its m_eType or m_eShape code, its runtime class, or a
 * uses*Format check) and throw CellException with code 37 when the call does not apply. They then
 * take the workbook lock through the sheet, read or write shape properties, and release the lock.
 * Font and alignment calls share one cached ShapeFormatImpl: getFormat or getFormatForCell passes
 * the shape to put, the caller edits the format, and setFormat passes it to get(shape). The static
 * getGRObject and getShape link this wrapper and the public Shape in both directions.
 */
package com.mirafen;

import com.mirafen.drawing.DrawingUtil;
import com.mirafen.drawing.PictureShape;
import com.mirafen.drawing.Shape;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.PaintAlignment;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.FieldCheckBoxButton;
import com.mirafen.ss.ChartFieldButton;
import com.mirafen.spreadsheet.ChartAttributes;
import com.mirafen.spreadsheet.ChartShape;
import com.mirafen.ss.DrawingPatternUtil;
import com.mirafen.spreadsheet.PlacedShape;
import com.mirafen.spreadsheet.ShapeFormatImpl;
import com.mirafen.ss.ShapeWrapper;
import com.mirafen.ss.Sheet;
import com.mirafen.spreadsheet.UnderlineStyles;
import com.mirafen.util.NotImplementedException;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UnsupportedShapeOperationException;

import java.awt.Point;

/**
 * An instance stays tied to one shape and one sheet for its lifetime, and the lock it takes
 * belongs to that sheet's book, so two GRObjects on the same sheet take the same lock.
 */
public class GRObject extends ObjectBase
{
	/**
	 * The wrapped shape; its m_eType and m_eShape codes and its runtime class decide which methods
	 * accept a call.
	 */
	private ShapeImpl shape;
	/**
	 * Found from the shape's drawing client in the constructor; its m_book supplies both the lock
	 * and the colour palette.
	 */
	private com.mirafen.ss.Sheet	 	 		sheet;
	/**
	 * Created on the first getFormat or getFormatForCell call and reused afterwards; setFormat
	 * relies on it being non-null.
	 */
	private ShapeFormatImpl shapeFormat;

	/**
	 * Cell link kinds; the cell-type getters and setters in this class throw, so setCell(short,
	 * int, int) is the only method that passes such a value on, and only to a FieldCheckBoxButton.
	 */
	public static final short eCellNone    = (short)0;
	public static final short eCellValue   = (short)1;
	public static final short eCellText    = (short)2;

	/**
	 * Object kinds returned by getType, compared by copy and accepted by isValidObjectType; this
	 * numbering is its own and differs from the shape's m_eShape codes.
	 */
	public static final short eLine        = (short)0;
	public static final short eRectangle   = (short)1;
	public static final short eOval        = (short)2;
	public static final short eArc         = (short)3;
	public static final short eChart       = (short)4;
	public static final short eText        = (short)5;
	public static final short eButton      = (short)6;
	public static final short ePicture     = (short)7;
	public static final short ePolygon     = (short)8;
	public static final short eDropDown    = (short)9;
	public static final short eCheckBox    = (short)10;
	public static final short eListBox     = (short)11;
	public static final short eGroup       = (short)12;
	public static final short eRadioButton = (short)13;
	
	/**
	 * Leaves shape and sheet null, so any method that reaches either field needs an instance built
	 * by the other constructor.
	 */
	public GRObject() {
	}

	/**
	 * Derives the sheet from the shape's drawing, so the shape must already belong to a drawing
	 * that has a client.
	 */
	public GRObject(ShapeImpl shape) {
		this.shape = shape;
		sheet = com.mirafen.ss.Sheet.fromDrawingClient(shape.m_dg.getClient());
	}

	public ShapeImpl getShapeImpl() {
		return shape;
	}

	/**
	 * A non-group shape is rejected with code 37, and a group reaches NotImplementedException, so
	 * neither path adds an object.
	 */
	public void addObject(GRObject grobject) throws CellException {
		// Check if the GRObject is a group
		if( !shape.isGroup() ) {
			throw new CellException((short) 37);
		}
		throw new NotImplementedException();
	}

	/**
	 * Both objects must report the same getType; for example, copying an oval onto a rectangle
	 * throws code 37, while two shapes that both map to -1 pass the check. The source shape is
	 * then copied into this one.
	 */
	public void copy(GRObject source) throws CellException {
		if( getType() != source.getType() ) {
			throw new CellException((short) 37);
		}

		// Both books are locked, this one first, and released in reverse order; when both objects
		// share a book, getLock is called twice on it.
		lockBook();
		source.lockBook();
		com.mirafen.ss.Sheet	 		    	otherSheet = source.sheet;
		ShapeImpl shpCopy = source.getShapeImpl();
		// The context pairs the target sheet with the source sheet, and initCopyInfo receives the
		// source drawing before the target drawing.
		CopyInfo							context = new CopyInfo(sheet, otherSheet );

		DrawingUtil.initCopyInfo(context, shpCopy.m_dg, shape.m_dg);
		
		shape.copy( shpCopy, context );
		
	   		source.unlockBook();
		unlockBook();
	}
	
	/**
	 * Same checks as addObject: code 37 for a non-group shape and NotImplementedException for a
	 * group.
	 */
	public void removeAllObjects() throws CellException {
		
		// Check if the GRObject is a group
		if( !shape.isGroup() ) {
			throw new CellException((short) 37);
		}
		throw new NotImplementedException();
	}

	/**
	 * This method and the five selection methods after it throw code 37 for every shape, before
	 * taking any lock.
	 */
	public void setMultipleSelections(boolean multSelect) throws CellException {
		throw new CellException((short) 37);
	}

	public boolean allowsMultipleSelections() throws CellException {
		throw new CellException((short) 37);
	}
	
	public void setSelections(int[] selArray) throws CellException {
		throw new CellException((short) 37);
	}
	
	public int getSelectionCount() throws CellException {
		throw new CellException((short) 37);
	}

	public int[] getSelections() throws CellException {
		throw new CellException((short) 37);
	}
	
	public void getSelections(int[] selArray) throws CellException {
		throw new CellException((short) 37);
	}
	
	/**
	 * Only a ComboCell holds an item list; the call goes straight to it without taking the book
	 * lock, as it does in deleteItem, getItem, getValue and setValidationItems.
	 */
	public void addItem(String item) throws CellException {
		if( shape instanceof ComboCell) {
			((ComboCell)shape).addItem(item);
		}
		else {
			throw new CellException((short) 37);
		}
	}
	
	public void deleteItem(int item) throws CellException {
		if( shape instanceof ComboCell) {
			((ComboCell)shape).deleteItem(item);
		}
		else {
			throw new CellException((short) 37);
		}
	}

	/**
	 * Fills a validation drop-down with items, separated by semicolons, and selects item
	 * selection (counted from 1; 0 for none).
	 */
	public void setValidationItems(String items, int selection) throws CellException {
		if( shape instanceof com.mirafen.ss.ComboCell) {
			((com.mirafen.ss.ComboCell)shape).setValidationItems(items, selection);
		}
		else {
			throw new CellException((short) 37);
		}
	}
		
	/**
	 * Arrow style values; setArrowLength switches on these three, while setArrowStyle and
	 * setArrowWidth switch on the eArrowSmall, eArrowMedium and eArrowLarge constants.
	 */
	public static final short eArrowNone   = (short)0;
	public static final short eArrowHollow = (short)1;
	public static final short eArrowFilled = (short)2;

	/**
	 * Only shapes whose usesArrowFormat is true pass, and the check runs before lockBook, so a
	 * rejected call holds no lock.
	 */
	public short getArrowLength() throws CellException {
		if( !shape.usesArrowFormat() ) {
			throw new CellException((short) 37);
		}
		
		short arrowLength ;
		lockBook();
		// the stored value is read but not mapped; the small length is always reported
		shape.getInt((short) 469);
		arrowLength = eArrowSmall;
		unlockBook();
		return arrowLength;
	}
	
	/**
	 * Arrow size values; they reuse the numbers 0 to 2 of the arrow style constants, so a switch
	 * cannot tell the two sets apart.
	 */
	public static final short eArrowSmall  = (short)0;
	public static final short eArrowMedium = (short)1;
	public static final short eArrowLarge  = (short)2;

	public short getArrowStyle() throws CellException {
		if( !shape.usesArrowFormat() ) {
			throw new CellException((short) 37);
		}
					
		short arrowStyle ;
		lockBook();
		// the stored value is read but not mapped; no arrow is always reported
		shape.getInt((short) 465);
		arrowStyle = eArrowNone;
		unlockBook();
		return arrowStyle;
	}
	
	public short getArrowWidth() throws CellException {
		if( !shape.usesArrowFormat() ) {
			throw new CellException((short) 37);
		}
	
		short arrowWidth ;
		lockBook();
		// the stored value is read but not mapped; the small width is always reported
		shape.getInt((short) 468);
		arrowWidth = eArrowSmall;
		unlockBook();
		return arrowWidth;
	}

	
	/**
	 * The four cell getters throw code 37 for every shape.
	 */
	public String getCell() throws CellException {
		throw new CellException((short) 37);
	}

	public int getCellCol() throws CellException {
		throw new CellException((short) 37);
	}
	
	public int getCellRow() throws CellException {
		throw new CellException((short) 37);
	}

	public short getCellType() throws CellException {
		throw new CellException((short) 37);
	}

	/**
	 * Only a shape whose m_eShape is 3 has fonts here. Returns 1 or 0 when the format defines bold
	 * and -1 when it does not; the byte widens to int, so -1 stays -1.
	 */
	public int getFontBold() throws CellException {
		byte bFontBold;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormat().m_font;

			if (font.isDefineProp(UnderlineStyles.eBold)) {
				bFontBold = (byte)(font.isBold() ? 1 : 0);
			}
			else {
				bFontBold = (byte)-1;
			}
		}
		unlockBook();
		return bFontBold;
	}
	
	/**
	 * The range check runs before the lock, so a bad range throws code 2 without touching it.
	 * getFormatForCell then checks the same range again and prepares the format for characters
	 * startCP through endCP.
	 */
	public int getFontBold(int startCP, int endCP) throws CellException {
		byte bFontBold;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormatForCell(startCP, endCP).m_font;

			if (font.isDefineProp(UnderlineStyles.eBold)) {
				bFontBold = (byte)(font.isBold() ? 1 : 0);
			}
			else {
				bFontBold = (byte)-1;
			}
		}
		unlockBook();
		return bFontBold;
	}
	
	/**
	 * Returns the defined colour converted by toColorValue, or -1 when the format leaves colour
	 * undefined.
	 */
	public int getFontColor() throws CellException {
		int fontColor;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		if (true) {
			ChartAttributes font = getFormat().m_font;
			
			if (font.isDefineProp(UnderlineStyles.eColor)) {
				fontColor = font.getColor().toColorValue();
			}
			else {
				fontColor = -1;
			}
		}
		unlockBook();
		return fontColor;
	}
	
	public int getFontColor(int startCP, int endCP) throws CellException {
		int fontColor;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		if (true) {
			ChartAttributes font = getFormatForCell(startCP, endCP).m_font;
			
			if (font.isDefineProp(UnderlineStyles.eColor)) {
				fontColor = font.getColor().toColorValue();
			}
			else {
				fontColor = -1;
			}
		}
		unlockBook();
		return fontColor;
	}
	
	/**
	 * Same tri-state as getFontBold: 1 for italic, 0 for upright and -1 when italic is not
	 * defined.
	 */
	public int getFontItalic() throws CellException {
		byte bFontItalic;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormat().m_font;

			if (font.isDefineProp(UnderlineStyles.eItalic)) {
				bFontItalic = (byte)(font.isItalic() ? 1 : 0);
			}
			else {
				bFontItalic = (byte)-1;
			}
		}
		unlockBook();
		return bFontItalic;
	}
	
	public int getFontItalic(int startCP, int endCP) throws CellException {
		byte bFontItalic;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormatForCell(startCP, endCP).m_font;

			if (font.isDefineProp(UnderlineStyles.eItalic)) {
				bFontItalic = (byte)(font.isItalic() ? 1 : 0);
			}
			else {
				bFontItalic = (byte)-1;
			}
		}
		unlockBook();
		return bFontItalic;
	}
	

	/**
	 * Null, not an empty string, signals that the format defines no font name.
	 */
	public String getFontName() throws CellException {
		String fontName;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormat().m_font;

			if (font.isDefineProp(UnderlineStyles.eName)) {
				fontName = font.getName();
			}
			else {
				fontName = null;
			}
		}
		unlockBook();
		return fontName;
	}
	
	public String getFontName(int startCP, int endCP) throws CellException {
		String fontName;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormatForCell(startCP, endCP).m_font;

			if (font.isDefineProp(UnderlineStyles.eName)) {
				fontName = font.getName();
			}
			else {
				fontName = null;
			}
		}
		unlockBook();
		return fontName;
	}
	
	/**
	 * The size is in the twips unit of getSizeTwips, or -1 when it is undefined; setFontSize takes
	 * the same unit.
	 */
	public int getFontSize() throws CellException {
		int fontSize;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormat().m_font;

			if (font.isDefineProp(UnderlineStyles.eSize)) {
				fontSize = font.getSizeTwips();
			}
			else {
				fontSize = -1;
			}
		}
		unlockBook();
		return fontSize;
	}
	
	public int getFontSize(int startCP, int endCP) throws CellException {
		int fontSize;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormatForCell(startCP, endCP).m_font;

			if (font.isDefineProp(UnderlineStyles.eSize)) {
				fontSize = font.getSizeTwips();
			}
			else {
				fontSize = -1;
			}
		}
		unlockBook();
		return fontSize;
	}

	/**
	 * Reports 1 only for a single underline; any other defined underline style reads as 0, and an
	 * undefined one reads as -1.
	 */
	public int getFontUnderline() throws CellException {
		byte bFontUnderline;
			
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormat().m_font;

			if (font.isDefineProp(UnderlineStyles.eUnderline)) {
				bFontUnderline = (byte)(font.getUnderline() == UnderlineStyles.eUnderlineSingle ? 1 : 0);
			}
			else {
				bFontUnderline = (byte)-1;
			}
		}
		unlockBook();
		return bFontUnderline;
	}
	
	public int getFontUnderline(int startCP, int endCP) throws CellException {
		byte bFontUnderline;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		if ( true ) {
			ChartAttributes font = getFormatForCell(startCP, endCP).m_font;

			if (font.isDefineProp(UnderlineStyles.eUnderline)) {
				bFontUnderline = (byte)(font.getUnderline() == UnderlineStyles.eUnderlineSingle ? 1 : 0);
			}
			else {
				bFontUnderline = (byte)-1;
			}
		}
		unlockBook();
		return bFontUnderline;
	}
	
	/**
	 * Maps a public Shape to its implementation, then to the ShapeWrapper in m_cd, which holds the
	 * GRObject; getShape goes the opposite way.
	 */
	static public GRObject getGRObject(com.mirafen.drawing.Shape shape) {
              return ShapeImpl.fromShape(shape).m_cd.getGRObject();
	}

	/**
	 * Maps center to 2, right to 3, justify to 4, and any other alignment (left included) to 1;
	 * setHorizontalAlignment accepts the same numbers.
	 */
	public int getHorizontalAlignment() throws CellException {
		int hAlignment;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		if ( true ) {
			PaintAlignment.EHorizontal horAlign = getFormat().align().getHorizontalAlignment();

			if(horAlign == com.mirafen.spreadsheet.CellFormatSpec.eHorizontalCenter) {
				hAlignment = 2;
			} else  if(horAlign == com.mirafen.spreadsheet.CellFormatSpec.eHorizontalRight) {
				hAlignment = 3;
			} else  if(horAlign == com.mirafen.spreadsheet.CellFormatSpec.eHorizontalJustify) {
				hAlignment = 4;
			} else {
				hAlignment = 1;
			}
		}
		unlockBook();
		return hAlignment;
	}

	/**
	 * The ID comes from the ShapeWrapper in m_cd, and it is the same value getNextObject hands to
	 * the sheet.
	 */
	public int getID() {
		int id;
		
		lockBook();
		
		id = getShapeData().getID();
		unlockBook();
		return id;
	}
	
	/**
	 * getType reports m_eType 3 as ePicture, which is why the cast to PictureShape follows. A
	 * picture without image data yields null.
	 */
	public byte[] getImage() throws CellException {
		if (shape.m_eType != 3) {
			throw new CellException((short) 37);
		}
		lockBook();
		byte nes[];
		PictureShape p = (PictureShape)shape;
		if (p.hasImage()){
			nes = p.getImage();
		}else{
			nes = null;
		}
		unlockBook();
                return nes;
	}
	
	/**
	 * After the type check it always returns null; the lock is taken and released around no read.
	 */
	public String getImageFileName() throws CellException {
		if (shape.m_eType != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		String szFileName = null;
		
		unlockBook();
		return szFileName;
	}
	
	public String getImageURL() throws CellException {
		String szURL;
		
		if (shape.m_eType != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		szURL = null;
		unlockBook();
		return szURL;
	}

	public String getItem(int index) throws CellException {
		if( shape instanceof ComboCell) {
			return((ComboCell)shape).getItem(index);
		}
		else {
			throw new CellException((short) 37);
		}
	}

	/**
	 * getItemCount and getItems throw code 37 for every shape, ComboCell included.
	 */
	public int getItemCount() throws CellException {
		throw new CellException((short) 37);
	}

	public String getItems() throws CellException {
		throw new CellException((short) 37);
	}

	/**
	 * The stored property is passed through DrawingUtil.getRGB with the book's palette and 0 as
	 * the last argument, whereas the fill colour getters pass 0x00FFFFFF there.
	 */
	public int getLineColor()throws CellException {
		int colorRef;
		if( !shape.usesLineFormat()) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		colorRef = DrawingUtil.getRGB(sheet.m_book.getPalette(), 
                    (shape).getInt((short) 448),
		0);
		
		unlockBook();
		return colorRef;
	}

	/**
	 * DrawingPatternUtil converts the pen style and weight; its setDrawingPenStyle and
	 * setDrawingPenWeight are the counterparts the setters use.
	 */
	public short getLineStyle() throws CellException {
		if( !shape.usesLineFormat()) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		short lineStyle = DrawingPatternUtil.getGRObjectPenStyle(shape);
		
		unlockBook();
		return lineStyle;
	}
	public int getLineWeight() throws CellException {
		if( !shape.usesLineFormat()) {
			throw new CellException((short) 37);
		}
		lockBook();
		int lineWeight = DrawingPatternUtil.getGRObjectPenWeight(shape);
		unlockBook();
		return lineWeight;
	}

	/**
	 * For a shape whose m_eType is 3 it reports true without locking; setAutoSize likewise accepts
	 * only true.
	 */
	public boolean isAutoSize() throws CellException {
		if (shape.m_eType != 3) {
			throw new CellException((short) 37);
		}
		return true;
	}

	public boolean isLineAuto() throws CellException {
		if( !shape.usesLineFormat()) {
			throw new CellException((short) 37);
		}

		// automatic line colour is not supported
		return false;
	}

	public boolean isSelectable() {
		boolean bSelectable;
		
		lockBook();
		
		bSelectable = shape.isAllowSelection();
		
		unlockBook();
	
		return bSelectable;
	}

	/**
	 * Passes null to the shape's getName and returns the result's toString, all under the lock.
	 */
	public String getName() {
		String toReturn;
	
		lockBook();
		
		toReturn = shape.getName(null).toString();

		unlockBook();
	
        return toReturn;
	}

	/**
	 * The sheet chooses the next object from this shape's ID, which comes from the ShapeWrapper.
	 */
	public GRObject getNextObject() {
		GRObject nextObject;

		lockBook();

		nextObject = sheet.getNextGRObject(getShapeData().getID());

		unlockBook();
		return nextObject;
	}

	/**
	 * DrawingPatternUtil converts the stored fill pattern; setPattern stores it through
	 * setDrawingPattern.
	 */
	public short getPattern() throws CellException {
		short ePattern;
		if( !shape.usesFillFormat()) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		ePattern = DrawingPatternUtil.getGRObjectPattern(shape);
		
		unlockBook();
		return ePattern;
	}
	
	/**
	 * Both fill colours go through getRGB with 0x00FFFFFF as the last argument, and setPatternBG
	 * and setPatternFG write the same two properties.
	 */
	public int getPatternBG() throws CellException {
		int colorRef;
		if( !shape.usesFillFormat()) {
			throw new CellException((short) 37);
		}
		
		lockBook();

		colorRef = DrawingUtil.getRGB(sheet.m_book.getPalette(), 
                    shape.getInt((short) 387),
		0x00FFFFFF);
		
		unlockBook();
		return colorRef;
	}

	public int getPatternFG() throws CellException {
		int colorRef;
		if( !shape.usesFillFormat()) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		colorRef = DrawingUtil.getRGB(sheet.m_book.getPalette(), 
                    shape.getInt((short) 385),
		0x00FFFFFF);

		unlockBook();
		return colorRef;
	}
	
	/**
	 * Returns null for any shape that uses fill format and throws code 37 for any other, without
	 * locking.
	 */
	public String getPatternURL() throws CellException {
		if( !shape.usesFillFormat()) {
			throw new CellException((short) 37);
		}
		
		return null;
	}
	
	/**
	 * Returns the shape anchor.
	 */
	public GRObjectPos getPos() {
		// Throws UnsupportedShapeOperationException before locking when the shape is not top
		// level; setPos rejects the same case with NotImplementedException instead.
		if( !shape.isTopLevel() ) {
			throw new UnsupportedShapeOperationException();
		}
		lockBook();
		PlacedShape sa = (PlacedShape)shape.getAPI().getShapeAnchor();	
		GRObjectPos pos = new GRObjectPos(sa.getLeft(), sa.getTop(), sa.getRight(), sa.getBottom());		
		unlockBook();
		return pos;
	}
	
	/**
	 * Returns the public Shape for this implementation; getGRObject goes the other way.
	 */
	public Shape getShape() {
		return shape.getAPI();
	}

	/**
	 * Locks before the type check, so the rejecting branch unlocks before it throws. Without a
	 * client textbox the text is null rather than empty.
	 */
	public String getText() throws CellException {
		lockBook();
		String result;
	    if( (shape.m_eShape !=  3 ) ) {
			unlockBook();
			throw new CellException((short) 37);
		}
		if( shape.hasClientTextbox()) {
			result = shape.m_ct.getText();
		}
		else {
			result=null;
		}
		unlockBook();
                return result;
	}

	/**
	 * Maps m_eType and m_eShape to the e* constants. Only eRectangle, eOval, eLine, eText, eChart,
	 * eDropDown, eListBox, eButton, ePicture and eGroup are ever produced, and every other combination yields -1.
	 * Under m_eType 1 the m_eShape numbering differs from the e* numbering: 0 is a rectangle and 2
	 * is a line.
	 */
	public short getType() {		
		short objType;
	
		switch(shape.m_eType) {
			case 1:
				// Under m_eType 1, m_eShape 3 maps to eText, and it is the same m_eShape value the
				// font, text and alignment methods require.
				switch(shape.m_eShape) {
				case 0:
					objType = eRectangle;
					break;
				case 1:
					objType = eOval;
					break;
				case 2:
					objType = eLine;
					break;
				case 3:
					objType = eText;
					break;
					
				default:				
					objType = (short)-1;
					break;
				} //of m_eShape
				
				break;
					
			// For m_eType 2 the runtime class decides, tested in the order ChartShape, ComboCell,
			// TextControl; a shape matching none drops into default and yields -1.
			case 2:
				if(shape instanceof ChartShape) {
					objType = eChart;
					break;
				}
				if( shape instanceof ComboCell) {
					// A ComboCell with m_eControl 18 reports eListBox, and every other control
					// code reports eDropDown.
					objType = ((ComboCell) shape).m_eControl == 18 ? eListBox : eDropDown;
					break;
				}
				if( shape instanceof com.mirafen.ss.TextControl) {
					objType = eButton;
					break;
				}

				//deliberate fall to default
			default:	
			
				objType = (short)-1;

				break;
			// These cases sit after default but still match, because a switch picks its label
			// regardless of position; default only catches values that have no label.
			case 3:
				objType = ePicture;
				break;
			case 4:
				objType = eGroup;
				break;
			} //of m_eType
		
		return objType;
	}

	public int getValue() throws CellException {
		if(shape instanceof ComboCell) {
			return((ComboCell)shape).getValue();
		}
		else {
			throw new CellException((short) 37);
		}
	}

	public int getVerticalAlignment() throws CellException {
		int vAlignment;
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		if ( true ) {
			PaintAlignment.EVertical verAlign = getFormat().align().getVerticalAlignment();
			
			if(verAlign == com.mirafen.spreadsheet.CellFormatSpec.eVerticalCenter) {
				vAlignment = 2;
			} else  if(verAlign == com.mirafen.spreadsheet.CellFormatSpec.eVerticalBottom) {
				vAlignment = 3;			
			} else  if(verAlign == com.mirafen.spreadsheet.CellFormatSpec.eVerticalJustify) {
				vAlignment = 4;			
			} else {
				vAlignment = 1;		
			}
		}
		unlockBook();
		return vAlignment;
	}

	/**
	 * Throws code 37 for every shape.
	 */
	public void insertItem(int itemNum, String item) throws CellException {
		throw new CellException((short) 37);
	}
	
	/**
	 * Accepts the fourteen e* object kind constants, numbered 0 to 13, plus the value 20, and
	 * rejects everything else.
	 */
	public static boolean isValidObjectType(short dType) {
		boolean isValid = true;
		switch(dType)
		{
		case eLine:
		case eRectangle:
		case eOval:
		case eArc:
		case eChart:
		case eText:
		case eButton:
		case ePicture:
		case ePolygon:
		case eDropDown:
		case eCheckBox:
		case eListBox:
		case eGroup:
		case eRadioButton:
		case 20:
			isValid = true;
			break;
		
		default: 
			isValid = false;	

			break;
		}		
		return isValid;
	}

	/**
	 * Always reports visible; setVisible accepts only true, so this class cannot hide a shape.
	 */
	public boolean isVisible() {
		return true;
	}

	/**
	 * eArrowNone writes 0, eArrowFilled writes 2, and eArrowHollow or any other value writes 1,
	 * because default shares the eArrowHollow case.
	 */
	public void setArrowLength(short sArrowLength) throws CellException {
		if( !shape.usesArrowFormat() ) {
			throw new CellException((short) 37);
		}
		
		lockBook();
				
		switch(sArrowLength) {
			case eArrowNone:
				shape.putInt((short) 469, 0);
								break;			
			case eArrowFilled:
				shape.putInt((short) 469, 2);
				break;
			default:
			case eArrowHollow :
				shape.putInt((short) 469, 1);
		}

		unlockBook();
	}

	/**
	 * Because default sits above eArrowSmall, any unknown value writes 0 just as eArrowSmall does;
	 * eArrowMedium writes 5 and eArrowLarge writes 1.
	 */
	public void setArrowStyle(short sArrowStyle) throws CellException {
		if( !shape.usesArrowFormat() ) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		switch(sArrowStyle) {
			default: 
			case eArrowSmall:
				shape.putInt((short) 465, 0);
				break;
			case eArrowMedium:
				shape.putInt((short) 465, 5);
				break;
			case eArrowLarge:
				shape.putInt((short) 465, 1);
				break;
		}
                
		unlockBook();
	}

	/**
	 * Unknown values fall through default into eArrowLarge and write 2; small writes 0 and medium
	 * writes 1.
	 */
	public void setArrowWidth(short sArrowWidth) throws CellException {		
		if( !shape.usesArrowFormat() ) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		
		switch(sArrowWidth) {
			case eArrowSmall:
				shape.putInt((short) 468, 0);
				break;
			case eArrowMedium:
				shape.putInt((short) 468, 1);
				break;
			default:
			case eArrowLarge:
				shape.putInt((short) 468, 2);
		}
                
		unlockBook();		
	}

	/**
	 * Only shapes whose m_eType is 3 pass. true is accepted without any change, and false throws
	 * NotImplementedException.
	 */
	public void setAutoSize(boolean autoSize) throws CellException {
		if (shape.m_eType != 3) {
			throw new CellException((short) 37);
		}
		if (autoSize == false) {
			throw new NotImplementedException();
		}
	}
	
	/**
	 * Only a check box or a drop-down accepts a cell link. The finally block releases the lock on both the
	 * success path and the exception path.
	 */
	public void setCell(short grObjectCellType, int linkCell, int inputCell) throws CellException {
		lockBook();
		try {
                        // A FieldCheckBoxButton receives the cell type and both cells, while a
                        // ComboCell receives only linkCell and inputCell, so grObjectCellType is
                        // dropped for it.
                        if(shape instanceof FieldCheckBoxButton) {
                            ((FieldCheckBoxButton)shape).setCell(grObjectCellType, linkCell, inputCell);
                        }else if(shape instanceof ComboCell) {
                            // a drop-down (the sheet's validation box) takes the cell it fills in
                            ((ComboCell)shape).setCell(linkCell, inputCell);
                        }else {
                           throw new CellException((short) 37);
			}			
		}
		finally {
			unlockBook();
		}
	}

	/**
	 * These string, row and column forms of the cell setters throw code 37 for every shape.
	 */
	public void setCell(String szCell) throws CellException {
		throw new CellException((short) 37);
	}

	public void setCell(short sType,String szCell) throws CellException {
		throw new CellException((short) 37);
	}
	public void setCellCol(int cellCol) throws CellException {
		throw new CellException((short) 37);
	}
	public void setCellRow(int cellRow) throws CellException {
		throw new CellException((short) 37);
	}

	public void setCellType(short grObjectCellType) throws CellException {
		throw new CellException((short) 37);
	}

	/**
	 * Prepares the format, edits its font, then calls setFormat; setFormat has to come after
	 * getFormat because it uses the format that call created.
	 */
	public void setFontBold(boolean bBold) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		getFormat().m_font.setBold(bBold);

		setFormat();
		unlockBook();
	}
	
	/**
	 * checkTextRange runs before lockBook and again inside getFormatForCell. The final setFormat
	 * calls get(shape) with no range arguments, just as the whole-shape setters do.
	 */
	public void setFontBold(boolean bBold, int startCP, int endCP) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		
		getFormatForCell(startCP, endCP).m_font.setBold(bBold);

		setFormat();
		unlockBook();
	}
	
	/**
	 * nColor goes straight to the font's setColor; unlike setLineColor, no flipRGB is applied
	 * here.
	 */
	public void setFontColor(int nColor) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		lockBook();
		getFormat().m_font.setColor(nColor);
		setFormat();
		unlockBook();
	}	
	
	public void setFontColor(int nColor, int startCP, int endCP) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		checkTextRange(startCP, endCP);
		lockBook();
		getFormatForCell(startCP, endCP).m_font.setColor(nColor);
		setFormat();
		unlockBook();
	}
	
	public void setFontItalic(boolean bItalic) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		getFormat().m_font.setItalic(bItalic);

		setFormat();
		unlockBook();
	}
	
	public void setFontItalic(boolean bItalic, int startCP, int endCP) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		
		getFormatForCell(startCP, endCP).m_font.setItalic(bItalic);

		setFormat();
		unlockBook();
	}
	
	public void setFontName(String szFontName) throws CellException{
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		getFormat().m_font.setName(szFontName);

		setFormat();
		unlockBook();
	}
	
	public void setFontName(String szFontName, int startCP, int endCP) throws CellException{
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		
		getFormatForCell(startCP, endCP).m_font.setName(szFontName);

		setFormat();
		unlockBook();
	}
	
	//------------------FontSize-----------------------------------------
	public void setFontSize(int fontSize) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		getFormat().m_font.setSizeTwips(fontSize);

		setFormat();
		unlockBook();
	}
	
	public void setFontSize(int fontSize, int startCP, int endCP) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		checkTextRange(startCP, endCP);
		lockBook();
		getFormatForCell(startCP, endCP).m_font.setSizeTwips(fontSize);

		setFormat();
		unlockBook();
	}

	//-----------------------------------------------------------------
	
	public void setFontUnderline(boolean bUnderline) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		getFormat().m_font.setUnderline((bUnderline==true)?UnderlineStyles.eUnderlineSingle:UnderlineStyles.eUnderlineNone);
		setFormat();
		unlockBook();
	}
	
	public void setFontUnderline(boolean bUnderline, int startCP, int endCP) throws CellException {
			if (shape.m_eShape != 3) {
				throw new CellException((short) 37);
			}
			
			checkTextRange(startCP, endCP);
			lockBook();
			getFormatForCell(startCP, endCP).m_font.setUnderline((bUnderline==true)?UnderlineStyles.eUnderlineSingle:UnderlineStyles.eUnderlineNone);
			setFormat();
			unlockBook();
	}
	
	/**
	 * Each case calls getFormat again, which passes the shape to put, and setFormat then passes
	 * the edited format to get(shape). Any value other than 2, 3 or 4 stores left; for example, 0
	 * and 1 both do.
	 */
	public void setHorizontalAlignment(int hAlignment) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		switch ( hAlignment ) {
		case 2:
			getFormat().align().setHorizontalAlignment(com.mirafen.spreadsheet.CellFormatSpec.eHorizontalCenter);
			break;

		case 3 :
			getFormat().align().setHorizontalAlignment(com.mirafen.spreadsheet.CellFormatSpec.eHorizontalRight);
			break;

		case 4 :
			getFormat().align().setHorizontalAlignment(com.mirafen.spreadsheet.CellFormatSpec.eHorizontalJustify);
			break;

		default:
			getFormat().align().setHorizontalAlignment(com.mirafen.spreadsheet.CellFormatSpec.eHorizontalLeft);
			break;
		} //of switch
		setFormat();
		unlockBook();
	}

	/**
	 * Both image setters hand the data to the PictureShape's initFromOldObj while the lock is
	 * held.
	 */
	public void setImage(byte rgbImage[]) throws CellException {
		if (shape.m_eType != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		((PictureShape)shape).initFromOldObj(rgbImage);
		
		unlockBook();
	}                 
         
	public void setImage(java.io.InputStream is) throws CellException {
		if (shape.m_eType != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		((PictureShape)shape).initFromOldObj( is);
		
		unlockBook();
	}
	
	/**
	 * The URL is opened and read while the book is locked. Any IOException, a
	 * MalformedURLException included, leads to initFromOldObj with a null byte array; the (byte[])
	 * cast selects that overload instead of the InputStream one.
	 */
	public void setImageURL(String szURL) throws CellException {
		if (shape.m_eType != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		try {
			((PictureShape)shape).initFromOldObj(new java.net.URL(szURL).openStream());
			unlockBook();
		}
		catch (java.io.IOException ioe) {
			((PictureShape)shape).initFromOldObj((byte[]) null);
			unlockBook();
        }
	}
	
	/**
	 * Only FileNotFoundException is caught; in that case a null byte array goes to initFromOldObj,
	 * again selected by the cast.
	 */
	public void setImageFileName(String szFileName) throws CellException {
		if (shape.m_eType != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		try {
			((PictureShape)shape).initFromOldObj(new java.io.FileInputStream(szFileName));
			unlockBook();
		}
		catch(java.io.FileNotFoundException fnf) {
			((PictureShape)shape).initFromOldObj((byte[]) null);
			unlockBook();
		}
	}

	/**
	 * setItem and setItems throw code 37 for every shape.
	 */
	public void setItem(int itemNum, String item) throws CellException {
		throw new CellException((short) 37);
	
	} 

	public void setItems(String items) throws CellException {
		throw new CellException((short) 37);
	
	} 

	/**
	 * getLineColor reads the value stored here back through DrawingUtil.getRGB with the book's
	 * palette.
	 */
	public void setLineColor(int nColor) throws CellException {
		if( !shape.usesLineFormat()) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		//convert rgb to bgr
		shape.putInt((short) 448, DrawingUtil.flipRGB(nColor));
		
		unlockBook();
	}

	public void setLineStyle(short ePenStyle) throws CellException {
		if( !shape.usesLineFormat()) {
			throw new CellException((short) 37);
		}
	
		lockBook();
				
		DrawingPatternUtil.setDrawingPenStyle(shape, ePenStyle);
		
		unlockBook();
	}

	public void setLineWeight(int nWeight) throws CellException {
		if( !shape.usesLineFormat()) {
			throw new CellException((short) 37);
		}
		
		lockBook();

		DrawingPatternUtil.setDrawingPenWeight(shape, nWeight);
		
		unlockBook();
	}

    /**
     * false is accepted without change and true throws NotImplementedException, matching
     * isLineAuto, which always returns false.
     */
    public void setLineAuto(boolean autoColor) throws CellException {
		if( !shape.usesLineFormat()) {
			throw new CellException((short) 37);
		}
		// automatic line colour is not supported
		if( autoColor == true ) {
			throw new NotImplementedException();
		}
	}
	
	/**
	 * Renames the shape under the lock, with no type check, so every kind of shape accepts it.
	 */
	public void setName(String szName) {
		lockBook();
		
		shape.setName(szName);
		
		unlockBook();
	}

	/**
	 * Converts ePattern through DrawingPatternUtil.setDrawingPattern, the counterpart of
	 * getGRObjectPattern used by getPattern.
	 */
	public void setPattern(short ePattern) throws CellException {
		if( !shape.usesFillFormat()) {
			throw new CellException((short) 37);
		}
		lockBook();
		DrawingPatternUtil.setDrawingPattern(shape, ePattern);
		unlockBook();
	}
	
	public void setPatternBG(int nColor) throws CellException {
		if( !shape.usesFillFormat()) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		//convert rgb to bgr
		
		shape.putInt((short) 387, DrawingUtil.flipRGB(nColor));
		
		unlockBook();
	}

	public void setPatternFG(int nColor) throws CellException {
		if( !shape.usesFillFormat()) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		//convert rgb to bgr
		
		shape.putInt((short) 385, DrawingUtil.flipRGB(nColor));
		
		unlockBook();
	}

	/**
	 * Throws code 37 for a shape without fill format and NotImplementedException for one with it.
	 */
	public void setPatternURL(String szURL) throws CellException {
		if( !shape.usesFillFormat()) {
			throw new CellException((short) 37);
		}
		throw new NotImplementedException();
	}

	/**
	 * Throws code 37 for every shape.
	 */
	public void setPoints(Point points[], boolean bClosed) throws CellException{
		throw new CellException((short) 37);
	
	}

	public void setPos(double left, double top, double right, double bottom)
	throws CellException 
    {
		//Can only set anchor of the top level object (of embedded objects)
		if( !shape.isTopLevel() ) {
			throw new NotImplementedException();
		}
		// The range check runs after lockBook, so the rejecting branch releases the lock before it
		// throws. Left and right must lie in [0, 0x8000) and top and bottom in [0, 0x40000000);
		// for example, left 40000 is rejected because 0x8000 is 32768. No order between left and
		// right, or top and bottom, is checked.
		lockBook();
		
		//reject coordinates outside the allowed range
		if((left<0)||(left>=0x8000)||		
                (right<0)||(right>=0x8000)||
                (top<0)||(top>=0x40000000)||
                (bottom<0)||(bottom>=0x40000000))
                {
                    unlockBook();
                    throw new CellException((short) 37);
                }
		// The anchor is fetched, moved with setPosition, then stored again with setShapeAnchor.
		PlacedShape sa = (PlacedShape)shape.getAPI().getShapeAnchor();
		sa.setPosition(left,top,right,bottom);
		shape.getAPI().setShapeAnchor(sa);
		
		unlockBook();		
    }

	/**
	 * The first matching instanceof wins, so the order of these checks decides which setter runs.
	 * Each early return still passes through finally, which releases the lock.
	 */
	public void setText(String szText) throws CellException {
		lockBook();
		try{
			if (shape instanceof ChartFieldButton){ //Is it a shape with field support?
				((ChartFieldButton)shape).setFieldName(szText);
				return;
			}
			if (shape instanceof FieldCheckBoxButton){
				((FieldCheckBoxButton)shape).setCheckBoxLabel(szText);
				return;			
			}
			if (shape instanceof com.mirafen.ss.TextControl){ // a button's caption
				shape.setText(szText);
				return;
			}

			// Only shapes matching none of the three control classes reach the m_eShape check.
			// createClientTextbox runs before m_ct is used, because m_ct can be null, which
			// checkTextIndex also tests for.
			if( shape.m_eShape !=  3 ) {
				throw new CellException((short) 37);
			}
			shape.createClientTextbox();
			shape.m_ct.setText(szText);
		}finally{
			unlockBook();
		}
	}

	public void setValue(int nValue) throws CellException {
		lockBook();
		try
		{
			if (shape instanceof FieldCheckBoxButton){
				FieldCheckBoxButton cb = (FieldCheckBoxButton)shape;
			}
		}
		finally
		{
			unlockBook();
		}
	}

	/**
	 * Here default comes first; any value other than 2, 3 or 4 stores top, which
	 * getVerticalAlignment reports as 1.
	 */
	public void setVerticalAlignment(int vAlignment) throws CellException {
		if (shape.m_eShape != 3) {
			throw new CellException((short) 37);
		}
		
		lockBook();
		
		switch ( vAlignment ) {
		default:						
			getFormat().align().setVerticalAlignment(com.mirafen.spreadsheet.CellFormatSpec.eVerticalTop);
			break;						   
										   
		case 2:						
			getFormat().align().setVerticalAlignment(com.mirafen.spreadsheet.CellFormatSpec.eVerticalCenter);
			break;						   
										   
		case 3:						
			getFormat().align().setVerticalAlignment(com.mirafen.spreadsheet.CellFormatSpec.eVerticalBottom);
			break;						   

		case 4:
			getFormat().align().setVerticalAlignment(com.mirafen.spreadsheet.CellFormatSpec.eVerticalJustify);
			break;
		} //of switch
		setFormat();
		unlockBook();
	}

	public void setVisible(boolean bVisible) {
		if (bVisible == false) {
			throw new UnsupportedShapeOperationException();
		}
	}
	
	/**
	 * Creates the format once, from the sheet's drawing client and the drawing's m_dgg, then
	 * passes the shape to put on every call, including later calls that reuse the cached object.
	 */
	public ShapeFormatImpl getFormat() throws CellException {
		if (shapeFormat == null) {
			shapeFormat = (ShapeFormatImpl)sheet.getDrawingClient().
                                createShapeFormat(shape.m_dg.m_dgg);
		}
		shapeFormat.put(shape);

		return shapeFormat;
	}

	/**
	 * Creates the format the same way getFormat does but passes startCP and endCP to put. It
	 * repeats checkTextRange, so a bad range is refused even when a caller skipped that check.
	 */
	private ShapeFormatImpl getFormatForCell(int startCP, int endCP) throws CellException {
		checkTextRange(startCP, endCP);
		if (shapeFormat == null) {
			shapeFormat = (ShapeFormatImpl)sheet.getDrawingClient().
                                createShapeFormat(shape.m_dg.m_dgg);
		}
		shapeFormat.put(shape, startCP, endCP);
                
		return shapeFormat;
	}
	
	/**
	 * Uses shapeFormat without a null check, so on this object it must follow getFormat or
	 * getFormatForCell.
	 */
	public void setFormat() {
		shapeFormat.get(shape);
	}
	
	/**
	 * A valid index needs a client textbox and must lie in [0, length) of its character buffer.
	 * With 5 characters, indexes 0 to 4 pass and 5 throws code 2, and an empty textbox rejects
	 * every index.
	 */
	private void checkTextIndex(int index) throws CellException {		
		if (shape.m_ct == null || 
			index < 0 || 
			index >= shape.m_ct.getMFText().getCharBuffer().m_nLength) {
			throw new CellException((short) 2);
		}	
	}
	
	/**
	 * endCP must itself be a valid index, so the range is inclusive. Equal ends such as (2, 2)
	 * pass, while (3, 1) throws code 2.
	 */
	private void checkTextRange(int startCP, int endCP) throws CellException {		
		checkTextIndex(startCP);
		checkTextIndex(endCP);
		if (startCP > endCP) {
			throw new CellException((short) 2);
		}
	}
	
	/**
	 * Callers pair each lockBook with one unlockBook, and the lock belongs to the sheet's book
	 * rather than to this object.
	 */
	private void lockBook() {
		sheet.m_book.getLock();
	}

	private void unlockBook() {
		sheet.m_book.releaseLock();
	}

	/**
	 * Returns the ShapeWrapper kept in m_cd, which getID and getNextObject use for the shape's ID
	 * and getGRObject uses to find this wrapper.
	 */
	private ShapeWrapper getShapeData() {
		ShapeWrapper sp;
		sp = shape.m_cd;
		
		return sp;
	}
}
