package app.peer;

import app.sheet.ui.FontCache;
import app.sheet.ui.FontHolder;
import com.mirafen.paint.Font;
import com.mirafen.paint.TextLayout;
import com.mirafen.util.CellGroup;

import java.awt.FontMetrics;
import java.awt.Toolkit;

/**
 * Measures text for a view shown in a window: in the Java fonts of the adapter's group, at the
 * screen's resolution. Font heights are in twips.
 */
public class CellTextLayout implements TextLayout
{
	private final BaseControlAdapter adapter;
	private FontMetrics metrics;

	public CellTextLayout( BaseControlAdapter adapter )
	{
		this.adapter = adapter;
	}

	/** Selects the font at the scale in percent; a font of no height measures nothing. */
	public void setFont( Font font, CellGroup group, int scale )
	{
		int resolution = java.awt.GraphicsEnvironment.isHeadless() ? 96 : Toolkit.getDefaultToolkit().getScreenResolution();
		int height = Math.max( 1, Math.round( resolution * font.m_nHeight * scale / (1440f * 100) ) );
		FontHolder holder = FontCache.forGroup( group != null ? group : adapter.getGroup() )
			.getCachedFont( font.m_name, height, font.m_bBold, font.m_bItalic );
		metrics = holder.metrics;
	}

	public int width( char c )
	{
		return metrics != null ? metrics.charWidth( c ) : 0;
	}

	public void releaseFont()
	{
		metrics = null;
	}
}
