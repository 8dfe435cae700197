package com.mirafen.util;

/**
 * A name with the parse weights of its characters (a StringToken), under the name that the
 * formula parser matches built-in function names by.
 */
public class FunctionNameToken extends StringToken
{
    public FunctionNameToken(WeightTableBase wt, String text)
    {
        super(wt, text);
    }
}
