package com.mirafen.util;

/**
 * The record of a shape that a drawing client reads a drawing from.
 */
public interface ShapeData
{
}
