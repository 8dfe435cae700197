package com.mirafen.ss;

import com.mirafen.spreadsheet.WriterContext;

/** The xlsx writer of a model's book, under the name that the model uses. */
public class XlsxWriter extends com.mirafen.spreadsheet.XlsxWriter
{
    public XlsxWriter(opc.OpcPackage book, SpreadsheetModel model)
    {
        super(book, new WriterContext(model.bookImpl()));
    }
}
