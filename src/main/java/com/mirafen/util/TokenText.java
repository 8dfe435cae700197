package com.mirafen.util;

/**
 * The text of a formula token that a FormulaTokenParser looks up.
 */
public class TokenText
{
}
