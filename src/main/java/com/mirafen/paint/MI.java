package com.mirafen.paint;

/**
 * The name that some files give FontRunList.
 */
public class MI extends FontRunList {

	public MI() {
	}

	public MI(FontRun[] fontRuns) {
		super(fontRuns);
	}
}
