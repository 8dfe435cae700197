package com.mirafen.util;

/**
 * The TypeSafeEnum under the name that the pivot layout options use.
 */
public abstract class TypedEnum extends TypeSafeEnum
{
}
