package com.mirafen.ss;

import com.mirafen.paint.CellTextFormat;
import app.chart.ChartLabel;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import xml.XmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a DrawingML text body of a chart part (c:rich or c:txPr) into a chart label: the body's
 * rotation and anchor, the paragraph's alignment and default run font, and the text of its runs.
 * It reads what TextBodyWriter writes.
 */
public class RichTextReader
{
    // DrawingML rotation units per degree
    static final double ANGLE_SCALE = 60000;

    private final Book book;
    private final ChartXmlReader reader;

    public RichTextReader(Book book, ChartXmlReader reader)
    {
        this.book = book;
        this.reader = reader;
    }

    /**
     * Runs of several paragraphs are joined with a line break.
     */
    public void ParseRichText(ChartLabel label, Element parent)
    {
        CellTextFormat style = label.getTextStyle();
        Element bodyPr = XmlUtil.getChildNodeByTagName(parent, "a:bodyPr");
        if (bodyPr != null)
        {
            if (XmlUtil.hasAttribute(bodyPr, "rot"))
                // The writer flips the sign: rot="-2700000" is 45 degrees.
            {
                style.setOrientationValue((int) (-XmlUtil.getAttributeAsInt(bodyPr, "rot") / ANGLE_SCALE));
                style.setOrientationAuto(false);
            }
            int anchor = verticalAlignment(XmlUtil.getAttribute(bodyPr, "anchor"));
            if (anchor >= 0)
                style.setVerticalAlignment(anchor);
        }

        NodeList paragraphs = XmlUtil.getChildNodesByTagName(parent, "a:p");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < paragraphs.getLength(); i++)
        {
            Element paragraph = (Element) paragraphs.item(i);
            Element pPr = XmlUtil.getChildNodeByTagName(paragraph, "a:pPr");
            if (pPr != null)
            {
                int align = horizontalAlignment(XmlUtil.getAttribute(pPr, "algn"));
                if (align >= 0)
                    style.setHorizontalAlignment(align);
                if ("1".equals(XmlUtil.getAttribute(pPr, "rtl")))
                    style.setReadingOrder(2);
                Element defRPr = XmlUtil.getChildNodeByTagName(pPr, "a:defRPr");
                if (defRPr != null)
                    label.setFont(readFont(defRPr, label.getFont()));
            }
            NodeList runs = XmlUtil.getChildNodesByTagName(paragraph, "a:r");
            if (i > 0 && runs.getLength() > 0)
                text.append('\n');
            for (int j = 0; j < runs.getLength(); j++)
            {
                Element run = (Element) runs.item(j);
                Element t = XmlUtil.getChildNodeByTagName(run, "a:t");
                if (t != null)
                    text.append(XmlUtil.getValue(t));
            }
        }
        if (text.length() > 0)
            label.appendText(text.toString());
    }

    /**
     * A copy of the base font with the attributes that the run properties give.
     */
    private Font readFont(Element rPr, Font base)
    {
        Font font = new Font(base != null ? base : book.getDefaultFont());
        if (XmlUtil.hasAttribute(rPr, "b"))
            font.setBold(XmlUtil.getAttributeAsBoolean(rPr, "b"));
        if (XmlUtil.hasAttribute(rPr, "i"))
            font.setItalic(XmlUtil.getAttributeAsBoolean(rPr, "i"));
        if (XmlUtil.hasAttribute(rPr, "strike"))
            font.setStrikeout(!"noStrike".equals(XmlUtil.getAttribute(rPr, "strike")));
        if (XmlUtil.hasAttribute(rPr, "u"))
            font.setUnderline(!"none".equals(XmlUtil.getAttribute(rPr, "u")));
        // sz is in hundredths of a point, the height in twentieths: 1200 is a height of 240.
        if (XmlUtil.hasAttribute(rPr, "sz"))
            font.setSize(XmlUtil.getAttributeAsInt(rPr, "sz") / 5);
        Element latin = XmlUtil.getChildNodeByTagName(rPr, "a:latin");
        if (latin != null && XmlUtil.hasAttribute(latin, "typeface"))
            font.setName(XmlUtil.getAttribute(latin, "typeface"));
        Element solidFill = XmlUtil.getChildNodeByTagName(rPr, "a:solidFill");
        if (solidFill != null)
            font.setColor(new ColorRef(book.getPalette().getNearestPaletteIndex(reader.readSolidFill(solidFill), 0)));
        return font;
    }

    /** The reverse of TextBodyWriter's alignment names; -1 for none. */
    private static int horizontalAlignment(String algn)
    {
        if (algn == null)
            return -1;
        switch (algn)
        {
            case "l": return 1;
            case "ctr": return 2;
            case "r": return 3;
            case "just": return 5;
            case "dist": return 7;
            default: return -1;
        }
    }

    private static int verticalAlignment(String anchor)
    {
        if (anchor == null)
            return -1;
        switch (anchor)
        {
            case "t": return 0;
            case "ctr": return 1;
            case "b": return 2;
            case "just": return 3;
            case "dist": return 4;
            default: return -1;
        }
    }
}
