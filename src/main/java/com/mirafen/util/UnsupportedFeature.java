package com.mirafen.util;

/**
 * Thrown by an operation that this build does not carry out, such as turning areas into formulas
 * without a calculation engine.
 */
public class UnsupportedFeature extends RuntimeException
{
    public UnsupportedFeature()
    {
        super();
    }
}
