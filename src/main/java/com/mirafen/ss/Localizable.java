/*
 * Extends the paint package's Alignment with property keys for merged cells and indent, three
 * extra horizontal alignment values, and getter and setter pairs for merging, shrink to fit and
 * indent.
 */
package com.mirafen.ss;

/**
 * Alignment settings of a cell style, adding merged cells, shrink to fit and indent.
 */
public interface Localizable extends com.mirafen.paint.Alignment{
	/**
	 * Interface fields are implicitly public static final, so these keys and values are single
	 * instances shared by every implementer.
	 */
	com.mirafen.paint.Alignment.EProperty eMergeCells = new com.mirafen.paint.Alignment.EProperty();
	com.mirafen.paint.Alignment.EProperty eIndent = new com.mirafen.paint.Alignment.EProperty();
	com.mirafen.paint.Alignment.EHorizontal eHorizontalGeneral = new com.mirafen.paint.Alignment.EHorizontal((short)0);
	com.mirafen.paint.Alignment.EHorizontal eHorizontalFill = new com.mirafen.paint.Alignment.EHorizontal((short)4);
	com.mirafen.paint.Alignment.EHorizontal eHorizontalCenterAcrossCells = new com.mirafen.paint.Alignment.EHorizontal((short)6);
	
	public boolean isMergeCells();
	public boolean isShrinkToFit();
	public void setMergeCells(boolean b);
	public void setShrinkToFit(boolean b);
	public int getIndent();
	public void setIndent(int indent);
}
