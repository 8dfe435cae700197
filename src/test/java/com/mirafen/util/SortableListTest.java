/*
 * Checks SortableList in two modes. Sorted, items go in order and duplicates can be refused;
 * unsorted, findItem searches by value. A subclass that turns case sensitivity off finds names
 * stored with addEntry regardless of case.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SortableListTest
{
    private static DS number(double value)
    {
        DS v = new DS();
        v.setValue(value);
        return v;
    }

    @Test
    void sortedListKeepsValuesInOrderAndDropsDuplicatesWhenAsked()
    {
        SortableList values = new SortableList(DS.class);
        values.setSorted(true, false, null);
        values.addItem(number(3));
        values.addItem(number(1));
        // Added as 3, 1, 2, the items come back as 1, 2, 3.
        values.addItem(number(2));

        assertEquals(1.0, ((DS) values.getObject(0)).getNumber());
        assertEquals(3.0, ((DS) values.getObject(2)).getNumber());
        assertEquals(1, values.findItem(number(2)));
        // A value not in the list gives -1.
        assertEquals(-1, values.findItem(number(5)));

        values.setAllowDuplicates(false);
        // With duplicates refused, adding 2 again returns the index of the existing 2, and the
        // size stays 3.
        assertEquals(1, values.addItem(number(2)));
        assertEquals(3, values.getSize());
    }

    @Test
    void unsortedListFindsByValueAndTableFindsNamesByItsCaseRule()
    {
        SortableList values = new SortableList(DS.class);
        values.addItem(number(9));
        values.addItem(number(4));
        assertEquals(1, values.findItem(number(4)));

        SortableList table = new SortableList() {
            public boolean isCaseSensitive()
            {
                return false;
            }
        };
        table.addEntry("relativeurl", 2);
        table.addEntry("absoluteurl", 1);
        // The key was stored in lower case and is looked up in mixed case; it is found because
        // isCaseSensitive returns false.
        assertEquals(2, table.get("RelativeURL"));
        assertEquals(table.invalidValue(), table.get("mailto"));
    }
}
