/*
 * Declares a copyable formula element that can write itself back as formula text and expose its
 * token, fixup element and bound value.
 */
package com.mirafen.spreadsheet;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UnparsedToken;

public interface ParsedFormulaElement
		extends CopyableNode {

	public abstract void unparse(CharBuffer ret);

	public abstract UnparsedToken getUnparsedToken();

	public abstract ParsedFormulaElement getFixup();

	public abstract CalcFieldValue getBoundValue();
}
