package com.mirafen.drawing;

/**
 * The reader that is loading a drawing, handed to the shapes it makes.
 */
public interface LoadContext
{
}
