package com.mirafen.paint;

/**
 * The name that some files give FontRunList.
 */
public class RichTextRunList extends FontRunList {

	public RichTextRunList() {
	}

	public RichTextRunList(FontRun[] fontRuns) {
		super(fontRuns);
	}
}
