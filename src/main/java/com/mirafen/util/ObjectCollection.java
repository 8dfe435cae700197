package com.mirafen.util;

/**
 * The ObjectHolder under the name that the 003 sheet uses for its check objects.
 */
public class ObjectCollection extends ObjectHolder
{
}
