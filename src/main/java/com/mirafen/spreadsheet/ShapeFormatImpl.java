package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeFormat;
import com.mirafen.drawing.ShapeFormatBase;
import com.mirafen.drawing.ShapeFormatOwner;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Font;
import com.mirafen.ss.ClientTextbox;
import com.mirafen.ss.ShapeProtection;
import com.mirafen.ss.Sheet;
import com.mirafen.paint.FontRunList;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class ShapeFormatImpl extends ShapeFormatBase implements ShapeFormat
{
	public Sheet sheet;
	
	ShapeAnchorProperty cleanup = new ShapeAnchorProperty(this);
	ShapeProtection copy = new ShapeProtection(this, true);
	
	public ShapeFormatImpl(Sheet w, ShapeFormatOwner t){super(t); this.sheet = w;}

	public ChartAttributes m_font = new ChartAttributes(this);
	AlignmentSettings getFont = new AlignmentSettings(this);
	// The character range of the last put(), which get() writes the font back to.
	int startCharacter = -1, endCharacter = -1;

	/**
	 * Formats of this type cannot be created or copied through the generic copy path.
	 */
	protected CopyableNode createInstance(UndoContext undoContext)
	{
		throw new UnsupportedOperationException();
	}

	protected void copyValue(ArrayValue av, UndoContext uc)
	{
		throw new UnsupportedOperationException();
	}
	
	public CellFormatSpec align()
	{
		return getFont;
	}

	public UnderlineStyles font()
	{
		return m_font;
	}

	public PlaceableObject properties()
	{
		return cleanup;
	}

	public ShapeProtection protection()
	{
		return copy;
	}

	/**
	 * This reads the shape's format into this object. Text formatting comes first, then anchor,
	 * protection and the base format.
	 */
	public void get(ShapeImpl shape)
	{
		if ( shape.hasClientTextbox() )
		{
			ClientTextbox ct = shape.m_ct;
			
			// Each run's font is copied, changed and registered with the book anew, so shared font
			// objects are not edited in place. A valid range from put() first gets runs of its own,
			// and only those are changed.
			if ( m_font.isUsed() && m_font.isDefined() )
			{
				FontRunList runs = ct.text.getRuns();
				boolean inRange = startCharacter > -1 && endCharacter >= startCharacter && runs.getNumFonts() > 0;
				if ( inRange && endCharacter + 1 < ct.text.getCharBuffer().m_nLength )
					runs.addFont(runs.getFont(runs.findFontForPos(endCharacter + 1)), endCharacter + 1);
				if ( inRange )
					runs.addFont(runs.getFont(runs.findFontForPos(startCharacter)), startCharacter);
				for ( int i=0, lim=runs.getNumFonts(); i<lim; i++ )
				{
					if ( inRange && (runs.getFontPos(i) < startCharacter || runs.getFontPos(i) > endCharacter) )
						continue;
					Font f = new Font(getGroup());
					f.copy(runs.getFont(i));
					m_font.get(f);
					runs.setFont(i, sheet.m_book.newFont(f));
				}
				runs.cleanup();
			}
				
			getFont.get(ct.text.getStyle());
			
			ct.getReadingOrder(shape);
		}
		cleanup.get(shape);
		copy.get(shape);
		
		super.get(shape);
	}

	public void put(ShapeImpl shape) throws CellException
	{
		// -1, -1 applies the font to the whole text.
		put(shape, -1, -1);
	}
	
	public void add(ShapeImpl shape) throws CellException
	{
		if ( shape.hasClientTextbox() )
		{
			ClientTextbox ct = shape.m_ct;
			
			// This merges formats across all runs.
			m_font.add(null, ct.text.getRuns()); // is there formatting we can apply to the whole shape?
			
			ct.setReadingOrder(shape);
			
			getFont.add(ct.text.getStyle());
		}
		cleanup.add(shape);
		copy.add(shape);
		
		super.add(shape);
	}
	
	public void put(ShapeImpl shape, int start, int end) throws CellException
	{
		startCharacter = start;
		endCharacter = end;
		if ( shape.hasClientTextbox() )
		{
			ClientTextbox ct = shape.m_ct;

			applyFontRange(ct.text.getRuns(), start, end);
			
			ct.setReadingOrder(shape);
			
			getFont.set(ct.text.getStyle());
		}
		cleanup.put(shape);
		copy.put(shape);
		
		super.put(shape);
	}
	
	/**
	 * Sets the font format, on a character range if a valid one is given.
	 */
	private void applyFontRange(FontRunList runs, int startCharacter, int endCharacter)
	{
		// For example, (0, 5) formats characters 0..5, while (-1, -1) or (5, 2) formats the whole
		// text.
		if ( startCharacter > -1 && endCharacter >= startCharacter )
			m_font.set(null, runs, startCharacter, endCharacter);
		else 
			m_font.set(null, runs);
	}
}
