/*
 * Moves a sheet's drawing content between an OPC spreadsheet package and the in-memory drawing
 * model. On load it turns comments, VML shapes and DrawingML anchors into shapes on the sheet's
 * drawing; on save it writes drawing, VML, comments, chart, image and relationship parts. Each
 * public Parse or Serialize entry stores its sheet context or package in fields that the private
 * helpers read, so the helpers work only after such a call. Anchor parsing builds each position in
 * the shared offsetRect and clientAnchor fields, one anchor at a time. Saving writes the drawing
 * part under the name from the latest GenerateDrawingsName call, then flushes the inherited chart
 * buffers, picture buffers and DrawingsRelations.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.ChartSheetDrawingWriter;
import com.mirafen.ss.ChartXmlReader;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.DrawingPartWriter;
import com.mirafen.ss.FormControlVmlWriter;
import com.mirafen.ss.FormControlDrawing;
import com.mirafen.ss.HeaderFooterShapes;
import com.mirafen.ss.HeaderFooterVmlSerializer;
import com.mirafen.ss.RawVmlShapeSerializer;
import com.mirafen.ss.ShapeParser;
import com.mirafen.ss.ShapeSerializer;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.ss.TextBoxShapeSerializer;
import com.mirafen.ss.VmlShapeSerializer;
import com.mirafen.ss.WorkbookReader;
import xml.XmlUtil;
import opc.PackageRelationship;
import opc.PackageRelationships;
import opc.Relationship;
import opc.Relationships;

import com.mirafen.CellException;
import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.drawing.PictureShape;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DrawingClient;
import com.mirafen.paint.Extent;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.FontRuns;
import com.mirafen.paint.LineText;
import com.mirafen.paint.RegionRect;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DrawingException;
import com.mirafen.util.CellGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extends DrawingPartWriter, whose m_dicChartBuffers, pictureBuffers, DrawingsRelations and
 * shapeTypeNames tables this class reads and clears; every serializer and parser it calls receives
 * this handler as an argument.
 */
public class XlsxDrawingHandler extends DrawingPartWriter
{
    /**
     * Scratch rectangle for the EMU offsets of the anchor being parsed: left and top come from
     * xdr:from, right and bottom from xdr:to. It is cleared at the start of each anchor and read
     * by convertShapeOffsetsFromEmus, so anchors must be parsed one after another, never
     * interleaved.
     */
    private RegionRect offsetRect = new RegionRect();
    /**
     * Scratch anchor that holds the cell indices of the anchor being parsed, plus the size from
     * xdr:ext. The same instance is passed to setClientAnchor for every shape parsed here and is
     * cleared before the next anchor is read.
     */
    private ClientAnchorImpl clientAnchor = new ClientAnchorImpl();
    /**
     * Sheet being read or written. ParseComments, ParseVmlShapes, ParseDrawings and the two
     * drawing Serialize methods set it, and the private parse helpers and addPictureShape read it.
     */
    private SpreadsheetModel sheetContext;

    Relationships pendingRelations;

    /**
     * Package used by the write helpers and by GeneratePicturesName. Every Serialize method sets
     * it, so those calls see the package of the most recent one.
     */
    opc.OpcPackage opcPackage;
    String drawingPath;
    /**
     * Number of the drawing part last named by GenerateDrawingsName. Its string form is the key
     * SerializeDrawings, SerializeChartSheetDrawings and writeSheetRelations use to find the
     * current drawing path in drawingPaths.
     */
    int drawingCounter;
    int spareCounter;

    /**
     * Maps a drawing counter as a string, such as "2", to the part name generated for it, such as
     * "xl/drawings/drawing2.xml".
     */
    private Hashtable drawingPaths = new Hashtable();

    String sheetPath;
    /**
     * Number of the last VML part named by GenerateVmlDrawingsName; it starts at 0, so the first
     * name ends in vmlDrawing1.vml.
     */
    int vmlCounter;

    /**
     * Counter string to VML part name, filled by GenerateVmlDrawingsName.
     */
    private Hashtable vmlPaths = new Hashtable();
    /**
     * One counter serves every image format, so xl/media numbers rise across formats rather than
     * per extension.
     */
    int pictureCounter;
    /**
     * Counter string to image part name, filled by GeneratePicturesName.
     */
    private Hashtable picturePaths = new Hashtable();

    /*
     * pictureBuffers and m_dicChartBuffers (DrawingPartWriter's) are keyed by relationship id.
     * Each key needs a matching entry in DrawingsRelations when the parts are written, and both
     * tables are emptied after every drawing. shapeTypeNames maps a VML shapetype id to its o:spt
     * value as a string.
     */

    Hashtable authorIds = new Hashtable();
    /**
     * Pre-incremented by GenerateCommentsName, so the first comments part is xl/comments1.xml.
     */
    int commentCounter;
    /**
     * Reader given to the constructor; SerializeVmlDrawings adds form-control relationships to its
     * bookVMLDrawingRelations map.
     */
    protected WorkbookReader xlsxDirector;


    /**
     * Passes the reader and a null second argument to DrawingPartWriter and starts with an empty
     * pendingRelations collection.
     */
    public XlsxDrawingHandler(WorkbookReader director)
    {
        super(director, null);
        xlsxDirector = director;
        this.pendingRelations = new Relationships();
    }

    public WorkbookReader getXlsxDirector()
    {
        return xlsxDirector;
    }

