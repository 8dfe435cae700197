package com.mirafen.ss;

/**
 * A class implementing this interface provides a list of areas.
 */
public interface AreaProvider {
	/**
	 * Returns the number of areas.
	 * @return the number of areas.
	 */
	public int getAreaCount();

	/**
	 * Fills the given Area object with the specified area.
	 * @param iArea
	 * @param area
	 */
	public void getArea(int iArea, TArea area);

	/**
	 * Returns data area constants.
	 */
	public TAreaConst getAreaConst(int iArea);
}
