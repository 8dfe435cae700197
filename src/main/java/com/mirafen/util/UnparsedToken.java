package com.mirafen.util;

/**
 * The TokenData under the name that the parsed formula elements use.
 */
public class UnparsedToken extends TokenData
{
}