    /**
     * Fills in the author and rich text of comment shapes already on the sheet, taken from the
     * comments XML named by sheetFileName under xl/worksheets/. No shape is created here, so the
     * comment shapes must be loaded before this runs. Any exception, including one from a single
     * bad comment, is printed and ends the whole pass, leaving later comments unfilled.
     */
    public void ParseComments(opc.OpcPackage opcPackage,
            SpreadsheetModel sheetContext, String sheetFileName, WorkbookReader rPrReader)
    {
        this.sheetContext = sheetContext;

        String basePath = "/xl/",
            relativePath = "",
            sheetPart = WorkbookReader.CombinePath("xl/worksheets/", sheetFileName);

        try
        {
            // If the part cannot be read or parsed, the method ends through the catch below
            // without touching any shape.
            Document doc = XmlUtil.parseXML(
                                opcPackage.GetPart("/" + sheetPart));
            Element rootElem = doc.getDocumentElement();

            // Authors are read before the comments because each comment names its author by a
            // zero-based index into this list.
            ArrayList authors = readAuthors(rootElem);
            parseCommentList(XmlUtil.getChildNodeByTagName(rootElem,
                             "commentList"), authors, rPrReader);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * For each comment element, moves the sheet selection to the comment's ref cell and finds the
     * comment shape at the resulting row and column. It sets that shape's author, then appends
     * each text run to the shape's character buffer, recording where the run starts and which font
     * it uses. The collected positions then become the text's font runs, replacing any runs it
     * had.
     */
    private void parseCommentList(Element commentList, ArrayList authors, WorkbookReader rPrReader)
        throws CellException
    {
        NodeList cmntNodes = XmlUtil.getChildNodesByTagName(commentList,
            "comment");
        for (int i = 0; i < cmntNodes.getLength(); i++)
        {
            Element commentElem = (Element) cmntNodes.item(i);
            String ref = XmlUtil.getAttribute(commentElem, "ref");
            // Selecting the ref turns the cell address into the row and column read back on the
            // next line. It also leaves the sheet's selection on the last comment's cell after the
            // loop.
            sheetContext.setSelection(ref);

            AutoShapeImpl cellText = findCommentShape(
                sheetContext.getRow(), sheetContext.getCol());

            // Index into the authors list. A non-numeric value, or one at or beyond the list size,
            // throws and stops the remaining comments through the catch in ParseComments.
            int authId = Integer.parseInt(XmlUtil.getAttribute(commentElem,
                "authorId"));
            cellText.setAuthor((String) authors.get(authId));
            LineText fasComment = cellText.m_ct.getMFText();

            Element textElem = XmlUtil.getChildNodeByTagName(commentElem,
                "text");
            NodeList rtNodes = XmlUtil.getChildNodesByTagName(textElem,
                "r");

            int length = rtNodes.getLength();
            // Runs are appended to the comment's existing buffer, so run positions are offsets
            // into the whole buffer, not into this comment element's text alone.
            CharBuffer buff = fasComment.getCharBuffer();
            DrawingClient[] xwFontPositions = new DrawingClient[length];
            for (int j = 0; j < rtNodes.getLength(); j++)
            {
                xwFontPositions[j] = new DrawingClient();
                Element rtElem = (Element) rtNodes.item(j);
                Element rPrElem = XmlUtil.getChildNodeByTagName(rtElem,
                    "rPr");
                // Each run gets a fresh Font filled from its rPr, and the font actually stored is
                // the one returned by the workbook's newFont, not this temporary.
                Font font = new Font((CellGroup)null);
                rPrReader.readFont(rPrElem, font);
                font = sheetContext.getBook().newFont(font);
                xwFontPositions[j].m_font = font;
                // A run starts at the buffer length before its text is appended: runs "Ann:" and "
                // hi" on an empty buffer get positions 0 and 4 and give the text "Ann: hi".
                xwFontPositions[j].m_iPos = buff.length();
                buff.append(XmlUtil.getValue(XmlUtil.getChildNodeByTagName(rtElem,
                    "t")));
            }

            fasComment.setRuns(new FontRuns(xwFontPositions));
        }
    }

    /**
     * Scans the sheet's drawing in order and returns the first AutoShapeImpl with m_eShape 4 whose
     * row and column match, or null when none does. The local c receives getRow() and r receives
     * getCol(), so the test compares row with row and column with column.
     */
    private AutoShapeImpl findCommentShape(int row, int col)
    {
        FormControlDrawing manager = sheetContext.sheetImpl().getDrawingImpl();
        int numShapes = manager.getShapeCount();
        for (int i = 0; i < numShapes; i++)
        {
            ShapeImpl shape = manager.getShapeImpl(i);
            if (shape instanceof AutoShapeImpl &&
                shape.m_eShape == 4)
            {
                short c, r;
                c = ((AutoShapeImpl)shape).getRow();
                r = ((AutoShapeImpl)shape).getCol();
                if (row == c && col == r)
                {
                    return (AutoShapeImpl)shape;
                }
            }
        }
        return null;
    }

    /**
     * Collects the text of each author element in document order, so a list index equals the
     * authorId that comments use; the second author, for example, is index 1.
     */
    private ArrayList readAuthors(Element root)
    {
        ArrayList authors = new ArrayList();
        Element authorsElem = XmlUtil.getChildNodeByTagName(root,
                                                            "authors");
        NodeList authorNodes = XmlUtil.getChildNodesByTagName(authorsElem,
            "author");
        for (int i = 0; i < authorNodes.getLength(); i++)
        {
            Element authorElem = (Element) authorNodes.item(i);
            String value = XmlUtil.getValue(authorElem);
            authors.add(value);
        }
        return authors;
    }

    /**
     * Loads the shapes of a VML drawing part. Its relationships are read first into a table keyed
     * by Id, which the shape parsers receive. Shapetypes and shapes are then parsed from the same
     * root. Any exception is printed and ends the method, so shapes after a failing one are not
     * loaded.
     */
    public void ParseVmlShapes(opc.OpcPackage opcPackage,
            SpreadsheetModel sheetContext, String sheetFileName)
    {
        this.sheetContext = sheetContext;

        String relativePath = "",
            sheetPart = WorkbookReader.CombinePath("xl/worksheets/", sheetFileName);

        try
        {
            String relationsPart = WorkbookReader.GetCorrespondingRelations(sheetPart);

            // readRelationships returns null when the relationships part yields no document, and
            // that null is passed on to the shape parsers unchanged.
            Hashtable relTable = readRelationships(opcPackage,
                "/" + relationsPart);

            Document doc = XmlUtil.parseXML(
                opcPackage.GetPart("/" + sheetPart));
            Element rootElem = doc.getDocumentElement();

            // Shapetypes are parsed before shapes because each shape is classified by the o:spt of
            // the shapetype it references, looked up in shapeTypeNames.
            parseShapeTypes(rootElem);

            parseVmlShapeElements(opcPackage, rootElem, relTable);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Sends each v:shape to a parser chosen by the value shapeTypeNames holds for its type
     * reference. A shape whose type is not found there, or whose value is not 202, 201 or 75, is
     * skipped.
     */
    private void parseVmlShapeElements(opc.OpcPackage opcPackage,
        Element context, Hashtable relTable) throws DrawingException, com.mirafen.util.ShapeException
    {
        NodeList shapeNodes = XmlUtil.getChildNodesByTagName(context,
            "v:shape");
        for (int i = 0; i < shapeNodes.getLength(); i++)
        {
            Element shapeElem = (Element) shapeNodes.item(i);
            Sheet sheet = sheetContext.sheetImpl();
            // Drops the first character of the type reference to get the key used in shapeTypeNames.
            String id = XmlUtil.getAttribute(shapeElem, "type")
                .substring(1);
            String sptNr = (String)shapeTypeNames.get(id);
            if(sptNr != null)
            {
                // The unqualified VmlShapeParser used for 201 resolves to a class in this package,
                // not to com.mirafen.ss.VmlShapeParser used for 75; only the latter also receives
                // the package.
                if(sptNr.equalsIgnoreCase("202"))
                {
                    ShapeParser parser = new ShapeParser();
                    parser.ParseShape(shapeElem, sheet);
                }
                else if(sptNr.equalsIgnoreCase("201"))
                {
                    VmlShapeParser parser = new VmlShapeParser();
                    parser.ParseShape(shapeElem, sheet, relTable);
                }
                else if(sptNr.equalsIgnoreCase("75"))
                {
                     com.mirafen.ss.VmlShapeParser csr = new com.mirafen.ss.VmlShapeParser();
                     csr.ParseShape(opcPackage, shapeElem, sheet, relTable);
                }
            }
        }

    }

    /**
     * Passes each v:shapetype whose o:spt is 202, 201 or 75 to the matching parser's
     * ParseShapeType together with this handler. Shapetypes without o:spt, or with any other
     * value, are ignored.
     */
    private void parseShapeTypes(Element rootElem) throws DrawingException, com.mirafen.util.ShapeException
    {
        Sheet sheet = sheetContext.sheetImpl();
        NodeList shapeTypes = XmlUtil.getChildNodesByTagName(rootElem,
            "v:shapetype");
        for (int i = 0; i < shapeTypes.getLength(); i++)
        {
            Element shapeType = (Element) shapeTypes.item(i);
            String spt = XmlUtil.getAttribute(shapeType, "o:spt");
            if(spt != null)
            {
                if(spt.equalsIgnoreCase("202"))
                {
                    ShapeParser parser = new ShapeParser();
                    parser.ParseShapeType(shapeType, sheet, this);
                }
                else if(spt.equalsIgnoreCase("201"))
                {
                    VmlShapeParser parser = new VmlShapeParser();
                    parser.ParseShapeType(shapeType, sheet, this);
                }
                else if(spt.equalsIgnoreCase("75"))
                {
                    com.mirafen.ss.VmlShapeParser csr = new com.mirafen.ss.VmlShapeParser();
                    csr.ParseShapeType(shapeType, sheet, this);
                }
            }
        }
    }

    /**
     * Reads a DrawingML drawing part. Relationship ids are mapped to target strings, then every
     * two-cell anchor, every one-cell anchor and every absolute anchor becomes a shape, in that
     * group order rather than document order, so the drawing's shape order can differ from the
     * file's. An exception in any anchor is printed and stops all anchors after it.
     */
    public void ParseDrawings(opc.OpcPackage opcPackage,
        SpreadsheetModel sheetContext, String sheetFileName)
    {
        this.sheetContext = sheetContext;

        String basePath = "/xl/",
            relativePath = "",
            sheetPart = WorkbookReader.CombinePath("xl/worksheets/", sheetFileName);

        try
        {
            int parentEnd = sheetFileName.lastIndexOf('/');

            String relationsPart = WorkbookReader.GetCorrespondingRelations(sheetPart);

            Hashtable relTable = loadRelationships(opcPackage,
                "/" + relationsPart);

            Document doc = XmlUtil.parseXML(
                opcPackage.GetPart("/" + sheetPart));
            Element rootElem = doc.getDocumentElement();

            // iterate through anchor elements and parse the drawing shapes
            NodeList shapeNodes = XmlUtil.getChildNodesByTagName(rootElem,
                "xdr:twoCellAnchor");
            for (int i = 0; i < shapeNodes.getLength(); i++)
            {
                // parse shape info
                Element anchorElem = (Element) shapeNodes.item(i);
                parseAnchor(opcPackage, anchorElem, relTable);
            }

            NodeList oneNodes = XmlUtil.getChildNodesByTagName(rootElem,
                "xdr:oneCellAnchor");

            // One-cell anchors use the same parser. With no xdr:to, the anchor's second cell keeps
            // the value clear() gave it, and xdr:ext supplies the size.
            for (int i = 0; i < oneNodes.getLength(); i++)
            {
                Element anchorElem = (Element) oneNodes.item(i);
                parseAnchor(opcPackage, anchorElem, relTable);
            }

            NodeList absNodes = XmlUtil.getChildNodesByTagName(rootElem,
                "xdr:absoluteAnchor");

            for (int i = 0; i < absNodes.getLength(); i++)
            {
                Element anchorElem = (Element) absNodes.item(i);
                parseAbsoluteAnchor(opcPackage, anchorElem, relTable);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps each Relationship Id to its Target string. It returns null when the part yields no
     * document; on a later exception it returns the entries collected so far. A repeated Id keeps
     * its last Target.
     */
    private Hashtable loadRelationships(opc.OpcPackage opcPackage,
        String partName)
    {
        Hashtable relTable = new Hashtable();

        try
        {
            Document doc = XmlUtil.parseXML(opcPackage.GetPart(partName));
            if (doc == null)
            {
                // return null to indicate no relations
                return null;
            }

            Element rootElem = doc.getDocumentElement();
            NodeList relNodes = XmlUtil.getChildNodesByTagName(rootElem,
                "Relationship");
            for (int i = 0; i < relNodes.getLength(); i++)
            {
                Element relElem = (Element) relNodes.item(i);
                String type = XmlUtil.getAttribute(relElem, "Type");
                String id = XmlUtil.getAttribute(relElem, "Id");
                String target = XmlUtil.getAttribute(relElem, "Target");
                relTable.put(id, target);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return relTable;
    }

    /**
     * Walks the part the same way as loadRelationships, but maps each Id to a Relationship built
     * from Target and Type, so the type stays available to whoever reads the table.
     */
    private Hashtable readRelationships(opc.OpcPackage opcPackage,
        String partName)
    {
        Hashtable relTable = new Hashtable();

        try
        {
            Document doc = XmlUtil.parseXML(opcPackage.GetPart(partName));
            if (doc == null)
            {
                // return null to indicate no relations
                return null;
            }

            Element rootElem = doc.getDocumentElement();
            NodeList relNodes = XmlUtil.getChildNodesByTagName(rootElem,
                "Relationship");
            for (int i = 0; i < relNodes.getLength(); i++)
            {
                Element relElem = (Element) relNodes.item(i);
                String type = XmlUtil.getAttribute(relElem, "Type");
                String id = XmlUtil.getAttribute(relElem, "Id");
                String target = XmlUtil.getAttribute(relElem, "Target");
                relTable.put(id, new Relationship(target, type));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return relTable;
    }

    /**
     * Absolute anchors have no from or to cells, so only a chart inside xdr:graphicFrame is read;
     * pictures and other shapes under such an anchor are ignored. The anchor starts cleared, takes
     * its size only from xdr:ext, and the chart part is then parsed from the relationship target.
     */
    private void parseAbsoluteAnchor(opc.OpcPackage opcPackage,
        Element anchorElem, Hashtable relTable) throws CellException
    {
        Sheet sheet = sheetContext.sheetImpl();

        // clear the offset rect
        offsetRect.clear();

        // clear the client anchor
        clientAnchor.clear();

        Element extElem = XmlUtil.getChildNodeByTagName(anchorElem,
            "xdr:ext");
        Extent windowExtent = new Extent();
        if(extElem != null)
        {
            windowExtent.cx = XmlUtil.getAttributeAsInt(extElem,
                                                        "cx");
            windowExtent.cy = XmlUtil.getAttributeAsInt(extElem,
                                                        "cy");
        }
        
        Element graphicFrameElem = XmlUtil.getChildNodeByTagName(anchorElem,
                                "xdr:graphicFrame");
        if(graphicFrameElem != null)
        {
            Element graphicElem = XmlUtil.getChildNodeByTagName(
                                                    graphicFrameElem,
                                                    "a:graphic");
            if(graphicElem != null)
            {
                Element graphicDataElem = XmlUtil.getChildNodeByTagName(
                                                    graphicElem,
                                                    "a:graphicData");
                if(graphicDataElem != null)
                {
                    Element chartElem = XmlUtil.getChildNodeByTagName(graphicDataElem,
                                                       "c:chart");
                    if(chartElem != null)
                    {
                        String rId = XmlUtil.getAttribute(chartElem,
                                "r:id");
                        String relPath = (String)relTable.get(rId);

                        // create a new ChartShape
                        ChartShape chartShape = (ChartShape) sheetContext.addObject((short) 4, 0.0, 0.0, 1.0, 1.0).getShapeImpl();
                        // Passes the cleared clientAnchor and offsetRect to
                        // convertShapeOffsetsFromEmus before the size is applied, since an
                        // absolute anchor has no cell offsets of its own.
                        chartShape.m_dg.convertShapeOffsetsFromEmus(clientAnchor, offsetRect);
                               
                        // The size is taken only when both cx and cy are non-zero. Dividing by
                        // 9525, the EMUs in one pixel at 96 dpi, turns a cx of 952500 into a width
                        // of 100, and the long cast drops any fraction. m_bDontSize is then set
                        // and m_bDontMove cleared before fixup(sheet) runs.
                        if(windowExtent.cx != 0 && windowExtent.cy != 0)
                        {
                            double emuFactor = 1.0/9525.0;
                            clientAnchor.m_nWidth = (long)(windowExtent.cx*emuFactor);
                            clientAnchor.m_nHeight = (long)(windowExtent.cy*emuFactor);
                            clientAnchor.m_bDontSize = true;
                            clientAnchor.m_bDontMove = false;
                            clientAnchor.fixup(sheet);
                        }
                        chartShape.setClientAnchor(clientAnchor);
                        
                        ChartXmlReader parser = new ChartXmlReader();
                        // resolveTarget turns a target such as "../charts/chart1.xml" into
                        // "/xl/charts/chart1.xml" before the chart XML is read.
                        parser.Parse(this, chartShape, opcPackage, resolveTarget(relPath));
                    }
                }
            }
        }

    }

    /**
     * Reads one two-cell or one-cell anchor. The from and to cells fill the scratch anchor first.
     * Then only the first of xdr:pic, xdr:graphicFrame and xdr:sp found is used, so an anchor
     * holding a picture never also yields a chart or a shape. Pictures take their placement from
     * editAs; charts and other shapes ignore it.
     */
    private void parseAnchor(opc.OpcPackage opcPackage, Element anchorElem,
        Hashtable relTable) throws CellException
    {
        ShapeImpl shapeImpl = null;

        Sheet sheet = sheetContext.sheetImpl();

        String editAs = XmlUtil.getAttribute(anchorElem, "editAs");

        Element fromAnc = XmlUtil.getChildNodeByTagName(anchorElem, "xdr:from");

        // clear the offset rect
        clientAnchor.clear();
        offsetRect.clear();

        // Without xdr:from, column 1, row 1, left and top keep the values clear() left.
        if (fromAnc != null)
        {
            parseFromAnchor(clientAnchor, offsetRect, fromAnc);
        }

        Element toElem = XmlUtil.getChildNodeByTagName(anchorElem,
            "xdr:to");
        if (toElem != null)
        {
            parseToAnchor(clientAnchor, offsetRect, toElem);
        }

        Element extElem = XmlUtil.getChildNodeByTagName(anchorElem,
            "xdr:ext");
        Extent windowExtent = new Extent();
        if(extElem != null)
        {
            windowExtent.cx = XmlUtil.getAttributeAsInt(extElem,
                "cx");
            windowExtent.cy = XmlUtil.getAttributeAsInt(extElem,
                "cy");
        }

        Element picture = XmlUtil.getChildNodeByTagName(anchorElem,
            "xdr:pic");
        if (picture != null)
        {
            shapeImpl = parsePicture(opcPackage, picture, relTable);
            // A null result means the image part could not be read; the exception was already
            // printed, and this anchor adds nothing.
            if (shapeImpl == null)
            {
                return;
            }
            PlacedShape anchor = (PlacedShape)shapeImpl.getAPI().getShapeAnchor();
            // editAs maps oneCell to eMove, absolute to eFreeFloating, and twoCell or any other
            // value to eMoveAndSize. Without editAs, the picture keeps the placement addPicture
            // gave it.
            if(editAs != null)
            {
                PlacedShape.EPlacement eMoveAndSize = PlacedShape.eMoveAndSize;
                if(editAs.equalsIgnoreCase("oneCell"))
                {
                    eMoveAndSize = PlacedShape.eMove;
                }
                else if(editAs.equalsIgnoreCase("twoCell"))
                {
                    eMoveAndSize = PlacedShape.eMoveAndSize;
                }
                else if(editAs.equalsIgnoreCase("absolute"))
                {
                    eMoveAndSize = PlacedShape.eFreeFloating;
                }
                anchor.setPlacementStyle(eMoveAndSize);
                shapeImpl.getAPI().setShapeAnchor(anchor);
            }
            return;
        }

        Element frame = XmlUtil.getChildNodeByTagName(anchorElem,
            "xdr:graphicFrame");
        if(frame != null)
        {
            Element graphicElem = XmlUtil.getChildNodeByTagName(frame,
                "a:graphic");
            if(graphicElem != null)
            {
                Element graphicDataElem = XmlUtil.getChildNodeByTagName(
                              graphicElem, "a:graphicData");
                if(graphicDataElem != null)
                {
                    Element chart = XmlUtil.getChildNodeByTagName(graphicDataElem,
                                        "c:chart");
                    if(chart != null)
                    {
                        String rId = XmlUtil.getAttribute(chart,
                                             "r:id");
                        String relPath = (String)relTable.get(rId);
                        // create a new ChartShape

                        ChartShape chartShape = new ChartShape(sheet, new ClientAnchorImpl());

                        // Unlike parseAbsoluteAnchor, this path builds the chart directly with a
                        // fresh ClientAnchorImpl, adds it to the sheet's drawing, and then hands
                        // it the shared clientAnchor below.
                        sheet.getDrawingImpl().addShape(chartShape);

                        chartShape.m_dg.convertShapeOffsetsFromEmus(clientAnchor, offsetRect);

                        // Uses the same ext sizing as parseAbsoluteAnchor, applied after the
                        // from/to offsets have been converted.
                        if(windowExtent.cx != 0 && windowExtent.cy != 0)
                        {
                            double emuFactor = 1.0/9525.0;
                            clientAnchor.m_nWidth = (long)(windowExtent.cx*emuFactor);
                            clientAnchor.m_nHeight = (long)(windowExtent.cy*emuFactor);
                            clientAnchor.m_bDontSize = true;
                            clientAnchor.m_bDontMove = false;
                            clientAnchor.fixup(sheet);
                        }


                        chartShape.setClientAnchor(clientAnchor);

                        ChartXmlReader parser = new ChartXmlReader();
                        parser.Parse(this, chartShape, opcPackage, resolveTarget(relPath));
                    }
                }
            }
            return;
        }
        Element spElem = XmlUtil.getChildNodeByTagName(anchorElem, "xdr:sp");
        if(spElem != null)
        {
            // A shape whose cNvSpPr has txBox="1" is added with type 5 and later read by
            // TextBoxParser; any other xdr:sp is added with type 1.
            boolean isTextBox = isTextBox(spElem);
            int shapeType = 1;
            if(isTextBox)
            {
                shapeType = 5;
            }

            shapeImpl = sheetContext.addObject((short) shapeType, 0.0, 0.0, 1.0, 1.0).getShapeImpl();
            AutoShapeImpl ctShape = (AutoShapeImpl) shapeImpl;
            ctShape.m_dg.convertShapeOffsetsFromEmus(clientAnchor, offsetRect);
            if(windowExtent.cx != 0 && windowExtent.cy != 0)
            {
                double emuFactor = 1.0/9525.0;
                clientAnchor.m_nWidth = (long)(windowExtent.cx*emuFactor);
                clientAnchor.m_nHeight = (long)(windowExtent.cy*emuFactor);
                clientAnchor.m_bDontSize = true;
                clientAnchor.m_bDontMove = false;
                clientAnchor.fixup(sheet);
            }
            ctShape.setClientAnchor(clientAnchor);

            // keep the raw shape XML, without the XML declaration
            StringWriter stringWriter = new StringWriter();
            try
            {
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.transform(new DOMSource(spElem),
                                      new StreamResult(stringWriter));
                String xmlString = stringWriter.toString();
                // The default identity Transformer writes an XML declaration first, so the text
                // after the first "?>" is the markup of xdr:sp alone. SerializeDrawings later
                // finds this stored text through getOpenXMLStringBuffer and writes the shape back
                // with ShapeXmlSerializer. If the transform fails, the error is printed and the
                // shape stays without stored markup.
                int index = xmlString.indexOf("?>");
                ctShape.setOpenXMLStringBuffer(xmlString.substring(index + 2));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            if(isTextBox)
            {
                // Text is parsed after the raw markup is stored, so a text box keeps both its XML
                // and its parsed text.
                TextBoxParser tbParser = new TextBoxParser(this);
                tbParser.ParseTextBox(shapeImpl, spElem);
            }
        }

        Element clientData = XmlUtil.getChildNodeByTagName(anchorElem, "xdr:clientData");
    }

    /**
     * Returns true only when xdr:nvSpPr/xdr:cNvSpPr exists and its txBox attribute equals "1",
     * ignoring case. A missing element on that path, or any other value, gives false.
     */
    private boolean isTextBox(Element spElem)
    {
       Element ndElem = XmlUtil.getChildNodeByTagName(spElem,
                                        "xdr:nvSpPr");
       if(ndElem == null) {return false;}
       ndElem = XmlUtil.getChildNodeByTagName(ndElem,
                                        "xdr:cNvSpPr");
       if(ndElem == null) {return false;}
   
       if(XmlUtil.hasAttribute(ndElem, "txBox"))
       {
           String value = XmlUtil.getAttribute(ndElem, "txBox");
           if(value.equalsIgnoreCase("1")) { return true; }
       }
       return false;       
    }

    /**
     * Finds the picture's embed id on a:blip in the relationships namespace, maps it through
     * relTable to the image target, and loads that image as a new picture shape.
     */
    private ShapeImpl parsePicture(opc.OpcPackage opcPackage,
                                   Element pictureElem, Hashtable relTable) throws DrawingException
    {
        Element nvPicPr = XmlUtil.getChildNodeByTagName(pictureElem,
                                                        "xdr:nvPicPr");
        Element cNvPrElem = XmlUtil.getChildNodeByTagName(nvPicPr,
                                                          "xdr:cNvPr");
        String id = XmlUtil.getAttribute(cNvPrElem, "id");
        String name = XmlUtil.getAttribute(cNvPrElem, "name");
        String descr = XmlUtil.getAttribute(cNvPrElem, "descr");

        Element cNvPicPrElem = XmlUtil.getChildNodeByTagName(nvPicPr,
                                                             "xdr:cNvPicPr");

        Element blipFill = XmlUtil.getChildNodeByTagName(pictureElem,
                                                         "xdr:blipFill");
        Element blipElem = XmlUtil.getChildNodeByTagName(blipFill,
                                                         "a:blip");

        String embedId = XmlUtil.getAttributeNS(blipElem,
                                                "embed",
                                                "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

        String relPath = (String) relTable.get(embedId);

        // Unlike chart targets, picture targets are not passed through resolveTarget;
        // addPictureShape joins them to xl/drawings/ with CombinePath.
        return addPictureShape(opcPackage, relPath);
    }

    /**
     * Resolves a relationship target against /xl/, removing each leading "../" and dropping one
     * path level for it. "../charts/chart1.xml" leaves the base "/xl" and gives
     * "/xl/charts/chart1.xml", while "../../media/a.png" drops to an empty base and gives
     * "/media/a.png". A target that already starts with '/' and has no leading "../" is returned
     * as is.
     */
    private String resolveTarget(String relPath)
    {
        String basePath = "/xl/";

        while (relPath.startsWith("../"))
        {
            int lastSlash = basePath.lastIndexOf('/');
            if (lastSlash < 0)
            {
                break;
            }
            relPath = relPath.substring(3);
            basePath = basePath.substring(0, lastSlash);
        }

        if (!relPath.startsWith("/"))
        {
            relPath = basePath + '/' + relPath;
        }
        return relPath;
    }

    /**
     * Reads the image part whole and adds it to the sheet as a picture, anchored with the scratch
     * clientAnchor and offsetRect already filled for this anchor. The byte array is sized from
     * stream.available(), and the loop reads until that many bytes have arrived or read reports
     * end of stream. Any exception, including a missing part, is printed and gives null.
     */
    private ShapeImpl addPictureShape(opc.OpcPackage opcPackage, String target)
    {
        String partName = WorkbookReader.CombinePath("xl/drawings/", target);
        try
        {
            InputStream stream = opcPackage.GetPart(
                "/" + partName);
            int len = stream.available();
            byte[] imageData = new byte[len];
            int byteRead = 0, buffByte = 0;
            while (buffByte < len && (byteRead = stream.read(imageData,
                buffByte, len - buffByte)) >= 0)
            {
                buffByte += byteRead;
            }

            stream.close();
            ShapeImpl shape = sheetContext.addPicture(0.0, 0.0, 1.0, 1.0, imageData).getShapeImpl();

            shape.m_dg.convertShapeOffsetsFromEmus(clientAnchor, offsetRect);
            shape.setClientAnchor(clientAnchor);
            return shape;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Names are not recorded, so each call takes the next number: xl/comments1.xml, then
     * xl/comments2.xml.
     */
    public String GenerateCommentsName()
    {
        return "xl/comments" + ++commentCounter + ".xml";
    }

    /**
     * Takes the next VML number, repeating while the candidate path is a key of vmlPaths, then
     * records the number-to-path pair. The third call on a new handler returns
     * xl/drawings/vmlDrawing3.vml.
     */
    public String GenerateVmlDrawingsName()
    {
        String vmlPath = null;
        do
        {
            vmlCounter++;
            vmlPath = "xl/drawings/vmlDrawing" + vmlCounter
                + ".vml";
        }
        while (vmlPaths.containsKey(vmlPath));

        vmlPaths.put(String.valueOf(vmlCounter), vmlPath);
        return vmlPath;
    }

    /**
     * Uses the same scheme for drawing parts. SerializeDrawings and writeSheetRelations read the
     * counter and map entry set here, so this must be called for each drawing before it is
     * serialized; calling it twice first makes those writes use the second name.
     */
    public String GenerateDrawingsName()
    {
        String drawingPath = null;
        do
        {
            drawingCounter++;
            drawingPath = "xl/drawings/drawing" + drawingCounter
                + ".xml";
        }
        while (drawingPaths.containsKey(drawingPath));

        drawingPaths.put(String.valueOf(drawingCounter), drawingPath);
        return drawingPath;
    }

    /**
     * Picks the image extension from format (7 bmp, 5 jpeg, 6 png, -1 gif) and registers its
     * content type with opcPackage, which must already be set by a Serialize call. Any other
     * format also gets png but registers nothing.
     */
    public String GeneratePicturesName(int format)
    {
        String picturePath = null, ext = "png";
        switch(format)
        {
            case 7:
                ext = "bmp";
                opcPackage.RegisterContentTypes("bmp", "image/bmp");
                break;
            case 5:
                ext = "jpeg";
                opcPackage.RegisterContentTypes("jpeg", "image/jpeg");
                break;
            case 6:
                ext = "png";
                opcPackage.RegisterContentTypes("png", "image/png");
                break;
            case -1:
                ext = "gif";
                opcPackage.RegisterContentTypes("gif", "image/gif");
                break;
            default:
        }



        // The number comes from the counter shared by all formats: a bmp followed by a jpeg gives
        // xl/media/image1.bmp and xl/media/image2.jpeg.
        do
        {
            pictureCounter++;
            picturePath = "xl/media/image" + pictureCounter + "."
                + ext;
        }
        while (picturePaths.containsKey(picturePath));

        picturePaths.put(String.valueOf(pictureCounter), picturePath);
        return picturePath;
    }

    /**
     * Writes the drawing part of a chart sheet, whose content is the single chart from
     * getChartSheetFcChartImpl, to the path of the current drawingCounter. The chart buffers,
     * image buffers and DrawingsRelations are then written and emptied, ready for the next
     * drawing.
     */
    public void SerializeChartSheetDrawings(opc.OpcPackage opcPackage,
            SpreadsheetModel sheetContext, Sheet sheet) throws IOException, CellException
    {
        this.sheetContext = sheetContext;
        this.opcPackage = opcPackage;

        // serialize the drawing to a stream
        OutputStream out = opcPackage.CreatePart((String)drawingPaths.get(
            String.valueOf(drawingCounter)),
            "application/vnd.openxmlformats-officedocument.drawing+xml");

        StringWriter writer = new StringWriter();

        // write the <xdr:wsDr> node
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        writer.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\"" +
                " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");

        // create a chart serializer
        ChartShape chartSheet = sheet.getChartSheetFcChartImpl();
        sheet.getDrawingImpl().getShapeCount();
        ChartSheetDrawingWriter serializer = new ChartSheetDrawingWriter();

        // The chart serializer writes into the same StringWriter between the wsDr start and end
        // tags and receives this handler.
        serializer.SerializeChartSheet(writer, chartSheet, this);

        writer.write("</xdr:wsDr>");

        // The whole part is built in memory first and written as UTF-8 bytes in one call.
        out.write(writer.toString().getBytes("UTF-8"));

        // writeChartParts and writeImageParts look up each of their keys in DrawingsRelations, and
        // writeSheetRelations empties it, so these three calls must keep this order.
        writeChartParts();
        writeImageParts();
        writeSheetRelations();
    }

    /**
     * Writes the sheet's drawing part from every non-transient shape, in drawing order, then the
     * chart parts, image parts and the drawing's relationships. Comment shapes are left to the VML
     * and comments parts. Pictures go to PictureSerializer and charts to
     * ChartSheetDrawingWriter.Serialize, each with this handler.
     */
    public void SerializeDrawings(opc.OpcPackage opcPackage, SpreadsheetModel sheetContext,
                                  Sheet sheet) throws IOException, CellException
    {
        this.sheetContext = sheetContext;
        this.opcPackage = opcPackage;

        // serialize the drawing to a stream
        OutputStream out = opcPackage.CreatePart((String)drawingPaths.get(
            String.valueOf(drawingCounter)),
            "application/vnd.openxmlformats-officedocument.drawing+xml");

        StringWriter writer = new StringWriter();

        // write the <xdr:wsDr> node
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        writer.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\"" +
                " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");

        FormControlDrawing manager = sheet.getDrawingImpl();
        int numShapes = manager.getShapeCount();

        for (int i = 0; i < numShapes; i++)
        {
            // iterate through sheet's drawing manager array which
            // contains shapes created by sheet

            ShapeImpl shape = manager.getShapeImpl(i);

            // only shapes which are not transient will be serialized
            if (shape.isTransient()) continue;

            // A AutoShapeImpl that is not a comment, carries no raw shape XML and is not a text
            // box writes nothing here. A ShapeXmlSerializer failure is printed and that shape is
            // left out.
            if (shape instanceof AutoShapeImpl)
            {
                // comment shapes are serialized in vml format
                if(shape.m_eShape == 4)
                {
                    continue;
                }

                // Shapes loaded from xdr:sp keep their markup from parseAnchor, and that stored
                // markup takes precedence over the text box serializer.
                if(((AutoShapeImpl)shape).getOpenXMLStringBuffer() != null)
                {
                    try
                    {
                        ShapeXmlSerializer osr = new ShapeXmlSerializer();
                        osr.Serialize(writer, shape, this);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if (shape.m_eShape == 3)
                {
                    // Without stored markup, only a shape with m_eShape 3 is written here, by
                    // TextBoxShapeSerializer.
                    TextBoxShapeSerializer textbox = new TextBoxShapeSerializer();
                    textbox.Serialize(writer, shape, this);
                }
            }
            // if shape is a Picture
            if (shape instanceof PictureShape)
            {
                PictureSerializer picture = new PictureSerializer();
                picture.Serialize(writer, shape, this);
                continue;
            }

            if (shape instanceof ChartShape)
            {
                ChartSheetDrawingWriter chart = new ChartSheetDrawingWriter();
                chart.Serialize(writer, shape, this);
                continue;
            }
        }

        writer.write("</xdr:wsDr>");

        out.write(writer.toString().getBytes("UTF-8"));

        // Whatever m_dicChartBuffers and pictureBuffers hold at this point is written after the
        // drawing part; writeSheetRelations then emits and clears DrawingsRelations.
        writeChartParts();
        writeImageParts();
        writeSheetRelations();
    }

    /**
     * Writes each collected chart XML to its relationship target, minus the leading '/'. Every key
     * needs an entry in DrawingsRelations. I/O failures are printed and the loop goes on.
     */
    private void writeChartParts()
    {
        Iterator keys = m_dicChartBuffers.keySet().iterator();
        while(keys.hasNext())
        {
            String id = (String)keys.next();
            StringWriter chartWriter = (StringWriter)m_dicChartBuffers.get(id);
            PackageRelationship rel = (PackageRelationship)DrawingsRelations.getRelations().get(id);
            String path = rel.getTarget();
            try
            {
                // Each part name drops the target's leading '/', so "/xl/charts/chart1.xml"
                // becomes "xl/charts/chart1.xml".
                OutputStream outStream = opcPackage.CreatePart(path.substring(1), "application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
                outStream.write(chartWriter.toString().getBytes("UTF-8"));
            }
            catch(IOException ex)
            {
               ex.printStackTrace();
            }
        }
        // The buffers are cleared even when some parts failed to write, so a failed chart is not
        // written again with the next drawing.
        m_dicChartBuffers.clear();
    }

    /**
     * Writes each buffered picture to its relationship target minus the leading '/', using
     * getImage() and falling back to getImageData() when that is null, then empties
     * pictureBuffers. Unlike chart parts, these entries are made with CreateNewEntry and no
     * content type argument; GeneratePicturesName is where this class registers image content
     * types.
     */
    private void writeImageParts()
    {
        Iterator keys = pictureBuffers.keySet().iterator();
        while(keys.hasNext())
        {
            String id = (String)keys.next();
            PictureShape pic = (PictureShape)pictureBuffers.get(id);
            PackageRelationship rel = (PackageRelationship)DrawingsRelations.getRelations().get(id);
            String path = rel.getTarget();
            try
            {
                OutputStream outStream = opcPackage.CreateNewEntry(path.substring(1));
                byte[] imgData = pic.getImage();
                if(imgData == null)
                {
                    imgData = pic.getImageData();
                }
                outStream.write(imgData);

            }
            catch(IOException ex)
            {
               ex.printStackTrace();
            }
        }
        pictureBuffers.clear();
    }

    /**
     * Writes DrawingsRelations as the .rels part beside the current drawing, then clears it. For
     * example, "xl/drawings/drawing1.xml" gives "xl/drawings/_rels/drawing1.xml.rels". Nothing is
     * written when there are no relationships.
     */
    private void writeSheetRelations() throws IOException, CellException
    {
        OutputStream outStream;
        String path;
        // Only the drawing path of the current drawingCounter is used, so the relationships are
        // written beside the drawing last named by GenerateDrawingsName.
        if(DrawingsRelations.getCount() > 0)
        {
            path = (String)drawingPaths.get(String.valueOf(drawingCounter));
            int index = path.lastIndexOf('/');
            path = path.substring(0, index) + "/_rels/" +
                    path.substring(index + 1) + ".rels";

            outStream = opcPackage.CreateNewEntry(path);

            StringWriter writer = new StringWriter();
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            writer.write("<Relationships xmlns=\"" +
                "http://schemas.openxmlformats.org/package/2006/relationships" + "\">");

            Hashtable horbs = DrawingsRelations.getRelations();
            Iterator keys = horbs.keySet().iterator();
            while(keys.hasNext())
            {
                String key = (String)keys.next();
                PackageRelationship rel = (PackageRelationship)horbs.get(key);
                writer.write("<Relationship Id=\"" + key + "\"");
                writer.write(" Type=\"" + rel.getType() + "\"");
                writer.write(" Target=\"" + rel.getTarget() + "\" ");
                if (rel.IsExternal())
                {
                    writer.write("TargetMode=\"External\" ");
                }

                writer.write("/>");
            }
            writer.write("</Relationships>");

            outStream.write(writer.toString().getBytes("UTF-8"));
        }
        // Cleared even when nothing was written, so the next drawing starts with no relationships.
        DrawingsRelations.Clear();
    }

    /**
     * Writes any relationship collection as the .rels part beside path, in the same format as
     * writeSheetRelations, but leaves the collection unchanged. "xl/drawings/vmlDrawing1.vml"
     * gives "xl/drawings/_rels/vmlDrawing1.vml.rels". The path must contain a '/', because
     * lastIndexOf returning -1 makes substring throw.
     */
    private void writeRelations(PackageRelationships rels, String path) throws IOException, CellException
    {
        OutputStream outStream;
        if(rels.getCount() > 0)
        {
            int index = path.lastIndexOf('/');
            path = path.substring(0, index) + "/_rels/" +
                    path.substring(index + 1) + ".rels";

            outStream = opcPackage.CreateNewEntry(path);

            StringWriter writer = new StringWriter();
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            writer.write("<Relationships xmlns=\"" +
                "http://schemas.openxmlformats.org/package/2006/relationships" + "\">");

            Hashtable horbs = rels.getRelations();
            Iterator keys = horbs.keySet().iterator();
            while(keys.hasNext())
            {
                String key = (String)keys.next();
                PackageRelationship rel = (PackageRelationship)horbs.get(key);
                writer.write("<Relationship Id=\"" + key + "\"");
                writer.write(" Type=\"" + rel.getType() + "\"");
                writer.write(" Target=\"" + rel.getTarget() + "\" ");
                if (rel.IsExternal())
                {
                    writer.write("TargetMode=\"External\" ");
                }

                writer.write("/>");
            }
            writer.write("</Relationships>");

            outStream.write(writer.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Writes a sheet's VML part. Comment shapes go through CommentVmlWriter. Form controls not
     * used by a filter are written from their stored markup, or else according to m_eControl 20 or
     * 11; other controls write nothing. Every control relationship goes both into this part's own
     * .rels file and into the reader's workbook-wide map, and the .rels file is written after the
     * part.
     */
    public void SerializeVmlDrawings(opc.OpcPackage opcPackage, Sheet sheet,
                                     String vmlDrPath) throws IOException, CellException
    {
        this.opcPackage = opcPackage;
        // register Vml
        opcPackage.RegisterContentTypes("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");

        // serialize the drawings to a stream
        OutputStream out = opcPackage.CreateNewEntry(vmlDrPath);

        StringWriter writer = new StringWriter();

        // write the <xml> node
        writer.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
        writer.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
        writer.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

        FormControlDrawing manager = sheet.getDrawingImpl();
        int numShapes = manager.getShapeCount();
        // This map is shared with the reader, so entries added here outlive this call. Keys are
        // the sheet name followed by the relationship key: sheet "Sheet1" and key "rId1" give
        // "Sheet1rId1".
        HashMap drawRefs = this.xlsxDirector.bookVMLDrawingRelations;

        // Holds only this part's relationships; writeRelations writes them after the VML,
        // separately from DrawingsRelations.
        Relationships tempRels = new Relationships();

        for (int i = 0; i < numShapes; i++)
        {
            // iterate through sheet's drawing manager array which
            // contains shapes created by sheet

            ShapeImpl shape = manager.getShapeImpl(i);

            // only shapes which are not transient will be serialized
            if (shape.isTransient()) continue;

            if (shape instanceof AutoShapeImpl)
            {
                // Comment shapes get their VML here; SerializeCommentNotes writes their text to
                // the comments part.
                if(((AutoShapeImpl)shape).m_eShape == 4)
                {
                    CommentVmlWriter comment = new CommentVmlWriter();
                    comment.Serialize(writer, shape, this);
                }
            }

            if(shape instanceof ComboCell)
            {
                ComboCell control = (ComboCell)shape;
                // A control used by a filter is skipped entirely, including its relationships.
                if(control.isUsedByFilter()) { continue; }

                HashMap drRels = control.getDrawsRels();
                if((drRels != null) && (drRels.size() > 0))
                {
                    Iterator keys = drRels.keySet().iterator();
                    while(keys.hasNext())
                    {
                        String key = (String)keys.next();
                        PackageRelationship rel = (PackageRelationship)drRels.get(key);
                        // add it to relation collection of vmlDrawing
                        tempRels.Add(key, rel);
                        // add it to relation collection of Drawing
                        if(!drawRefs.containsKey(key))
                        {
                            drawRefs.put(sheet.getName() + key, rel);
                        }
                        else
                        {
                            drawRefs.put(sheet.getName() + key, rel);
                        }
                    }
                }

                // Stored markup takes precedence over type-based writing. Each typed branch writes
                // its shapetype before every control of that kind, so several such controls repeat
                // it.
                if(control.getOpenXMLStringBuffer() != null)
                {
                    RawVmlShapeSerializer parser = new RawVmlShapeSerializer();
                    parser.Serialize(writer, shape, this);
                }
                else if(control.m_eControl == 20)
                {
                   ShapeSerializer combobox = new FormControlVmlWriter();
                   combobox.SerializeShapeType(writer);
                   combobox.Serialize(writer, shape, this);
                }
                else if(control.m_eControl == 11)
                {
                   ShapeSerializer checkbox = new VmlShapeSerializer();
                   checkbox.SerializeShapeType(writer);
                   checkbox.Serialize(writer, shape, this);
                }
            }
        }

        writer.write("</xml>");

        out.write(writer.toString().getBytes("UTF-8"));

        writeRelations(tempRels, vmlDrPath);
    }

    /**
     * Writes header/footer pictures to a VML part, repeating the shapetype before every picture.
     * Relationships come from DrawingsRelations, which this method leaves unchanged.
     */
    public void SerializeVmlHFDrawings(opc.OpcPackage opcPackage,
            Sheet sheet, HeaderFooterShapes shapes, String vmlHFDrPath)
            throws IOException, CellException
    {
        this.opcPackage = opcPackage;
        // register Vml
        opcPackage.RegisterContentTypes("vml",
                "application/vnd.openxmlformats-officedocument.vmlDrawing");

        // serialize the drawings to a stream
        OutputStream out = opcPackage.CreateNewEntry(vmlHFDrPath);

        StringWriter writer = new StringWriter();

        // write the <xml> node
        writer.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
        writer.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
        writer.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

        // With no shapes, the part still gets an empty xml element, and the .rels file is skipped
        // when DrawingsRelations is empty.
        int size = shapes.getSize();
        for(int i = 0; i < size; i++)
        {
            PictureShape picture = shapes.get(i);
            HeaderFooterVmlSerializer bsPic = new HeaderFooterVmlSerializer();
            // serialize shapeType string
            bsPic.SerializeShapeType(writer);
            // serialize picture shape
            bsPic.Serialize(writer, picture, this);
        }
        writer.write("</xml>");
        out.write(writer.toString().getBytes("UTF-8"));

        writeRelations(DrawingsRelations, vmlHFDrPath);
    }

    /**
     * Writes the comments part for one sheet: authors first, because that pass assigns the ids the
     * comment list looks up, then one comment per comment shape. authorIds is cleared first so ids
     * restart at 0 in every comments part.
     */
    public void SerializeCommentNotes(opc.OpcPackage opcPackage,
            Sheet sheet, String commPath, XlsxWriter uk)
            throws IOException, CellException
    {
        authorIds.clear();

        this.opcPackage = opcPackage;
        // create part for comments
        OutputStream out = opcPackage.CreatePart(commPath,
                "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml");

        StringWriter writer = new StringWriter();
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
        writer.write("<comments xmlns=\"" +
                     "http://schemas.openxmlformats.org/spreadsheetml/2006/main" + "\">");
        writeAuthors(writer, sheet);
        writeCommentList(writer, sheet, uk);
        writer.write("</comments>");
        out.write(writer.toString().getBytes("UTF-8"));
    }

    /**
     * Writes one comment element per AutoShapeImpl with m_eShape 4. It walks the drawing in the
     * same order as writeAuthors, so every author met here already has an id.
     */
    private void writeCommentList(StringWriter writer, Sheet sheet, XlsxWriter uk)
    {
        FormControlDrawing manager = sheet.getDrawingImpl();
        int numShapes = manager.getShapeCount();

        writer.write("<commentList>");
        for (int i = 0; i < numShapes; i++)
        {
            ShapeImpl shape = manager.getShapeImpl(i);
            if (shape instanceof AutoShapeImpl &&
                shape.m_eShape == 4)
            {
                AutoShapeImpl ctShape = (AutoShapeImpl)shape;
                String author = ctShape.getAuthor();
                short row = ctShape.getRow();
                short col = ctShape.getCol();
                ctShape.getText();

                String colRow = sheet.getBook().formatRCNr(row, col, false, false);

                String authorId = (String)authorIds.get(author);
                writer.write("<comment ref" +
                             "=\"" + colRow + "\" " +
                             "authorId" + "=\"" + authorId + "\">");

                writer.write("<text>");
                writeCommentRuns(ctShape, writer, uk);
                writer.write("</text>");

                writer.write("</comment>");
            }
        }
        writer.write("</commentList>");
    }

    /**
     * Splits the comment text into runs at the font positions: run i runs from its position to the
     * next run's position, and the last run takes the rest. With the text "Ann: hi" and positions
     * 0 and 4, the runs are "Ann:" and " hi". A shape without a client textbox writes no runs,
     * leaving an empty text element.
     */
    private void writeCommentRuns(AutoShapeImpl ctShape, StringWriter writer,
                                  XlsxWriter serializer)
    {
        if (ctShape.hasClientTextbox())
        {
            LineText fasText = ctShape.m_ct.getMFText();
            String text = fasText.getText();
            FontRunList rpr = fasText.getRuns();
            int numFonts = rpr.getNumFonts();
            for (int i = 0; i < numFonts; i++)
            {
                int startPos = rpr.getFontPos(i);
                String chunk = null;
                if (i == numFonts - 1)
                {
                    // last run
                    chunk = text.substring(startPos);
                }
                else
                {
                    chunk = text.substring(startPos, rpr.getFontPos(i + 1));
                }

                Font font = rpr.getFont(i);
                writer.write("<r>");

                // The font is written as an rPr element through the writer passed in, before the
                // run's text.
                serializer.SerializeFont(writer, font,
                                         "rPr");
                // use CRLF line breaks
                chunk = chunk.replaceAll("\n", "\r\n");
                // Newlines become CRLF first. xml:space="preserve" is added for a run that is a
                // single space or that starts or ends with a line break, so "\nNote" is written
                // preserved as "\r\nNote".
                if(chunk.equalsIgnoreCase(" ") ||
                   chunk.startsWith("\r\n") || chunk.endsWith("\r\n"))
                {
                    writer.write("<t xml:space=\"preserve\">");
                    writer.write(XlsxWriter.encodeXML(chunk));
                    writer.write("</t>");
                }
                else
                {
                    writer.write("<t>");
                    writer.write(XlsxWriter.encodeXML(chunk));
                    writer.write("</t>");
                }

                writer.write("</r>");
            }
        }
    }

    /**
     * Writes each distinct comment author once, in first-seen drawing order, and records its id as
     * a string in authorIds. Authors "A", "B", "A" give two author elements with ids "0" and "1".
     */
    private void writeAuthors(StringWriter writer, Sheet sheet)
    {
        FormControlDrawing manager = sheet.getDrawingImpl();
        int numShapes = manager.getShapeCount();
        int nextAuthorId = 0;
        writer.write("<authors>");

        for (int i = 0; i < numShapes; i++)
        {
            ShapeImpl shape = manager.getShapeImpl(i);
            if (shape instanceof AutoShapeImpl &&
                shape.m_eShape == 4)
            {
                AutoShapeImpl ctShape = (AutoShapeImpl)shape;
                String author = ctShape.getAuthor();

                if (!authorIds.containsKey(author))
                {
                    writer.write("<author>");
                    writer.write(XlsxWriter.encodeXML(author));
                    writer.write("</author>");
                    authorIds.put(author, String.valueOf(nextAuthorId++));
                }
            }
        }
        writer.write("</authors>");
    }

    /**
     * Copies the from cell into column 1 and row 1 of the anchor, and its EMU offsets into the
     * left and top of offsetRect.
     */
    private void parseFromAnchor(ClientAnchorImpl clientAnchor,
        RegionRect offsetRect, Element fromNode)
    {
        CellPoint point = new CellPoint();
        CellPoint offset = new CellPoint();

        readCellPoint(point, offset, fromNode);

        clientAnchor.setCol1(point.x);
        clientAnchor.setRow1(point.y);
        offsetRect.left = offset.x;
        offsetRect.top = offset.y;
    }

    /**
     * Copies the to cell into column 2 and row 2, and its offsets into the right and bottom of
     * offsetRect.
     */
    private void parseToAnchor(ClientAnchorImpl clientAnchor,
        RegionRect offsetRect, Element toNode)
    {
        CellPoint point = new CellPoint();
        CellPoint offset = new CellPoint();

        readCellPoint(point, offset, toNode);
        clientAnchor.setCol2(point.x);
        clientAnchor.setRow2(point.y);
        offsetRect.right = offset.x;
        offsetRect.bottom = offset.y;
    }

    /**
     * Reads xdr:col, xdr:colOff, xdr:row and xdr:rowOff as ints into point and offset. All four
     * must be present and numeric; otherwise an exception passes out of parseAnchor and ends
     * ParseDrawings for all later anchors.
     */
    private void readCellPoint(CellPoint point, CellPoint offset,
        Element pointNode)
    {
        Element colElem = XmlUtil.getChildNodeByTagName(pointNode,
            "xdr:col");
        point.x = Integer.parseInt(XmlUtil.getValue(colElem));

        colElem = XmlUtil.getChildNodeByTagName(pointNode,
            "xdr:colOff");
        offset.x = Integer.parseInt(XmlUtil.getValue(colElem));

        colElem = XmlUtil.getChildNodeByTagName(pointNode, "xdr:row");
        point.y = Integer.parseInt(XmlUtil.getValue(colElem));

        colElem = XmlUtil.getChildNodeByTagName(pointNode, "xdr:rowOff");
        offset.y = Integer.parseInt(XmlUtil.getValue(colElem));
    }
}
