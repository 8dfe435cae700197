package com.mirafen.ss;

import drawingml.ColorReader;

import org.w3c.dom.Element;

/** Reads the colour of a solid fill of a drawing part, with the theme of its workbook. */
public class SolidFillReader
{
    public SolidFillReader(final DrawingPartWriter context)
    {
        this.context = context;
    }

    /** The RGB value of the fill's colour. */
    public int readSolidFill(final Element fill)
    {
        return new ColorReader(context.getXlsxDirector()).readColor(fill);
    }

    private final DrawingPartWriter context;
}
