/*
 * Holds how text in a cell or object is laid out: a font-run list that is created on first use and
 * maps text positions to fonts, an inter-line spacing, and one int of flags that packs the
 * alignment, reading order, rotation and on/off options. Each flag setter clears its field with a
 * mask, ORs in the new value and returns whether anything changed, so callers can skip work when
 * nothing changed. The static fix/unfix methods translate alignment codes between another
 * numbering and the one stored here.
 */
package com.mirafen.paint;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

/**
 * The format for text on the cell / object.
 *
 */
public class CellTextFormat extends ObjectBase 
{
    private FontRuns runs; // The fonts associated with the text
    /**
     * Packed layout: bit 0 word wrap, bit 1 character wrap, bits 3, 4 and 5 horizontal, vertical
     * and orientation auto, bit 6 top-line adjustment, bit 7 text width, bits 8-11 horizontal
     * alignment, bits 12-15 vertical alignment, bits 16-23 rotation plus 90, bits 24-25 reading
     * order, bit 26 ellipses.
     */
    private int flags;
    private int interLineSpacing = 0;

    private final static int HorzAlignmentMask  = 0xf00;
    private final static int VertAlignmentMask  = 0xf000;
    private final static int ReadingOrderMask   = 0x03000000;
    /**
     * Rotation is stored with 90 added so that angles from -90 up to 165 fit the eight unsigned
     * bits.
     */
    private final static int RotationMask       = 0x00FF0000;

    private final static int OrientationAutoFlag = 0x20;
    private final static int HasTopLineAdjustmentFlag  = 0x40;
    private final static int HorzAlignmentAutoFlag = 0x8;
    private final static int HasEllipsesFlag = 0x04000000;
    private final static int TextWidthKludgeFlag = 0x80;
    private final static int VertAlignmentAutoFlag = 0x10;
    private final static int HasWordWrapFlag    = 0x1;
    private final static int HasCharacterWrapFlag    = 0x2;


    public void setRuns( FontRuns newRuns)
    {
    	// The given object is stored as is, not copied; passing null makes the next getRuns call
    	// create a new empty list.
    	this.runs = newRuns;
    }
    
    public FontRuns getRuns()
    {   		
    	// Created on first use, so any getter that goes through getRuns never sees null.
    	if( runs == null )
    		runs = new FontRuns();	        		
    	return runs;
    }
    
    /**
     * Sets up default values for various fields in the CellTextFormat.
     */
    public CellTextFormat()
    {    	
        // Flags start at 0, so only some calls change anything: horizontal alignment becomes 1,
        // vertical alignment and reading order are already 0, and the zero rotation field reads as
        // -90, so setOrientationType(0) stores 90 to make the angle 0.
        setHorizontalAlignment(1);
        setVerticalAlignment(0);
        setOrientationType(0);
        setReadingOrder(0);
    }
    
    /**
     * Copy constructor.
     */
    protected CellTextFormat(CellTextFormat other,UndoContext arg1)
    {
    	super(other,arg1);
    }

    /**
     * see Copyable
     * @return new CellTextFormat
     */
    public CopyableNode newInstance(UndoContext arg1){
        return new CellTextFormat(this,arg1);
    }

    /**
     * see Copyable
     */
    public void copy( ArrayValue arg0, UndoContext arg1)
    {
        CellTextFormat tf = (CellTextFormat)arg0;

        // The runs are cloned with the undo context rather than shared, while flags and spacing
        // are plain values copied directly.
        runs = (FontRuns)ObjectCloner.clone(tf.runs, arg1);

        this.flags = tf.flags;

        interLineSpacing = tf.interLineSpacing;

    }
        /**
         * Checks to see if the horizontal alignment is automatic.
         */
        public boolean isHorizontalAlignmentAuto(){
            return (flags & HorzAlignmentAutoFlag) != 0;
        }

        /**
         * This returns the horizontal alignment.
         */
        public int getHorizontalAlignment(){
                return (flags & HorzAlignmentMask) >>> 8;
        }

        /**
         * setHorizontalAlignment sets the text alignment
         */
        public boolean setHorizontalAlignment( int newHorizontalAlignmentVal){
            // Returns false when the value is already set, leaving flags untouched.
            if( getHorizontalAlignment() != newHorizontalAlignmentVal)
            {
                    flags &= ~HorzAlignmentMask;
                    // The value is not masked, so it must lie in 0..15; for example 3 becomes
                    // 0x300, while 16 would spill into the vertical alignment bits.
                    flags |= (newHorizontalAlignmentVal << 8);
                    return true;
            }
            return false;

        }

