/*
 * Lets a caller read and set the row and column of each indexed cell.
 */
package com.mirafen.ss;

public interface CellPositioner
{
    int getCellCount();
    
    void setRow(int cellIndex, int row);
    void setCol(int cellIndex, int col);
    
    int getRow(int cellIndex);
    int getCol(int cellIndex);
}
