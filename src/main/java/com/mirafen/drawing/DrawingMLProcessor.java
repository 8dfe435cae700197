/*
 * On reading, ParseDrawings resolves the part and its relationships, and then visits the anchors
 * grouped by kind. Each anchor goes through parseAnchor, which first loads the shared anchor and
 * offsets fields, then hands the content to the picture, chart or shape branch, and each branch
 * ends in place. Because those two fields are reused, one instance reads one anchor at a time, and
 * place must follow the filling in parseAnchor. On writing, beginPart opens the root, one of the
 * two public writers adds an element per shape, and endPart closes the part and saves everything
 * that was collected.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.paint.IntRect;
import com.mirafen.spreadsheet.ChartShape;
import com.mirafen.spreadsheet.TextBoxParser;
import com.mirafen.ss.ChartSheetDrawingWriter;
import com.mirafen.ss.ChartXmlReader;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.DrawingPartWriter;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TextBoxShapeSerializer;
import com.mirafen.ss.WorkbookReader;

import opc.OpcPackage;
import opc.PackageRelationship;
import xml.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a sheet's DrawingML part (xl/drawings/drawingN.xml) into shapes of the sheet, and writes
 * the sheet's shapes back into one. The part names, relationships and pending chart buffers are
 * the DrawingPartWriter's: this class fills them, and the writer saves them.
 */
public class DrawingMLProcessor
{
    static final String IMAGE_RELATIONSHIP = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
    static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /** EMUs to layout pixels: 9525 EMUs a pixel. */
    static final double EMU_TO_PIXEL = 1.0 / 9525;

    private final WorkbookReader xlsxDirector;
    /**
     * Refilled for each anchor read and handed to each placed shape.
     */
    private final ClientAnchorImpl anchor = new ClientAnchorImpl();
    /**
     * Cell offsets in EMUs as read: left and top from xdr:from, right and bottom from xdr:to.
     */
    private final IntRect offsets = new IntRect();

    public DrawingMLProcessor(WorkbookReader xlsxDirector)
    {
        this.xlsxDirector = xlsxDirector;
    }

    // ---- reading ----

    /**
     * Reads the drawing part that the sheet's relationship names (partName, relative to
     * xl/worksheets/) and adds its pictures, charts and shapes to the sheet. A failure is printed
     * and ends the part.
     */
    public void ParseDrawings(OpcPackage opcPackage, DrawingPartWriter drawingWriter, Sheet sheet, String partName)
    {
        String drawingPath = WorkbookReader.CombinePath("xl/worksheets/", partName);
        try
        {
            // Parts are addressed from the package root, hence the leading slash. A part without
            // relationships gets an empty table, so every r:id lookup then yields null.
            Hashtable relations = DrawingPartWriter.ReadRelationPart(opcPackage, "/" + WorkbookReader.GetCorrespondingRelations(drawingPath));
            if (relations == null)
                relations = new Hashtable();
            Document document = XmlUtil.parseXML(opcPackage.GetPart("/" + drawingPath));
            Element root = document.getDocumentElement();
            // A oneCellAnchor has no xdr:to; its xdr:ext gives the size.
            String[] anchors = {"xdr:twoCellAnchor", "xdr:oneCellAnchor", "xdr:absoluteAnchor"};
            // Anchors are added grouped by tag, so a part that mixes kinds adds all two-cell
            // shapes before any one-cell or absolute ones.
            for (String tag : anchors)
            {
                NodeList nodes = XmlUtil.getChildNodesByTagName(root, tag);
                for (int i = 0; i < nodes.getLength(); i++)
                    parseAnchor(opcPackage, drawingWriter, sheet, (Element) nodes.item(i), relations);
            }
        }
        catch (Exception ex)
        {
            // A failure anywhere, such as a non-numeric cell index in readInt, ends the remaining
            // anchors. Shapes already added stay on the sheet.
            ex.printStackTrace();
        }
    }

