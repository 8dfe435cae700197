package com.mirafen.ss;

/**
 * The constants that ss.Helpers shares with the classes that implement it; the program reads
 * none of them yet, so it holds none.
 */
public interface HelperConstants
{
}
