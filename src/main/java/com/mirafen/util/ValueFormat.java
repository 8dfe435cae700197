package com.mirafen.util;

/**
 * <b>For internal use only.</b>
 * This class represents a number format made of up to four format sections.
 */
public class ValueFormat extends SharedFormatBase
{
	/**
	* Creates an empty ValueFormat with four format sections.
	*/
	public ValueFormat()
	{
		// Every constructor runs this, so all four slots are always non-null and other methods
		// index m_formats[0..3] without checks.
		for (int i=0; i<4; i++)
		{
			m_formats[i] = new FormatSection();
		}
	}

	/**
	 * Clears all format sections and the bad format text.
	 */
	@Override
	public void clear()
	{
		for (int i=0; i<4; i++)
		{
			m_formats[i].clear();
		}
		// A null bad-format buffer marks the text as parsed; while it is non-null, format() prints
		// "#FMT!" and getType() reports kFmtGeneral.
		m_cbBadFormat = null;
	}

	/** @param context
	* @see Copyable#sharedNewInstance
	*/
	@Override
	public Copyable sharedNewInstance(ComputeContext context)
	{
		return new ValueFormat();
	}	

	/** @param source
	* @see Copyable#compare
	*/
	@Override
	public int compare(CopySource source, ComputeContext context)
	{    
		ValueFormat src = (ValueFormat)source;
	
		// Returns 0 only when the hidden flag, bad text and all four sections match; any
		// difference yields 1, so the result tells equal from unequal and gives no order.
		if (m_bHidden != src.m_bHidden)
		{
			return 1;
		}
		
		if (m_cbBadFormat != null)
		{
			return (src.m_cbBadFormat != null) 
				? m_cbBadFormat.compare(src.m_cbBadFormat)
				: 1;
		}
		else if (src.m_cbBadFormat != null)
		{
			return 1;
		}

		for (int i=0; i<4; i++)
		{
			if (!m_formats[i].sameAs(src.m_formats[i]))
			{
				return 1;
			}
		}
		return 0;
	}
	

	/**
	 * Copies each member value of the source to this.
	 * @param source
	 * @see Copyable#sharedCopy
	 */
	@Override
	public void sharedCopy(CopySource source, ComputeContext context)
	{
		super.sharedCopy(source, context);
		ValueFormat src = (ValueFormat)source;
		m_bHidden = src.m_bHidden;
		m_nIndexCode = src.m_nIndexCode;
		m_bAssumeCurrencyType = src.m_bAssumeCurrencyType;
		// The copy gets its own buffer object rather than holding the source's reference.
		m_cbBadFormat = (src.m_cbBadFormat != null) 
			? new CharBuffer(src.m_cbBadFormat)
			: null;

		for (int i=0; i<4; i++)
		{
			m_formats[i].copy(src.m_formats[i]);
		}
	}
    

	/**
	 * Formats the cell value into the output using the first matching
	 * format section, or the value's plain text if no section applies.
	 */
	public boolean format(CellGroup group, CellValue cv, FormatOutput ct)
	{
		// A format whose text failed to parse shows "#FMT!" for every value instead of using any
		// section.
		if (m_cbBadFormat != null)
		{
			ct.init("#FMT!");
			return true;
		}
		ct.resetFormat();
		
		// Numbers try the sections in order and take the first that accepts the value. A type 8
		// section ends the search, and when section 0 is type 8 numbers go to the other branch.
		if (cv.isNumber() && m_formats[0].type != 8)
		{
			for (int i=0; i<4; i++)
			{
				if (m_formats[i].type == 8)
				{
					break;
				}
				if (m_formats[i].accepts(cv))
				{
					return m_formats[i].format(group, cv, this, ct);
				}
			}
		}
		else
		{
			// Non-numbers, and any value when section 0 is type 8, use the first section that is
			// type 8, or is type 0 and is either last or followed by a type 9 section. The i == 3
			// test comes first, so m_formats[i + 1] is never read past index 3.
			for (int i=0; i<4; i++)
			{
				if (m_formats[i].type == 8 ||
					(i == 3 || m_formats[i + 1].type == 9) && 
					m_formats[i].type == 0)
				{
					return m_formats[i].format(group, cv, this, ct);
				}
			}
		}
		
		// Reached when no section matched; the value's own text is written instead.
		cv.getText(ct, group);
		return true;
	}

	
	/**
	 * Returns the format type, using one of the kFmt... type constants.
	 */
	public short getType()
	{
		// The currency flag outranks section 0's type, and a bad format always reports
		// kFmtGeneral.
		return (m_cbBadFormat == null) 
			? (m_bAssumeCurrencyType) 
				? kFmtCurrency2 : m_formats[0].type
			: kFmtGeneral;
	}

