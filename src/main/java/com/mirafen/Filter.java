/*
 * Declares what a column filter offers: indexed access to its distinct values and to its distinct
 * fill and font colours, a choice of which values to show, comparison and top-N criteria, colour
 * filters, sorting and showAll. The methods that set or clear criteria, and sort, declare
 * CellException; the getters do not.
 */
package com.mirafen;

public interface Filter
{
	  /**
	   * Operator constant that is a Filter field.
	   */

	  
	  public enum Operator {
		  /**
		   * None marks an unused comparison slot, as when FilterPopupMenu sets only the first of
		   * the two conditions.
		   */
		  None,
		  LessThan,
		  Equal,
		  LessThanOrEqual,
		  GreaterThan,
		  NotEqual,
		  GreaterThanOrEqual,
		  ;
		  
	  }
	  
	  public void showAll() throws CellException;
	  
	  public String getName();
	  
	  // unique values
	  public int getNumUniqueValues();
	  /**
	   * Takes an index from 0 to getNumUniqueValues minus one; the same indices are what
	   * setShowItems receives and getShowItems returns.
	   */
	  public String getUniqueValue( int itemId);
	  
	  public int getNumUniqueFillColor();
	  public int getUniqueFillColor( int itemId);

	  public int getNumUniqueFontColor();
	  public int getUniqueFontColor( int itemId);

	  public void setShowItems( int[] itemId) throws CellException;
	  public int[] getShowItems();
	  
	  public void setFilter(Operator operator1,
                          double value1,
                          Operator operator2,
                          double value2,
                          boolean and) throws CellException;
	  
	  public void setFilter(Operator operator1,
                          String value1,
                          Operator operator2,
                          String value2,
                          boolean and) throws CellException;
	  
	  public void setFilter( String value1, boolean isTop)throws CellException;

	  public void setTopTen( boolean isTop, int numItems, boolean isPercent) throws CellException;
	  public void setFilterFillColor(int itemId) throws CellException;
	  public void setFilterFontColor(int itemId) throws CellException;
	  public int getFilterColor();
	  public boolean isFilterNumber();	  
	  public boolean isFilterHasBlank();	  
	  public double getFilterAverageValue();
      public int getFilterType();
      public String getCondition1();
      public String getCondition2();
      public void sort(boolean isDescending) throws CellException;
	  
}
