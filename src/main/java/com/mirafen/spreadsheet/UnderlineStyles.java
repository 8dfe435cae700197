package com.mirafen.spreadsheet;

import com.mirafen.paint.UnderlineTypes;

/**
 * Additional underline styles for accounting formats.
 */
public interface UnderlineStyles
		extends UnderlineTypes {

	/**
	 * Accounting styles use codes 33 and 34 alongside the codes in UnderlineTypes.
	 */
	public static final EUnderline	eUnderlineSingleAccounting = new EUnderline((short)33), // "single accounting"
									eUnderlineDoubleAccounting = new EUnderline((short)34); // "double accounting"
}
