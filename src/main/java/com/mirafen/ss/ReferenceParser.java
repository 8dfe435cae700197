/*
 * Recognizes a cell reference at the current position of a StringParser and records what it found
 * in public fields: book, first and last sheet, defined name and area. getReference and
 * getR1C1Reference try three forms in order: a book or sheet prefix ending in '!' followed by a
 * range or name, then a bare range, then a defined name. The prefix is gathered into m_cb with
 * doubled quotes collapsed and handed to findBook, which resolves an optional bracketed book and a
 * sheet or sheet span through clipSheet. A failed prefix clears the fields and rewinds the parser.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.StringParser;
import com.mirafen.util.WeightTableBase;

/**
 * @exclude Internal class, please ignore.
 */
public class ReferenceParser
{
	/**
	 * These hold the results of the last parse; m_sheet1 and m_sheet2 stay null when only a book
	 * was named.
	 */
	public Book m_book;
	public Sheet m_sheet1;
	public Sheet m_sheet2;
	public DefinedName m_definedName;

	public RangeParser m_rangeParser;
	public CharBuffer m_cb;
	public TArea m_range;

	public ReferenceParser()
	{
		m_rangeParser = new RangeParser();
		m_cb          = new CharBuffer();
		m_range       = new TArea();
	}

	/**
	 * Stops at the first form that matches: the '!'-qualified reference, then a bare range from
	 * m_rangeParser, then a defined name.
	 */
	public boolean getReference(StringParser sp, Sheet sheet, boolean create)
	{
		clear();

		return parseQuotedBook(sp, sheet.m_book, create)
			|| getRange(sp)
			|| getDefinedName(sp, sheet.m_book, sheet, create);
	}
	
	public void clear()
	{
			 m_book = null;
			 m_sheet2 = null;
			 m_sheet1 = null;
			 m_definedName = null;
	}

	/**
	 * Tries the sheets in book order and returns the first whose name matches at the parser
	 * position, or null.
	 */
	public Sheet clipSheet(StringParser sp, Book book)
	{ 
		int iTextStart = sp.m_nNext;

		int iCount = book.getSheetCount();

		for (int i = 0; i < iCount; i++)
		{
			Sheet sheet = book.getSheetImpl(i);
			if (sp.clipToken(sheet.getName()))
			{
				// the sheet name must be followed by the end or ':'
				if (!sp.atEnd() && (sp.getNextWeightWithoutAdvance() != 58))
				{
					// Rewinding and continuing lets a longer name match: with sheets Sheet1 and
					// Sheet10, the text Sheet10 first clips Sheet1, is rejected because '0'
					// follows, and then matches Sheet10.
					sp.m_nNext = iTextStart;
					continue;
				}
				return sheet;
			}
		}
		return null;
	}

	/**
	 * Returns the book, or null when a bracket is unclosed, a book name is unknown or the second
	 * sheet of a span is missing.
	 */
	public Book findBook(StringParser sp, Book book)
	{
		int iTextStart = sp.m_nNext;
		
		WeightTableBase chWt = sp.m_wt;

		BookManager cache = book.m_cache;

		//
		// look for book name between '[' and ']'
		//
		if (sp.getNextWeightWithoutAdvance() == 91)
		{
			sp.advance();
			int iBracketEnd = sp.findChar((short) 93);
			if (iBracketEnd < 0)
				return null;
			
			CellGroup s = book.getGroup();
			
			// The bracketed characters get their own sub-parser, which is released to the group
			// after the lookup.
			StringParser sp1 = s.getStringParser(sp.m_chars, sp.m_nNext, iBracketEnd);
			book = cache.findBook(sp1);
			s.release(sp1);
			
			if (book == null)
				return null;
			else
			{
				m_book = book;
			}
			sp.m_nNext = iBracketEnd + 1;
		}

		Sheet sheet1 = clipSheet(sp, book);

		Sheet sheet2;

		if (sheet1 == null)
		{
			// When no sheet matched and no bracket was consumed, the whole text is tried as a book
			// name, and both sheets stay null.
			if (sp.m_nNext == iTextStart && (book = cache.findBook(sp)) != null)
			{
				m_book = book;
				return book;
			}
			else
				return null;
		}
		else if (sp.atEnd())
			/*
			  If end of string, we have found the book and one sheet.
			 */
			sheet2 = sheet1;
		else
		{
			sp.advance();
			sheet2 = clipSheet(sp, book);
			if (sheet2 == null)
				return null;
		}

		// Sheets are ordered by sheet number, so a span written with number 3 before number 1 ends
		// with m_sheet1 holding 1 and m_sheet2 holding 3.
		m_sheet1 = sheet1;
		
		if (sheet1.getSheetNumber() > sheet2.getSheetNumber())
		{
			/* Swap sheets so that m_sheet1 is the lower one.
			 */
			sheet1 = m_sheet1;
			m_sheet1 = sheet2;
			m_sheet2 = sheet1;
		}
		else
			m_sheet2 = sheet2;
		return book;
	}

