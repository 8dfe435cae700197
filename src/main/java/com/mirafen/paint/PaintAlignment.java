package com.mirafen.paint;

/**
 * The name that the workbook formats give Alignment: the alignment of the text of a cell or a
 * shape.
 */
public interface PaintAlignment extends Alignment {
}
