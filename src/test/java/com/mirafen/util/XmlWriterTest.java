package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class XmlWriterTest
{
    @Test
    void writesNestedElementsAttributesAndText()
    {
        StringWriter out = new StringWriter();
        XmlWriter xml = new XmlWriter(out);
        xml.startElement("a:xfrm");
        xml.writeAttribute("flipH", true, false);
        xml.writeAttribute("flipV", false, false);
        xml.writeAttribute("rot", 0, 0);
        xml.startElement("a:off");
        xml.writeAttribute("x", 12L);
        xml.writeAttribute("y", 3.0);
        xml.finishElement();
        xml.writeElementValue("c:f", "A&lt;B");
        xml.finishElement();
        assertEquals("<a:xfrm flipH=\"1\" ><a:off x=\"12\" y=\"3\" />"
                + "<c:f>A&lt;B</c:f></a:xfrm>", out.toString());
    }

    @Test
    void attributesFitBetweenRawPieces()
    {
        StringWriter out = new StringWriter();
        XmlWriter xml = new XmlWriter(out);
        xml.write("<pivotCacheDefinition ");
        xml.writeAttribute("refreshOnLoad", true, false);
        xml.write("recordCount=\"2\" ");
        xml.write(">");
        xml.writeElement("c:axPos", "val", "b");
        assertEquals("<pivotCacheDefinition refreshOnLoad=\"1\" recordCount=\"2\" ><c:axPos val=\"b\" />", out.toString());
    }
}
