package com.mirafen.util;

/**
 * A line of formula source that a FormulaTokenParser parses tokens from.
 */
public class SourceLine
{
}