    /**
     * The content of an anchor is tried in the order pic, graphicFrame, sp; the first one present
     * is the only one read.
     */
    private void parseAnchor(OpcPackage opcPackage, DrawingPartWriter drawingWriter, Sheet sheet, Element anchorNode,
            Hashtable relations) throws CellException
    {
        // Reset first, because an anchor without xdr:from or xdr:to would otherwise keep the cells
        // and offsets of the anchor read before it.
        anchor.clear();
        offsets.left = offsets.top = offsets.right = offsets.bottom = 0;
        Element from = XmlUtil.getChildNodeByTagName(anchorNode, "xdr:from");
        if (from != null)
        {
            anchor.setCol1(readInt(from, "xdr:col"));
            anchor.setRow1(readInt(from, "xdr:row"));
            offsets.left = readInt(from, "xdr:colOff");
            offsets.top = readInt(from, "xdr:rowOff");
        }
        Element to = XmlUtil.getChildNodeByTagName(anchorNode, "xdr:to");
        if (to != null)
        {
            anchor.setCol2(readInt(to, "xdr:col"));
            anchor.setRow2(readInt(to, "xdr:row"));
            offsets.right = readInt(to, "xdr:colOff");
            offsets.bottom = readInt(to, "xdr:rowOff");
        }
        // Both stay 0 unless the anchor has xdr:ext, and place then keeps the size that the cells
        // give.
        long cx = 0;
        long cy = 0;
        Element ext = XmlUtil.getChildNodeByTagName(anchorNode, "xdr:ext");
        if (ext != null)
        {
            cx = XmlUtil.getAttributeAsLong(ext, "cx");
            cy = XmlUtil.getAttributeAsLong(ext, "cy");
        }

        Element pic = XmlUtil.getChildNodeByTagName(anchorNode, "xdr:pic");
        if (pic != null)
        {
            parsePicture(opcPackage, sheet, pic, relations, cx, cy);
            return;
        }
        Element frame = XmlUtil.getChildNodeByTagName(anchorNode, "xdr:graphicFrame");
        if (frame != null)
        {
            Element chartNode = findChart(frame);
            if (chartNode != null)
            {
                // With no target, the chart shape is still added and placed, but it stays empty.
                String target = relationTarget(relations, XmlUtil.getAttributeNS(chartNode, "id", RELATIONSHIPS_NS));
                // The 0,0,1,1 bounds are only a start; place sets the real anchor right after.
                ChartShape chart = (ChartShape) sheet.addGRObject((short) 4, 0.0, 0.0, 1.0, 1.0).getShapeImpl();
                place(chart, sheet, cx, cy);
                if (target != null)
                    new ChartXmlReader().Parse(drawingWriter, chart, opcPackage, drawingWriter.getAbsolutePath(target));
            }
            return;
        }
        Element sp = XmlUtil.getChildNodeByTagName(anchorNode, "xdr:sp");
        if (sp != null)
        {
            // A text box is object type 5, any other shape a rectangle.
            GRObject object = sheet.addGRObject(isTextBox(sp) ? (short) 5 : (short) 1, 0.0, 0.0, 1.0, 1.0);
            ShapeImpl shape = object.getShapeImpl();
            place(shape, sheet, cx, cy);
            // Only an AutoShapeImpl keeps its source XML, which writeDrawings later writes back
            // unchanged.
            if (shape instanceof AutoShapeImpl)
                ((AutoShapeImpl) shape).setOpenXMLStringBuffer(toXml(sp));
            if (isTextBox(sp))
                new TextBoxParser(drawingWriter).ParseTextBox(shape, sp);
        }
    }

    private Element findChart(Element frame)
    {
        Element graphic = XmlUtil.getChildNodeByTagName(frame, "a:graphic");
        Element data = graphic == null ? null : XmlUtil.getChildNodeByTagName(graphic, "a:graphicData");
        return data == null ? null : XmlUtil.getChildNodeByTagName(data, "c:chart");
    }

