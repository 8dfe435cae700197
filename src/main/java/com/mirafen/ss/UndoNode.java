package com.mirafen.ss;

import com.mirafen.util.CellValue;

/**
 * One formula cell as SheetPainter.saveUndoCell recorded it before a recalculation: the cell being
 * edited by its change count, any other cell by a copy of its value. The nodes form a list that
 * is reused from pass to pass.
 */
class UndoNode {

  UndoNode next;

  int changeCount;

  final CellValue value = new CellValue();
}
