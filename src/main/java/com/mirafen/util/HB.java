package com.mirafen.util;

import java.io.Writer;

/**
 * The XML writer under the name that the chart and text body writers of this part use.
 */
public class HB extends XmlWriter
{
    public HB(Writer out)
    {
        super(out);
    }
}
