/*
 * Copyable formula token that unparses into a buffer and yields its token data and a fixup token.
 */
package com.mirafen.ss;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.TokenData;

public interface FormulaToken extends Copyable
{
	public abstract void unparse( CharBuffer buf );
	
	public abstract TokenData getUnparsedToken();
	
	public abstract FormulaToken getFixup();
}
