/*
 * Extends paint alignment with cell settings: property keys for merging and indent, three more
 * horizontal alignment constants, and get and set pairs for merge and indent.
 */
package com.mirafen.spreadsheet;

import com.mirafen.paint.PaintAlignment;

public interface CellFormatSpec extends PaintAlignment
{
	static final EProperty eMergeCells  = new EProperty();
	static final EProperty eIndent  = new EProperty();
	
	static final EHorizontal eHorizontalGeneral = new EHorizontal((short) 0);
	static final EHorizontal eHorizontalFill = new EHorizontal((short) 4);
	static final EHorizontal eHorizontalCenterAcrossCells = new EHorizontal((short) 6);

	boolean isMergeCells();
	void setMergeCells(boolean mergeCells);
	int getIndent();
	void setIndent(int indent);
}
