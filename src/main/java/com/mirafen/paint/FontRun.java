package com.mirafen.paint;

import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

/**
 * Manages an individual font within a rich text string.
 *
 */
public class FontRun extends ArrayUtil 
{
	/**
	 * The Font attributes, i.e., bold, underline, etc., for this FontRun.
	 */
	public Font m_font;

	/**
	 * The position of this FontRun.
	 */
	public int		     m_iPos;
	
	public FontRun() 
	{
	}
	protected FontRun (FontRun fontRun, ComputeContext context)
	{
		super(fontRun,context);
	}
	
	@Override
	public Copyable newInstance(ComputeContext context) {
        return new FontRun(this,context);
    }
	@Override
	public void copy (CopySource src, ComputeContext context)
	{
		FontRun src2D = (FontRun)src;
		// With a context, the font is mapped to its copy. Without one, both runs share the same
		// Font.
		m_font = context != null ? (Font) CopyHelper.getDstCopy(src2D.m_font, context) : src2D.m_font;
		m_iPos = src2D.m_iPos;
	}	
	/**
	 * This overloads rather than overrides Object.equals, so hash collections still compare by
	 * identity.
	 */
	public boolean equals(FontRun aFontRun)
	{
		if (this == aFontRun) 
			return true;
		return ((m_font == aFontRun.m_font || (m_font != null && m_font.equals(aFontRun.m_font))) && m_iPos == aFontRun.m_iPos);
	}
    @Override
    public String toString()
    {
        return super.toString();
    }	
}