        /**
         * Returns the reading order
         */
        public int getReadingOrder(){
                return (flags & ReadingOrderMask) >>> 24;
        }

        /**
         * Sets reading order property to newReadingOrder
         */
        public boolean setReadingOrder( int newReadingOrder){
            if( getReadingOrder() != newReadingOrder ) {
                    flags &= ~ReadingOrderMask;
                    // Reading order has two bits, so only 0..3 stay inside the field; larger
                    // values reach the ellipses bit.
                    flags |= newReadingOrder << 24;
                    return true;
            }
            return false;
        }


        public boolean isTopLineAdjustment(){
            return (flags & HasTopLineAdjustmentFlag) != 0;
        }

        public boolean setTopLineAdjustment( boolean newTopLineAdjustment){
            if( newTopLineAdjustment == this.isTopLineAdjustment())
                    return false;
            if( newTopLineAdjustment ){
                    flags |= HasTopLineAdjustmentFlag;
            }
            else{
                    flags &= ~HasTopLineAdjustmentFlag;
            }

            return true;

        }

        public boolean isEllipses(){
                return (flags & HasEllipsesFlag) != 0;
        }
        public boolean setEllipses(boolean newEllipses){
            if( newEllipses == this.isEllipses() )
                    return false;
            if( newEllipses ){
                    flags |= HasEllipsesFlag;
            }
            else{
                    flags &= ~HasEllipsesFlag;
            }
            return true;
        }

    public int getInterLineSpacing()
    {
        return interLineSpacing;
    }

    public void setInterLineSpacing(int aSpacing)
    {
        interLineSpacing = aSpacing;
    }

        public boolean isTextWidthKludge(){
            return (flags & TextWidthKludgeFlag) != 0;
        }

        public boolean setTextWidthKludge(boolean newTextWidthKludge){
            if( newTextWidthKludge == this.isTextWidthKludge() ){
                return false;
            }

            if( newTextWidthKludge ){
                flags |= TextWidthKludgeFlag;
            }
            else{
                flags &= ~TextWidthKludgeFlag;
            }
                return true;
        }

        /**
         * Checks to see if the vertical alignment is automatic.
         */
        public boolean isVerticalAlignmentAuto(){
            return (flags & VertAlignmentAutoFlag)!=0;
        }

        /**
         *  Returns the vertical alignment.
         */
        public int getVerticalAlignment(){
                return (flags & VertAlignmentMask) >>> 12;
        }

        public boolean setVerticalAlignment(int v){
            if(getVerticalAlignment() != v )	{
                flags &= ~VertAlignmentMask;
                // Same 0..15 precondition as horizontal alignment; for example 2 becomes 0x2000.
                flags |= v << 12;
                return true;
            }
            return false;
        }

        public boolean isOrientationRightAngle(){
            int orient = getOrientationType();
                // Holds for orientation types 0 to 3, which include the special angle 91 (type 1),
                // not only multiples of 90.
                return ( orient == 0 ||
            orient == 1 ||
            orient == 2 ||
            orient == 3 );
        }

        public boolean isOrientationAuto(){
            return (flags & OrientationAutoFlag) != 0;
        }

        public boolean setOrientationAuto( boolean OrientationAutoIn){
            if( OrientationAutoIn == isOrientationAuto() )
                return false;
            if( OrientationAutoIn ){
                flags |= OrientationAutoFlag;
            }
            else{
                flags &= ~OrientationAutoFlag;
            }
            return true;
        }
        public int getOrientationValue(){
            // The field is read unsigned and 90 is subtracted; a stored 135 yields 45.
            return ((flags & RotationMask) >>> 16) - 90;
        }

        public boolean setOrientationValue( int degToRotate){
                if( degToRotate != getOrientationValue() ){
                    // For example 45 becomes 135 and is stored as 0x00870000; an angle below -90
                    // gives a negative value whose sign bits would overwrite every higher field.
                    degToRotate += 90;
                    flags &= ~RotationMask;
                    flags |= degToRotate << 16;
                    return true;
            }
            return false;
        }
        public int getOrientationType(){
            // Exactly four angles have their own type: -90 is 3, 0 is 0, 90 is 2 and 91 is 1;
            // every other angle reports type 4, which setOrientationType cannot set.
            switch( getOrientationValue() ) {
                case -90:
                    return 3;
                        case  0:
                            return 0;
                        case 90:
                    return 2;
                case 91:
                    return 1;
                default:
                                return 4;
            }
        }
        public boolean setOrientationType( int type ){
            switch( type ) {
                case 0 :
                    return setOrientationValue( 0 );
                case 3 :
                    return setOrientationValue( -90 );
                case 2 :
                    return setOrientationValue( 90 );
                case 1 :
                    return setOrientationValue( 91 );
            }
            // Any other type leaves the rotation unchanged and reports no change.
            return false;
        }
        
