package com.mirafen.ss;

/**
 * Alignment settings of a cell style, adding merged cells, shrink to fit and indent.
 */
public interface Localizable extends com.mirafen.paint.AlignmentFormat{
	/**
	 * Interface fields are created once, so all implementors share these same instances.
	 */
	com.mirafen.paint.AlignmentFormat.EProperty eMergeCells = new com.mirafen.paint.AlignmentFormat.EProperty();
	com.mirafen.paint.AlignmentFormat.EProperty eIndent = new com.mirafen.paint.AlignmentFormat.EProperty();
	/**
	 * Horizontal codes used here are 0 for general, 4 for fill and 6 for center across cells.
	 */
	com.mirafen.paint.AlignmentFormat.EHorizontal eHorizontalGeneral = new com.mirafen.paint.AlignmentFormat.EHorizontal((short)0);
	com.mirafen.paint.AlignmentFormat.EHorizontal eHorizontalFill = new com.mirafen.paint.AlignmentFormat.EHorizontal((short)4);
	com.mirafen.paint.AlignmentFormat.EHorizontal eHorizontalCenterAcrossCells = new com.mirafen.paint.AlignmentFormat.EHorizontal((short)6);
	
	public boolean isMergeCells();
	public boolean isShrinkToFit();
	public void setMergeCells(boolean b);
	public void setShrinkToFit(boolean b);
	public int getIndent();
	public void setIndent(int indent);
}