    private void parsePicture(OpcPackage opcPackage, Sheet sheet, Element pic, Hashtable relations, long cx, long cy)
    {
        // A failure here is caught locally, so it skips only this picture and the other anchors
        // are still read.
        try
        {
            Element nvPicPr = XmlUtil.getChildNodeByTagName(pic, "xdr:nvPicPr");
            Element cNvPr = nvPicPr == null ? null : XmlUtil.getChildNodeByTagName(nvPicPr, "xdr:cNvPr");
            Element blipFill = XmlUtil.getChildNodeByTagName(pic, "xdr:blipFill");
            Element blip = blipFill == null ? null : XmlUtil.getChildNodeByTagName(blipFill, "a:blip");
            String target = blip == null ? null : relationTarget(relations, XmlUtil.getAttributeNS(blip, "embed", RELATIONSHIPS_NS));
            // Without a blip, an embed id or a known relationship, no picture shape is added at
            // all.
            if (target == null)
                return;
            // Image targets of a drawing are relative to xl/drawings/.
            String mediaPath = WorkbookReader.CombinePath("xl/drawings/", target);
            // readAll closes the part's stream even when reading fails.
            byte[] bytes = readAll(opcPackage.GetPart("/" + mediaPath));
            GRObject object = sheet.addGRObject((short) 7, 0.0, 0.0, 1.0, 1.0);
            object.setImage(bytes);
            PictureShape shape = (PictureShape) object.getShapeImpl();
            String name = cNvPr == null ? null : XmlUtil.getAttribute(cNvPr, "name");
            if (name != null)
                shape.setName(name);
            // The check is on the path's last letters and is case-sensitive, so image1.emf sets
            // the flag and image1.EMF does not.
            if (mediaPath.endsWith("emf"))
                shape.setEmf(true);
            place(shape, sheet, cx, cy);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Gives the shape the anchor read last. With an explicit size (xdr:ext) the shape keeps that
     * size and moves with the cells.
     */
    private void place(ShapeImpl shape, Sheet sheet, long cx, long cy) throws CellException
    {
        // The drawing converts the EMU offsets into the anchor before any size is applied.
        shape.m_dg.convertShapeOffsetsFromEmus(anchor, offsets);
        // Both sides must be non-zero; an xdr:ext with a zero side is ignored.
        if (cx != 0 && cy != 0)
        {
            // The cast truncates: cx 952500 gives 100 pixels, while 9524 gives 0.
            anchor.m_nWidth = (long) (cx * EMU_TO_PIXEL);
            anchor.m_nHeight = (long) (cy * EMU_TO_PIXEL);
            anchor.m_bDontSize = true;
            anchor.m_bDontMove = false;
            anchor.fixup(sheet);
        }
        shape.setClientAnchor(anchor);
    }

    private static boolean isTextBox(Element sp)
    {
        Element nvSpPr = XmlUtil.getChildNodeByTagName(sp, "xdr:nvSpPr");
        Element cNvSpPr = nvSpPr == null ? null : XmlUtil.getChildNodeByTagName(nvSpPr, "xdr:cNvSpPr");
        // Only the exact string "1" marks a text box; any other value, or no attribute, does not.
        return cNvSpPr != null && "1".equals(XmlUtil.getAttribute(cNvSpPr, "txBox"));
    }

    private static String relationTarget(Hashtable relations, String id)
    {
        // A null id, or one the table lacks, gives a null target, and the callers treat that as
        // nothing to load.
        if (id == null)
            return null;
        PackageRelationship relation = (PackageRelationship) relations.get(id);
        return relation == null ? null : relation.getTarget();
    }

    private static int readInt(Element point, String tag)
    {
        Element value = XmlUtil.getChildNodeByTagName(point, tag);
        // A missing element reads as 0, while text that is not a number throws
        // NumberFormatException to the caller.
        return value == null ? 0 : Integer.parseInt(XmlUtil.getValue(value).trim());
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            return in.readAllBytes();
        }
        finally
        {
            in.close();
        }
    }

    /** The element as XML text without the declaration, as the writer puts it back. */
    private static String toXml(Element element)
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The declaration is left out because the text is later embedded inside a whole
            // drawing part.
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // On failure the shape keeps a null buffer, so writeDrawings skips the raw branch for
            // it.
            return null;
        }
    }

    // ---- writing ----

    /**
     * Writes the drawing part of a chart sheet, which holds the sheet's single chart, then the
     * chart parts, pictures and relationships collected on the way.
     */
    public void SerializeChartSheetDrawings(OpcPackage opcPackage, DrawingPartWriter drawingWriter, Sheet sheet)
            throws IOException, CellException
    {
        // The writer is pointed at this package before any shape writer uses it.
        drawingWriter.builder = opcPackage;
        StringWriter writer = beginPart();
        new ChartSheetDrawingWriter().SerializeChartSheet(writer, sheet.getChartSheetFcChartImpl(), drawingWriter);
        endPart(opcPackage, drawingWriter, writer);
    }

    /**
     * Writes the sheet's drawing part (named by the writer's GenerateDrawingsName for this sheet)
     * from its shapes, transient shapes and comment shapes (VML) aside.
     */
    public void writeDrawings(OpcPackage opcPackage, DrawingPartWriter drawingWriter, Sheet sheet)
            throws IOException, CellException
    {
        drawingWriter.builder = opcPackage;
        StringWriter writer = beginPart();
        ShapeDrawing drawing = sheet.getDrawingImpl();
        // Shapes are written in index order, one anchor each.
        for (int i = 0; i < drawing.getShapeCount(); i++)
        {
            ShapeImpl shape = drawing.getShapeImpl(i);
            if (shape.isTransient() || shape.m_eShape == 4)
                continue;
            // The first match decides: chart, then picture, then stored XML, then a shape with
            // m_eShape 3. A shape that matches none of these is left out of the part.
            if (shape instanceof ChartShape)
                new ChartSheetDrawingWriter().Serialize(writer, shape, drawingWriter);
            else if (shape instanceof PictureShape)
                writePicture(writer, (PictureShape) shape, drawingWriter);
            else if (shape instanceof AutoShapeImpl && ((AutoShapeImpl) shape).getOpenXMLStringBuffer() != null)
                writeRawShape(writer, shape, ((AutoShapeImpl) shape).getOpenXMLStringBuffer());
            else if (shape.m_eShape == 3)
                new TextBoxShapeSerializer().Serialize(writer, shape, drawingWriter);
        }
        endPart(opcPackage, drawingWriter, writer);
    }

    private StringWriter beginPart()
    {
        StringWriter writer = new StringWriter();
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        // Only the xdr and a prefixes are declared on the root, so the r prefix is declared where
        // it is used.
        writer.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\""
                + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
        return writer;
    }

    /**
     * Saves the part, then the charts, pictures and relationships: each of the writer's three
     * savers looks its ids up in DrawingsRelations, which the last one clears.
     */
    private void endPart(OpcPackage opcPackage, DrawingPartWriter drawingWriter, StringWriter writer)
            throws IOException, CellException
    {
        writer.write("</xdr:wsDr>");
        // The part name is looked up in m_dicDrawings under the writer's current
        // drawingIdSequence, turned into a string.
        String partName = (String) drawingWriter.m_dicDrawings.get("" + drawingWriter.drawingIdSequence);
        OutputStream out = opcPackage.CreatePart(partName, "application/vnd.openxmlformats-officedocument.drawing+xml");
        // Encoded as UTF-8 to match the declaration written by beginPart.
        out.write(writer.toString().getBytes("UTF-8"));
        drawingWriter.SerializeChartBuffer();
        drawingWriter.SerializePictureBuffer();
        drawingWriter.WriteDrawingsRelations();
    }

    /**
     * A picture refers to the workbook's image part that SaveWorkbookImages wrote for its
     * bookPicIndex.
     */
    private void writePicture(StringWriter writer, PictureShape shape, DrawingPartWriter drawingWriter)
    {
        // The id starts at the relationship count plus one and gains underscores until it is free:
        // with 2 relations it is rId3, or rId3_ if rId3 is already taken.
        String rId = "rId" + (drawingWriter.DrawingsRelations.getCount() + 1);
        while (drawingWriter.DrawingsRelations.getRelation(rId) != null)
            rId = rId + "_";
        // The target is the workbook image item for the picture's bookPicIndex, made absolute with
        // a leading slash.
        drawingWriter.DrawingsRelations.Add(rId, new PackageRelationship("/" + drawingWriter.GetImageItemName(shape.bookPicIndex),
                IMAGE_RELATIONSHIP, rId, false));
        writer.write("<xdr:twoCellAnchor editAs=\"oneCell\">");
        writeAnchor(writer, shape);
        writer.write("<xdr:pic>");
        // The name is XML-encoded so that quotes or angle brackets in it can't break the
        // attribute.
        writer.write("<xdr:nvPicPr><xdr:cNvPr id=\"" + shape.getClientData().getID() + "\" name=\""
                + XmlUtil.encodeXML(shape.getName()) + "\" /><xdr:cNvPicPr /></xdr:nvPicPr>");
        // Declares the r prefix on the blip itself, since the root does not.
        writer.write("<xdr:blipFill><a:blip xmlns:r=\"" + RELATIONSHIPS_NS + "\" r:embed=\"" + rId + "\" />"
                + "<a:stretch><a:fillRect /></a:stretch></xdr:blipFill>");
        writer.write("<xdr:spPr><a:prstGeom prst=\"rect\"><a:avLst /></a:prstGeom></xdr:spPr>");
        writer.write("</xdr:pic>");
        writer.write("<xdr:clientData />");
        writer.write("</xdr:twoCellAnchor>");
    }

    /** A shape read with its sp XML is written back from that XML in its current anchor. */
    private void writeRawShape(StringWriter writer, ShapeImpl shape, String spXml)
    {
        // Every written shape becomes a two-cell anchor, whatever kind of anchor it was read from.
        writer.write("<xdr:twoCellAnchor>");
        writeAnchor(writer, shape);
        // The stored sp XML goes in unchanged; only its anchor reflects the shape's current
        // position.
        writer.write(spXml);
        writer.write("<xdr:clientData />");
        writer.write("</xdr:twoCellAnchor>");
    }

    private void writeAnchor(StringWriter writer, ShapeImpl shape)
    {
        ClientAnchorImpl shapeAnchor = (ClientAnchorImpl) shape.getClientAnchor();
        IntRect emus = new IntRect();
        // Offsets go back to EMUs, while the cells come straight from the shape's anchor, as the
        // reverse of place.
        shape.m_dg.convertShapeOffsetsToEmus(shapeAnchor, emus);
        writer.write("<xdr:from><xdr:col>" + shapeAnchor.getCol1() + "</xdr:col><xdr:colOff>" + emus.left
                + "</xdr:colOff><xdr:row>" + shapeAnchor.getRow1() + "</xdr:row><xdr:rowOff>" + emus.top + "</xdr:rowOff></xdr:from>");
        writer.write("<xdr:to><xdr:col>" + shapeAnchor.getCol2() + "</xdr:col><xdr:colOff>" + emus.right
                + "</xdr:colOff><xdr:row>" + shapeAnchor.getRow2() + "</xdr:row><xdr:rowOff>" + emus.bottom + "</xdr:rowOff></xdr:to>");
    }
}
