/*
 * Reads a worksheet's DrawingML drawing part, its VML shapes and its comments part from an OPC
 * package into the sheet model, and writes drawing, VML, chart, picture and relationship parts
 * back out. The parse entry points first point the context field at the sheet model and then walk
 * the XML, reusing the anchor and rect fields as scratch space for each anchor. On the write side,
 * the Generate methods hand out numbered part names and record drawing names by counter value, so
 * GenerateDrawingsName must run before SerializeDrawings or SerializeChartSheetDrawings, which
 * look the current part up by drawingIndex. The chart buffers, picture buffers and
 * DrawingsRelations that the shape serializers fill are flushed into their own parts after the
 * drawing XML and then cleared. Most XML and I/O failures are printed and swallowed instead of
 * thrown.
 */
package com.mirafen.ss;

import opc.OpcPackage;
import opc.PackageRelationship;
import xml.XmlUtil;
import opc.PackageRelationships;

import com.mirafen.CellException;
import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Font;
import com.mirafen.paint.EdgeOffsets;
import com.mirafen.paint.LineText;
import com.mirafen.paint.RichTextRunList;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ReaderGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DrawingPartsHandler extends DrawingPartWriter {
    /**
     * Scratch offsets reused by every anchor parse: left and top come from xdr:from, right and
     * bottom from xdr:to. Each anchor parse resets them before reading, so one anchor's offsets
     * never carry into the next.
     */
    private EdgeOffsets rect = new EdgeOffsets();
    /**
     * Scratch client anchor, shared in the same way: it is cleared at the start of each anchor,
     * filled from the cell positions and ext size, and then passed to the new shape through
     * setClientAnchor.
     */
    private ClientAnchorImpl anchor = new ClientAnchorImpl();
    /**
     * Sheet model being read or written. ParseComments, ParseVmlShapes, ParseDrawings,
     * SerializeDrawings and SerializeChartSheetDrawings assign it first, and the private helpers
     * reach the sheet and book through it.
     */
    private SpreadsheetModel context;
    PackageRelationships pendingRels;
    /**
     * Package being written. Each Serialize method sets it at its start, and GeneratePicturesName
     * and the part writers use it, so those need it assigned first.
     */
    OpcPackage pkg;
    String contentName;
    /**
     * Counter for drawing part numbers. After GenerateDrawingsName it identifies the current
     * drawing, which the serializers and writeDrawingRels look up in drawingNames.
     */
    int drawingIndex;
    int shapeIndex;
    /**
     * Drawing part names keyed by counter value as a string; for example, key "1" holds
     * "xl/drawings/drawing1.xml".
     */
    private Hashtable drawingNames = new Hashtable<>();
    /**
     * Short media names such as image1.png; GeneratePicturesName skips any index whose short name
     * is listed here.
     */
    ArrayList imageNames = new ArrayList<>();
    String folderName;
    /**
     * Counter behind GenerateVmlDrawingsName; vmlNames holds each generated name under the counter
     * value as a string.
     */
    int vmlIndex;
    private Hashtable vmlNames = new Hashtable<>();
    /**
     * Counter behind GeneratePicturesName; imageParts maps each counter value, as a string, to the
     * full media part name.
     */
    int imageIndex;
    private Hashtable imageParts = new Hashtable<>();
    String sourceName;
    /**
     * Counter behind GeneratetablePartsName; tableParts maps each counter value, as a string, to
     * the generated table part name.
     */
    int tableIndex;
    private Hashtable tableParts = new Hashtable<>();
    /**
     * Counter behind GenerateCommentsName. It is incremented before use, so the first name ends in
     * 1.
     */
    int commentIndex;
    /**
     * Workbook reader shared with the base class; it supplies readFont for comment runs and the
     * book-wide VML relation map.
     */
    protected WorkbookReader director;
    
    /**
     * Passes null as the base class's second argument and starts with empty pending and drawing
     * relation sets. DrawingsRelations must exist before any shape serializer adds a relation to
     * it.
     */
    public DrawingPartsHandler(WorkbookReader bookDirector) {
        super(bookDirector, null);
        director = bookDirector;
        pendingRels = new PackageRelationships();
        DrawingsRelations = new PackageRelationships();
    }
    
    public WorkbookReader getXlsxDirector() {
        return this.director;
    }
    
    /**
     * Applies a comments part to the comment shapes already in the sheet drawing: it sets each
     * shape's author and appends its rich text runs. Because the shapes are only looked up, never
     * created, the VML shapes must be parsed before this runs. Any exception is printed and
     * swallowed, so comments after the one that failed are left unchanged.
     */
    public void ParseComments(OpcPackage pkg, SpreadsheetModel cx, String src, WorkbookReader bookDirector) {
        context = cx;
        String base = "/xl/";
        String dir = "";
        // src is a target relative to the worksheets folder; the combined path gets a leading
        // slash for the package lookup.
        String src1 = WorkbookReader.CombinePath("xl/worksheets/", src);
        try {
            Element root = XmlUtil.parseXML(pkg.GetPart("/" + src1)).getDocumentElement();
            // Authors are read first because comments refer to them by position: authorId 0 is the
            // first author element, 1 the second, and so on.
            ArrayList authors = readAuthors(root);
            addCommentTexts(XmlUtil.getChildNodeByTagName(root, "commentList"), authors, bookDirector);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Handles each comment element in document order: it finds the shape for the comment's cell,
     * sets the author, and appends one rich text run per r element to that shape's text.
     */
    private void addCommentTexts(Element parent, ArrayList authors, WorkbookReader bookDirector) throws CellException {
        Book book = context.getBook();
        Font defaultFont = book.getDefaultFont();
        NodeList list = XmlUtil.getChildNodesByTagName(parent, "comment");
        for(int i = 0; i < list.getLength(); i++) {
            Element comment = (Element) list.item(i);
            String refStr = XmlUtil.getAttribute(comment, "ref");
            // Only the top-left cell of the ref area is used, so a range ref still maps to the
            // single shape anchored at its first row and column.
            TArea area = new com.mirafen.util.A1RefParser().getArea(refStr);
            com.mirafen.drawing.AutoShapeImpl shape = findCommentShape(area.getRow1(), area.getCol1());
            // authorId is parsed as a decimal int and used directly as a list index. A non-numeric
            // value or an index outside the author list throws, and the caller catches it.
            int authorId = Integer.parseInt(XmlUtil.getAttribute(comment, "authorId"));
            String authStr = (String) authors.get(authorId);
            shape.setAuthor(authStr);
            LineText textString = shape.m_ct.getMFText();
            Element textElement = XmlUtil.getChildNodeByTagName(comment, "text");
            NodeList runs = XmlUtil.getChildNodesByTagName(textElement, "r");
            int runLen = runs.getLength();
            // Text is appended to the shape's existing buffer, so each run's position is taken
            // from the buffer length at that moment, not from zero.
            CharBuffer charBuffer = textString.getCharBuffer();
            com.mirafen.paint.RichTextRun[] wrs = new com.mirafen.paint.RichTextRun[runLen];
            for(int k = 0; k < runs.getLength(); k++) {
                com.mirafen.paint.RichTextRun wr = wrs[k] = new com.mirafen.paint.RichTextRun();
                Element irun = (Element) runs.item(k);
                Element rPr = XmlUtil.getChildNodeByTagName(irun, "rPr");
                // Each run starts from a copy of the book's default font, so its rPr only
                // overrides the properties it states. The font returned by newFont is the one the
                // run keeps.
                Font font = new Font((ReaderGroup) null);
                font.copy(defaultFont);
                bookDirector.readFont(rPr, font);
                Font refFont = book.newFont(font);
                wr.m_font = refFont;
                // The run starts where its text is about to be appended. For example, on an empty
                // buffer, runs "Ann:" and " note" get positions 0 and 4, and the buffer ends as
                // "Ann: note".
                wr.m_iPos = charBuffer.length();
                Element tElem = XmlUtil.getChildNodeByTagName(irun, "t");
                String string = XmlUtil.getValue(tElem);
                charBuffer.append(string);
            }
            
            // The run list is set once all runs of this comment are read, with one entry per r
            // element. Text under text that is not inside an r element is not read.
            textString.setRuns(new RichTextRunList(wrs));
        }
        
    }
    
    /**
     * Linear scan of the sheet drawing for the first AutoShapeImpl with m_eShape 4 whose row and
     * column match; it returns null when none matches. m_eShape 4 marks the shapes this class
     * treats as comments: SerializeDrawings skips them, and SerializeVmlDrawings writes them
     * through CommentShapeSerializer.
     */
    private com.mirafen.drawing.AutoShapeImpl findCommentShape(final int row, final int col) {
        FormControlDrawing drawingImpl = context.sheetImpl().getDrawingImpl();
        final int n = drawingImpl.getShapeCount();
        for(int i = 0; i < n; i++) {
            final ShapeImpl shapeImpl = drawingImpl.getShapeImpl(i);
            if((shapeImpl instanceof com.mirafen.drawing.AutoShapeImpl) && (shapeImpl.m_eShape == 4)) {
                final short shapeRow = ((com.mirafen.drawing.AutoShapeImpl)shapeImpl).getRow();
                final short shapeCol = ((com.mirafen.drawing.AutoShapeImpl)shapeImpl).getCol();
                if(row == shapeRow && col == shapeCol) {
                    return (com.mirafen.drawing.AutoShapeImpl)shapeImpl;
                }
            }
        }
        return null;
    }
    
    /**
     * Collects the text of each author element in document order, so list positions match authorId
     * values. Duplicate names are kept as separate entries.
     */
    private ArrayList readAuthors(Element parent) {
        final ArrayList authors = new ArrayList();
        final Element authorsElem = XmlUtil.getChildNodeByTagName(parent, "authors");
        final NodeList list = XmlUtil.getChildNodesByTagName(authorsElem, "author");
        for(int i = 0; i < list.getLength(); ++i) {
            final Element authorElem = (Element)list.item(i);
            final String authorStr = XmlUtil.getValue(authorElem);
            authors.add(authorStr);
        }
        return authors;
    }
    
    /**
     * Parses a VML drawing part: it stores the shapelayout element on the sheet, registers shape
     * types, and then builds shapes. When bPass1 is true, shapes whose type has o:spt 75 and the
     * header/footer step are skipped, so both only happen in a call with bPass1 false. Failures
     * are printed and swallowed.
     */
    public void ParseVmlShapes(final OpcPackage pkg, final SpreadsheetModel cx, final String src, final boolean bPass1) {
        context = cx;
        String idx = "";
        final String src3 = WorkbookReader.CombinePath("xl/worksheets/", src);
        try {
            // The rels are read as PackageRelationship objects, so the shape parsers get each
            // relation's type and external flag as well as its target.
            final String path = WorkbookReader.GetCorrespondingRelations(src3);
            final Hashtable rels = ReadRelationPart(pkg, "/" + path);
            final Element root = XmlUtil.parseXML(pkg.GetPart("/" + src3)).getDocumentElement();
            // The layout element is kept as text so that SerializeVmlDrawings can write it back
            // unchanged.
            this.setShapeLayout(root);
            // Shape types go first. The type handlers receive this object, and parseShapes
            // resolves each shape's type through shapeTypeNames.
            parseShapeTypes(root);
            this.parseShapes(pkg, root, rels, bPass1);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Dispatches each v:shape by the o:spt value of its referenced shape type. Shapes without a
     * type attribute, or whose type is not in shapeTypeNames, are skipped. Any id other than 202 and
     * 75 goes to DefaultVmlShapeParser.
     */
    private void parseShapes(final OpcPackage pkg, final Element parent, final Hashtable rels, final boolean bPass1) throws com.mirafen.util.ShapeOperationException, com.mirafen.util.ShapeException {
        // Shapes with o:spt 202 and 201 are parsed on every pass. Only type 75 depends on bPass1,
        // so a two-pass caller gets the other shapes once per pass.
        final Sheet sheet = this.context.sheetImpl();
        final Book book = this.context.bookImpl();
        final NodeList nodes = XmlUtil.getChildNodesByTagName(parent, "v:shape");
        for(int i = 0; i < nodes.getLength(); ++i) {
            final Element shapeElem = (Element)nodes.item(i);
            final String type = XmlUtil.getAttribute(shapeElem, "type");
            if(type != null && type.length() != 0) {
                // Drops the first character of the type reference so it matches a key in
                // shapeTypeNames.
                final String typeId = type.substring(1);
                final String sptId = (String)this.shapeTypeNames.get(typeId);
                if(sptId != null) {
                    if(sptId.equalsIgnoreCase("202")) {
                        final ShapeParser shape = new ShapeParser();
                        shape.ParseShape(shapeElem, sheet);
                    }
                    else if(sptId.equalsIgnoreCase("75")) {
                        if(!bPass1) {
                            final VmlShapeParser shape2 = new VmlShapeParser();
                            shape2.ParseShape(pkg, shapeElem, sheet, rels);
                        }
                    }
                    else if(sptId.equalsIgnoreCase("201")) {
                        final DefaultVmlShapeParser shape3 = new DefaultVmlShapeParser();
                        shape3.ParseShape(shapeElem, sheet, rels);
                    }
                    else {
                        final DefaultVmlShapeParser shape3 = new DefaultVmlShapeParser();
                        shape3.ParseShape(shapeElem, sheet, rels);
                    }
                }
            }
        }
        // After the shapes are read, any header/footer pictures collected on the sheet move into
        // its separate header/footer drawing. This only happens when bPass1 is false.
        final HeaderFooterShapes headerFooterShapes = sheet.getHeaderFooterShapes();
        if(!bPass1 && headerFooterShapes.getSize() > 0) {
            final FormControlDrawing drawing = sheet.getHFDrawingImpl();
            for(int j = 0; j < headerFooterShapes.getSize(); ++j) {
                final com.mirafen.drawing.PictureShape shape = headerFooterShapes.get(j);
                drawing.addShape(shape);
                final ImageData im = shape.getImageObj();
                int w = -1;
                int h = -1;
                // A missing image, or a zero width or height, leaves w and h at -1, and the anchor
                // keeps its values.
                if(im != null && im.m_nWidth != 0 && im.m_nHeight != 0) {
                    w = imaging.ImageLoader.EMU2Pixels(im.m_nWidth);
                    h = imaging.ImageLoader.EMU2Pixels(im.m_nHeight);
                }
                final ClientAnchorImpl anchor = (ClientAnchorImpl)shape.getClientAnchor();
                if(w != -1) {
                    // For these pictures, col1 and row1 of the anchor carry the image width and
                    // height from EMU2Pixels, not cell indices.
                    anchor.setCol1(w);
                }
                if(h != -1) {
                    anchor.setRow1(h);
                }
            }
            // Flags the book as having header/footer drawings before the drawing is attached to
            // the sheet.
            book.getHFGroupImpl().bHeaderFooter = true;
            sheet.setHFDrawing(drawing, null, false);
        }
    }
    
    /**
     * Stores the serialized shapelayout element on the sheet. SerializeVmlDrawings writes this
     * string back only when the sheet has at least one comment or control to write.
     */
    private void setShapeLayout(final Element parent) throws com.mirafen.util.ShapeOperationException {
        final Element layoutElem = XmlUtil.getElementByLocalName(parent, "shapelayout");
        final String sElem = this.serializeElement(layoutElem);
        this.context.sheetImpl().shapelayoutElementString = sElem;
    }
    
    /**
     * Serializes an element with an identity Transformer and drops everything up to the end of the
     * XML declaration, so the result can be embedded in a larger document. It returns null, after
     * printing the error, if the transform fails.
     */
    private String serializeElement(final Element parent) {
        final StringWriter stringWriter = new StringWriter();
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(parent), new StreamResult(stringWriter));
            final String xml = stringWriter.toString();
            final String strNoDecl = xml.substring(xml.indexOf("?>") + 2);
            return strNoDecl;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Hands each v:shapetype with o:spt 202, 201 or 75 to the matching parser, which receives this
     * object so parseShapes can later resolve shapes through shapeTypeNames. Types without o:spt,
     * or with any other value, are skipped.
     */
    private void parseShapeTypes(final Element parent) throws com.mirafen.util.ShapeOperationException, com.mirafen.util.ShapeException {
        final Sheet pi = this.context.sheetImpl();
        final NodeList nodes = XmlUtil.getChildNodesByTagName(parent, "v:shapetype");
        for(int i = 0; i < nodes.getLength(); ++i) {
            final Element shapeTypeElem = (Element)nodes.item(i);
            final String sptId = XmlUtil.getAttribute(shapeTypeElem, "o:spt");
            if(sptId != null) {
                if(sptId.equalsIgnoreCase("202")) {
                    final ShapeParser shape = new ShapeParser();
                    shape.ParseShapeType(shapeTypeElem, pi, this);
                }
                else if(sptId.equalsIgnoreCase("201")) {
                    final DefaultVmlShapeParser shape2 = new DefaultVmlShapeParser();
                    shape2.ParseShapeType(shapeTypeElem, pi, this);
                }
                else {
                    if(!sptId.equalsIgnoreCase("75")) {
                        continue;
                    }
                    final VmlShapeParser shape3 = new VmlShapeParser();
                    shape3.ParseShapeType(shapeTypeElem, pi, this);
                }
            }
        }
    }
    
    /**
     * Reads a DrawingML drawing part and turns each anchor into a sheet shape. Relationship Ids
     * are resolved through the drawing's rels part, as plain target strings. Any exception,
     * including a bad number in an anchor, is printed and stops the remaining anchors.
     */
    public void ParseDrawings(final OpcPackage pkg, final SpreadsheetModel cx, final String src) {
        context = cx;
        String idx = "/xl/";
        String src2 = "";
        final String src3 = WorkbookReader.CombinePath("xl/worksheets/", src);
        try {
            final int slash = src.lastIndexOf('/');
            final String path = WorkbookReader.GetCorrespondingRelations(src3);
            final Hashtable rels = this.readRelations(pkg, "/" + path);
            Document document2 = null;
            Element root = null;
            document2 = XmlUtil.parseXML(pkg.GetPart("/" + src3));
            root = document2.getDocumentElement();
            // Anchors are handled grouped by kind: all two-cell anchors, then one-cell, then
            // absolute. Shapes are therefore added in that order, not in document order.
            final NodeList nodes = XmlUtil.getChildNodesByTagName(root, "xdr:twoCellAnchor");
            for(int i = 0; i < nodes.getLength(); ++i) {
                final Element anchorElem = (Element)nodes.item(i);
                this.parseTwoCellAnchor(pkg, anchorElem, rels);
            }
            // One-cell anchors go through the two-cell parser. They have no xdr:to, so only the
            // from position and the ext size are set.
            final NodeList oneCellNodes = XmlUtil.getChildNodesByTagName(root, "xdr:oneCellAnchor");
            for(int j = 0; j < oneCellNodes.getLength(); ++j) {
                final Element anchorElem = (Element)oneCellNodes.item(j);
                this.parseTwoCellAnchor(pkg, anchorElem, rels);
            }
            final NodeList absoluteAnchorNodes = XmlUtil.getChildNodesByTagName(root, "xdr:absoluteAnchor");
            for(int j = 0; j < absoluteAnchorNodes.getLength(); ++j) {
                final Element anchorElem = (Element)absoluteAnchorNodes.item(j);
                this.parseAbsoluteAnchor(pkg, anchorElem, rels);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps each Relationship Id to its Target string. It returns null only when the parsed
     * document is null. On an exception it returns the entries read so far; a missing Id or Target
     * makes Hashtable.put throw. A repeated Id keeps the last Target.
     */
    private Hashtable readRelations(final OpcPackage pkg, final String path) {
        final Hashtable rels = new Hashtable();
        try {
            final Document doc = XmlUtil.parseXML(pkg.GetPart(path));
            if(doc == null) {
                return null;
            }
            final NodeList children = XmlUtil.getChildNodesByTagName(doc.getDocumentElement(), "Relationship");
            for(int i = 0; i < children.getLength(); ++i) {
                final Element relElem = (Element)children.item(i);
                final String type = XmlUtil.getAttribute(relElem, "Type");
                final String id = XmlUtil.getAttribute(relElem, "Id");
                final String target = XmlUtil.getAttribute(relElem, "Target");
                rels.put(id, target);
            }
            Object drawType = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return rels;
    }
    
    /**
     * Like readRelations, but each Id maps to a PackageRelationship carrying its target, type and
     * external flag. It is static so callers outside this class can read rels parts the same way.
     */
    public static Hashtable ReadRelationPart(final OpcPackage pkg, final String path) {
        final Hashtable rels = new Hashtable();
        try {
            final Document doc = XmlUtil.parseXML(pkg.GetPart(path));
            if(doc == null) {
                return null;
            }
            final NodeList children = XmlUtil.getChildNodesByTagName(doc.getDocumentElement(), "Relationship");
            for(int i = 0; i < children.getLength(); ++i) {
                final Element relElem = (Element)children.item(i);
                final String type = XmlUtil.getAttribute(relElem, "Type");
                final String id = XmlUtil.getAttribute(relElem, "Id");
                final String target = XmlUtil.getAttribute(relElem, "Target");
                final String targetMode = XmlUtil.getAttribute(relElem, "TargetMode");
                // TargetMode is compared case-insensitively; an absent attribute means an internal
                // target.
                final boolean isExternal = targetMode != null && targetMode.equalsIgnoreCase("External");
                rels.put(id, new PackageRelationship(target, type, id, isExternal));
            }
            Object drawType = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return rels;
    }
    
    /**
     * Handles absolute anchors; only a chart inside a graphicFrame becomes a shape, and anything
     * else is ignored.
     */
    private void parseAbsoluteAnchor(final OpcPackage pkg, final Element shapeNode, final Hashtable rels) throws CellException {
        final Sheet sheet = this.context.sheetImpl();
        // An absolute anchor has no cell positions, so the offsets are zeroed and the anchor is
        // cleared; the size comes only from xdr:ext.
        rect.left = 0;
        rect.top = 0;
        rect.right = 0;
        rect.bottom = 0;
        anchor.clear();
        final Element extNode = XmlUtil.getChildNodeByTagName(shapeNode, "xdr:ext");
        final com.mirafen.paint.ShapeExtent sz = new com.mirafen.paint.ShapeExtent();
        if(extNode != null) {
            sz.cx = XmlUtil.getAttributeAsInt(extNode, "cx");
            sz.cy = XmlUtil.getAttributeAsInt(extNode, "cy");
        }
        final Element graphicFrame = XmlUtil.getChildNodeByTagName(shapeNode, "xdr:graphicFrame");
        if(graphicFrame != null) {
            final Element graphic = XmlUtil.getChildNodeByTagName(graphicFrame, "a:graphic");
            if(graphic != null) {
                final Element graphicData = XmlUtil.getChildNodeByTagName(graphic, "a:graphicData");
                if(graphicData != null) {
                    final Element chartElem = XmlUtil.getChildNodeByTagName(graphicData, "c:chart");
                    if(chartElem != null) {
                        final String id = XmlUtil.getAttribute(chartElem, "r:id");
                        final String relAttr = (String)rels.get(id);
                        // Here the chart is created through the sheet model's addObject with type
                        // 4, whereas the two-cell path constructs a ChartShape and adds it to the
                        // drawing directly.
                        final com.mirafen.spreadsheet.ChartShape chart = (com.mirafen.spreadsheet.ChartShape)this.context.addObject((short)4, 0.0, 0.0, 1.0, 1.0).getShapeImpl();
                        chart.m_dg.convertShapeOffsetsFromEmus(anchor, rect);
                        // The size is applied only when both extents are non-zero. The cast
                        // truncates: cx 952500 times 1/9525 gives 100, while cx 9524 gives 0.
                        if(sz.cx != 0 && sz.cy != 0) {
                            // 1 / 9525
                            final double EMUTOPIX = 0.00010498687664041995;
                            anchor.m_nWidth = (long)(sz.cx * EMUTOPIX);
                            anchor.m_nHeight = (long)(sz.cy * EMUTOPIX);
                            // The anchor is marked to move but not resize, and fixup is then given
                            // the sheet to bring the anchor in line with these sizes.
                            anchor.m_bDontSize = true;
                            anchor.m_bDontMove = false;
                            anchor.fixup(sheet);
                        }
                        chart.setClientAnchor(anchor);
                        final ChartXmlReader chartParser = new ChartXmlReader();
                        // The chart part path comes from the relation target, resolved against
                        // /xl/ by getAbsolutePath.
                        chartParser.Parse(this, chart, pkg, this.getAbsolutePath(relAttr));
                    }
                }
            }
        }
    }
    
    /**
     * Builds one shape from a two-cell or one-cell anchor. The first of xdr:pic, xdr:graphicFrame
     * and xdr:sp found wins: a picture or graphic frame returns at once, and an sp is handled
     * last.
     */
    private void parseTwoCellAnchor(final OpcPackage pkg, final Element shapeNode, final Hashtable rels) throws CellException {
        final Sheet sheet = this.context.sheetImpl();
        // editAs is only used for pictures, where it selects the placement style.
        final String editAs = XmlUtil.getAttribute(shapeNode, "editAs");
        Element node = XmlUtil.getChildNodeByTagName(shapeNode, "xdr:from");
        anchor.clear();
        rect.clear();
        // Missing from or to elements leave the cleared values in place.
        if(node != null) {
            this.readFromAnchor(anchor, rect, node);
        }
        node = XmlUtil.getChildNodeByTagName(shapeNode, "xdr:to");
        if(node != null) {
            this.readToAnchor(anchor, rect, node);
        }
        final Element extNode = XmlUtil.getChildNodeByTagName(shapeNode, "xdr:ext");
        final com.mirafen.paint.ShapeExtent sz = new com.mirafen.paint.ShapeExtent();
        if(extNode != null) {
            sz.cx = XmlUtil.getAttributeAsInt(extNode, "cx");
            sz.cy = XmlUtil.getAttributeAsInt(extNode, "cy");
        }
        // The created picture is not used here; parsePicture has already attached it to the sheet
        // through addPicture.
        final Element nvpicPr = XmlUtil.getChildNodeByTagName(shapeNode, "xdr:pic");
        if(nvpicPr != null) {
            final com.mirafen.drawing.PictureShape jc = (com.mirafen.drawing.PictureShape)this.parsePicture(pkg, nvpicPr, rels, sz, editAs, sheet);
            return;
        }
        final Element graphicFrame = XmlUtil.getChildNodeByTagName(shapeNode, "xdr:graphicFrame");
        // Returns after any graphic frame, whether or not it held a chart, so a frame never falls
        // through to the sp branch.
        if(graphicFrame != null) {
            final Element graphic = XmlUtil.getChildNodeByTagName(graphicFrame, "a:graphic");
            if(graphic != null) {
                final Element graphicData = XmlUtil.getChildNodeByTagName(graphic, "a:graphicData");
                if(graphicData != null) {
                    final Element chartElem = XmlUtil.getChildNodeByTagName(graphicData, "c:chart");
                    if(chartElem != null) {
                        final String id = XmlUtil.getAttribute(chartElem, "r:id");
                        final String relAttr = (String)rels.get(id);
                        final com.mirafen.spreadsheet.ChartShape chart = new com.mirafen.spreadsheet.ChartShape(sheet, new ClientAnchorImpl());
                        sheet.getDrawingImpl().addShape(chart);
                        chart.m_dg.convertShapeOffsetsFromEmus(anchor, rect);
                        if(sz.cx != 0 && sz.cy != 0) {
                            final double EMUTOPIX = 0.00010498687664041995;
                            anchor.m_nWidth = (long)(sz.cx * EMUTOPIX);
                            anchor.m_nHeight = (long)(sz.cy * EMUTOPIX);
                            anchor.m_bDontSize = true;
                            anchor.m_bDontMove = false;
                            anchor.fixup(sheet);
                        }
                        chart.setClientAnchor(anchor);
                        final ChartXmlReader chartParser = new ChartXmlReader();
                        chartParser.Parse(this, chart, pkg, this.getAbsolutePath(relAttr));
                    }
                }
            }
            return;
        }
        final Element nvSpPr = XmlUtil.getChildNodeByTagName(shapeNode, "xdr:sp");
        if(nvSpPr != null) {
            final boolean isTextBox = this.isTextBox(nvSpPr);
            final boolean hasCustomGeometry = this.hasCustomGeometry(nvSpPr);
            // spt is 5 when the shape is flagged as a text box and 1 otherwise; addObject creates
            // the shape from this value.
            int spt = 1;
            if(isTextBox) {
                spt = 5;
            }
            final ShapeImpl shape = this.context.addObject((short)spt, 0.0, 0.0, 1.0, 1.0).getShapeImpl();
            final com.mirafen.drawing.AutoShapeImpl drawingObject = (com.mirafen.drawing.AutoShapeImpl)shape;
            drawingObject.m_dg.convertShapeOffsetsFromEmus(anchor, rect);
            if(sz.cx != 0 && sz.cy != 0) {
                final double EMUTOPIX = 0.00010498687664041995;
                anchor.m_nWidth = (long)(sz.cx * EMUTOPIX);
                anchor.m_nHeight = (long)(sz.cy * EMUTOPIX);
                anchor.m_bDontSize = true;
                anchor.m_bDontMove = false;
                anchor.fixup(sheet);
            }
            drawingObject.setClientAnchor(anchor);
            // Shapes with custom geometry are hidden and marked transient; SerializeDrawings and
            // the VML writer skip transient shapes.
            if(hasCustomGeometry) {
                drawingObject.m_visible = false;
                drawingObject.setTransient(true);
            }
            // The element is serialized the same way as serializeElement: identity transform, then
            // everything up to and including the XML declaration is dropped.
            final StringWriter stringWriter = new StringWriter();
            try {
                final Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.transform(new DOMSource(nvSpPr), new StreamResult(stringWriter));
                final String xml = stringWriter.toString();
                final String strNoDecl = xml.substring(xml.indexOf("?>") + 2);
                // The whole sp element is kept as XML. SerializeDrawings writes AutoShapeImpl shapes
                // that have this buffer through ShapeXmlSerializer.
                drawingObject.setOpenXMLStringBuffer(strNoDecl);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // The text box content is parsed after the raw XML is stored, from the same sp
            // element.
            if(isTextBox) {
                final com.mirafen.spreadsheet.TextBoxParser sheetDirector = new com.mirafen.spreadsheet.TextBoxParser(this);
                sheetDirector.ParseTextBox(shape, nvSpPr);
            }
        }
        final Element clientDataNode = XmlUtil.getChildNodeByTagName(shapeNode, "xdr:clientData");
    }
    
    /**
     * True only when xdr:nvSpPr/xdr:cNvSpPr carries txBox equal to "1". Any missing level, or any
     * other value, gives false.
     */
    private boolean isTextBox(final Element sp) {
        final Element nvSpPr = XmlUtil.getChildNodeByTagName(sp, "xdr:nvSpPr");
        if(nvSpPr == null) {
            return false;
        }
        final Element nvPr = XmlUtil.getChildNodeByTagName(nvSpPr, "xdr:cNvSpPr");
        if(nvPr == null) {
            return false;
        }
        if(XmlUtil.hasAttribute(nvPr, "txBox") && XmlUtil.getAttribute(nvPr, "txBox").equalsIgnoreCase("1")) {
            return true;
        }
        return false;
    }
    
    /**
     * True when xdr:spPr has an a:custGeom child; a missing spPr gives false.
     */
    private boolean hasCustomGeometry(final Element sp) {
        final Element spPr = XmlUtil.getChildNodeByTagName(sp, "xdr:spPr");
        if(spPr == null) {
            return false;
        }
        final Element custGeom = XmlUtil.getChildNodeByTagName(spPr, "a:custGeom");
        return custGeom != null;
    }
    
    /**
     * Loads the embedded image through the blip's relationship and creates a picture shape with
     * the anchor, name, macro and placement. It returns null, after printing, on any exception,
     * such as a missing part.
     */
    private ShapeImpl parsePicture(final OpcPackage pkg, final Element nvpicPr, final Hashtable rels, final com.mirafen.paint.ShapeExtent sz, final String editAs, final Sheet sheet) throws com.mirafen.util.ShapeOperationException {
        final String macro = XmlUtil.getAttribute(nvpicPr, "macro");
        final Element nvPr = XmlUtil.getChildNodeByTagName(nvpicPr, "xdr:nvPicPr");
        final Element cNvPr = XmlUtil.getChildNodeByTagName(nvPr, "xdr:cNvPr");
        final String id = XmlUtil.getAttribute(cNvPr, "id");
        final String name = XmlUtil.getAttribute(cNvPr, "name");
        final String descr = XmlUtil.getAttribute(cNvPr, "descr");
        final Element cNvPicPr = XmlUtil.getChildNodeByTagName(nvPr, "xdr:cNvPicPr");
        final Element blipFill = XmlUtil.getChildNodeByTagName(nvpicPr, "xdr:blipFill");
        final Element blip = XmlUtil.getChildNodeByTagName(blipFill, "a:blip");
        // The embed attribute is matched by the relationships namespace URI, so any prefix bound
        // to that namespace works.
        final String blipRelId = XmlUtil.getAttributeNS(blip, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        final String src6 = (String)rels.get(blipRelId);
        // The relation target is relative to the drawings folder, so it is combined with
        // xl/drawings/ before the package lookup.
        final String mediaPath = WorkbookReader.CombinePath("xl/drawings/", src6);
        try {
            final InputStream imgInputStream = pkg.GetPart("/" + mediaPath);
            // The buffer is sized from available(), and the loop reads until that many bytes are
            // in or read returns -1.
            final int size = imgInputStream.available();
            final byte[] arr = new byte[size];
            int n = 0;
            for(int offs = 0; offs < size && (n = imgInputStream.read(arr, offs, size - offs)) >= 0; offs += n) {}
            imgInputStream.close();
            final com.mirafen.drawing.PictureShape shape = (com.mirafen.drawing.PictureShape)this.context.addPicture(0.0, 0.0, 1.0, 1.0, arr).getShapeImpl();
            if(name != null) {
                shape.setName(name);
            }
            // The EMF flag depends only on the part name ending in "emf", compared
            // case-sensitively.
            if(mediaPath.endsWith("emf")) {
                shape.setEmf(true);
            }
            if(macro != null) {
                shape.macroCode4XML = macro;
            }
            shape.m_dg.convertShapeOffsetsFromEmus(this.anchor, this.rect);
            if(sz.cx != 0 && sz.cy != 0) {
                final double EMUTOPIX = 0.00010498687664041995;
                this.anchor.m_nWidth = (long)(sz.cx * EMUTOPIX);
                this.anchor.m_nHeight = (long)(sz.cy * EMUTOPIX);
                this.anchor.m_bDontSize = true;
                this.anchor.m_bDontMove = false;
                this.anchor.fixup(sheet);
            }
            shape.setClientAnchor(this.anchor);
            final com.mirafen.spreadsheet.PlacedShape shapeAnchor = (com.mirafen.spreadsheet.PlacedShape)shape.getAPI().getShapeAnchor();
            // With editAs present, "oneCell" gives eMove, "absolute" gives eFreeFloating, and
            // "twoCell" or any other value gives eMoveAndSize. Without editAs, the shape anchor's
            // placement is left as addPicture set it.
            if(editAs != null) {
                com.mirafen.spreadsheet.PlacedShape.EPlacement placement = com.mirafen.spreadsheet.PlacedShape.eMoveAndSize;
                if(editAs.equalsIgnoreCase("oneCell")) {
                    placement = com.mirafen.spreadsheet.PlacedShape.eMove;
                }
                else if(editAs.equalsIgnoreCase("twoCell")) {
                    placement = com.mirafen.spreadsheet.PlacedShape.eMoveAndSize;
                }
                else if(editAs.equalsIgnoreCase("absolute")) {
                    placement = com.mirafen.spreadsheet.PlacedShape.eFreeFloating;
                }
                shapeAnchor.setPlacementStyle(placement);
                shape.getAPI().setShapeAnchor(shapeAnchor);
            }
            return shape;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Resolves a relation target against /xl/ by dropping one path segment per leading "../". For
     * example, "../charts/chart1.xml" strips "/xl/" to "/xl" and yields "/xl/charts/chart1.xml". A
     * target starting with "/" is returned unchanged. 47 is the character code of '/'.
     */
    public String getAbsolutePath(final String target) {
        String path = "/xl/";
        String directory = "";
        String targetP;
        for(targetP = target; targetP.startsWith("../"); targetP = targetP.substring(3)) {
            final int last = path.lastIndexOf(47);
            if(last < 0) {
                break;
            }
            path = path.substring(0, last);
        }
        String abs;
        if(!targetP.startsWith("/")) {
            abs = path + '/' + targetP;
        }
        else {
            abs = targetP;
        }
        return abs;
    }
    
    /**
     * Each call gives the next number. The first call returns "xl/comments1.xml", or
     * "xl/comments1.bin" when b is true.
     */
    public String GenerateCommentsName(final boolean b) {
        return "xl/comments" + ++commentIndex + (b ? ".bin" : ".xml");
    }
    
    /**
     * Advances vmlIndex on each pass, records the generated name under the counter value as a
     * string, and returns it. The first call gives "xl/drawings/vmlDrawing1.vml".
     */
    public String GenerateVmlDrawingsName() {
        while(true) {
            final String vmlName = "xl/drawings/vmlDrawing" + ++vmlIndex + ".vml";
            if(!vmlNames.containsKey(vmlName)) {
                vmlNames.put(String.valueOf(vmlIndex), vmlName);
                return vmlName;
            }
        }
    }
    
    /**
     * Advances tableIndex until the generated name is not a key of tableParts, then records it
     * under the counter value. The extension is ".bin" when extensionLength is true and ".xml"
     * otherwise.
     */
    public String GeneratetablePartsName(final boolean extensionLength) {
        String drawingName;
        do {
            ++this.tableIndex;
            drawingName = "xl/tables/table" + this.tableIndex + (extensionLength ? ".bin" : ".xml");
        } while(this.tableParts.containsKey(drawingName));
        this.tableParts.put(String.valueOf(this.tableIndex), drawingName);
        return drawingName;
    }
    
    /**
     * Must be called before SerializeDrawings or SerializeChartSheetDrawings for the same sheet,
     * because they look up the part through String.valueOf(drawingIndex). The first call yields
     * "xl/drawings/drawing1.xml".
     */
    public String GenerateDrawingsName() {
        String drawingName;
        do {
            ++this.drawingIndex;
            drawingName = "xl/drawings/drawing" + this.drawingIndex + ".xml";
        } while(this.drawingNames.containsKey(drawingName));
        this.drawingNames.put(String.valueOf(this.drawingIndex), drawingName);
        return drawingName;
    }
    
    /**
     * Chooses the extension from type: -1 gif, 2 emf, 3 wmf, 5 jpeg, 7 bmp, anything else png. It
     * registers the matching default content type on this.pkg on every call, so pkg must already
     * be set.
     */
    public String GeneratePicturesName(final int type) {
        String contentType = "png";
        switch(type) {
            case -1: {
                contentType = "gif";
                this.pkg.RegisterDefaultContentTypes("gif", "image/gif");
                break;
            }
            case 2: {
                contentType = "emf";
                this.pkg.RegisterDefaultContentTypes("emf", "image/emf");
                break;
            }
            case 3: {
                contentType = "wmf";
                this.pkg.RegisterDefaultContentTypes("wmf", "image/wmf");
                break;
            }
            case 5: {
                contentType = "jpeg";
                this.pkg.RegisterDefaultContentTypes("jpeg", "image/jpeg");
                break;
            }
            case 7: {
                contentType = "bmp";
                this.pkg.RegisterDefaultContentTypes("bmp", "image/bmp");
                break;
            }
            default: {
                contentType = "png";
                this.pkg.RegisterDefaultContentTypes("png", "image/png");
                break;
            }
        }
        String imageName;
        String mediaName;
        // Advances imageIndex until neither the full name is a key of imageParts nor the short
        // name is in imageNames. For example, with "image1.png" in imageNames, the first png
        // request returns xl/media/image2.png.
        do {
            ++this.imageIndex;
            imageName = "xl/media/image" + this.imageIndex + "." + contentType;
            mediaName = "image" + this.imageIndex + "." + contentType;
        } while(this.imageParts.containsKey(imageName) || this.imageNames.indexOf(mediaName) != -1);
        this.imageParts.put(String.valueOf(this.imageIndex), imageName);
        return imageName;
    }
    
    /**
     * Writes the drawing part of a chart sheet, which holds only the sheet's chart, and then
     * flushes the chart parts, pictures and relations that its serializer collected. The part name
     * comes from the last GenerateDrawingsName call.
     */
    public void SerializeChartSheetDrawings(final OpcPackage pkg, final SpreadsheetModel cx, final Sheet sheet) throws IOException, CellException {
        context = cx;
        this.pkg = pkg;
        final String id = String.valueOf(this.drawingIndex);
        final String drawingPart = (String)this.drawingNames.get(id);
        final OutputStream os = pkg.CreatePart(drawingPart, "application/vnd.openxmlformats-officedocument.drawing+xml");
        final StringWriter stringWriter = new StringWriter();
        stringWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        // Only the xdr and a namespaces are declared on the root; the shape serializers write
        // content that relies on these prefixes.
        stringWriter.write("<xdr:wsDr " + "xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" " + "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
        final com.mirafen.spreadsheet.ChartShape chart = sheet.getChartSheetFcChartImpl();
        final FormControlDrawing drawingImpl = sheet.getDrawingImpl();
        final int n = drawingImpl.getShapeCount();
        final ChartSheetDrawingWriter chartSerializer = new ChartSheetDrawingWriter();
        chartSerializer.SerializeChartSheet(stringWriter, chart, this);
        stringWriter.write("</xdr:wsDr>");
        os.write(stringWriter.toString().getBytes("UTF-8"));
        // Chart and picture parts are written after the drawing XML because the serializers fill
        // m_dicChartBuffers, pictureBuffers and DrawingsRelations while writing it. Each of the
        // three writers then clears its table.
        this.writeChartParts();
        this.writePictureParts();
        this.writeDrawingRels();
    }
    
    /**
     * Writes the sheet's drawing part from its non-transient shapes, then flushes the chart parts,
     * pictures and drawing relations collected while writing. The whole XML is built in memory and
     * written to the part as UTF-8 in one call.
     */
    public void SerializeDrawings(final OpcPackage pkg, final SpreadsheetModel cx, final Sheet sheet) throws IOException, CellException {
        context = cx;
        this.pkg = pkg;
        final String id = String.valueOf(this.drawingIndex);
        final String drawingPart = (String)this.drawingNames.get(id);
        final OutputStream os = pkg.CreatePart(drawingPart, "application/vnd.openxmlformats-officedocument.drawing+xml");
        final StringWriter stringWriter = new StringWriter();
        stringWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        stringWriter.write("<xdr:wsDr " + "xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" " + "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
        final FormControlDrawing drawingImpl = sheet.getDrawingImpl();
        final int n = drawingImpl.getShapeCount();
        for(int i = 0; i < n; ++i) {
            final ShapeImpl shape = sheet.getDrawingImpl().getShapeImpl(i);
            // Transient shapes, such as those with custom geometry, are never written here.
            if(!shape.isTransient()) {
                if(shape instanceof com.mirafen.drawing.AutoShapeImpl) {
                    // Comment shapes belong to the VML part, so they are left out of the DrawingML
                    // drawing.
                    if(shape.m_eShape == 4) {
                        continue;
                    }
                    // A shape with stored sp XML is written from that XML; otherwise only an
                    // AutoShapeImpl with m_eShape 3 is written, through TextBoxShapeSerializer.
                    if((((com.mirafen.drawing.AutoShapeImpl)shape).getOpenXMLStringBuffer() != null)) {
                        try {
                            final com.mirafen.spreadsheet.ShapeXmlSerializer shapeSerializer = new com.mirafen.spreadsheet.ShapeXmlSerializer();
                            shapeSerializer.Serialize(stringWriter, shape, this);
                        }
                        catch(Exception e) {
                            // A failure in one shape's XML serializer is printed, and the loop
                            // goes on with the next shape.
                            e.printStackTrace();
                        }
                    }
                    else if(shape.m_eShape == 3) {
                        final TextBoxShapeSerializer shapeSerializer2 = new TextBoxShapeSerializer();
                        shapeSerializer2.Serialize(stringWriter, shape, this);
                    }
                }
                // Checked for every non-transient shape, so an AutoShapeImpl written above still
                // reaches this test.
                if(shape instanceof com.mirafen.drawing.PictureShape) {
                    final com.mirafen.spreadsheet.PictureSerializer shapeSerializer3 = new com.mirafen.spreadsheet.PictureSerializer();
                    shapeSerializer3.Serialize(stringWriter, shape, this);
                }
                else {
                    // Shapes that are neither pictures nor charts continue here, after any
                    // AutoShapeImpl output above.
                    if(!(shape instanceof com.mirafen.spreadsheet.ChartShape)) {
                        continue;
                    }
                    final ChartSheetDrawingWriter chartSerializer = new ChartSheetDrawingWriter();
                    chartSerializer.Serialize(stringWriter, shape, this);
                }
            }
        }
        stringWriter.write("</xdr:wsDr>");
        os.write(stringWriter.toString().getBytes("UTF-8"));
        this.writeChartParts();
        this.writePictureParts();
        this.writeDrawingRels();
    }
    
    /**
     * Writes each collected chart and its rels part, keyed by the drawing relationship Id. Every
     * chart Id must have a relation in DrawingsRelations.
     */
    private void writeChartParts() {
        // m_dicChartBuffers maps a drawing relationship Id to the chart XML built during
        // serialization; the relation in DrawingsRelations gives the part name.
        final Iterator chartNameIt = this.m_dicChartBuffers.keySet().iterator();
        while(chartNameIt.hasNext()) {
            final String rel = (String)chartNameIt.next();
            final StringWriter chartWriter = (StringWriter)this.m_dicChartBuffers.get(rel);
            final PackageRelationship relation = (PackageRelationship)this.DrawingsRelations.getRelations().get(rel);
            final String path = relation.getTarget();
            try {
                // The leading slash is dropped to form the entry name. For example, target
                // "/xl/charts/chart1.xml" becomes "xl/charts/chart1.xml", with rels entry
                // "xl/charts/_rels/chart1.xml.rels".
                final String chartName = path.substring(1);
                final OutputStream pkgStream = this.pkg.CreatePart(chartName, "application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
                pkgStream.write(chartWriter.toString().getBytes("UTF-8"));
                // The list holds, at index 0, the writer with the chart's own rels XML, and
                // optionally at index 1 a list of PackageRelationship and at index 2 a part name
                // whose first character is dropped. Those two are written as a further
                // relationships part.
                final ArrayList pkgList = (ArrayList)this.m_dicChartRels.get(rel);
                if(pkgList != null) {
                    final StringWriter pkgWriter = (StringWriter)pkgList.get(0);
                    final int slash = chartName.lastIndexOf(47);
                    String xmlEntry = chartName.substring(0, slash) + "/_rels/" + chartName.substring(slash + 1) + ".rels";
                    final OutputStream xmlStream = this.pkg.CreateNewEntry(xmlEntry);
                    xmlStream.write(pkgWriter.toString().getBytes("UTF-8"));
                    if(pkgList.size() > 1) {
                        final ArrayList pkgRels = (ArrayList)pkgList.get(1);
                        final String pkgName = ((String)pkgList.get(2)).substring(1);
                        final OutputStream pkgStream2 = this.pkg.CreateNewEntry(pkgName);
                        final StringWriter relWriter = new StringWriter();
                        relWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
                        relWriter.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
                        for(int j = 0; j < pkgRels.size(); ++j) {
                            final PackageRelationship partRelation = (PackageRelationship)pkgRels.get(j);
                            relWriter.write("<Relationship Id=\"" + partRelation.getID() + "\" " + "Type=\"" + partRelation.getType() + "\" " + "Target=\"" + partRelation.getTarget() + "\" ");
                            if(partRelation.IsExternal()) {
                                relWriter.write("TargetMode=\"External\" ");
                            }
                            relWriter.write("/>");
                        }
                        relWriter.write("</Relationships>");
                        pkgStream2.write(relWriter.toString().getBytes("UTF-8"));
                    }
                }
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Both tables are cleared so that the next drawing starts with no pending charts.
        this.m_dicChartBuffers.clear();
        this.m_dicChartRels.clear();
    }
    
    /**
     * Writes each collected picture to the part named by its relation target, minus the leading
     * slash. The picture buffers are cleared afterward so they don't carry into the next drawing.
     */
    private void writePictureParts() {
        final Iterator pictNameIt = this.pictureBuffers.keySet().iterator();
        while(pictNameIt.hasNext()) {
            final String rel = (String)pictNameIt.next();
            final com.mirafen.drawing.PictureShape picture = (com.mirafen.drawing.PictureShape)this.pictureBuffers.get(rel);
            final PackageRelationship relation = (PackageRelationship)this.DrawingsRelations.getRelations().get(rel);
            final String path = relation.getTarget();
            try {
                final String pictureName = path.substring(1);
                final OutputStream pkgStream = this.pkg.CreateNewEntry(pictureName);
                // getImage is preferred, with getImageData as the fallback when it returns null.
                byte[] data = picture.getImage();
                if(data == null) {
                    data = picture.getImageData();
                }
                pkgStream.write(data);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        this.pictureBuffers.clear();
    }
    
    /**
     * Writes the rels part of the current drawing only when at least one relation was collected.
     * DrawingsRelations is cleared in every case, so relations never leak into the next drawing.
     */
    private void writeDrawingRels() throws IOException, CellException {
        if(this.DrawingsRelations.getCount() > 0) {
            final String id = String.valueOf(this.drawingIndex);
            final String drawingPart = (String)this.drawingNames.get(id);
            final int slash = drawingPart.lastIndexOf(47);
            // The rels name goes in a _rels folder beside the part: for example,
            // "xl/drawings/drawing1.xml" gives "xl/drawings/_rels/drawing1.xml.rels".
            String relsEntry = drawingPart.substring(0, slash) + "/_rels/" + drawingPart.substring(slash + 1) + ".rels";
            final OutputStream relsStream = this.pkg.CreateNewEntry(relsEntry);
            final StringWriter stringWriter = new StringWriter();
            stringWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            stringWriter.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
            final Hashtable ht = this.DrawingsRelations.getRelations();
            final Iterator it = ht.keySet().iterator();
            // Relationship elements follow Hashtable key order, which is not insertion order.
            while(it.hasNext()) {
                final String rel = (String)it.next();
                final PackageRelationship relation = (PackageRelationship)ht.get(rel);
                stringWriter.write("<Relationship Id=\"" + rel + "\" " + "Type=\"" + relation.getType() + "\" " + "Target=\"" + relation.getTarget() + "\" ");
                if(relation.IsExternal()) {
                    stringWriter.write("TargetMode=\"External\" ");
                }
                stringWriter.write("/>");
            }
            stringWriter.write("</Relationships>");
            relsStream.write(stringWriter.toString().getBytes("UTF-8"));
        }
        this.DrawingsRelations.Clear();
    }
    
    /**
     * Same output as writeDrawingRels, but for any relation set and part name, and it does not
     * clear the set; the caller owns it.
     */
    private void writeRelations(final PackageRelationships rels, final String partName) throws IOException, CellException {
        if(rels.getCount() > 0) {
            final int slash = partName.lastIndexOf(47);
            String relsEntry = partName.substring(0, slash) + "/_rels/" + partName.substring(slash + 1) + ".rels";
            final OutputStream relsStream = this.pkg.CreateNewEntry(relsEntry);
            final StringWriter stringWriter = new StringWriter();
            stringWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            stringWriter.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
            final Hashtable ht = rels.getRelations();
            final Iterator it = ht.keySet().iterator();
            while(it.hasNext()) {
                final String rel = (String)it.next();
                final PackageRelationship relation = (PackageRelationship)ht.get(rel);
                stringWriter.write("<Relationship Id=\"" + rel + "\" " + "Type=\"" + relation.getType() + "\" " + "Target=\"" + relation.getTarget() + "\" ");
                if(relation.IsExternal()) {
                    stringWriter.write("TargetMode=\"External\" ");
                }
                stringWriter.write("/>");
            }
            stringWriter.write("</Relationships>");
            relsStream.write(stringWriter.toString().getBytes("UTF-8"));
        }
    }
    
    /**
     * Writes a sheet's VML drawing with its comment shapes and eligible form controls, then the
     * part's rels built from the controls' own relations. The vml extension's default content type
     * is registered first.
     */
    public void SerializeVmlDrawings(final OpcPackage pkg, final Sheet sheet, final String partName) throws IOException, CellException {
        this.pkg = pkg;
        final Book book = sheet.m_book;
        pkg.RegisterDefaultContentTypes("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
        final OutputStream os = pkg.CreateNewEntry(partName);
        final StringWriter stringWriter = new StringWriter();
        stringWriter.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
        stringWriter.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
        stringWriter.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");
        // The stored shapelayout string is written only when there is at least one comment or
        // eligible control, and only if one was read earlier.
        final int shapeCount = this.countVisibleShapes(sheet);
        if(shapeCount > 0) {
            final String shapelayoutElement = sheet.shapelayoutElementString;
            if(shapelayoutElement != null) {
                stringWriter.write(shapelayoutElement);
            }
        }
        final FormControlDrawing drawing = sheet.getDrawingImpl();
        final int n = drawing.getShapeCount();
        // Book-wide map shared through the reader; each control relation is also recorded there,
        // under the sheet name followed by the old Id.
        final HashMap rIdMap = this.director.bookVMLDrawingRelations;
        final PackageRelationships rels = new PackageRelationships();
        for(int i = 0; i < n; ++i) {
            final ShapeImpl shape = drawing.getShapeImpl(i);
            if(!shape.isTransient()) {
                if((shape instanceof com.mirafen.drawing.AutoShapeImpl) && shape.m_eShape == 4) {
                    final CommentShapeSerializer shapeSerializer = new CommentShapeSerializer();
                    shapeSerializer.Serialize(stringWriter, shape, this);
                }
                // Controls used by a filter, or driven by a FilterControlHandler, are not written
                // to VML and contribute no relations.
                if(shape instanceof ComboCell) {
                    ShapeSerializer shapeSerializer2 = null;
                    final ComboCell drawsObject = (ComboCell)shape;
                    if(!drawsObject.isUsedByFilter() && !(((ComboCell.Model)drawsObject.getModel()).getHandler() instanceof app.filter.FilterControlHandler)) {
                        final HashMap shapeRelIdMap = drawsObject.getDrawsRels();
                        if(shapeRelIdMap != null && shapeRelIdMap.size() > 0) {
                            // Each relation keeps its old Id in this part's rels. For example, on
                            // sheet "Data", rId2 is also stored in the book map as "DatarId2".
                            for(final String oldRid : (Set<String>)shapeRelIdMap.keySet()) {
                                final PackageRelationship rel = (PackageRelationship)shapeRelIdMap.get(oldRid);
                                rels.Add(oldRid, rel);
                                if(!rIdMap.containsKey(oldRid)) {
                                    rIdMap.put(sheet.getName() + oldRid, rel);
                                    continue;
                                }
                                rIdMap.put(sheet.getName() + oldRid, rel);
                            }
                        }
                        // Stored raw XML is written as-is unless the book is in inline cell text
                        // mode. Otherwise only controls with m_eControl 20, 18 or 11 get output,
                        // each preceded by its shape type.
                        if(drawsObject.getOpenXMLStringBuffer() != null && !book.m_bInlineCellTextMode) {
                            final RawVmlShapeSerializer shapeSerializer3 = new RawVmlShapeSerializer();
                            shapeSerializer3.Serialize(stringWriter, shape, this);
                        }
                        else if(drawsObject.m_eControl == 20 || drawsObject.m_eControl == 18) {
                            shapeSerializer2 = new FormControlVmlWriter();
                            shapeSerializer2.SerializeShapeType(stringWriter);
                            shapeSerializer2.Serialize(stringWriter, shape, this);
                        }
                        else if(drawsObject.m_eControl == 11) {
                            shapeSerializer2 = new VmlShapeSerializer();
                            shapeSerializer2.SerializeShapeType(stringWriter);
                            shapeSerializer2.Serialize(stringWriter, shape, this);
                        }
                    }
                }
            }
        }
        stringWriter.write("</xml>");
        os.write(stringWriter.toString().getBytes("UTF-8"));
        // The rels are written after the VML body, next to the part, and only if any control
        // relation was collected.
        this.writeRelations(rels, partName);
    }
    
    /**
     * Counts comment shapes and filter-independent controls the same way SerializeVmlDrawings
     * selects them. Raw XML and control type are not checked, so the count can include controls
     * that produce no output.
     */
    private int countVisibleShapes(final Sheet sheet) {
        final FormControlDrawing drawing = sheet.getDrawingImpl();
        final int n = drawing.getShapeCount();
        final HashMap rIdMap = this.director.bookVMLDrawingRelations;
        PackageRelationships rels = null;
        rels = new PackageRelationships();
        int count = 0;
        for(int i = 0; i < n; ++i) {
            final ShapeImpl shape = drawing.getShapeImpl(i);
            if(!shape.isTransient()) {
                if((shape instanceof com.mirafen.drawing.AutoShapeImpl) && shape.m_eShape == 4) {
                    ++count;
                }
                if(shape instanceof ComboCell) {
                    final ComboCell drawsObject = (ComboCell)shape;
                    if(!drawsObject.isUsedByFilter() && !(((ComboCell.Model)drawsObject.getModel()).getHandler() instanceof app.filter.FilterControlHandler)) {
                        ++count;
                    }
                }
            }
        }
        return count;
    }
    
    /**
     * Writes a VML part with one shape type and one shape per header/footer picture. It then
     * writes the relations and picture parts and clears DrawingsRelations.
     */
    public void SerializeVmlHFDrawings(final OpcPackage pkg, final Sheet sheet, final HeaderFooterShapes shapes, final String partName) throws IOException, CellException {
        this.pkg = pkg;
        pkg.RegisterDefaultContentTypes("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
        final OutputStream os = pkg.CreateNewEntry(partName);
        final StringWriter stringWriter = new StringWriter();
        stringWriter.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
        stringWriter.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
        stringWriter.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");
        // A shape type is written before every shape, so a part with n pictures contains n shape
        // types.
        for(int i = 0, n = shapes.getSize(); i < n; ++i) {
            final com.mirafen.drawing.PictureShape shape = shapes.get(i);
            final HeaderFooterVmlSerializer shapeSerializer2 = new HeaderFooterVmlSerializer();
            shapeSerializer2.SerializeShapeType(stringWriter);
            shapeSerializer2.Serialize(stringWriter, shape, this);
        }
        stringWriter.write("</xml>");
        os.write(stringWriter.toString().getBytes("UTF-8"));
        // DrawingsRelations becomes this part's rels, and the pictures it points to are written
        // next.
        this.writeRelations(this.DrawingsRelations, partName);
        this.writePictureParts();
        this.DrawingsRelations.Clear();
    }
    
    /**
     * Copies the from cell into col1 and row1, and its EMU offsets into the left and top of rect.
     */
    private void readFromAnchor(final ClientAnchorImpl anchor, final EdgeOffsets rect, final Element anchorNode) {
        final com.mirafen.paint.UI fromCell = new com.mirafen.paint.UI();
        final com.mirafen.paint.UI fromOffset = new com.mirafen.paint.UI();
        this.readPoint(fromCell, fromOffset, anchorNode);
        anchor.setCol1(fromCell.x);
        anchor.setRow1(fromCell.y);
        rect.left = fromOffset.x;
        rect.top = fromOffset.y;
    }
    
    /**
     * Copies the to cell into col2 and row2, and its EMU offsets into the right and bottom of
     * rect.
     */
    private void readToAnchor(final ClientAnchorImpl anchor, final EdgeOffsets rect, final Element anchorNode) {
        final com.mirafen.paint.UI toCell = new com.mirafen.paint.UI();
        final com.mirafen.paint.UI toOffset = new com.mirafen.paint.UI();
        this.readPoint(toCell, toOffset, anchorNode);
        anchor.setCol2(toCell.x);
        anchor.setRow2(toCell.y);
        rect.right = toOffset.x;
        rect.bottom = toOffset.y;
    }
    
    /**
     * Reads xdr:col, xdr:colOff, xdr:row and xdr:rowOff as decimal ints. Cell indices go to cellPt
     * and offsets to offsetPt, with x for columns and y for rows. Non-numeric text throws
     * NumberFormatException, which ParseDrawings catches, ending the remaining anchors.
     */
    private void readPoint(final com.mirafen.paint.UI cellPt, final com.mirafen.paint.UI offsetPt, final Element pointElement) {
        Element valueElem = null;
        valueElem = XmlUtil.getChildNodeByTagName(pointElement, "xdr:col");
        final int col = Integer.parseInt(XmlUtil.getValue(valueElem));
        valueElem = XmlUtil.getChildNodeByTagName(pointElement, "xdr:colOff");
        final int colOff = Integer.parseInt(XmlUtil.getValue(valueElem));
        valueElem = XmlUtil.getChildNodeByTagName(pointElement, "xdr:row");
        final int row = Integer.parseInt(XmlUtil.getValue(valueElem));
        valueElem = XmlUtil.getChildNodeByTagName(pointElement, "xdr:rowOff");
        final int rowOff = Integer.parseInt(XmlUtil.getValue(valueElem));
        cellPt.x = col;
        offsetPt.x = colOff;
        cellPt.y = row;
        offsetPt.y = rowOff;
    }
}
