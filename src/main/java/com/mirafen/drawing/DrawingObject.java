package com.mirafen.drawing;

/**
 * An object that a drawing can hold.
 */
public interface DrawingObject
{
}
