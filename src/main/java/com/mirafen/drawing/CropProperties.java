/*
 * Declares the four crop edges (bottom, left, right, top) as double properties, each with a
 * getter, a setter that may throw MissingImageMapException, and a static EProperty key. Every
 * EProperty created here takes its position from one counter shared by the whole class.
 */
package com.mirafen.drawing;

import com.mirafen.util.MissingImageMapException;

/**
 * Internal interface for fields used during cropping. 
 */
public interface CropProperties extends com.mirafen.util.PropertyHolder
{
public static final class EProperty extends com.mirafen.util.PropertySet.EProperty
{
	/**
	 * Shared by every EProperty of this class. Each getNextPosition call returns the current value
	 * and then increments it, so successive calls yield 0, 1, 2 and so on.
	 */
	private static int positionCounter=0;
	@Override
	public int getNextPosition()
	{
		return positionCounter++;
	}
}

/**
 * The keys are created in declaration order when the interface is initialised.
 */
public static final EProperty eCropBottom = new EProperty();
public static final EProperty eCropLeft = new EProperty();
public static final EProperty eCropRight=new EProperty();
public static final EProperty eCropTop=new EProperty();

	public double getCropBottom();

	
	public void setCropBottom(double cropBottom) throws MissingImageMapException;

	public double getCropLeft();

	public void setCropLeft(double cropLeft) throws MissingImageMapException;

	public double getCropRight();

	public void setCropRight(double cropRight) throws MissingImageMapException;

	public double getCropTop();

	public void setCropTop(double cropTop) throws MissingImageMapException;

}
