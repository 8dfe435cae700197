package com.mirafen.util;

/**
 * The data of a formula token as it was read, before it is parsed.
 */
public class TokenData
{
}
