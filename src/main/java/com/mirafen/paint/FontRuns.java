package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * The name that the workbook files give FontRunList: the font runs of a rich text string.
 */
public class FontRuns extends FontRunList {

	public FontRuns() {
	}

	public FontRuns(FontRun[] fontRuns) {
		super(fontRuns);
	}

	protected FontRuns(FontRuns source, ComputeContext context) {
		super(source, context);
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new FontRuns(this, context);
	}
}
