package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CellArrayTest
{
    @Test
    void shrinkingKeepsTheRowsBeyondTheCountForReuse()
    {
        // FREQUENCY sizes its array 4 x n, then 2 x n, and still uses rows 2 and 3 as scratch rows
        CellArray array = new CellArray();
        array.setSize(4, 3);
        array.getRow(3)[2].setValue(7.5);
        CellValue kept = array.getValue(1, 1);

        array.setSize(2, 3);
        assertEquals(2, array.getRowCount());
        assertEquals(3, array.getRow(3).length);
        assertEquals(7.5, array.getRow(3)[2].getNumber());
        assertSame(kept, array.getValue(1, 1));

        array.setSize(4, 3);
        assertEquals(7.5, array.getValue(3, 2).getNumber());
    }
}
