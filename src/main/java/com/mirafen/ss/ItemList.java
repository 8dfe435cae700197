package com.mirafen.ss;

import com.mirafen.CellException;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a combo box given as text rather than from cells: a list of strings that reads
 * and writes as one string with a separator between the items ("a;b;c").
 */
public class ItemList
{
    private final char separator;

    private final List<String> items = new ArrayList<String>();

    public ItemList(char separator)
    {
        this.separator = separator;
    }

    public ItemList(ItemList src)
    {
        this.separator = src.separator;
        this.items.addAll(src.items);
    }

    public int getCount()
    {
        return items.size();
    }

    /** Item index, counted from 0. */
    public String getItem(int index) throws CellException
    {
        check(index, items.size() - 1);
        return items.get(index);
    }

    public void addItem(String item) throws CellException
    {
        if (item.indexOf(separator) >= 0)
            throw new CellException("An item may not hold the separator");
        items.add(item);
    }

    public void deleteItem(int index) throws CellException
    {
        check(index, items.size() - 1);
        items.remove(index);
    }

    /** Replaces the items with those of the separated string; empty pieces are no items. */
    public void setItems(String list)
    {
        items.clear();
        if (list == null)
            return;
        int start = 0;
        for (int i = 0; i <= list.length(); i++) {
            if (i == list.length() || list.charAt(i) == separator) {
                if (i > start)
                    items.add(list.substring(start, i));
                start = i + 1;
            }
        }
    }

    /** The items as one string, each followed by the separator. */
    public String getItems()
    {
        StringBuilder sb = new StringBuilder();
        for (String item : items)
            sb.append(item).append(separator);
        return sb.toString();
    }

    private static void check(int index, int last) throws CellException
    {
        if (index < 0 || index > last)
            throw new CellException("Item index out of range");
    }
}
