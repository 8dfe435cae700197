package com.mirafen.ss;

/**
 * Cell values for rows startRow through endRow, starting at column startCol.
 */
class CellValueBlock {
   CellValue values[];
   CellValue head, tail;
   int headCol, tailCol;      // the columns of head and tail (-1 when none is filled)
   int startRow, endRow;
   short startCol;  	       // the column the values start at.
}
