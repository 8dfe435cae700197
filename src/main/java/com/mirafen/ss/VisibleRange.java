package com.mirafen.ss;

/**
 * The part of one axis that a pane shows, as AxisList.getVisibleRange fills it: the first and last
 * row or column index shown and the pixel positions where they start and end.
 */
class VisibleRange {

  int firstIndex;

  int lastIndex;

  int startPos;

  int endPos;
}
