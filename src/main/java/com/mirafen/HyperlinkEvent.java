package com.mirafen;

import java.util.EventObject;

/**
 * Tells a HyperlinkHandler that the user clicked a hyperlink of a view.
 */
public class HyperlinkEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String link;
	private int type;

	HyperlinkEvent(View view, String link, int type) {
		super(view);
		this.link = link;
		this.type = type;
	}

	/** The target of the hyperlink. */
	public String getLink() {
		return link;
	}

	/** The kind of the hyperlink's target. */
	public int getType() {
		return type;
	}
}
