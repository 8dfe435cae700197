package com.mirafen.spreadsheet;

import com.mirafen.ss.CellPointConst;

/**
 * The name that this package gives com.mirafen.ss.CellPointConst, the read-only side of a cell
 * address. CellAddress adds the setters.
 */
public abstract class CellRef extends CellPointConst
{
}
