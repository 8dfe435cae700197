package com.mirafen.util;

/**
 * Base of the stand-in objects that hold a place, such as a shape's position in the z-order,
 * without any state of their own.
 */
public abstract class StubBase
{
}
