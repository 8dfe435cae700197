package com.mirafen.util;

/**
 * The parser of A1-style cell and range references ("B3", "A1:C7"), under the name that the
 * xlsx comment reader uses.
 */
public class A1RefParser extends RefParser
{
}
