/*
 * Writes a rectangle's transform as XML with ShapeXmlCodec and reads it into a second rectangle on
 * the same sheet. It then checks that the width, rotation and flips come back. One codec, built
 * with null, serves both directions.
 */
package com.mirafen.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.GRObject;
import com.mirafen.ss.Book;
import com.mirafen.ss.Sheet;
import com.mirafen.util.XmlWriter;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import xml.XmlUtil;

class ShapeXmlCodecTest
{
    /** A shape's transform written and read back keeps its rotation and flips. */
    @Test
    void aTransformReadBackKeepsItsRotationAndFlips() throws Exception
    {
        Book book = new Book();
        book.initBook();
        Sheet sheet = book.getSheet(0);
        ShapeImpl shape = sheet.addGRObject(GRObject.eRectangle, 1, 1, 3, 4).getShapeImpl();
        RotatedBounds written = shape.getTransform();
        // Bounds run from x 10 to x 110, so the width read back must be 100.
        written.setBounds(10, 20, 110, 70);
        written.setRotationInDegrees(30);
        written.setFlipHorizontal(true);
        ShapeXmlCodec codec = new ShapeXmlCodec(null);
        StringWriter xml = new StringWriter();
        codec.writeTransform(shape, new XmlWriter(xml));

        ShapeImpl other = sheet.addGRObject(GRObject.eRectangle, 1, 1, 3, 4).getShapeImpl();
        // A declaration for the a: prefix is added to the xfrm tag before parsing; the parsed root
        // element is what readTransform reads.
        codec.readTransform(other, XmlUtil.parseXML(xml.toString().replace("<a:xfrm",
                "<a:xfrm xmlns:a=\"a\"").getBytes(StandardCharsets.UTF_8)).getDocumentElement());
        RotatedBounds read = other.getTransform();
        // The written XML serves as the failure message, to show what was produced.
        assertEquals(100, read.getBounds().width, xml.toString());
        // Rotation is compared within 1e-4 degrees, since it need not come back exactly.
        assertEquals(30, read.getRotationInDegrees(), 1e-4);
        assertTrue(read.isFlipHorizontal());
        assertFalse(read.isFlipVertical());
    }
}
