/*
 * Holds a single string; copy fills a fresh holder from newInstance with the source's text, so
 * both holders refer to the same String.
 */
package com.mirafen.ss;

import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

class TextHolder extends ArrayUtil {
	String text;

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new TextHolder();
	}
		
	@Override
	public void copy(CopySource src, ComputeContext current) {
		TextHolder h = (TextHolder)src;
		
		setText(h.text);
	}
	
	void setText(String text) {
		this.text = text;
	}
	
	
}
