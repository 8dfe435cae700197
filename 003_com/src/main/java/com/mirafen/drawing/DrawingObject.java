package com.mirafen.drawing;

// SKELETON-H9
public interface DrawingObject
{
}
