package com.mirafen;

import org.apache.log4j.Logger;

/**
 * Gateway to manipulate package-visible members of {@link View}.
 *
 */
public final class ViewGateway {

	private static final Logger LOG = Logger.getLogger(ViewGateway.class);

	/**
	 * Returns the protection flags of the view's current sheet.
	 */
	public static int getWorksheetProtectionFlag(View view) {
		return view.m_bookModel.sheet().getProtectionFlags();
	}
}