        public boolean setWordWrap( boolean val ){
            if(  isWordWrap() == val )
                return false;
            if( val ){
                flags |= HasWordWrapFlag;
            }
            else{
                flags &= ~HasWordWrapFlag;
            }
            return true;
        }
        public boolean isWordWrap(){
            return (flags & HasWordWrapFlag) != 0;
        }
        public boolean setCharacterWrap( boolean val ){
            if( isCharacterWrap() == val )
                return false;
            if( val ){
                flags |= HasCharacterWrapFlag;
            }
            else{
                flags &= ~HasCharacterWrapFlag;
            }
            return true;
        }
        public boolean isCharacterWrap(){
            return (flags & HasCharacterWrapFlag) != 0;
        }

        int fontIndexAt( int pos ){
                // Position lookup is delegated to the run list, creating it if needed.
                return getRuns().findFontForPos(pos);
        }
        
        public boolean setFont(Font aFont){
                return getRuns().setFont(aFont);
        }
        public boolean setFonts(Font[] aFonts, int[] aPositions){
                return getRuns().setFonts( aFonts, aPositions);
        }

        public boolean equals( CellTextFormat value ){
                // Flags are compared first; the run lists then match when they are the same object
                // or both are non-null and equal, so a null list never equals a non-null one, even
                // an empty one.
                if( flags != value.flags ){
                        return false;
                }
                if( runs == value.runs )
                    return true;
                if( runs == null || value.runs == null )
                    return false;
                return runs.equals(value.runs);
        }
    public boolean equals( ArrayValue other ){
        // The cast throws ClassCastException when the value is not a CellTextFormat.
        return equals((CellTextFormat)other);
    }
    public boolean equals( ArrayValue other, UndoContext ctxt){
        // The undo context plays no part in the comparison.
        return equals((CellTextFormat)other);
    }

        /**
         * clears the runs and sets them to null
         */
        public void clear(){
            if( runs != null ){
                runs.clear();
                // Dropping the list means getRuns later builds a new empty one.
                runs = null;
            }
        }

        public boolean isEmpty(){
            return ( runs == null || runs.isEmpty());
        }

        public int getNumFonts(){
                // Unlike getFont, this avoids creating the run list when it is absent and reports
                // 0.
                return runs != null ? runs.getNumFonts() : 0;
        }

        public Font getFont(int index){
            return getRuns().getFont(index);
        }

        public int  getFontPos( int index){
            return getRuns().getFontPos(index);
        }

        public String toString(){
                return super.toString();
        }


	public static int fixHorzAlignment(int alignment)
	{
		// Codes 1 to 3 stay the same, 4 becomes 5, and anything else falls back to 1.
		switch(alignment)
		{
		case 1: return 1;
		case 2: return 2;
		case 3: return 3;
		case 4: return 5;
		default: return 1;
		}		
	}
	
	public static int unfixHorzAlignment(int alignment)
	{
		// Reverses fixHorzAlignment, so unfix(fix(x)) returns x for 1 to 4; the extra codes 0 and
		// 4 give 1 and 6 gives 2, and unknown codes also give 1.
		switch(alignment)
		{
		case 0:
		case 1:
		case 4: return 1;
		case 2:
		case 6: return 2;
		case 3: return 3;
		case 5: return 4;
		}		
		return 1;
	}
	
	
	public static int fixVertAlignment(int alignment)
	{
		// Moves 1 to 4 down to 0 to 3; anything else becomes 0.
		switch(alignment)
		{
		case 1: return 0;
		case 2: return 1;
		case 3: return 2;
		case 4: return 3;
		default: return 0;		
		}
	}
	
	public static int unfixVertAlignment(int alignment)
	{
		// Reverses fixVertAlignment, moving 0 to 3 up to 1 to 4; other codes fall back to 1.
		switch(alignment)
		{
		case 0: return 1;
		case 1: return 2;
		case 2: return 3;
		case 3: return 4;
		}
		return 1;
	}

}
