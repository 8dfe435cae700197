package com.mirafen.drawing;

/**
 * Interface for objects that can invalidate layout.
 */
public interface LayoutInvalidator
{
	/**
	 * Implementations mark their layout as out of date.
	 */
	public void invalidateObjLayout();
}
