package com.mirafen.spreadsheet;

public abstract interface PlaceableObject extends com.mirafen.util.PropertyHolder {

	/**
	 * \brief Specifies how the shape should be placed relative to Cell
	 * boundaries.
	 * 
	 * \param eplacement
	 *            shape placement
	 */
	public void setPlacementStyle(PlacedShape.EPlacement eplacement);

	/**
	 * \return the placement properties
	 */
	public PlacedShape.EPlacement getPlacementStyle();

	/**
	 * \brief Property for the placement style.
	 */
    PlaceableObject.EProperty ePlacement = new PlaceableObject.EProperty();

	/**
	 * \brief Specifies whether this object should be printed.
	 */
    PlaceableObject.EProperty ePrintObject = new PlaceableObject.EProperty();

	/**
	 * \brief Returns the print state.
	 */
	public abstract boolean isPrintObject();

	/**
	 * \brief Sets the print state.
	 */
	public abstract void setPrintObject(boolean flag);

	/**
	 * The counter is static, so all EProperty instances share one sequence. Positions start at 0
	 * and follow the order of calls to getNextPosition().
	 */
	final class EProperty extends com.mirafen.util.PropertyHolder.EProperty
    {
        private static int counter = 0;
        public int getNextPosition()
        {
            return counter++;
        }
    }
}
