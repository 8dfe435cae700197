package com.mirafen.ss;

import com.mirafen.paint.Alignment;
import com.mirafen.paint.CellAlignment.EOrientation;

/**
 * The alignment settings of a cell format (CellFormatStyle.align() gives them; ss.CellAlignment
 * implements it): beside the shape alignments, the horizontal alignments that only cells have
 * (general, fill, center across cells: codes 0, 4 and 6), the merge and indent properties, and
 * the orientation of text that is not rotated.
 */
public interface CellFormatting extends Alignment {

	EHorizontal eHorizontalGeneral = new EHorizontal((short) 0),
			eHorizontalFill = new EHorizontal((short) 4),
			eHorizontalCenterAcrossCells = new EHorizontal((short) 6);

	EProperty eMergeCells = new EProperty(),
			eIndent = new EProperty(),
			eShrinkToFit = new EProperty();

	EOrientation eOrientationNone = com.mirafen.paint.CellAlignment.eOrientationNone;
}
