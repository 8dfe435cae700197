/*
 * Represents one conditional-formatting rule on a sheet: a type, a comparison operator, up to two
 * formulas, and the font, border and fill overrides inherited from CellStyle. Overrides are
 * imported from a CellFormat through setCellFormat and later merged into a cell's display settings
 * through addToFormat when evaluate reports that the rule matches. Formulas are set either as user
 * entries (parseEntry, which accepts dates and falls back to string constants) or as strict
 * formulas (parseFormula), and they are read back by unparsing relative to a given row and column.
 * Most methods take the book lock with getLock and release it with releaseLock.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.paint.Font;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.ColorSpec;
import com.mirafen.ss.Book;
import com.mirafen.ss.BorderFormat;
import com.mirafen.ss.CalcEngine;
import com.mirafen.ss.CellFormat;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Formula;
import com.mirafen.ss.FormulaContainer;
import com.mirafen.ss.FormulaParseException;
import com.mirafen.ss.Sheet;
import com.mirafen.util.CellGroup;

public class ConditionalFormat
    extends CellStyle
{
    /**
     * Rule type codes kept in type. setType allocates per-type settings for the data bar, icon set
     * and color scale types, but evaluate only produces a result for the cell and formula types.
     */
    public static final short eTypeNone = 0;
    public static final short eTypeCell = 1;
    public static final short eTypeFormula = 2;
	public static final short eTypeDataBar = 3;
	public static final short eTypeIconSet = 4;
	public static final short eTypeColorScale = 5;

    /**
     * Operator codes that only matter for eTypeCell. evaluate compares the cell with value1, and
     * with value2 as well for the two between forms.
     */
    public static final short eOperatorNone = 0;
    public static final short eOperatorBetween = 1;
    public static final short eOperatorNotBetween = 2;
    public static final short eOperatorEqual = 3;
    public static final short eOperatorNotEqual = 4;
    public static final short eOperatorGreaterThan = 5;
    public static final short eOperatorLessThan = 6;
    public static final short eOperatorGreaterThanOrEqual = 7;
    public static final short eOperatorLessThanOrEqual = 8;
    
	private short type; // Conditional format type
	private short operator; // Conditional format operator
	
    /**
     * Each container holds one parsed formula, or null when that bound is unset. Being inner
     * instances, they report the enclosing rule's sheet.
     */
    public CalcFormulaContainerImpl m_formula1 = new CalcFormulaContainerImpl();
    public CalcFormulaContainerImpl m_formula2 = new CalcFormulaContainerImpl();
    /**
     * These are created on first use from the calc engine and then reused by every later evaluate
     * call. They are transient and copy leaves them alone.
     */
    transient com.mirafen.util.CellValue value1, value2;
    /**
     * Caches the class object that Array passes to its base constructor, so the class is looked up
     * by name at most once after a successful load.
     */
    static private Class classRef;

	// Settings for the color scale, icon set and data bar types
    private ColorScaleFormat colorScale;
	/**
	 * Allocated by setType when switching to the matching type and otherwise left null; equals
	 * treats a rule that has any of them as unequal to every other rule.
	 */
	private IconSetFormat iconSet;
	private DataBarFormat dataBar;
	
    /**
     * A new rule starts as a cell-value comparison with the between operator and no formulas.
     */
    public ConditionalFormat( Sheet sheet )
    {
        super( sheet );
        type = eTypeCell;
        operator = eOperatorBetween;
    }

    /**
     * The returned format has the same eight property codes marked as used that setCellFormat
     * reads, so each of them is reported even when its value is a default. Any exception thrown
     * while marking is swallowed, and the lock is then released.
     */
    public CellFormat getCellFormat()
    {
        Book book = getBook();
        book.getLock();
        CellFormat cf = super.getCellFormat();
        try
        {
            // Conditional formats are different - they cannot "assume"
            // any given formats are the default.
            cf.setUndefinedAlwaysAllowed( true );
            cf.setUsed( (short)2, true );
            cf.setUsed( (short)3, true );
            cf.setUsed( (short)5, true );
            cf.setUsed( (short)4, true );
            cf.setUsed( (short)6, true );
            cf.setUsed( (short)13, true );
            cf.setUsed( (short)14, true );
            cf.setUsed( (short)15, true );
        }
        catch ( Throwable e ) {
        }
        book.releaseLock();
        return cf;
    }

    /**
     * The stored formula is unparsed relative to nRow and nCol, so relative references read
     * differently depending on the cell passed. Returns null when no first formula is set, and
     * releases the lock in finally even if unparsing throws.
     */
    public String getFormula1( int nRow, int nCol )
    {
        Book book = getBook();
        book.getLock();
        try
        {
            if ( m_formula1.m_formula == null )
                return null;
            return book.getCalcEngine().unparse( m_formula1.m_formula, book, null, nRow, nCol, book.getGroup().getBasicLocaleInfo( 536870912 ) ).toString();
        }
        finally {
            book.releaseLock();
        }
    }

    /**
     * Same as getFormula1, but the locale info is fetched without the extra argument, so the text
     * follows that locale's conventions.
     */
    public String getFormula1Local( int nRow, int nCol )
    {
        Book book = getBook();
        book.getLock();
        try
        {
            if ( m_formula1.m_formula == null )
                return null;
            return book.getCalcEngine().unparse( m_formula1.m_formula, book, null, nRow, nCol, book.getGroup().getBasicLocaleInfo() ).toString();
        }
        finally {
            book.releaseLock();
        }
    }

    /**
     * The second bound is unparsed the same way as getFormula1; it is only used by the between and
     * not-between operators.
     */
    public String getFormula2( int nRow, int nCol )
    {
        Book book = getBook();
        book.getLock();
        try
        {
            if ( m_formula2.m_formula == null )
                return null;
            return book.getCalcEngine().unparse( m_formula2.m_formula, book, null, nRow, nCol, book.getGroup().getBasicLocaleInfo( 536870912 ) ).toString();
        }
        finally {
            book.releaseLock();
        }
    }

    public String getFormula2Local( int nRow, int nCol )
    {
        Book book = getBook();
        book.getLock();
        try
        {
            if ( m_formula2.m_formula == null )
                return null;
            return book.getCalcEngine().unparse( m_formula2.m_formula, book, null, nRow, nCol, book.getGroup().getBasicLocaleInfo() ).toString();
        }
        finally {
            book.releaseLock();
        }
    }

    public short getType()
    { return type; }

	public short getOperator()
    { return operator; }
    
    /**
     * Copies only the properties that cf marks as defined into this style, then recomputes the
     * group flags (font, border, pattern) from the individual flags. For example, if cf defines
     * only strikeout, only the strikeout flag and the font flag end up true.
     */
    public void setCellFormat( CellFormat cf )
        throws com.mirafen.CellException
    {
        Book book = getBook();
        book.getLock();
        // Converts cf's values to indexes first, because the index getters used below, such as
        // getFontColorIndex, read the converted form.
        cf.values2Indexes();
        
        // Cleared up front so that a group cf does not use stays undefined, instead of keeping a
        // state from an earlier call.
        setIsFontDefined( false );
        setIsBorderDefined( false );
        setIsPatternDefined( false );

        if ( cf.isFontUsed() )
        {
            // The style counts as defined if either bold or italic
            // is defined.
            setIsFontStyleDefined( 
                cf.isDefineProp( (short)2 ) |
                cf.isDefineProp( (short)3 ) );
            // Property 2 gates bold and property 3 gates italic. If only bold is defined, italic
            // is stored as false, whatever cf holds for it.
            if ( isFontStyleDefined() )
            {
                setIsFontItalic( cf.isFontItalic() && cf.isDefineProp( (short)3 ) );
                setIsFontBold( cf.isFontBold() && cf.isDefineProp( (short)2 ) );
            }

            setIsFontStrikeoutDefined( cf.isDefineProp( (short)5 ) );
            if ( isFontStrikeoutDefined() )
                setIsFontStrikeout( cf.isFontStrikeout() );

            setIsFontUnderlineDefined( cf.isDefineProp( (short)4 ) );
            if ( isFontUnderlineDefined() )
                setFontUnderline( (short)( cf.isFontUnderline() ? 1 : 0 ) );
                
            setIsFontColorDefined( cf.isDefineProp( (short)6 ) );
            if ( isFontColorDefined() )
                setFontColor( cf.getFontColorIndex() );

            // Synch up the various bits with the "usedness"
			setIsFontDefined(
				isFontStyleDefined() |
                isFontStrikeoutDefined() |
                isFontUnderlineDefined() |
				isFontColorDefined() );
        }

        // All four sides and the diagonal are passed to the border, but only the four side flags
        // decide isBorderDefined. The diagonal style and color come from the diagonal-up slot,
        // with separate flags for up and down.
        if ( cf.getBorderFormat().isUsed() )
        {
            setIsTopBorderDefined( cf.getBorderFormat().isDefineProp( BorderFormat.eBorderTop ) );
            setIsLeftBorderDefined( cf.getBorderFormat().isDefineProp( BorderFormat.eBorderLeft ) );
            setIsBottomBorderDefined( cf.getBorderFormat().isDefineProp( BorderFormat.eBorderBottom ) );
            setIsRightBorderDefined( cf.getBorderFormat().isDefineProp( BorderFormat.eBorderRight ) );
			
			setIsBorderDefined( 
				 isTopBorderDefined() || 
				 isLeftBorderDefined() || 
				 isBottomBorderDefined() || 
				 isRightBorderDefined() );
			
			// Set the information
			getBorder().set(
				cf.border().getStyle( BorderFormat.eBorderLeft ).getValue(), 
				cf.border().getStyle( BorderFormat.eBorderTop ).getValue(), 
				cf.border().getStyle( BorderFormat.eBorderRight ).getValue(), 
				cf.border().getStyle( BorderFormat.eBorderBottom ).getValue(), 
				cf.border().getStyle( BorderFormat.eBorderDiagUp ).getValue(),
				cf.border().getColorIndex( BorderFormat.eBorderLeft ),
				cf.border().getColorIndex( BorderFormat.eBorderTop ),
				cf.border().getColorIndex( BorderFormat.eBorderRight ),
				cf.border().getColorIndex( BorderFormat.eBorderBottom ),
				cf.border().getColorIndex( BorderFormat.eBorderDiagUp ),
				cf.getBorderFormat().isDefineProp( BorderFormat.eBorderDiagUp ),
				cf.getBorderFormat().isDefineProp( BorderFormat.eBorderDiagDown )
				);
        }

        // Property 13 gates the pattern, 14 the foreground and 15 the background, matching the
        // codes marked in getCellFormat.
        if ( cf.isBrushUsed() )
        {
            setIsFillPatternDefined( cf.isDefineProp( (short)13 ) );
            if ( isFillPatternDefined() )
                setFillPattern( (byte)cf.getPattern() );
            
			setIsPatternFGDefined( cf.isDefineProp( (short)14 ) );
			if ( isPatternFGDefined() )
			{
				// When cf has no color object, one is built from the palette index so that a
				// defined color is never stored as null.
				ColorRef fgColor = cf.getFG();
				if ( fgColor == null )
					fgColor = new ColorSpec( (byte)cf.getPatternFGIndex() );
				setFGColor( fgColor );
			}
				
            setIsPatternBGDefined( cf.isDefineProp( (short)15 ) );
            if ( isPatternBGDefined() )
            {
				ColorRef bgColor = cf.getBG();
				if ( bgColor == null )
					bgColor = new ColorSpec( (byte)cf.getPatternBGIndex() );
				setBGColor( bgColor );
			}
			
			setIsPatternDefined( isFillPatternDefined() || isPatternFGDefined() || isPatternBGDefined() );
        }
        book.releaseLock();
    }

    /**
     * Parses text typed as a condition value. A leading '=' is stripped and forces formula
     * parsing. Without it, text that reads as a date or time becomes a numeric formula, and text
     * that fails to parse becomes a string constant. Returns null for a null or empty entry that
     * fails to parse.
     */
    protected Formula parseEntry( String entry, int row, int col )
        throws com.mirafen.CellException
    {
        Book book = getBook();
        Formula formula = null;
        book.getLock();
        com.mirafen.util.StringParser parser = null;
        CellGroup g = null;
        boolean fEquals = false;
        com.mirafen.util.LocaleInfo localeInfo = null;
        
        try
        {
            // The lock is released here because this early return skips the releaseLock at the end
            // of the method.
            if ( entry == null )
            {
                book.releaseLock();
                return null;
            }

            g = book.getGroup();
            localeInfo = g.getBasicLocaleInfo();
            parser = g.getStringParser( entry );
            // The flag records whether the user asked for a formula, which decides below whether a
            // parse error is rethrown.
            fEquals = parser.clipChar( (short)'=' );
            
            // If the text reads as a date but cannot be turned into a number, restart rewinds the
            // parser so the general parse sees the whole text.
            if ( !fEquals && g.tmpDateTime.stringToDateTime( g, parser, null ) )
            {
                if ( g.tmpDateTime.dateTimeToNumber() )
                {
                    formula = book.m_cache.getCalcEngine().numberToFormula( g.tmpDateTime.m_nNumber ); // get an f with a number in it!
                }
                else
                    parser.restart();
            }

            if ( formula == null )
            {
                formula = book.m_cache.getCalcEngine().parse(
                    parser, book, null, row, col, 8192, null, localeInfo );
            }

            g.release( parser );
        }
        catch ( FormulaParseException e )
        {
            // An entry that began with '=' must be a valid formula, so the parse error reaches the
            // caller after the parser and lock are released.
            if ( fEquals )
            {
                g.release( parser );
                book.releaseLock();
                throw e;
            }
            // Try again but turn it into a string constant
            if ( entry.length() > 0 )
            {
                // Inner quotes are doubled so the whole entry parses as one string literal; for
                // example, ab"c becomes "ab""c".
                parser.init( "\"" + entry.replace( "\"", "\"\"" ) + "\"" );
                formula = book.m_cache.getCalcEngine().parse(
                    parser, book, null, row, col, 8192, null, localeInfo );
            }
            else
                formula = null;

            g.release( parser );
        }
        book.releaseLock();
        return formula;
    }

    /**
     * Stores the result of parseEntry as the first bound, or null for a null entry. The lock is
     * released in finally even when parsing throws.
     */
    public void setEntry1( String entry, int row, int col )
        throws com.mirafen.CellException
    {
        getBook().getLock();
        try
        {
            m_formula1.m_formula = parseEntry( entry, row, col );
        }
		finally {
			getBook().releaseLock();
		}
    }

    /**
     * Same as setEntry1 for the second bound, which is only used by the between operators.
     */
    public void setEntry2( String entry, int row, int col )
        throws com.mirafen.CellException
    {
        getBook().getLock();
        try
        {
            m_formula2.m_formula = parseEntry( entry, row, col );
        }
		finally {
			getBook().releaseLock();
		}
    }

    /**
     * Strict parsing with no date or string-constant fallback, so invalid text throws. It passes
     * different parse flags from parseEntry (12288 instead of 8192), and a null entry gives a null
     * formula.
     */
    protected Formula parseFormula( String entry, int row, int col, 
                                            com.mirafen.util.LocaleInfo localeInfo )
        throws com.mirafen.CellException
    {
        Book book = getBook();
        book.getLock();

        try
        {
            if ( entry == null )
                return null;

            return book.m_cache.getCalcEngine().parse(
                entry, book, null, row, col, 12288, null, localeInfo );
        }
		finally {
			book.releaseLock();
		}
    }

    /**
     * Formula text is parsed with the same locale info that getFormula1 uses to unparse it, so a
     * round trip returns text in the same form.
     */
    public void setFormula1( String entry, int row, int col )
        throws com.mirafen.CellException
    {
        Book book = getBook();
        book.getLock();

        try
        {
            m_formula1.m_formula = parseFormula( entry, row, col,
                book.getGroup().getBasicLocaleInfo( 536870912 ) );
        }
		finally {
			book.releaseLock();
		}
    }

    /**
     * Counterpart of getFormula1Local: it parses text written for the no-argument locale info.
     */
    public void setFormula1Local( String entry, int row, int col )
        throws com.mirafen.CellException
    {
        Book book = getBook();
        book.getLock();

        try
        {
            m_formula1.m_formula = parseFormula( entry, row, col,
                book.getGroup().getBasicLocaleInfo( ) );
        }
		finally {
			book.releaseLock();
		}
    }

    /**
     * Sets the second bound using the same locale info as getFormula2.
     */
    public void setFormula2( String entry, int row, int col )
        throws com.mirafen.CellException
    {
        Book book = getBook();
        book.getLock();
        try
        {
            m_formula2.m_formula = parseFormula( entry, row, col,
                book.getGroup().getBasicLocaleInfo( 536870912 ) );
        }
		finally {
			book.releaseLock();
		}
    }

    /**
     * Sets the second bound from text in the local form, as getFormula2Local returns it.
     */
    public void setFormula2Local( String entry, int row, int col )
        throws com.mirafen.CellException
    {
        Book book = getBook();
        book.getLock();

        try
        {
            m_formula2.m_formula = parseFormula( entry, row, col,
                book.getGroup().getBasicLocaleInfo( ) );
        }
		finally {
			book.releaseLock();
		}
    }
    
    /**
     * Only a cell-value rule keeps the given operator; any other type forces eOperatorNone.
     * Passing the current operator does nothing, even when the type would otherwise reset it.
     */
    public void setOperator( short operator )
    {
        if ( operator != this.operator )
        	switch( type )
        	{
        		case eTypeCell:
		            this.operator = operator;
					break;
					
				default:
				    this.operator = eOperatorNone;
		    }
    }
	
	/**
	 * Switching type resets the operator for cell and formula rules and replaces the settings
	 * object for the other three types with a fresh one. Setting the current type again does
	 * nothing, so existing settings survive.
	 */
	public void setType( short type )
	{
		if ( type != this.type )
		{
			this.type = type;
			
			switch( type )
			{
				case eTypeCell:
		            operator = eOperatorBetween;
					break;
				
				case eTypeFormula:
				    operator = eOperatorNone;
					break;
				
				case eTypeColorScale:
					colorScale = new ColorScaleFormat();
					break;
				
				case eTypeIconSet:
					iconSet = new IconSetFormat();
					break;
				
				case eTypeDataBar:
					dataBar = new DataBarFormat();
					break;
				
				default:
					break;
			}		
		}	
	}

    /**
     * A rule counts as empty when both formulas are null, or when it defines no font, border or
     * pattern override; with && binding tighter, either condition alone is enough.
     */
    public boolean isEmpty()
    {
        return m_formula1.m_formula == null && m_formula2.m_formula == null ||
               !( isFontDefined() | isBorderDefined() | isPatternDefined() );
    }
    
    public ColorScaleFormat getColorScale()
	{ return colorScale; }

	public IconSetFormat getIconSet()
	{ return iconSet; }

	public DataBarFormat getDatabar()
	{ return dataBar; }
    
    /**
     * Lets the calc engine's formula machinery treat each bound as a formula holder tied to this
     * rule's sheet.
     */
    public class CalcFormulaContainerImpl
        implements FormulaContainer
    {
        public Formula m_formula;
        
        public Formula getFormula()
        { return m_formula; }

        public Sheet getSheet()
        { return ConditionalFormat.this.getSheet(); }

        /**
         * Swaps in the new formula and hands back the previous one, which may be null.
         */
        public Formula swapFormula( Formula formula )
        {
            Formula oldFormula = m_formula;
            m_formula = formula;
            return oldFormula;
        }

        /**
         * No change count is kept, so setLastChangeCount ignores its argument.
         */
        public boolean hasChangeCount()
        { return false; }
        
        public void setLastChangeCount( int lastChangeCount ) {}
    }

    /**
     * For an undo or a copy between sheets, the new rule belongs to the destination sheet;
     * otherwise it stays on this rule's sheet.
     */
    public com.mirafen.util.CopyableNode newInstance( com.mirafen.util.UndoContext undoContext )
    {
        CopyInfo ci = CopyContext.getCopyInfo( undoContext, null );
        Sheet sheet = ci.isUndo() || ci.isCopyBetweenSheets() ? ci.getDstSheet() : getSheet();
        return new ConditionalFormat( sheet );
    }    

    /**
     * Copies the style part through the superclass, then the type and operator, then deep-clones
     * each non-null formula with the copy info so references can be adjusted.
     */
    public void copy( com.mirafen.util.ArrayValue arrayValue, com.mirafen.util.UndoContext undoContext )
    {
        super.copy( arrayValue, undoContext );
        
        ConditionalFormat conditional = (ConditionalFormat)arrayValue;
        CopyInfo ci = CopyContext.getCopyInfo( undoContext, null );
        
        type = conditional.type;
        operator = conditional.operator;
        
        m_formula1.m_formula = conditional.m_formula1.m_formula == null ? null : 
                               conditional.m_formula1.m_formula.clone( ci );
        m_formula2.m_formula = conditional.m_formula2.m_formula == null ? null : 
                               conditional.m_formula2.m_formula.clone( ci );

		// These three objects are shared with the source by reference rather than duplicated, so a
		// change made through either rule affects both.
		colorScale = conditional.colorScale;
		iconSet = conditional.iconSet == null ? null : conditional.iconSet;
		dataBar = conditional.dataBar == null ? null : conditional.dataBar;
    }
    
    /**
     * Formulas are compared by identity, not by content, and the result can only be true when
     * neither rule has color scale, icon set or data bar settings.
     */
    public boolean equals( com.mirafen.util.ArrayValue arrayValue )
    {
        if ( arrayValue instanceof ConditionalFormat )
        {
            ConditionalFormat conditional = (ConditionalFormat)arrayValue;
            return type == conditional.type &&
                   operator == conditional.operator &&
                   m_formula1.m_formula == conditional.m_formula1.m_formula &&
				   m_formula2.m_formula == conditional.m_formula2.m_formula &&
				   colorScale == null && conditional.colorScale == null &&
				   iconSet == null && conditional.iconSet == null &&
				   dataBar == null && conditional.dataBar == null &&
				   super.equals( conditional );
        }
        else
            return false;
    }
    
    /**
     * No ordering is defined: equal rules give 0 and every other pair gives 1.
     */
    public int compare( com.mirafen.util.ArrayValue arrayValue )
    {
        return equals( arrayValue ) ? 0 : 1;
    }
    
    /**
     * Evaluates the rule for the cell at nRow and nColumn and returns whether it matches. The
     * result is false when there is no calc engine, when a cell-value rule has no cell, and for
     * the color scale, icon set and data bar types.
     */
    boolean evaluate( Cell cell, int nRow, int nColumn )
    {
        boolean fResult = false;
        
        CalcEngine engine = getBook().m_cache.getCalcEngine();
        
        if ( engine != null )
        {
            // The first formula is evaluated relative to the target position for every rule type,
            // and the result is copied into the cached value1.
            if ( value1 == null )
                value1 = (com.mirafen.util.CellValue)engine.getValue();

            // No errors should be generated
            if ( m_formula1.m_formula != null )
            {
                ((RangeValue)value1).copy( engine.evaluate( m_formula1.m_formula, getSheet(), nRow, nColumn, true ) );
            }

            switch ( type )
            {
                case eTypeCell:
                    // An empty cell never matches a cell-value rule.
                    if ( cell == null )
                        return fResult;
                    // The sign of comp places the cell relative to value1; each operator below
                    // tests only that sign.
                    int comp = cell.compare( value1 );

                    switch ( operator )
                    {
                        case eOperatorBetween: // value1 <= cell <= value2
                        case eOperatorNotBetween:
                            // value2 is created and evaluated only for the two between operators,
                            // since the others need one bound.
                            if ( value2 == null )
                                value2 = (com.mirafen.util.CellValue)engine.getValue();
                            // No errors should be generated
                            if ( m_formula2.m_formula != null )
                            {
                                ((RangeValue)value2).copy( engine.evaluate( m_formula2.m_formula, getSheet(), nRow, nColumn, true ) );
                            }
                            int comp2 = cell.compare( value2 );
                            // Either bound may be the lower one. With bounds 10 and 5 and a cell
                            // of 7, comp is negative and comp2 positive, so the second clause
                            // matches.
                            if ( comp >= 0 && comp2 <= 0 || comp2 >= 0 && comp <= 0 )
                                fResult = true;
                            // Not-between reuses the between test and inverts it, so a cell equal
                            // to a bound counts as between.
                            if ( operator == eOperatorNotBetween )
                                fResult = !fResult;
                            break;

                        case eOperatorEqual:
                            if ( comp == 0 )
                                fResult = true;
                            break;
                                          
                        case eOperatorNotEqual:
                            if ( comp != 0 )
                                fResult = true;
                            break;
                                          
                        case eOperatorGreaterThan:
                            if ( comp > 0 )
                                fResult = true;
                            break;
                                          
                        case eOperatorLessThan:
                            if ( comp < 0 )
                                fResult = true;
                            break;
                            
                        case eOperatorGreaterThanOrEqual:
                            if ( comp >= 0 )
                                fResult = true;
                            break;
                                          
                        case eOperatorLessThanOrEqual:
                            if ( comp <= 0 )
                                fResult = true;
                            break;
                    }
                    break;

                // A formula rule matches when the first formula's result, read as a logical value,
                // is true; the second formula is not used.
                case eTypeFormula:
                    fResult = value1.getLogical( getBook().getGroup() );
                    break;

				case eTypeColorScale:
					
					break;
				
				case eTypeIconSet:
					
					break;
				
				case eTypeDataBar:
					
					break;

            } // switch type
        } // engine != null
        
        return fResult;
    }

    /**
     * Merges this rule's defined overrides into the display settings and sets each group's use
     * flag, leaving undefined properties as the cell's own format has them.
     */
    public void addToFormat( CellFormatSettings format )
    {
        if ( isFontDefined() )
        {
            // The font is cloned before it is changed, so the object the settings held before is
            // left as it was.
            format.m_font = (Font)format.m_font.clone( getSheet().m_book.getNullCopyInfo() );
            
            if ( isFontStyleDefined() )
            {
                format.m_font.m_bBold = isFontBold();
                format.m_font.m_bItalic = isFontItalic();
            }
            
            if ( isFontStrikeoutDefined() )
                format.m_font.m_bStrikeout = isFontStrikeout();
                
            if ( isFontUnderlineDefined() )
                format.m_font.m_bUnderline = getFontUnderline() != 0;

            if ( isFontColorDefined() )
                format.m_font.setColor( new ColorSpec( getFontColor() ) );
                
            format.m_bUseFont = true;
        }

        if ( isBorderDefined() )
        {
            if ( isTopBorderDefined() )
            {
                format.m_border.m_nTopStyle = getBorder().m_nTopStyle;
                format.m_border.m_nTopColor = getBorder().m_nTopColor;
            }
            
            if ( isLeftBorderDefined() )
            {
                format.m_border.m_nLeftStyle = getBorder().m_nLeftStyle;
                format.m_border.m_nLeftColor = getBorder().m_nLeftColor;
            }
            
            if ( isBottomBorderDefined() )
            {
                format.m_border.m_nBottomStyle = getBorder().m_nBottomStyle;
                format.m_border.m_nBottomColor = getBorder().m_nBottomColor;
            }
            
            if ( isRightBorderDefined() )
            {
                format.m_border.m_nRightStyle = getBorder().m_nRightStyle;
                format.m_border.m_nRightColor = getBorder().m_nRightColor;
            }
            
            format.m_bUseBorder = true;
        }

        // A pattern override applies only when the stored fill pattern is nonzero; with pattern 0,
        // foreground and background colors defined on their own are ignored.
        if ( isPatternDefined() && getFillPattern() != 0 )
        {
            if ( isFillPatternDefined() )
                format.m_nFillPattern = getFillPattern();
            
            if ( isPatternFGDefined() )
                format.m_nFGColor = getFGColor();
            
            if ( isPatternBGDefined() )
                format.m_nBGColor = getBGColor();

            format.m_bUsePattern = true;
        }
    }
    
    public String toString()
    {
        return super.toString();
    }
    
    /**
     * Calls setUsed on each formula that is set, leaving a null bound alone.
     */
    public void setFormulasAsUsed()
    {
        if ( m_formula1.m_formula != null )
            m_formula1.m_formula.setUsed();
        
        if ( m_formula2.m_formula != null )
            m_formula2.m_formula.setUsed();
    }

    /**
     * Typed array of rules that exposes its elements as ConditionalFormat without casts at each
     * get.
     */
    public static class Array
        extends com.mirafen.util.Array
    {
        private ConditionalFormat elements[];
        
        /**
         * Returns null after printing the stack trace if the class cannot be found.
         */
        static Class loadClass( String className )
        {
            try {
                return Class.forName( className );
            }
            catch ( ClassNotFoundException e ) {
                e.printStackTrace();
                return null;
            }
        }

        public com.mirafen.util.CopyableNode newInstance( com.mirafen.util.UndoContext undoContext )
        {
            return new Array();
        }

        /**
         * Keeps a typed view of the same array the base class stores, so get can index it
         * directly.
         */
        protected void setElements( Object elements[] ) 
        {
            super.setElements( elements );
            this.elements = (ConditionalFormat[])elements;
        }
        
        public ConditionalFormat get( int index )
        { return elements[ index ]; }

        /**
         * The first Array loads the class by name and stores it in classRef; later instances reuse
         * it.
         */
        public Array()
        {
            super( classRef != null ?
                   classRef :
                   (classRef = loadClass( "com.mirafen.spreadsheet.ConditionalFormat" )) );
        }
    }
}
