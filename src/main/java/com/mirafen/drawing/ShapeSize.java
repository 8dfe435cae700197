/*
 * Declares the size, scale, rotation and aspect-ratio properties a shape exposes, with one
 * EProperty key for each and a getter and setter for each value. Setters that check input may
 * throw InvalidValueException, and the EProperty keys share one counter that hands out positions.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;

public interface ShapeSize extends com.mirafen.util.PropertyHolder
{
	
	public final static EProperty eHeight = new EProperty ();
	public final static EProperty eWidth = new EProperty ();
	public final static EProperty eScaleHeight = new EProperty ();
	public final static EProperty eScaleWidth = new EProperty ();
	public final static EProperty eOriginalHeight = new EProperty ();
	public final static EProperty eOriginalWidth = new EProperty ();
	public final static EProperty eLockAspectRatio = new EProperty ();
	public final static EProperty eScaleRelativeToOriginalSize = new EProperty ();
	public final static EProperty eRotation = new EProperty ();

	public double getHeight();
	public double getOriginalHeight();
	public double getOriginalWidth();
	public int getRotation ();
	public int getScaleHeight ();
	public int getScaleWidth ();
	public double getWidth();
	public boolean isLockAspectRatio();
	public boolean isScaleRelativeToOriginalSize();

	public void setHeight(double newHeight) throws com.mirafen.util.InvalidValueException, CellException;
	public void setLockAspectRatio(boolean _lockAspectRatio);

	public void setScaleRelativeToOriginalSize(boolean relative);

	public void setRotation (int degreesClockwise) throws com.mirafen.util.InvalidValueException, CellException;
	public void setScaleHeight(int percent) throws com.mirafen.util.InvalidValueException, CellException;
	public void setScaleWidth(int percent) throws com.mirafen.util.InvalidValueException, CellException;
	public void setWidth(double newWidth) throws com.mirafen.util.InvalidValueException, CellException;

	public final static class EProperty extends com.mirafen.util.PropertySet.EProperty
	{
		
		/**
		 * Shared by every EProperty, so positions follow the order in which getNextPosition is
		 * called across all keys.
		 */
		private static int positionCounter = 0;
		/**
		 * Returns the current count and then increments it, giving 0, 1, 2 and so on.
		 */
		public int getNextPosition () { return positionCounter ++; }
		
	}
	
}
