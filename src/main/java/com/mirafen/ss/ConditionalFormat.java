/*
 * Holds one conditional-formatting rule for a sheet: a rule type, a comparison operator, up to two
 * formulas, and the font, border and fill overrides that apply when the rule holds. Formulas come
 * in through setEntry1/2 or setFormula1/2 and are parsed under the book lock; getFormula1/2 turn
 * them back into text. matches evaluates the formulas for one cell, and when it returns true,
 * addToFormat writes the defined overrides into a shared cell format. setCellFormat fills the
 * overrides from an ordinary cell format. setType resets the operator, so set the type before the
 * operator.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.spreadsheet.ColorScaleFormat;
import com.mirafen.spreadsheet.DataBarFormat;
import com.mirafen.spreadsheet.IconSetFormat;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.StringParser;

public class ConditionalFormat extends CustomCellFormat
{
    /**
     * Starts as a cell-value rule. setType changes it and, as a side effect, resets the operator
     * or creates a sub-format.
     */
    private short type = eTypeCell;
    /**
     * Holds a real comparison only for eTypeCell, because setOperator stores eOperatorNone for
     * every other type.
     */
    private short operator = ConditionalFormat.eOperatorBetween;
    
    //Value 1.
    public CalcFormulaContainerImpl m_formula1 = new CalcFormulaContainerImpl();
    /**
     * Second bound of a range rule; matches reads it only for the between and not-between
     * operators.
     */
    public CalcFormulaContainerImpl m_formula2 = new CalcFormulaContainerImpl();
    /**
     * Holders for the evaluated results of formula1 and formula2. matches creates them from the
     * calc engine on first use and overwrites them on each call. They are transient, so Java
     * serialization skips them, and copy does not carry them over.
     */
    transient CellValue value1, value2;
    /**
     * setType creates a fresh instance when the type switches to color scale; copy may also set it
     * from another format.
     */
    private ColorScaleFormat colorScale;
    private DataBarFormat dataBar;
    private IconSetFormat iconSet;

    public boolean m_stopIfTrue = false;
    
    public int m_priority;
    
    /**
     * Rule type codes stored in type. matches evaluates only eTypeCell and eTypeFormula and
     * returns false for every other code.
     */
    public static final short eTypeNone = 0;
    public static final short eTypeCell = 1;
    public static final short eTypeFormula = 2;
    public static final short eTypeAboveAverage = 3;
    public static final short eTypeColorScale = 4;
    public static final short eTypeContainsBlanks = 5;
    public static final short eTypeContainsErrors = 6;
    public static final short eTypeContainsText = 7;
	public static final short eTypeDataBar = 8;
	public static final short eTypeDuplicateValues = 9;
	public static final short eTypeEndsWith = 10;
	public static final short eTypeIconSet = 11;
	public static final short eTypeNotContainsBlanks = 12;
	public static final short eTypeNotContainsErrors = 13;
	public static final short eTypeNotContainsText = 14;
	public static final short eTypeTimePeriod = 15;
	public static final short eTypeTop10 = 16;
	public static final short eTypeUniqueValues = 17;
	public static final short eTypeTopBottom = 18;
	public static final short eTypeBeginsWith = 19;
	
	
    /**
     * Comparison codes for eTypeCell rules. matches handles the between, equality and ordering
     * codes; the four text codes reach no case and never match.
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
    public static final short eOperatorBeginWith = 9;
    public static final short eOperatorContainsText = 10;
    public static final short eOperatorEndsWith = 11;
    public static final short eOperatorNotContains = 12;
    
    /**
     * Typed array of conditional formats. setObjects keeps a ConditionalFormat[] view of the
     * backing objects, so get needs no cast.
     */
    public static class Array extends com.mirafen.util.Array 
    {
    	private ConditionalFormat[] items;
    	
        @Override
        public Copyable newInstance(ComputeContext context) {
        	return new Array();
        }
        
        @Override
        protected void setObjects(Object[] objects){
        	super.setObjects(objects);
        	// The cast succeeds only when objects really is a ConditionalFormat[]; a plain
        	// Object[] would throw ClassCastException.
        	this.items = (ConditionalFormat[]) objects;
        }
        public ConditionalFormat get(int index){
        	// Throws ArrayIndexOutOfBoundsException past the end of the array, and
        	// NullPointerException if setObjects has not been called yet.
        	return this.items[index];
        }
        
        public Array() 
        {
        	super(ConditionalFormat.class);
        }
    }

    /**
     * Holds one formula of this rule. As a non-static inner class it reports the enclosing
     * format's sheet, and it keeps no change count.
     */
    public class CalcFormulaContainerImpl implements FormulaContainer
    {
        public Formula m_formula;

        // ----------------------------------------------------------------------
        /**
         * @see com.mirafen.ss.FormulaContainer#getFormula()
         */
        public Formula getFormula()
        {
            return m_formula;
        }

        // ----------------------------------------------------------------------
        /**
         * @see com.mirafen.ss.FormulaContainer#getSheet()
         */
        public Sheet getSheet()
        {
            return ConditionalFormat.this.getSheet();
        }

        // ----------------------------------------------------------------------
        /**
         * @see com.mirafen.ss.FormulaContainer#swapFormula(com.mirafen.ss.Formula)
         */
        public Formula swapFormula(Formula formula)
        {
            // Returns the formula that was replaced, which may be null; passing null empties the
            // slot.
            Formula old = m_formula;
            m_formula = formula;
            return old;
        }

        // ----------------------------------------------------------------------
        /**
         * @see com.mirafen.ss.FormulaContainer#hasChangeCount()
         */
        public boolean hasChangeCount()
        {
            return false;
        }

        // ----------------------------------------------------------------------
        /**
         * @see com.mirafen.ss.FormulaContainer#setLastChangeCount(int)
         */
        public void setLastChangeCount(int nChange)
        {
        }
    }
    
    /**
     * The sheet goes to the superclass; type and operator are set to the same defaults as their
     * field initializers.
     */
    public ConditionalFormat(Sheet sheet)
    {
        super(sheet);
        type = eTypeCell;
        operator = eOperatorBetween;
    }

    // ------------------------------------------------------------------------
    @Override
    public CellFormat getCellFormat()
    {
        // Marks a fixed set of property slots as used on the inherited format while the book lock
        // is held, then returns that format.
        Book book = getBook();

        book.getLock();
        try
        {
            CellFormat format = super.getCellFormat();

            // Any Throwable from the marking calls is caught and ignored, so the format is still
            // returned, possibly with only the earlier slots marked.
            try
            {
                format.setUndefinedAlwaysAllowed(true);
                format.setUsed((short) 2, true);
                format.setUsed((short) 3, true);
                format.setUsed((short) 5, true);
                format.setUsed((short) 4, true);
                format.setUsed((short) 6, true);
                format.setUsed((short) 13, true);
                format.setUsed((short) 14, true);
                format.setUsed((short) 15, true);
            }
            catch (Throwable e)
            {
            }

            return format;
        }
        finally
        {
            book.releaseLock();
        }
    }
    
    //Formula text using the non-localized locale info.
	public String getFormula1(int row, int col) {
		// Renders formula1 back to text while the book lock is held. Returns null when no formula
		// is set; row and col go to the unparser as the cell the text is produced for.
		Book book = getBook();
		book.getLock();
		try {
			String val;
			if (m_formula1.m_formula == null)
				val = null;
			else {
				CalcEngine calc = book.getCalcEngine();
				CharBuffer sb = calc.unparse(m_formula1.m_formula, book,
						null, row, col, book.getGroup().getBasicLocaleInfo(
								536870912));
				val = sb.toString();
			}
			return val;
		} finally {
			book.releaseLock();
		}
	}
	//Formula text using the local locale info.
	 public String getFormula1Local(int row, int col)
	    {
	        // Same as getFormula1, except that the locale info is fetched through the no-argument
	        // call.
	        Book book = getBook();
	        book.getLock();
	        try
	        {
	            String val;
	            if (m_formula1.m_formula == null)
	                val = null;
	            else
	            {
	                CalcEngine calc = book.getCalcEngine();
	                CharBuffer sb = calc.unparse(m_formula1.m_formula, book,
	                        null, row, col, book.getGroup().getBasicLocaleInfo());
	                val = sb.toString();
	            }
	            return val;
	        }
	        finally
	        {
	            book.releaseLock();
	        }
	    }
     //Formula text using the non-localized locale info.
	 public String getFormula2(int row, int col)
	    {
	        // Does for the second formula what getFormula1 does for the first; the second formula
	        // is used only by between and not-between rules.
	        Book book = getBook();
	        book.getLock();
	        try
	        {
	            String val;
	            if (m_formula2.m_formula == null)
	                val = null;
	            else
	            {
	                CalcEngine calc = book.getCalcEngine();
	                CharBuffer sb = calc.unparse(m_formula2.m_formula, book,
	                        null, row, col, book.getGroup().getBasicLocaleInfo(536870912));
	                val = sb.toString();
	            }
	            return val;
	        }
	        finally
	        {
	            book.releaseLock();
	        }
	    }
	    //Formula text using the local locale info.
	 public String getFormula2Local(int row, int col)
	    {
	        // Does for the second formula what getFormula1Local does for the first.
	        Book book = getBook();
	        book.getLock();
	        try
	        {
	            String val;
	            if (m_formula2.m_formula == null)
	                val = null;
	            else
	            {
	                CalcEngine calc = book.getCalcEngine();
	                CharBuffer sb = calc.unparse(m_formula2.m_formula, book,
	                        null, row, col, book.getGroup().getBasicLocaleInfo());
	                val = sb.toString();
	            }
	            return val;
	        }
	        finally
	        {
	            book.releaseLock();
	        }
	    }
    /**
     * Gets the type
     * @return Returns a short
     */
    public short getType()
    {
        return type;
    }
    /**
     * Gets the operator
     * @return Returns a short
     */
    public short getOperator()
    {
        return operator;
    }
    
    // ------------------------------------------------------------------------
    /**
     * Copies the defined font, border and pattern properties of the given format.
     */
    public void setCellFormat(CellFormat format)throws CellException
    {
        // Turns an ordinary cell format into this rule's overrides. Each defined flag is copied
        // from the source's defined properties. The three group flags (font, border, pattern) are
        // cleared first and then rebuilt as the OR of their parts.
        Book book = getBook();

        book.getLock();
        try
        {
            // Runs before any index getter below is read, such as getFontColorIndex, getColorIndex
            // and getPatternFGIndex.
            format.values2Indexes();

            // Cleared first, so a source that does not use fonts, borders or brushes leaves that
            // group undefined. The part flags of a skipped group keep their old values, but
            // addToFormat ignores them while the group flag is false.
            setIsFontDefined(false);
            setIsBorderDefined(false);
            setIsPatternDefined(false);

    		if (format.isFontUsed())
    		{
    			// Bold and italic share one style flag, which is set if either property is
    			// defined. Each value is then stored as true only when the source has it on and
    			// also defines that property. Example: source bold but bold not defined, italic
    			// defined but off, gives style defined, bold false, italic false.
    			setIsFontStyleDefined(format.isDefineProp((short) 2) | 
                        format.isDefineProp((short) 3));
    			if (isFontStyleDefined()) {
    					setIsFontItalic(format.isFontItalic() && 
    				                    format.isDefineProp((short) 3));
    					
    					setIsFontBold(format.isFontBold() && 
    			                      format.isDefineProp((short) 2));
    			}
    			setIsFontStrikeoutDefined(format.isDefineProp((short) 5));
    			if (isFontStrikeoutDefined())
    				setIsFontStrikeout(format.isFontStrikeout());
    			setIsFontUnderlineDefined(format.isDefineProp((short) 4));
    			if (isFontUnderlineDefined())
    				setFontUnderline((short)(format.isFontUnderline()?1:0));
    			setIsFontColorDefined(format.isDefineProp((short) 6));
    			if (isFontColorDefined())
    				setFontColor(new ColorRef(format.getFontColorIndex()));
    			setIsFontDefined(isFontStyleDefined() | isFontStrikeoutDefined() | 
                        isFontUnderlineDefined() | isFontColorDefined());
    		}
    			
    		if (format.getBorderFormat().isUsed())
    		{
    				setIsTopBorderDefined(format.getBorderFormat().isDefineProp(BorderSettings.eBorderTop));
    				setIsLeftBorderDefined(format.getBorderFormat().isDefineProp(BorderSettings.eBorderLeft));
    				setIsBottomBorderDefined(format.getBorderFormat().isDefineProp(BorderSettings.eBorderBottom));
    				setIsRightBorderDefined(format.getBorderFormat().isDefineProp(BorderSettings.eBorderRight));
    				setIsBorderDefined(isTopBorderDefined() || isLeftBorderDefined() || 
    				             isBottomBorderDefined() || isRightBorderDefined());
    				 
    				 // Copies styles and colors for all four sides and the diagonal whatever the
    				 // side flags say; the side flags set above decide which sides addToFormat
    				 // applies. Diagonal style and color come from the up-diagonal slot, and both
    				 // diagonal defined flags are passed last.
    				 getBorder().set(format.border().getStyle(BorderSettings.eBorderLeft).getValue(),
    						 		format.border().getStyle(BorderSettings.eBorderTop).getValue(),
    						 		format.border().getStyle(BorderSettings.eBorderRight).getValue(),
    						 		format.border().getStyle(BorderSettings.eBorderBottom).getValue(),
    						 		format.border().getStyle(BorderSettings.eBorderDiagUp).getValue(),
    						 		format.border().getColorIndex(BorderSettings.eBorderLeft),
    						 		format.border().getColorIndex(BorderSettings.eBorderTop),
    						 		format.border().getColorIndex(BorderSettings.eBorderRight),
    						 		format.border().getColorIndex(BorderSettings.eBorderBottom),
    						 		format.border().getColorIndex(BorderSettings.eBorderDiagUp),
    						 		format.getBorderFormat().isDefineProp(BorderSettings.eBorderDiagUp), 
    						 		format.getBorderFormat().isDefineProp(BorderSettings.eBorderDiagDown));
    		}
    			
    		if (format.isBrushUsed())
    		{
    			setIsFillPatternDefined(format.isDefineProp((short) 13));
    			if (isFillPatternDefined())
    				setFillPattern((byte)format.getPattern());
    			setIsPatternFGDefined(format.isDefineProp((short) 14));
    			if (isPatternFGDefined())
    			{
    				// Uses the source's ColorRef object and falls back to one built from the color
    				// index when none is set.
    				ColorRef fg = format.getFG();
    				if (fg==null) fg = new ColorRef(format.getPatternFGIndex());
    				setFGColor(fg);
    			}
    			setIsPatternBGDefined(format.isDefineProp((short) 15));
    			if (isPatternBGDefined())
    			{
    				ColorRef bg = format.getBG();
    				if (bg==null) bg = new ColorRef(format.getPatternBGIndex());
    				setBGColor(bg);
    			}
    			
    			setIsPatternDefined(isFillPatternDefined() || isPatternFGDefined() || 
                        isPatternBGDefined());
    		}
         }
         finally
         {
        	 book.releaseLock();
         }
    }

    // ----------------------------------------------------------------------
    protected Formula parseEntry(String str, int nRow, int nCol)
                         throws CellException
    {
        // Parses typed entry text. A leading '=' marks a formula. Text without '=' is tried first
        // as a date or time, then as a formula, and if both fail it is stored as a quoted text
        // constant. Returns null for null input and for empty text that fails to parse.
        Book book = getBook();

        //cell value to parse
        Formula formula = null;
        CellGroup group = null;
        LocaleInfo localeInfo = null;
        StringParser parser = null;
        boolean bHasEquals = false;

        book.getLock();
        try
        {
            // The finally block still runs on this return; parser is still null here, so nothing
            // is released.
            if (str == null)
            {
                return null;
            }

            group = book.getGroup();
            localeInfo = group.getBasicLocaleInfo();
            parser = group.getStringParser(str);
            // bHasEquals keeps the result of clipChar for '='; it later decides whether a parse
            // error is rethrown or retried as text.
            bHasEquals = parser.clipChar((short) '=');

            // Entries starting with '=' skip date and time recognition. If the text reads as a
            // date but cannot become a number, the parser is rewound, so the formula parse below
            // sees the whole text again.
            if (!bHasEquals && group.tmpDateTime.stringToDateTime(group, parser, null))
            {
                if (group.tmpDateTime.dateTimeToNumber())
                {
                    formula = book.m_cache.getCalcEngine().numberToFormula(group.tmpDateTime.m_nNumber);
                } 
                else 
                {
                	parser.restart();
                }
            }
            
            // Reached when no date was recognized or the number conversion failed.
            if (formula == null)
            { 
           		formula = book.m_cache.getCalcEngine().parse(parser, book, null, nRow, nCol, 
           				8192, 
           				null, localeInfo);
            }

        } 
        catch (FormulaParseException e)
        {
            // A failed entry that began with '=' is passed to the caller as an error instead of
            // being turned into text.
            if (bHasEquals) throw e;
            // not a valid formula: retry as a quoted text entry
            if (str.length() > 0)
            {
            	// Wraps the text in quotes and doubles any quotes inside it, so it parses as one
            	// string literal. For example, say "hi" becomes "say ""hi""". If this second parse
            	// fails, its exception propagates.
            	parser.init('"' + str.replace("\"", "\"\"") + '"');
            	formula = book.m_cache.getCalcEngine().parse(parser, book, null, nRow, nCol, 
           			8192, 
           			null, localeInfo);
            } else
            {
            	// Empty text that fails to parse gives no formula instead of an empty string
            	// literal.
            	formula = null;
            }

        }
        finally
        {
        	// group is always set when parser is, because group is assigned first; the parser is
        	// handed back to the group.
        	if (parser != null) group.release(parser);
        	book.releaseLock();
        }

        return formula;
    }
    
    /**
     * Sets formula1 by parsing an entry string.
     * @param str formulastring
     * @param row row of the cell
     * @param col col of the cell
     * @throws CellException 
     */
    public void setEntry1(String str,int row,int col) throws CellException
    {
    	// Holds the book lock across the parse and the store; parseEntry takes the same lock again
    	// inside. If the parse throws, the previous formula1 stays in place.
    	this.getBook().getLock();
    	try{
    		m_formula1.m_formula = parseEntry(str,row,col);
    	}finally{
    		this.getBook().releaseLock();
        }
    }
    /**
     * Sets formula2 by parsing an entry string.
     * @param str formulastring
     * @param row row of the cell
     * @param col col of the cell
     * @throws CellException 
     */
    public void setEntry2(String str,int row,int col) throws CellException
    {
    	// Works like setEntry1 but fills formula2; if the parse throws, the previous formula2
    	// stays in place.
    	this.getBook().getLock();
    	try{
    		m_formula2.m_formula = parseEntry(str,row,col);          
    	}finally{
    		this.getBook().releaseLock();
    	}
    }


    // ----------------------------------------------------------------------
    /**
     * Parses str as a formula in expression form.
     *
     * @throws CellException if the expression contains an error.
     */
    protected Formula parseFormula(String str, int row, int col, LocaleInfo localeInfo)
    						throws CellException
    {
        // Unlike parseEntry, there is no date or quoted-text fallback: the string is parsed as a
        // formula with the given locale, and any parse error reaches the caller. Null input gives
        // null, which empties the target slot in the setters below.
        Book book = getBook();

        book.getLock();
        try
        {
            if (str != null)
            { 
            	return book.m_cache.getCalcEngine().parse(str, book, null, row, col, 
            			12288, 
            			null, localeInfo);
            } else return null;
        }
        finally
        {
            book.releaseLock();
        }
    }
    
    /**
     * Sets formula1 from a formula string.
     * @param str    formula string of formula1.
     * @param row    row of the cell.
     * @param col    col of the cell.
     * @throws CellException 
     */
    public void setFormula1(String str,int row,int col) throws CellException
    {
    	// Fetches the locale info through the same call that getFormula1 renders with.
    	Book book = getBook();
    	book.getLock();
    	try {
    		m_formula1.m_formula = parseFormula(str, row, col, book.getGroup().getBasicLocaleInfo(536870912));
    	}finally{
    		book.releaseLock();
    	}
    }
    
    /**
     * Sets formula1 from a localized formula string.
     * @param str    formula string of formula1.
     * @param row    row of the cell.
     * @param col    col of the cell.
     * @throws CellException 
     */
    public void setFormula1Local(String str,int row,int col) throws CellException
    {
    	// Uses the no-argument locale info, the same one getFormula1Local renders with.
    	Book book = getBook();
    	book.getLock();
    	try {
    	  m_formula1.m_formula = parseFormula(str, row, col, book.getGroup().getBasicLocaleInfo());
    	}finally{
    	 book.releaseLock();
    	}
    	
    }

    /**
     * Sets formula2 from a formula string.
     * @param str    formula string of formula2.
     * @param row    row of the cell.
     * @param col    col of the cell.
     * @throws CellException 
     */
    public void setFormula2(String str,int row,int col) throws CellException
    {
    	Book book = getBook();
    	book.getLock();
    	try {
    		m_formula2.m_formula = parseFormula(str, row, col, book.getGroup().getBasicLocaleInfo(536870912));
    	}finally{
    	 book.releaseLock();
    	}
    	
    }
    
    /**
     * Sets formula2 from a localized formula string.
     * @param str    formula string of formula2.
     * @param row    row of the cell.
     * @param col    col of the cell.
     * @throws CellException 
     */
    public void setFormula2Local(String str,int row,int col) throws CellException
    {
    	Book book = getBook();
    	book.getLock();
    	try {
    		m_formula2.m_formula = parseFormula(str, row, col, book.getGroup().getBasicLocaleInfo());
    	}finally{
    		book.releaseLock();
    	}
    	
    }


    /**
     * Sets the operator
     * @param operator The operator to set
     */
    public void setOperator(short operator)
    {
    	// Setting the same value again does nothing. For any type other than eTypeCell the
    	// operator becomes eOperatorNone, so setting eOperatorEqual on a formula rule stores
    	// eOperatorNone; call setType first.
    	if (operator!= this.operator) //change only if different
    	{
    		switch(type)
    		{
    			case eTypeCell:			this.operator = operator; break;
    			default:				this.operator = eOperatorNone;
    		}
    	}
    }
    
    /**
     * Stores the operator without the type check that setOperator applies, so any code can be kept
     * with any type.
     */
    public void setOperatorDrectly(short operator) 
    {
    	this.operator = operator;
    }
    
    /**
     * Sets the Type
     * @param pType The Type to set
     */
    public void setType(short pType)
    {
    	// Only an actual change has side effects. A cell rule resets the operator to between, a
    	// formula rule resets it to none, and each of the three visual types gets a new sub-format
    	// that replaces any earlier one. Other types keep the current operator and sub-formats.
    	// Example: a cell rule with eOperatorEqual, switched to formula and back, ends with
    	// eOperatorBetween.
    	if (pType!= this.type)
    	{
			this.type = pType;
    		switch(type)
    		{
    			case eTypeCell:			this.operator = ConditionalFormat.eOperatorBetween; break;
    			case eTypeFormula:		this.operator = ConditionalFormat.eOperatorNone; break;
    			case eTypeColorScale:   this.colorScale = new ColorScaleFormat();break;
    			case eTypeDataBar:		this.dataBar = new DataBarFormat();break;
    			case eTypeIconSet:		this.iconSet = new IconSetFormat();break;
    		}
    	}
    }

    // ======================================================================
    @Override
    public boolean isEmpty()
    {
        // && binds tighter than ||, so the rule counts as empty when both formulas are null, or
        // when no font, border or pattern override is defined. A rule with formulas but no
        // overrides is therefore empty.
        boolean bEmpty =
            (m_formula1.m_formula == null) && (m_formula2.m_formula==null) || !(isFontDefined() | isBorderDefined() | isPatternDefined());
        return bEmpty;
    }

    // ------------------------------------------------------------------------
    @Override
    public Copyable newInstance(ComputeContext context)
    {
        // For undo or copies between sheets, the new format belongs to the destination sheet;
        // otherwise it stays on this format's sheet.
        CopyInfo info = CopyInfo.getCopyInfo(context, null);
        Sheet sheet = (info.isUndo() || info.isCopyBetweenSheets())
            ? info.getDstSheet() : getSheet();

        return new ConditionalFormat(sheet);
    }

    // ----------------------------------------------------------------------
    @Override
    public void copy(CopySource src, ComputeContext context)
    {
        // The superclass copies the inherited state first; the rule fields are added after it.
        super.copy(src, context);

        ConditionalFormat srcFormat = (ConditionalFormat) src;
        CopyInfo info = CopyInfo.getCopyInfo(context, null);

        this.type = srcFormat.type;
        this.operator = srcFormat.operator;
        this.m_stopIfTrue = srcFormat.m_stopIfTrue;
        this.containText = srcFormat.containText;
        this.m_priority = srcFormat.m_priority;

        // Formulas are cloned with the copy info, so the copy gets its own formula objects.
        this.m_formula1.m_formula = srcFormat.m_formula1.m_formula == null ? null
            : srcFormat.m_formula1.m_formula.clone(info);
        this.m_formula2.m_formula = srcFormat.m_formula2.m_formula == null ? null
                : srcFormat.m_formula2.m_formula.clone(info);
        // The visual sub-formats are assigned by reference, so source and copy share the same
        // objects; the null checks on the next two lines give the same reference either way.
        this.colorScale = srcFormat.colorScale;
        this.iconSet = srcFormat.iconSet == null ? null : srcFormat.iconSet;
        this.dataBar = srcFormat.dataBar == null ? null : srcFormat.dataBar;
    }

    // ----------------------------------------------------------
    @Override
    public boolean equals(CopySource comp)
    {
        if (!(comp instanceof ConditionalFormat))
        {
            return false;
        }
        ConditionalFormat compFormat = (ConditionalFormat) comp;


        // Formulas are compared by identity. The result is true only when neither format holds a
        // color scale, icon set or data bar; the inherited state is compared last.
        boolean valid = (this.type == compFormat.type)
        && 
        (this.operator==compFormat.operator) 
        &&
        (this.m_formula1.m_formula == compFormat.m_formula1.m_formula) // no comparing formulas
        &&
        (this.m_formula2.m_formula==compFormat.m_formula2.m_formula)
        && 
        (this.colorScale==null) && (compFormat.colorScale==null)
        &&
        (this.iconSet==null) && (compFormat.iconSet==null)
        &&
        (this.dataBar==null) && (compFormat.dataBar==null)
        && 
        super.equals(compFormat);
 
        return valid;
    }

    // ----------------------------------------------------------------------
    @Override
    public int compare(CopySource comp)
    {
    	// Gives no ordering: 0 for equal and 1 for anything else, including arguments that are not
    	// a ConditionalFormat.
    	return (equals(comp)?0:1);
    }

    // ------------------------------------------------------------------------
    /**
     * Returns true if this conditional cell format should be 
     * used for the specified
     * cell value.
     */
     public boolean matches(SheetCell cell, int nRow, int nCol)
    {
        // Evaluates the rule for one cell using the cached value1 and value2 holders. Only
        // cell-value and formula rules can match; any other type, or a missing calc engine,
        // returns false.
        boolean match = false;

        CalcEngine engine = getBook().m_cache.getCalcEngine();

        if (engine != null)
        {   
            // The holder is fetched from the engine once and then reused; when formula1 is null,
            // its previous content stays and is compared against.
            if (value1 == null)
            	value1 = (CellValue)engine.getValue();
            
             if (m_formula1.m_formula != null)
            {
            // value may have changed. so recalc
            ((FormulaResult) value1).copy(engine.evaluate(m_formula1.m_formula, getSheet(),
                nRow, nCol, true));
            }

            switch (type)
            {
                case eTypeCell :
                {
       
                	// A missing or empty cell never matches a cell-value rule.
                	if (cell != null && !cell.isEmpty())
                    {
                    	// res1 is the sign of comparing the cell with value1; each operator case
                    	// below tests it against zero.
                    	int res1 = cell.compare(value1); 
                        switch (operator)
                        {
                            case eOperatorBetween :
                            case eOperatorNotBetween:
                            {
                                // value2 is evaluated only for the two range operators.
                                if (value2 == null)
                                    value2 = (CellValue)engine.getValue();
                                
                                if (m_formula2.m_formula != null)
                                {            	
                                ((FormulaResult) value2).copy(engine.evaluate(m_formula2.m_formula, getSheet(),
                                		nRow, nCol, true));
                                }
                                
                                int res2 = cell.compare(value2);
                                // the two bounds may be given in either order
                                if ((res1>=0 && res2<=0) || (res2>=0 && res1<=0))
                                {
                                	// For instance, res1 = -1 with res2 = 1 matches through the
                                	// second clause. A zero from either comparison also matches,
                                	// so both bounds are inclusive.
                                	match = true;
                                }
                                // Not-between is the exact negation, so a cell equal to either
                                // bound never matches it.
                                if (operator==eOperatorNotBetween)
                                	match=!match;
                                break;
                            }

                            case eOperatorEqual :
                                if (res1 == 0)
                                    match = true;

                                break;

                            case eOperatorNotEqual :
                                if (res1 != 0)
                                    match = true;
                                break;

                            case eOperatorGreaterThan :
                                if (res1 > 0)
                                    match = true;
                                break;

                            case eOperatorLessThan :
                                if (res1 < 0)
                                    match = true;
                                break;

                            case eOperatorGreaterThanOrEqual :
                                if (res1 >= 0)
                                    match = true;
                                break;

                            case eOperatorLessThanOrEqual :
                                if (res1 <= 0)
                                    match = true;
                                break;
                        }
                    }
                    break;
                }

                case eTypeFormula :
                {
                	CellGroup group = getBook().getGroup();
                    // A formula rule ignores the cell and the operator: formula1's result, read as
                    // a logical value, decides the match.
                    match = value1.getLogical(group);
                    break;
                }
            }  //case
        }
        return match;
    }

     
   

    // ----------------------------------------------------------------------
    /**
     * Adds the formatting properties defined by this
     * conditional format to the specified cell format.
     */
    public void addToFormat(SharedCellFormat format)
    {
        // Writes into the target only the overrides whose defined flags are set, and switches on
        // the target's matching use flag; properties without a defined flag keep the target's
        // values.
        if (isFontDefined())
        {
            // The font is cloned before any change, so the font object the target referred to
            // before is not modified.
            format.m_font = (Font)format.m_font.clone(getSheet().m_book.getNullCopyInfo());

            if (isFontStyleDefined())
            {
                // Bold and italic are written together because one style flag covers both.
                format.m_font.m_bBold = isFontBold();
                format.m_font.m_bItalic = isFontItalic();
            }

            if (isFontStrikeoutDefined())
            {
                format.m_font.m_bStrikeout = isFontStrikeout();
            }

            if (isFontUnderlineDefined())
            {
                format.m_font.m_bUnderline = getFontUnderline() != 0;
            }

            if (isFontColorDefined())
            {
                format.m_font.setColor(getFontColor());
            }
            format.m_bUseFont = true;
        }

        if (isBorderDefined())
        {
            if (isTopBorderDefined())
            {
                format.m_border.m_nTopStyle = getBorder().m_nTopStyle;
                // Each side's color is written as a new ColorRef built from this format's stored
                // color.
                format.m_border.m_nTopColor = new ColorRef(getBorder().m_nTopColor);
            }

            if (isLeftBorderDefined())
            {
                format.m_border.m_nLeftStyle = getBorder().m_nLeftStyle;
                format.m_border.m_nLeftColor = new ColorRef(getBorder().m_nLeftColor);
            }

            if (isBottomBorderDefined())
            {
                format.m_border.m_nBottomStyle = getBorder().m_nBottomStyle;
                format.m_border.m_nBottomColor = new ColorRef(getBorder().m_nBottomColor);
            }

            if (isRightBorderDefined())
            {
                format.m_border.m_nRightStyle = getBorder().m_nRightStyle;
                format.m_border.m_nRightColor = new ColorRef(getBorder().m_nRightColor);
            }
            
            format.m_bUseBorder = true;
        }

        if (isPatternDefined())
        {  
            if (isFillPatternDefined())
                format.m_nFillPattern = getFillPattern();

            if (isPatternFGDefined())
            {
                format.m_nFGColor = getFGColor();
            }

            if (isPatternBGDefined())
            {
                format.m_nBGColor = getBGColor();
            }
            
            format.m_bUsePattern = true;
        }
    }
    
	 /** Print out. */
	 @Override
	 public String toString() { return super.toString(); }

	/**
	 * Marks each formula that is set as used; a null slot is skipped.
	 */
	public void setFormulasAsUsed() {
		if (m_formula1.m_formula!=null)
			m_formula1.m_formula.setUsed();
		if (m_formula2.m_formula!=null)
			m_formula2.m_formula.setUsed();
		
	}
	/**
	 * @return Returns the colorScale.
	 */
	 public ColorScaleFormat getColorScale() {
		return colorScale;
	}
	/**
	 * @return Returns the iconSet.
	 */
	 public IconSetFormat getIconSet() {
		return iconSet;
	}
	/**
	 * @return Returns the dataBar.
	 */
	 public DataBarFormat getDatabar() {
		return dataBar;
	}
	
	/**
	 * containing text
	 */
	private String containText;

	/**
	 * @param containText The text to set.
	 */
	public void setContainText(String containText) {
		this.containText = containText;
	}
	 /**
	 * @return Returns the contained text.
	 */
	public String getContainText() {
		return containText;
	}
}
