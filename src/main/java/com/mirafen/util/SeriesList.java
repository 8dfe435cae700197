package com.mirafen.util;

import java.util.ArrayList;

/**
 * One auto-fill series, such as the days of the week: its items as one text, split at the
 * locale's list separator. Items match cell text by the locale's weights, ignoring case.
 */
public class SeriesList extends ArrayUtil
{
    private final WeightTableBase weightTable;
    private final CharacterInfo separator;
    /** The items as given to setItems, separators included. */
    public char[] m_items = new char[0];
    private String[] items = new String[0];

    public SeriesList(WeightTableBase weightTable, CharacterInfo separator)
    {
        this.weightTable = weightTable;
        this.separator = separator;
    }

    /**
     * Takes the items from text, split at the separator; empty items are left out.
     */
    public void setItems(String text)
    {
        m_items = text.toCharArray();
        ArrayList list = new ArrayList();
        int start = 0;
        for (int i = 0; i <= m_items.length; i++) {
            if (i == m_items.length || m_items[i] == separator.m_ch) {
                String item = text.substring(start, i).trim();
                if (item.length() > 0)
                    list.add(item);
                start = i + 1;
            }
        }
        items = (String[]) list.toArray(new String[list.size()]);
    }

    public int getNrItems()
    {
        return items.length;
    }

    public String getItem(int index)
    {
        return items[index];
    }

    /**
     * Whether text is item index, ignoring case.
     */
    public boolean equalsItem(CharBuffer text, int index)
    {
        String item = items[index];
        return weightTable.compare(item.toCharArray(), item.length(), text.m_chars, text.m_nLength, true) == 0;
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new SeriesList(weightTable, separator);
    }

    public void copy(CopySource source, ComputeContext context)
    {
        setItems(new String(((SeriesList) source).m_items));
    }
}
