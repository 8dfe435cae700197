package com.mirafen.drawing;

// SKELETON-H9
public class DrawingContainer
{
}