	public boolean getRange(StringParser sp)
	{
		return m_rangeParser.cvtArea(sp, m_range, true);
	}

	/**
	 * Inside quotes, '' becomes one quote, and the closing quote must be followed directly by '!'.
	 * Unquoted text ends at '!', at a character that needs quotes, or at weight 0. For example,
	 * 'O''Brien'!A1 leaves O'Brien in m_cb.
	 */
	boolean parseQuotedBook(StringParser sp, Book book, boolean bGet)
	{
		/*
		  Parse a reference prefixed by a book or sheet name followed by '!'
		*/

		boolean bMatch = false;

		WeightTableBase chWt = sp.m_wt;

		BookManager cache = book.m_cache; 

		int iTextStart = sp.m_nNext;

		boolean bQuoted = sp.clipChar((short) 39);
		//
		// process book name
		// 
		
		m_cb.clear();

		// get book name.  It may have '' embedded in it.
		for (;;)
		{
			short chFile = sp.getNextWeight();

			if (bQuoted && chFile == 39)
			{
				chFile = sp.getNextWeight();
				if (chFile == 39)
				{
					/* Double '' means single '
					 */
					m_cb.append('\'');
					continue;
				}
				else if (chFile != 33)
				{
					break;
				}
				bQuoted = false;
			}
			if (bQuoted)
			{
				// fall through to append char from quoted string
			}
			else if (chFile == 33)
			{
				CellGroup s = book.getGroup();
				StringParser sp1 = s.getStringParser(m_cb);
				// Once the prefix resolves, a range must follow, or a defined name when both
				// sheets are equal, including when both are null.
				Book foundBook = findBook(sp1, book);
				s.release(sp1);

				if (foundBook != null)
					bMatch = getRange(sp)  || (m_sheet1 == m_sheet2 && getDefinedName(sp, foundBook, m_sheet1, bGet));
				break;
			}
			else if (chWt.needsQuotes(chFile))
				break;
			
			if (chFile == 0)
				break;

			m_cb.append(sp.getCharFromOffset(-1));
		}

		// The fields are cleared and the position rewound, so the caller can try the next form
		// from the same text.
		if (!bMatch)
		{
			clear();
			sp.m_nNext = iTextStart;
		}

		return bMatch;
	}

	/**
	 * The scan counts the first character plus each following letter, digit, combining character
	 * or accepted punctuation weight, up to 255. For the text abc+ it stops at '+' with iCount 3.
	 */
	public boolean getDefinedName(StringParser sp, Book book, Sheet sheet, boolean bGet)
	{
		boolean bMatch = false;

		WeightTableBase chWt = sp.m_wt;

		int iCount = 0;
		
		short c = sp.getNextWeightWithoutAdvance();
		
		if (c == 95 || c == 92  || chWt.isLetter(c) )
		{
			do 
			{
				c = sp.getWeightFromOffset(++iCount);
			} while (((chWt.isLetterOrDigit(c) || c == 95  || c == 46
							|| c == 92 || c == 63
							|| chWt.isCombiningChar(c))
					&& iCount < 255));
		}
		
		if (iCount != 0)
		{
			CellGroup s = book.getGroup();
			String text = new String(sp.m_chars, sp.m_nNext, iCount);

			m_definedName = book.findBestDefinedName(text, sheet);
			
			// With bGet set, an unknown name is created and looked up again; a CellException from
			// creating it just leaves the name unmatched.
			if (m_definedName == null && bGet)
			{
				try
				{
					book.setDefinedName(null, null, 0, 0, text, null, s.getBasicLocaleInfo(536870912));
					m_definedName = book.findBestDefinedName(text, sheet);
				}
				catch (CellException e)
				{}
			}

			if (m_definedName != null)
			{
				// The parser moves past the name only when a defined name was found or created.
				sp.skip(iCount);
				bMatch = true;
			}
		}

		return bMatch;
	}

	/**
	 * Get reference
	 */
	public boolean getR1C1Reference(StringParser sp, Sheet sheet, boolean bGet)
	{
		clear();

		return parseR1C1QuotedBook(sp, sheet.m_book, bGet)
			|| getR1C1Range(sp)
			|| getDefinedName(sp, sheet.m_book, sheet, bGet);
	}

