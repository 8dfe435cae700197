/*
 * Abstract base for the parsers that map formula tokens to parsed elements. Tokens are looked up
 * either by text alone or beneath a given parent element. Tokens are also parsed from a source
 * line, either on their own or under a parent, and the enclosing parent can be found from index
 * arguments. Shared copying adds nothing beyond what the superclass does.
 */
package com.mirafen.spreadsheet;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.SharedCopyNode;
import com.mirafen.util.SourceLine;
import com.mirafen.util.TokenText;
import com.mirafen.util.UndoContext;

public abstract class FormulaTokenParser extends SharedCopyNode
{
    public abstract ParsedFormulaElement findToken(TokenText token);

    public abstract ParsedFormulaElement parseToken(int k, int t, SourceLine line);

    public abstract ParsedFormulaElement findToken(ParsedFormulaElement parent, TokenText tokenName);

    public abstract ParsedFormulaElement parseToken(int k, int t, ParsedFormulaElement parent, SourceLine line);

    public abstract ParsedFormulaElement findParent(int k, int t, ParsedFormulaElement line);

    public void sharedCopy(ArrayValue dst, UndoContext ci)
    {
        super.sharedCopy(dst, ci);
    }

}
