package com.mirafen.drawing;

import com.mirafen.paint.IntRect;

import java.nio.ByteBuffer;

/**
 * Factory for shape adapters and image adapters.
 */
public interface ShapeFactory
{
	/**
	 * Returns the geometry adapter for a shape drawn within the given pixel bounds.
	 */
	public ShapeGeometry getShapeAdapter(ShapeImpl shape, IntRect boundsPixels);
	public ImageDrawable createImageAdapter(ByteBuffer imageSource, int imageFormatType);
}