	boolean parseR1C1QuotedBook(StringParser sp, Book book, boolean bGet)
	{
		/*
		  Parse a reference prefixed by a book or sheet name followed by '!'
		*/

		boolean bMatch = false;

		WeightTableBase chWt = sp.m_wt;

		BookManager cache = book.m_cache; 

		int iTextStart = sp.m_nNext;

		boolean bQuoted = sp.clipChar((short) 39);
		//
		// process book name
		// 
		
		m_cb.clear();

		// get book name.  It may have '' embedded in it.
		for (;;)
		{
			short chFile = sp.getNextWeight();

			if (bQuoted && chFile == 39)
			{
				chFile = sp.getNextWeight();
				if (chFile == 39)
				{
					/* Double '' means single '
					 */
					m_cb.append('\'');
					continue;
				}
				else if (chFile != 33)
				{
					break;
				}
				bQuoted = false;
			}
			if (bQuoted)
			{
				// fall through to append char from quoted string
			}
			else if (chFile == 33)
			{
				CellGroup s = book.getGroup();
				StringParser sp1 = s.getStringParser(m_cb);
				Book foundBook = findBook(sp1, book);
				s.release(sp1);

				if (foundBook != null)
					bMatch = getR1C1Range(sp)  || (m_sheet1 == m_sheet2 && getDefinedName(sp, foundBook, m_sheet1, bGet));
				break;
			}
			else if (chWt.needsQuotes(chFile))
				break;
			
			if (chFile == 0)
				break;

			m_cb.append(sp.getCharFromOffset(-1));
		}

		if (!bMatch)
		{
			clear();
			sp.m_nNext = iTextStart;
		}

		return bMatch;
	}

	/**
	 * Parse a reference of the form "R1C1" or "R1C1:R2C2" into m_range.
	 * Row and column numbers in the text are one-based.
	 */
	public boolean getR1C1Range(StringParser sp)
	{
		/*
		 * R 1 C 1 : R 2 C 2
		 */
		m_range.set(-1, -1, -1, -1);
		
		// Each R or C part takes a plain number or a bracketed one, and both are stored the same
		// way, zero-based. For example, R2C3:R4C5 sets rows 1 to 3 and columns 2 to 4.
		boolean bMatch = true;
		int col1 = -1;
		int row1 = -1;
		int row2 = -1;
		int col2 = -1;
		int iNext = sp.m_nNext;

		if (!sp.atEnd())
		{
			if (sp.m_weights[sp.m_nNext] == 82)
			{
				sp.m_nNext++;
				if (sp.m_weights[sp.m_nNext] == 91)
				{
					sp.m_nNext++;
					if ( (row1 = advance(sp)) >= 0)
						m_range.setRow1(row1);
					else
						bMatch = false;

					if (sp.m_weights[sp.m_nNext] == 93)
						sp.m_nNext++;
					else
						bMatch = false;
				}
				else
				{
					if ( (row1 = advance(sp)) >= 0)
						m_range.setRow1(row1);
					else
						bMatch = false;
				}
			}
			else
				bMatch = false;

			if (sp.m_weights[sp.m_nNext] == 67)
			{
				sp.m_nNext++;
				if (sp.m_weights[sp.m_nNext] == 91)
				{
					sp.m_nNext++;
					if ( (col1 = advance(sp)) >= 0)
						m_range.setCol1(col1);
					else
						bMatch = false;

					if (sp.m_weights[sp.m_nNext] == 93)
						sp.m_nNext++;
					else
						bMatch = false;
				}
				else
				{
					if ( (col1 = advance(sp)) >= 0)
						m_range.setCol1(col1);
					else
						bMatch = false;
				}
			}
			else
				bMatch = false;

			if (!sp.atEnd())
			{
				// After the first cell, a ':' is consumed if present, and the second cell's R and
				// C parts are each optional.
				sp.clipChar((short) 58);

				if (sp.m_weights[sp.m_nNext] == 82)
				{
					sp.m_nNext++;
					if (sp.m_weights[sp.m_nNext] == 91)
					{
						sp.m_nNext++;
						if ( (row2 = advance(sp)) >= 0)
							m_range.setRow2(row2);
						else
							bMatch = false;

						if (sp.m_weights[sp.m_nNext] == 93)
							sp.m_nNext++;
						else
							bMatch = false;
					}
					else
					{
						if ( (row2 = advance(sp)) >= 0)
							m_range.setRow2(row2);
						else
							bMatch = false;
					}
				}
					
				if (sp.m_weights[sp.m_nNext] == 67)
				{
					sp.m_nNext++;
					if (sp.m_weights[sp.m_nNext] == 91)
					{
						sp.m_nNext++;
						if ( (col2 = advance(sp)) >= 0)
							m_range.setCol2(col2);
						else
							bMatch = false;

						if (sp.m_weights[sp.m_nNext] == 93)
							sp.m_nNext++;
						else
							bMatch = false;
					}
					else
					{
						if ( (col2 = advance(sp)) >= 0)
							m_range.setCol2(col2);
						else
							bMatch = false;
					}
				}

			}
		}
		// A failed match restores the starting position, but m_range keeps any parts set before
		// the failure.
		if (!bMatch)
		{
			sp.m_nNext = iNext;
			return false;
		}
		return true;
	}

	/**
	 * @return the parsed integer minus one, or -1 if no integer follows
	 */
	private static int advance(StringParser sp)
	{
		// Numbers in the text are one-based, so R1 yields 0. A missing number yields -1, as does
		// R0, and callers treat that as failure.
		if (sp.clipInt())
			return sp.m_nInt - 1;
		else
			return -1;
	}


}