	/**
	 * Returns the number of decimal places shown in the formatted value.
	 * Note this may be less than the actual number of decimal places when
	 * using automatic number of digits.  This value will NOT vary if the
	 * number of displayed digits is variable, but instead returns the largest
	 * number of decimal places that will be used in the formatted value.
	 */
	public int getNumDecimalPlaces()
	{
		return m_formats[0].getDecimalPlaces();
	}
		

	/**
	 * Returns true if the format is a date
	 */
	public boolean isDate()
	{
		return m_cbBadFormat == null && m_formats[0].isDate;
	}

	/**
	 * Returns true if this format is a date or time
	 */
	public boolean isDateOrTime()
	{
		return m_cbBadFormat == null && 
		(m_formats[0].isDate || m_formats[0].isTime);
	}

	/**
	 * Returns true if the format is set to hidden. The default is
	 * a value of false.
	 */
	public boolean isHidden()
	{
		return m_bHidden;
	}

	/**
	 * Returns true if the format is a time-only element
	 */
	public boolean isTime()
	{
		return m_cbBadFormat == null && m_formats[0].isTime;
	}
	
	/**
	 * Parses the format text using a string parser obtained from the group.
	 */
	public boolean parse(CellGroup group, CharBuffer fmt, int[] nBadPos, 
	LocaleInfo loc)	
	{
		StringParser parser = group.getStringParser(fmt);
		boolean rc = parse(group, parser, nBadPos, loc);
		group.release(parser);
		return rc;
	}
	
