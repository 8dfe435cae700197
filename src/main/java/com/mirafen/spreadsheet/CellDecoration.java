package com.mirafen.spreadsheet;

import com.mirafen.ss.HitTestableShape;

/**
 * What an anchor draws in its cell (a combo box's drop button, for one), under the name that
 * the com.mirafen.spreadsheet files use: com.mirafen.ss.HitTestableShape (getWidth, getHeight,
 * hit).
 */
public interface CellDecoration extends HitTestableShape {
}
