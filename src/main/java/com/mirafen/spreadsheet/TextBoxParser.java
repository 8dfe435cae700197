package com.mirafen.spreadsheet;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.DrawingPartWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xml.XmlUtil;

/**
 * Reads the text of a text box (an xdr:sp with txBox="1") into its shape: the a:t runs of each
 * a:p paragraph of xdr:txBody, the paragraphs parted by line breaks.
 */
public class TextBoxParser
{
    /** The text needs nothing of the handler whose drawing part is being read. */
    public TextBoxParser(DrawingPartWriter context)
    {
    }

    public void ParseTextBox(ShapeImpl shape, Element sp)
    {
        Element body = XmlUtil.getChildNodeByTagName(sp, "xdr:txBody");
        if (body == null)
            return;
        StringBuilder text = new StringBuilder();
        NodeList paragraphs = XmlUtil.getChildNodesByTagName(body, "a:p");
        for (int i = 0; i < paragraphs.getLength(); i++)
        {
            if (i > 0)
                text.append('\n');
            NodeList runs = XmlUtil.getChildNodesByTagName((Element) paragraphs.item(i), "a:r");
            for (int j = 0; j < runs.getLength(); j++)
            {
                Element t = XmlUtil.getChildNodeByTagName((Element) runs.item(j), "a:t");
                if (t != null)
                    text.append(XmlUtil.getValue(t));
            }
        }
        shape.m_ct.setText(text.toString());
    }
}