	/**
	 * Returns true if the format uses color, such as blue or red.  Numbers
	 * can have positive, negative, zero, and NULL formats,
	 * so the color value returned actually depends on the color formatting
	 * for the cell value.
	 */
	public boolean isColor()
	{
		if (m_formats[1].hasColor)
		{
			if (m_formats[0].color == m_formats[1].color)
			{
				// Only section 1 can make this true. Equal colors still count when both are color
				// 8 with different color indexes.
				return m_formats[0].color == 8 &&
				m_formats[0].colorIndex != m_formats[1].colorIndex;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the format uses parens, as in (#,##0)
	 */
	public boolean isParens()
	{
		return m_formats[1].parens;
	}
	
	/**
	 * Returns true if the format has a comma, as in #,##0
	 */
	public boolean hasComma()
	{
		return m_formats[0].parts[0].comma;
	}

	/**
	* Sets the format by parsing the separated format sections.
	*
	* @param parser The parser holding the format text.
	* @param nBadPos If not null, receives the position of a parse error.
	* @return true if the format was parsed
 	*/
	public boolean parse(CellGroup group, StringParser parser, int[] nBadPos, 
	LocaleInfo loc)
	{
		FormatSymbols syms = FormatSymbols.getFormatSymbols(group, loc);
		
		// Resets everything first so nothing from an earlier format survives; a failed parse keeps
		// only the sections read before the error.
		clear();
	
		int i = 0;
		while (true)
		{
			// The third and fourth sections are always parsed with mode 6.
			if (i > 1)
			{
				m_formats[i].mode = 6;
			}

			if (!m_formats[i].parse(group, parser, loc))
			{
				if (nBadPos != null)
				{
					// Reports one position before the parser's next character.
					nBadPos[0] = parser.m_nNext - 1;
				}
				return false;					
			}

			// Modes are adjusted only once all the text is consumed, when the section count is
			// known.
			if (parser.atEnd())
			{				
				boolean bCleanUp = false;
				// set once the section modes need no further adjustment
				boolean bResolved = false;
				switch (i)
				{
					case 0:
						if (m_formats[0].mode == 7)
						{
							m_formats[0].mode = 6;
						}
						else
						{
							bCleanUp = true;
						}
						bResolved = true;
						break;
					
					case 1:
						break;
					
					case 2:
						break;
					
					case 3:
						// A final fourth section of type 9 becomes type 8; any type other than 8
						// or 0 rejects the format.
						if (m_formats[3].type == 9)
						{
							m_formats[3].type = 8;
						}
						else if (m_formats[3].type != 8 && 
							m_formats[3].type != 0)
						{
							return false;
						}
						break;
					
					default:
						bResolved = true;
				}

				if (!bResolved && i >= 2 && m_formats[2].type != 8)
				{
					if (m_formats[0].mode == 7)
					{
						m_formats[0].mode = 5;
					}
					if (m_formats[1].mode == 7)
					{
						m_formats[1].mode = 3;
					}
					bResolved = true;
				}
				
				if (!bResolved)
				{				
					if (m_formats[0].mode == 7 && m_formats[1].mode == 7)
					{
						m_formats[0].mode = 1;
						m_formats[1].mode = 3;
					}
					else
					{
						if (m_formats[0].mode == 7)
						{
							m_formats[0].mode = 5;
						}
						
						if (m_formats[1].mode == 7)
						{
							if (m_formats[0].mode == 1 && 
								m_formats[0].value == 0)
							{
								m_formats[1].mode = 3;
							}
							else
							{
								m_formats[1].mode = 6;
							}											
						}
						else
						{
							if (m_formats[i].mode != 6)
							{
								bCleanUp = true;
							}
						}
					}
				}

				// Appends one more section, parsed from the locale's General text, after the last
				// parsed one.
				if (bCleanUp)
				{
					parser.init(syms.m_stGeneral);
					m_formats[i+1].mode = 6;
					m_formats[i+1].parse(group, parser, loc);
				}
				
				// Counts i down through every parsed section, turning any remaining type 9 into
				// type 1.
				for (; i>=0; i--)
				{
					if (m_formats[i].type == 9)
					{
						m_formats[i].type = 1;
					}
				}
				m_cbBadFormat = null;
				return true;
			}
			// A type 8 section must be the last; more text after it fails the parse.
			if (m_formats[i].type == 8)
			{
				return false;
			}
			// A fifth section fails the parse.
			if (++i == 4)
			{
				return false;
			}
			// Skips the section separator before the next section is parsed.
			parser.clipChar(syms.m_ctSeparator);
		}
	}

	/**
	 * <b>For internal use.</b>
	 * Any number can contain more digits than is actually displayed by the
	 * number format.  This function reduces the actual precision of the number
	 * to the displayed precision so that the number conforms to what you see.
	 * <p><i>Note: </i> For example, if you enter $1.50 in a currency cell
	 * and then change the cell format to #,##0, you will actually display
	 * 2, so the internal number will be reduced to 2.
	 */
	public void setPrecisionAsDisplayed(CellGroup group, CellValue cv)
	{
		// Uses the same section search as numeric format(), so the value is cut to what that
		// section shows, for example 1.50 under #,##0 becomes 2.
		if (m_cbBadFormat != null)
		{
			return;
		}
		for (int i=0; i<4; i++)
		{
			if (m_formats[i].type == 8)
			{
				break;
			}
			
			if (m_formats[i].accepts(cv))
			{
				m_formats[i].applyPrecision(group, cv);
				break;
			}
		}
	}
	
	/**
	* Writes the text of this format into the result buffer.
	* @param ctResult The buffer receiving the format text.
	*/
	public void unparse(CellGroup group, LocaleInfo loc, CharBuffer ctResult)
	{
		if (m_cbBadFormat != null)
		{
			ctResult.init(m_cbBadFormat);
			return;
		}
		FormatSymbols syms = FormatSymbols.getFormatSymbols(group, loc);		
		ctResult.clear();

		int i = 0;
		while (true)
		{
			m_formats[i].unparse(group, ctResult, loc);
			
			// Stops after the fourth section or before the first type 9 one, so unused trailing
			// sections add no separator.
			if (++i == 4 || m_formats[i].type == 9)
			{
				break;
			}
			
			ctResult.append(syms.m_ctSeparator);
		}
	}
    
	/**
	 * @return the format text in the group's basic locale
	 */
	public String unparse(CellGroup group)
	{
		CharBuffer fmt = new CharBuffer();
		unparse(group, group.getBasicLocaleInfo(536870912), fmt);
			
		return fmt.toString();
	}

	/**
 	 * @param loc  the locale to use for format
	 */
	public String unparse(CellGroup group, LocaleInfo loc)
	{
		CharBuffer fmt = new CharBuffer();
		unparse(group, loc, fmt);
			
		return fmt.toString();
	}

    
	public int m_nIndexCode;

	/**
	 * <b>For internal use only.</b>
	 * Creates a new ValueFormat with the specified Excel internal index and
	 * hidden status.
	 *
	 * @param nIndexCode The internal index code.
	 * @param bHidden Whether the format is hidden.
	 */
	public ValueFormat(int nIndexCode, boolean bHidden)
	{
		this();
		m_nIndexCode = nIndexCode;
		m_bHidden = bHidden;
	}

	public FormatSection[] m_formats = new FormatSection[4];
    public boolean m_bHidden;
    public boolean m_bAssumeCurrencyType;
    public CharBuffer m_cbBadFormat;
    	
	public static final short kFmtGeneral = 0;
	public static final short kFmtCurrency0 = 1;
	public static final short kFmtCurrency2 = 2;
	public static final short kFmtFixed = 3;
	public static final short kFmtFixed2 = 4;
	public static final short kFmtPercent = 5;
	public static final short kFmtFraction = 6;
	public static final short kFmtScientific = 7;	
	public static final short kFmtMdyy = 8;
	public static final short kFmtHmmampm = 9;
	public static final short kFmtDmmmyy = 10;
	public static final short kFmtDmmm = 11;
	public static final short kFmtMmmyy = 12;
	public static final short kFmtHmmssampm = 13;
	public static final short kFmtHmm = 14;
	public static final short kFmtHmmss = 15;
	public static final short kFmtMdyyhmm = 16;
	public static final short kFmtMMMdyy = 17;
	public static final short kFmtMd = 18;
	public static final short kFmtMyy = 19;
	public static final short kFmtDateTime = 20;
	public static final short kFmtPercent2 = 21;
}
