package com.mirafen.util;

/**
 * The SeriesList under the name that the cell editor's auto-fill lookup uses.
 */
public class ValueList extends SeriesList
{
    public ValueList(WeightTableBase weightTable, CharacterInfo separator)
    {
        super(weightTable, separator);
    }
}
