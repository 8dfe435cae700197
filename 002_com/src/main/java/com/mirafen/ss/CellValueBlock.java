package com.mirafen.ss;

/**
 * Cell values for rows startRow through endRow, starting at column startCol.
 */
class CellValueBlock {
   CellValue values[];
   CellValue head, tail;
   short startRow, endRow;
   short startCol;  	       // the column the values start at.
}
