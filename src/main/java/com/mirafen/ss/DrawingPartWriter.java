/*
 * Reads the comments, VML and DrawingML parts of a spreadsheet package into sheet shapes, and
 * writes drawings, VML drawings, images, charts and their relationship parts back into a package.
 * On reading, ParseVmlShapes parses shape types before shapes, so each v:shape can be matched
 * through shapeTypeNames and sent to a parser for its kind. ParseComments then fills author and
 * text into comment shapes that must already sit on the sheet drawing. On writing, the
 * Generate*Name methods hand out numbered part names from per-kind counters. The serialize methods
 * flush the shared buffers pictureBuffers, m_dicChartBuffers, m_dicChartRels and DrawingsRelations
 * through the builder package, then clear them for the next sheet.
 */
package com.mirafen.ss;

import opc.PackageRelationships;
import opc.OpcPackage;
import opc.PackageRelationship;
import xml.XmlUtil;

import app.filter.FilterControlHandler;

import imaging.ImageLoader;

import xmlreader.XmlException;

import com.mirafen.CellException;
import com.mirafen.drawing.DrawingMLProcessor;
import com.mirafen.drawing.GroupShapeImpl;
import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.PictureShape;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRun;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.LineText;
import com.mirafen.paint.FontRunList;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.RefParser;
import com.mirafen.util.ShapeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DrawingPartWriter {

	private IntRect intRect = new IntRect();
	private ClientAnchorImpl clientAnchor = new ClientAnchorImpl();

	/**
	 * Maps a drawing sequence number as text, such as "3", to the part name GenerateDrawingsName
	 * made for it; WriteDrawingsRelations and SerializeChartSheetDrawings_old look up the latest
	 * drawing by drawingIdSequence.
	 */
	public Hashtable m_dicDrawings = new Hashtable();
	/**
	 * Bare file names, such as "image2.png", gathered by syncPreservedPics; GeneratePicturesName
	 * skips any number whose name is in this list.
	 */
	public ArrayList m_dicPreservedPics = new ArrayList();
	protected WorkbookReader xlsxDirector;
	PackageRelationships commentRelations;
	/**
	 * Relationships of the drawing being written, keyed by id; chart and picture buffers use the
	 * same ids, so the flush methods take each part's target from here and must run before it is
	 * cleared.
	 */
	public PackageRelationships DrawingsRelations;
	/**
	 * Package that parts are written into; the Serialize methods and SaveWorkbookImages set it
	 * before writing, and the name and buffer helpers rely on it being set.
	 */
	public OpcPackage builder;
	String basePath;
	/**
	 * Last number handed out by GenerateDrawingsName; it also selects the current drawing in
	 * m_dicDrawings.
	 */
	public int drawingIdSequence;
	public int LastChartIndex;
	String relationsPath;
	int vmlSequence;
	private Hashtable vmlDrawingNames = new Hashtable();
	int pictureSequence;
	private Hashtable pictureNames = new Hashtable();
	/**
	 * Image part names in the order SaveWorkbookImages first wrote them; a picture's bookPicIndex
	 * is its position in this array.
	 */
	public String[] m_arrImageItemNames;
	String defaultPrefix;
	int tablePartSequence;
	private Hashtable tablePartNames = new Hashtable();
	/**
	 * Picture shapes waiting to be written, keyed by the relationship id whose target names their
	 * part.
	 */
	public Hashtable pictureBuffers = new Hashtable();
	/**
	 * Chart XML buffers keyed by relationship id; SerializeChartBuffer writes each one to the
	 * target of that id.
	 */
	public Hashtable m_dicChartBuffers = new Hashtable();
	/**
	 * Per chart relationship id, a list whose element 0 is the chart's own rels XML; when longer,
	 * element 1 is a list of relationships and element 2 is a part path starting with "/".
	 */
	public Hashtable m_dicChartRels = new Hashtable();
	/**
	 * Maps a shapetype id to its spt number as text; parseVmlShapeElements looks shapes up here,
	 * so shape types have to be parsed before shapes.
	 */
	public Hashtable shapeTypeNames = new Hashtable();
	int commentsSequence;
	private Book book;

	/**
	 * Starts with empty relationship sets for comments and drawings; the other tables start empty
	 * at their declarations.
	 */
	public DrawingPartWriter(WorkbookReader xlsxDirector, Book book) {

		this.xlsxDirector = xlsxDirector;
		this.book = book;
		commentRelations = new PackageRelationships();
		DrawingsRelations = new PackageRelationships();

	}

	public WorkbookReader getXlsxDirector() {
		return xlsxDirector;
	}

	/**
	 * Resolves the comments target against xl/worksheets/, parses that part, reads its author list
	 * and applies every comment element. Any exception is printed and swallowed, so a failing
	 * comment stops the rest of that part without failing the caller.
	 */
	public void ParseComments(OpcPackage opcPackage, Sheet sheet, String commentsTarget, WorkbookReader xlsxDirector) {

		String prefix = "/xl/";
		String relsPath = "";

		String commentsPath = WorkbookReader.CombinePath("xl/worksheets/", commentsTarget);
		try {
			// go through comments part and apply comments to shapes
			Document xmlDocument;
			xmlDocument = XmlUtil.parseXML(opcPackage.GetPart("/" + commentsPath));
			Element xmlDocumentElement = xmlDocument.getDocumentElement();
			ArrayList arrayList = readAuthors(xmlDocumentElement);
			Element xmlNodeList = XmlUtil.getChildNodeByTagName(xmlDocumentElement, "commentList");
			addComments(xmlNodeList, sheet, arrayList, xlsxDirector);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * For each comment, finds the comment shape anchored at its cell, sets the author and rebuilds
	 * the shape's text as a list of font runs. The shape has to exist already, because
	 * findCommentShape gives null when nothing matches.
	 */
	private void addComments(Element commentList, Sheet sheet, ArrayList arrayList, WorkbookReader xlsxDirector) throws CellException {
		// loop through comments

		Book book = this.book;
		Font font = book.getDefaultFont();

		NodeList xmlNodeList = XmlUtil.getChildNodesByTagName(commentList, "comment");

		for (int i = 0; i < xmlNodeList.getLength(); i++) {

			Element comment = (Element) xmlNodeList.item(i);

			String rowRef = XmlUtil.getAttribute(comment, "ref");

			RefParser refParser = new RefParser();
			// The ref names the commented cell; only its first row and column are used to find the
			// shape.
			TArea area = refParser.getArea(rowRef);

			// get the shape with the same coordinates

			com.mirafen.drawing.AutoShapeImpl shape = findCommentShape(sheet, area.getRow1(), area.getCol1());
			// set the author
			shape.setAuthor((String) arrayList.get(Integer.parseInt(XmlUtil.getAttribute(comment, "authorId"))));

			// comment text
			LineText lineText = shape.m_ct.getMFText();
			Element xmlNodeTxt = XmlUtil.getChildNodeByTagName(comment, "text");
			NodeList xmlNodeList3 = XmlUtil.getChildNodesByTagName(xmlNodeTxt, "r");
			// a plain text is one t with no runs: the text element stands as its one run
			if (xmlNodeList3.getLength() == 0)
				xmlNodeList3 = XmlUtil.getChildNodesByTagName(comment, "text");

			// One FontRun is built per run element, or a single one when the text had no runs.
			int num = xmlNodeList3.getLength();
			CharBuffer charBuffer = lineText.getCharBuffer();
			FontRun[] fontRun = new FontRun[num];
			for (int j = 0; j < xmlNodeList3.getLength(); j++) {
				fontRun[j] = new FontRun();
				Element r = (Element) xmlNodeList3.item(j);

				Element xmlNodeRPr = XmlUtil.getChildNodeByTagName(r, "rPr");
				// Each run's font starts as a copy of the book's default font, and the run's rPr
				// then overrides what it sets; the run keeps the font book.newFont returns for
				// that copy.
				Font font1 = new Font((CellGroup) null);
				font1.copy(font);
				xlsxDirector.readFont(xmlNodeRPr, font1);

				Font font2 = book.newFont(font1);
				fontRun[j].m_font = font2;
				// A run starts at the buffer's current length. For example, runs "Ann:" and " hi"
				// get positions 0 and 4.
				fontRun[j].m_iPos = charBuffer.length();
				// Text is appended after the position is taken, so each run starts where the
				// previous run's text ended.
				charBuffer.append(XmlUtil.getValue(XmlUtil.getChildNodeByTagName(r, "t")));

			}

			// Runs are set after all the text is appended, replacing whatever runs the text had
			// before.
			lineText.setRuns(new FontRunList(fontRun));

		}

	}

	/**
	 * Scans the sheet drawing in order and returns the first AutoShapeImpl whose m_eShape is 4 and
	 * whose row and column equal the given ones, the same shape test SerializeVmlDrawings uses for
	 * comment shapes; gives null when no shape matches.
	 */
	private com.mirafen.drawing.AutoShapeImpl findCommentShape(Sheet sheet, int row, int col) {
		FormControlDrawing drawing = sheet.getDrawingImpl();
		int nShapes = drawing.getShapeCount();
		for (int i = 0; i < nShapes; i++) {
			ShapeImpl shapeImpl = drawing.getShapeImpl(i);
			if (shapeImpl instanceof com.mirafen.drawing.AutoShapeImpl && shapeImpl.m_eShape == 4) {
				short nRow = ((com.mirafen.drawing.AutoShapeImpl) shapeImpl).getRow();
				short nCol = ((com.mirafen.drawing.AutoShapeImpl) shapeImpl).getCol();

				if (row == nRow && col == nCol) {
					return (com.mirafen.drawing.AutoShapeImpl) shapeImpl;
				}
			}
		}
		return null;
	}

	/**
	 * Author names in document order, so a comment's authorId can index this list directly.
	 */
	private ArrayList readAuthors(Element element) {
		ArrayList arrayList = new ArrayList();
		Element xmlNodeAuthors = XmlUtil.getChildNodeByTagName(element, "authors");
		NodeList xmlNodeAuthorList = XmlUtil.getChildNodesByTagName(xmlNodeAuthors, "author");
		for (int i = 0; i < xmlNodeAuthorList.getLength(); i++) {
			Element author = (Element) xmlNodeAuthorList.item(i);
			arrayList.add(XmlUtil.getValue(author));
		}

		return arrayList;
	}

	/**
	 * Reads the VML part's relationships, keeps the shape layout, records shape types, then adds
	 * the shapes. Types must come before shapes because shapes are matched through shapeTypeNames.
	 * Any exception, a parser failure included, is rethrown wrapped in an XmlException.
	 */
	public void ParseVmlShapes(OpcPackage opcPackage, Sheet sheet, SpreadsheetModel model, String vmlTarget, boolean isVectorImageUnSupported) throws XmlException, CellException {

		String relsPath = "";

		String vmlPath = WorkbookReader.CombinePath("xl/worksheets/", vmlTarget);

		try {
			// read relations for vml part
			relsPath = WorkbookReader.GetCorrespondingRelations(vmlPath);
			// Gives an id-to-relationship table that the picture parsers use to resolve image
			// references, or null when the rels part parses to no document.
			Hashtable hashtable = ReadRelationPart(opcPackage, "/" + relsPath);

			// go through vml part and add shapes
			Document xmlDocument;
			xmlDocument = XmlUtil.parseXML(opcPackage.GetPart("/" + vmlPath));

			Element xmlDocumentElement = xmlDocument.getDocumentElement();

			storeShapeLayout(sheet, xmlDocumentElement);
			parseShapeTypes(xmlDocumentElement, sheet);
			parseVmlShapeElements(sheet, opcPackage, xmlDocumentElement, hashtable, isVectorImageUnSupported);
		} catch (Exception ex) {
			throw new XmlException(ex);
		} finally {
		}

	}

	/**
	 * Sends each v:shape to a parser chosen by the spt number of its shape type. Shapes without a
	 * type attribute, or whose type id was never recorded, are skipped. After that, any header and
	 * footer pictures collected on the sheet are moved onto the sheet's header/footer drawing.
	 */
	private void parseVmlShapeElements(Sheet sheet, OpcPackage opcPackage, Element element, Hashtable pictureRelations, boolean isVectorImageUnSupported) throws ShapeException {

		Book book = this.book;

		NodeList xmlNodeList = XmlUtil.getChildNodesByTagName(element, "v:shape");
		for (int i = 0; i < xmlNodeList.getLength(); i++) {
			Element shape = (Element) xmlNodeList.item(i);
			String typeId = XmlUtil.getAttribute(shape, "type");
			if (typeId == null || typeId.length() == 0) {
				continue;
			}
			// The type attribute refers to a shapetype id with one leading character, which is
			// dropped here: "#t1" becomes "t1".
			typeId = typeId.substring(1);
			String type = (String) shapeTypeNames.get(typeId);
			if (type != null) {
				if (type.equalsIgnoreCase("202")) {
					ShapeParser fdapi = new ShapeParser();
					fdapi.ParseShape(shape, sheet);
				} else if (type.equalsIgnoreCase("75") && !isVectorImageUnSupported) {
					VmlShapeParser vmlShapeParser = new VmlShapeParser();
					vmlShapeParser.ParseShape(opcPackage, shape, sheet, pictureRelations);
				} else if (type.equalsIgnoreCase("201")) {
					DefaultVmlShapeParser shapeParser = new DefaultVmlShapeParser();
					shapeParser.ParseShape(shape, sheet, pictureRelations);
				} else {
					DefaultVmlShapeParser shapeParser = new DefaultVmlShapeParser();
					shapeParser.ParseShape(shape, sheet, pictureRelations);
				}
			}
		}

		// add header footer images
		HeaderFooterShapes headerFooterShapes = sheet.getHeaderFooterShapes();
		// Header and footer pictures are only placed when vector images are supported, matching
		// the type "75" branch above.
		if (!isVectorImageUnSupported && headerFooterShapes.getSize() > 0) {
			// set drawing and add shapes
			FormControlDrawing drawing = sheet.getHFDrawingImpl();
			for (int j = 0; j < headerFooterShapes.getSize(); j++) {
				PictureShape picShape = headerFooterShapes.get(j);

				drawing.addShape(picShape);

				ImageData imageData = picShape.getImageObj();
				int iWidth = -1;
				int iHeight = -1;
				// When the image size is known, the width and height in EMU are converted to
				// pixels and stored in the anchor's col1 and row1; with an unknown or zero size
				// the anchor is left as it is.
				if (imageData != null && imageData.m_nWidth != 0 && imageData.m_nHeight != 0) {
					iWidth = ImageLoader.EMU2Pixels(imageData.m_nWidth);
					iHeight = ImageLoader.EMU2Pixels(imageData.m_nHeight);
				}

				ClientAnchorImpl anchor = (ClientAnchorImpl) picShape.getClientAnchor();
				if (iWidth != -1)
					anchor.setCol1(iWidth);
				if (iHeight != -1)
					anchor.setRow1(iHeight);
			}

			// Marks the book's header/footer group and hands the filled drawing to the sheet.
			book.getHFGroupImpl().bHeaderFooter = true;
			// set header and footer drawing to sheet
			sheet.setHFDrawing(drawing, null, false);

		}
	}

	/**
	 * Keeps the o:shapelayout element as XML text on the sheet, so SerializeVmlDrawings can write
	 * it back as it was read.
	 */
	private void storeShapeLayout(Sheet sheet, Element element) throws ShapeException {
		Element shapelayoutElement = XmlUtil.getElementByLocalName(element, "shapelayout");
		String shapelayoutElementString = shapeLayoutToString(shapelayoutElement);
		sheet.shapelayoutElementString = shapelayoutElementString;
	}

	/**
	 * Serializes the element with a default JAXP transformer and returns null after printing any
	 * failure.
	 */
	private String shapeLayoutToString(Element shapelayoutElement) {
		StringWriter writer = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(shapelayoutElement), new StreamResult(writer));
			String output = writer.toString();
			// The transformer writes an XML declaration first; everything up to and including "?>"
			// is cut, so "<?xml ...?><o:shapelayout/>" becomes "<o:shapelayout/>".
			output = output.substring(output.indexOf("?>") + 2); // remove ?xml...
			return output;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Each v:shapetype with spt 202, 201 or 75 goes to a matching parser together with this
	 * writer; shape types with other spt values are ignored.
	 */
	private void parseShapeTypes(Element element, Sheet sheet) throws ShapeException {

		NodeList xmlNodeList = XmlUtil.getChildNodesByTagName(element, "v:shapetype");
		for (int i = 0; i < xmlNodeList.getLength(); i++) {
			Element shapetype = (Element) xmlNodeList.item(i);

			String type = XmlUtil.getAttribute(shapetype, "o:spt");
			// another program writes the number with a fraction, such as "202.0"
			if (type != null && type.endsWith(".0"))
				type = type.substring(0, type.length() - 2);

			if (type != null) {

				if (type.equalsIgnoreCase("202")) {
					ShapeParser fdapi = new ShapeParser();
					fdapi.ParseShapeType(shapetype, sheet, this);
				} else if (type.equalsIgnoreCase("201")) {
					DefaultVmlShapeParser shapeParser = new DefaultVmlShapeParser();
					shapeParser.ParseShapeType(shapetype, sheet, this);
				} else if (type.equalsIgnoreCase("75")) {
					VmlShapeParser fdapi = new VmlShapeParser();
					fdapi.ParseShapeType(shapetype, sheet, this);
				}
			}
		}

	}

	/**
	 * Hands DrawingML parsing of the named part to DrawingMLProcessor, passing this writer so the
	 * processor can use its tables.
	 */
	public void ParseDrawings(OpcPackage opcPackage, SpreadsheetModel model, String partName) {

		DrawingMLProcessor drawingParser = new DrawingMLProcessor(xlsxDirector);
		drawingParser.ParseDrawings(opcPackage, this, model.sheetImpl(), partName);

	}

	/**
	 * Builds a table from relationship id to PackageRelationship. A TargetMode of "External" in
	 * any letter case marks the relationship as external. Gives null when the part parses to no
	 * document; on an exception it prints it and returns the entries read so far.
	 */
	public static Hashtable ReadRelationPart(OpcPackage opcPackage, String partName) {

		Hashtable hashtable = new Hashtable();
		try {

			Document xmlDocumentRel = XmlUtil.parseXML(opcPackage.GetPart(partName));
			if (xmlDocumentRel == null) {
				return null;
			}
			Element xmlDocumentRelElement = xmlDocumentRel.getDocumentElement();
			NodeList xmlNodeList = XmlUtil.getChildNodesByTagName(xmlDocumentRelElement, "Relationship");

			for (int i = 0; i < xmlNodeList.getLength(); i++) {
				Element e = (Element) xmlNodeList.item(i);

				String type = XmlUtil.getAttribute(e, "Type");
				String id = XmlUtil.getAttribute(e, "Id");
				String target = XmlUtil.getAttribute(e, "Target");
				String targetMode = XmlUtil.getAttribute(e, "TargetMode");
				boolean isExternal = targetMode != null && targetMode.equalsIgnoreCase("External");

				PackageRelationship drawingRelation = new PackageRelationship(target, type, id, isExternal);
				hashtable.put(id, drawingRelation);

			}

			xmlDocumentRel = null;

		} catch (Exception ex) {
			ex.printStackTrace();
			return hashtable;
		}
		return hashtable;
	}

	/**
	 * This method will convert relations Targets from the same directory to an
	 * absolute path.
	 * 
	 * @param path relation target
	 * @return the absolute path
	 */
	public String getAbsolutePath(String path) {
		String xlPath = "/xl/";
		String relsPath = "";

		// process relative path
		while (path.startsWith("../")) {
			int slashIndex = xlPath.lastIndexOf('/');
			// When no '/' is left in the base, the remaining "../" prefixes stay in the path.
			if (slashIndex < 0) {
				break;
			}

			path = path.substring(3);
			xlPath = xlPath.substring(0, slashIndex);
		}

		// Targets already starting with "/" are package-absolute and are returned unchanged.
		if (!path.startsWith("/")) {
			path = ((xlPath.endsWith("/") ? xlPath : xlPath + '/') + path);
		}

		return path;
	}

	/**
	 * No collision check is made here: the first call gives "xl/comments1.xml", or
	 * "xl/comments1.bin" for XLSB.
	 */
	public String GenerateCommentsName(boolean isXLSB) {
		commentsSequence++;

		return "xl/comments" + commentsSequence + (isXLSB ? ".bin" : ".xml");
	}

	/**
	 * Advances the counter until the candidate name is not in vmlDrawingNames, then stores the
	 * name under its number, for example "1" to "xl/drawings/vmlDrawing1.vml".
	 */
	public String GenerateVmlDrawingsName() {
		String name;
		do {
			vmlSequence++;
			name = ("xl/drawings/vmlDrawing" + vmlSequence + ".vml");
		} while (vmlDrawingNames.containsKey(name));

		vmlDrawingNames.put("" + vmlSequence, name);

		return name;
	}

	/**
	 * Same counter scheme as the VML names, for table parts with a .bin or .xml extension.
	 */
	public String GeneratetablePartsName(boolean isXLSB) {

		String name;
		do {
			tablePartSequence++;
			name = ("xl/tables/table" + tablePartSequence + (isXLSB ? ".bin" : ".xml"));
		} while (tablePartNames.containsKey(name));

		tablePartNames.put("" + tablePartSequence, name);

		return name;
	}

	/**
	 * Same counter scheme; the number stored here is what WriteDrawingsRelations later uses to
	 * find the current drawing part.
	 */
	public String GenerateDrawingsName() {

		String name;
		do {
			drawingIdSequence++;
			name = ("xl/drawings/drawing" + drawingIdSequence + ".xml");
		} while (m_dicDrawings.containsKey(name));

		m_dicDrawings.put("" + drawingIdSequence, name);

		return name;
	}

	/**
	 * Picks the extension and content type from the image type code, with unknown codes treated as
	 * PNG, and registers that default content type in builder on every call. The loop then also
	 * skips names kept from the source file: if "image1.png" is preserved, the first PNG call
	 * returns "xl/media/image2.png".
	 */
	public String GeneratePicturesName(int imageType) {

		String ext = "png";// DEFAULT
		String contentType = "image/png";

		switch (imageType) {
		case -1:// gif
			ext = "gif";
			contentType = "image/gif";
			builder.RegisterDefaultContentTypes(ext, contentType);
			break;
		case 5:// jpg
			ext = "jpeg";
			contentType = "image/jpeg";
			builder.RegisterDefaultContentTypes(ext, contentType);
			break;
		case 3:// wmf
			ext = "wmf";
			contentType = "image/wmf";
			builder.RegisterDefaultContentTypes(ext, contentType);
			break;
		case 2:// emf
			ext = "emf";
			contentType = "image/emf";
			builder.RegisterDefaultContentTypes(ext, contentType);
			break;
		case 7:// bmp
			ext = "bmp";
			contentType = "image/bmp";
			builder.RegisterDefaultContentTypes(ext, contentType);
			break;
		default:// png
			ext = "png";
			contentType = "image/png";
			builder.RegisterDefaultContentTypes(ext, contentType);
			break;
		}

		String partName;
		String name;
		do {
			pictureSequence++;
			partName = ("xl/media/image" + pictureSequence + "." + ext);
			name = ("image" + pictureSequence + "." + ext);
		} while (pictureNames.containsKey(partName) || m_dicPreservedPics.indexOf(name) != -1);

		pictureNames.put("" + pictureSequence, partName);

		return partName;
	}

	/**
	 * Chart sheet drawings are written through DrawingMLProcessor with this writer.
	 */
	public void SerializeChartSheetDrawings(OpcPackage opcPackage, SpreadsheetModel model, Sheet sheet) throws IOException, CellException {

		boolean bNewCharts = true;
		if (bNewCharts)
			new DrawingMLProcessor(xlsxDirector).SerializeChartSheetDrawings(opcPackage, this, sheet);
		else
			SerializeChartSheetDrawings_old(opcPackage, model, sheet);

	}

	/**
	 * Writes a wsDr root around the chart sheet's chart into the current drawing part, then
	 * flushes chart and picture buffers. The relations go last because WriteDrawingsRelations
	 * clears DrawingsRelations, which the buffer flushes read their targets from.
	 */
	public void SerializeChartSheetDrawings_old(OpcPackage opcPackage, SpreadsheetModel model, Sheet sheet) throws IOException, CellException {
		builder = opcPackage;
		OutputStream strDrawingStream = opcPackage.CreatePart((String) m_dicDrawings.get("" + drawingIdSequence), "application/vnd.openxmlformats-officedocument.drawing+xml");

		StringWriter sw = new StringWriter();
		sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		sw.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
		com.mirafen.spreadsheet.ChartShape chart = sheet.getChartSheetFcChartImpl();

		int shapeCount = sheet.getDrawingImpl().getShapeCount();

		ChartSheetDrawingWriter chartWriter = new ChartSheetDrawingWriter();
		// write drawing
		chartWriter.SerializeChartSheet(sw, chart, this);

		sw.write("</xdr:wsDr>");

		strDrawingStream.write(sw.toString().getBytes("UTF-8"));

		// save chart parts
		SerializeChartBuffer();
		// save images
		SerializePictureBuffer();
		// write drawings relations
		WriteDrawingsRelations();

	}

	/**
	 * Keeps only the file name after the last '/', so "../media/image3.png" is stored as
	 * "image3.png" for GeneratePicturesName to avoid.
	 */
	public void syncPreservedPics(Book book) {

		ArrayList s = book.getPreserveRelTarget();
		for (int i = 0; i < s.size(); i++) {
			String sPath = (String) s.get(i);
			int t = sPath.lastIndexOf('/');
			String sFile = sPath.substring(t + 1);
			m_dicPreservedPics.add(sFile);
		}

	}

	public void SerializeDrawings(OpcPackage opcPackage, SpreadsheetModel model, Sheet sheetImp) throws IOException, CellException {
		builder = opcPackage;
		DrawingMLProcessor drw = new DrawingMLProcessor(xlsxDirector);
		drw.writeDrawings(opcPackage, this, sheetImp);
	}

	/**
	 * Writes each buffered chart to the target that DrawingsRelations holds for its id, without
	 * the leading '/'. Any chart rels follow next to it, and an optional further rels part at the
	 * path stored with it. An IOException is printed and the loop moves on to the next chart. Both
	 * chart tables are cleared at the end.
	 */
	public void SerializeChartBuffer()

	{

		// write parts
		Iterator<String> emumKeys = this.m_dicChartBuffers.keySet().iterator();
		while (emumKeys.hasNext()) {

			String rId = emumKeys.next();
			StringWriter content = (StringWriter) this.m_dicChartBuffers.get(rId);
			PackageRelationship rel = (PackageRelationship) DrawingsRelations.getRelations().get(rId);
			String partName = rel.getTarget();
			try {
				partName = partName.substring(1);
				// save part buffer
				OutputStream partOut = builder.CreatePart(partName, "application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
				partOut.write(content.toString().getBytes("UTF-8"));
				// save relations
				ArrayList tabsStreams = (ArrayList) m_dicChartRels.get(rId);
				if (tabsStreams != null) {
					// save yet another level relations
					StringWriter chartRels = (StringWriter) tabsStreams.get(0);
					String relsPath = "";
					int tabIdx = partName.lastIndexOf('/');
					// For "xl/charts/chart1.xml" the rels part is
					// "xl/charts/_rels/chart1.xml.rels".
					relsPath = partName.substring(0, tabIdx) + "/_rels/" + partName.substring(tabIdx + 1) + ".rels";
					OutputStream coimentsRelationsPartOut = builder.CreateNewEntry(relsPath);
					coimentsRelationsPartOut.write(chartRels.toString().getBytes("UTF-8"));
					if (tabsStreams.size() > 1) {
						ArrayList revisions = (ArrayList) tabsStreams.get(1);
						// The stored path starts with '/', which package entry names do not take.
						String rsyntPath = ((String) tabsStreams.get(2)).substring(1);
						OutputStream coimentsSheetDrawingRelationsPartOut = builder.CreateNewEntry(rsyntPath);
						StringWriter rteltationStream;
						rteltationStream = new StringWriter();
						rteltationStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
						rteltationStream.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
						for (int i = 0; i < revisions.size(); i++) {
							PackageRelationship sr = (PackageRelationship) revisions.get(i);
							// In this list each relationship writes its own id, while the drawing
							// rels writers use the table key as the id.
							rteltationStream.write("<Relationship " + "Id=\"" + sr.getID() + "\"" + " Type=\"" + sr.getType() + "\"" + " Target=\"" + sr.getTarget() + "\" ");
							// set target mode
							if (sr.IsExternal())
								rteltationStream.write("TargetMode=\"External\" ");
							rteltationStream.write("/>");
						}
						rteltationStream.write("</Relationships>");
						coimentsSheetDrawingRelationsPartOut.write(rteltationStream.toString().getBytes("UTF-8"));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_dicChartBuffers.clear();
		m_dicChartRels.clear();
	}

	/**
	 * Writes each buffered picture to the target of its relationship id. The shape's image bytes
	 * are used when present, otherwise its image data. An IOException is printed and the remaining
	 * pictures are still written.
	 */
	public void SerializePictureBuffer()

	{

		// write parts
		Iterator<String> emumKeys = this.pictureBuffers.keySet().iterator();

		while (emumKeys.hasNext()) {

			String rId = emumKeys.next();
			PictureShape image = (PictureShape) this.pictureBuffers.get(rId);
			PackageRelationship rel = (PackageRelationship) DrawingsRelations.getRelations().get(rId);
			String partName = rel.getTarget();
			try {
				partName = partName.substring(1);
				// save part buffer
				OutputStream partOut = builder.CreateNewEntry(partName);

				byte[] buffer = image.getImage();
				if (buffer == null)
					buffer = image.getImageData();
				partOut.write(buffer);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// clear for next sheet

		pictureBuffers.clear();

	}

	/**
	 * Writes the rels part of the most recently named drawing, such as
	 * "xl/drawings/_rels/drawing1.xml.rels", when there are relationships. DrawingsRelations is
	 * cleared in either case, so it must already have served the chart and picture flushes.
	 */
	public void WriteDrawingsRelations() throws IOException, CellException {

		if (DrawingsRelations.getCount() > 0) {

			String relsPath = "";
			String path = (String) m_dicDrawings.get("" + drawingIdSequence);
			int idx = path.lastIndexOf('/');
			relsPath = path.substring(0, idx) + "/_rels/" + path.substring(idx + 1) + ".rels";

			OutputStream coimentsRelationsPartOut = builder.CreateNewEntry(relsPath);
			StringWriter rteltationStream;
			rteltationStream = new StringWriter();
			rteltationStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			rteltationStream.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
			Hashtable hs = DrawingsRelations.getRelations();
			Iterator<String> emumKeys = hs.keySet().iterator();
			while (emumKeys.hasNext()) {
				String rId = emumKeys.next();
				PackageRelationship sr = (PackageRelationship) hs.get(rId);

				rteltationStream.write("<Relationship " + "Id=\"" + rId + "\"" + " Type=\"" + sr.getType() + "\"" + " Target=\"" + sr.getTarget() + "\" ");

				// set target mode
				if (sr.IsExternal())
					rteltationStream.write("TargetMode=\"External\" ");
				rteltationStream.write("/>");
			}
			rteltationStream.write("</Relationships>");
			coimentsRelationsPartOut.write(rteltationStream.toString().getBytes("UTF-8"));

		}
		DrawingsRelations.Clear();

	}

	/**
	 * Same output as WriteDrawingsRelations, but for any part name; it leaves the given relations
	 * as they are.
	 */
	private void writeRelationsPart(PackageRelationships relations, String partName) throws IOException, CellException {

		if (relations.getCount() > 0) {

			String relsPath = "";
			int idx = partName.lastIndexOf('/');
			relsPath = partName.substring(0, idx) + "/_rels/" + partName.substring(idx + 1) + ".rels";

			OutputStream coimentsRelationsPartOut = builder.CreateNewEntry(relsPath);
			StringWriter rteltationStream;
			rteltationStream = new StringWriter();
			rteltationStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			rteltationStream.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
			Hashtable hs = relations.getRelations();
			Iterator<String> emumKeys = hs.keySet().iterator();
			while (emumKeys.hasNext()) {
				String rId = emumKeys.next();
				PackageRelationship sr = (PackageRelationship) hs.get(rId);

				rteltationStream.write("<Relationship " + "Id=\"" + rId + "\"" + " Type=\"" + sr.getType() + "\"" + " Target=\"" + sr.getTarget() + "\" ");

				// set target mode
				if (sr.IsExternal())
					rteltationStream.write("TargetMode=\"External\" ");
				rteltationStream.write("/>");
			}
			rteltationStream.write("</Relationships>");
			coimentsRelationsPartOut.write(rteltationStream.toString().getBytes("UTF-8"));

		}

	}

	/**
	 * Writes the sheet's VML part: the shape layout when there is anything to write, then comment
	 * shapes and form-control combos. The combos' relationships are collected into this part's
	 * rels and into the workbook-wide VML relation map. Transient shapes and filter dropdowns are
	 * left out, and the rels part is written after the VML itself.
	 */
	public void SerializeVmlDrawings(OpcPackage opcPackage, Sheet sheet, String partUri) throws IOException, CellException {

		builder = opcPackage;

		Book m_book = sheet.m_book;

		opcPackage.RegisterDefaultContentTypes("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
		OutputStream strDrawingStream = opcPackage.CreateNewEntry(partUri);

		StringWriter sw = new StringWriter();
		sw.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		sw.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		sw.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

		int shapelayoutCount = countVmlShapes(sheet);
		if (shapelayoutCount > 0) {
			String shapelayoutElString = sheet.shapelayoutElementString;
			if (shapelayoutElString != null) {
				sw.write(shapelayoutElString);
			}
		}

		int count = sheet.getDrawingImpl().getShapeCount();

		// a writer made without a reader has no relations read from a file
		HashMap m_vmlDrawingRelations = xlsxDirector != null ? xlsxDirector.bookVMLDrawingRelations : new HashMap();
		PackageRelationships relations = new PackageRelationships();
		for (int i = 0; i < count; i++) {

			ShapeImpl shape = sheet.getDrawingImpl().getShapeImpl(i);


			if (shape.isTransient()) {
				continue;
			}

			if (shape instanceof com.mirafen.drawing.AutoShapeImpl && shape.m_eShape == 4) {

				// add the note type
				CommentShapeSerializer cdms = new CommentShapeSerializer();
				cdms.Serialize(sw, shape, this);
			}

			if (shape instanceof ComboCell) {
				ComboCell combo = (ComboCell) shape;
				if (combo.isUsedByFilter()) {
					continue;
				}
				if (((ComboCell.Model) combo.getModel()).getHandler() instanceof FilterControlHandler) {
					// do not serialize shape for filter dropdown
					continue;
				}
				// relations
				HashMap rels = combo.getDrawsRels();
				if (rels != null && rels.size() > 0) {
					Iterator<String> emumKeys = rels.keySet().iterator();
					while (emumKeys.hasNext()) {
						String rId = emumKeys.next();
						PackageRelationship sr = (PackageRelationship) rels.get(rId);
						// put to part relations
						relations.Add(rId, sr);
						// put to workbook relations
						if (!m_vmlDrawingRelations.containsKey(rId)) {
							// Keys join the sheet name and the id, so "Sheet1" with "rId2" becomes
							// "Sheet1rId2".
							m_vmlDrawingRelations.put((sheet.getName() + rId), sr);
						} else {
							m_vmlDrawingRelations.put((sheet.getName() + rId), sr);
						}
					}
				}

				// reuse the vml shape
				// open xml Immutable string buffer
				if (combo.getOpenXMLStringBuffer() != null && !m_book.m_bInlineCellTextMode) {
					RawVmlShapeSerializer comboSerializer = new RawVmlShapeSerializer();
					comboSerializer.Serialize(sw, shape, this);
				} else {
					// Fresh output depends on m_eControl: 20 and 18 use the form control writer,
					// 11 uses the VML shape serializer, and other values write nothing.
					if (combo.m_eControl == 20
							|| combo.m_eControl == 18) {
						ShapeSerializer vmlShapeSerializer = new FormControlVmlWriter();
						vmlShapeSerializer.SerializeShapeType(sw);
						vmlShapeSerializer.Serialize(sw, shape, this);
					} else if (combo.m_eControl == 11) {
						ShapeSerializer vmlShapeSerializer = new VmlShapeSerializer();
						vmlShapeSerializer.SerializeShapeType(sw);
						vmlShapeSerializer.Serialize(sw, shape, this);
					}
				}

			}

		}

		sw.write("</xml>");

		strDrawingStream.write(sw.toString().getBytes("UTF-8"));
		writeRelationsPart(relations, partUri);

	}

	/**
	 * Counts the shapes SerializeVmlDrawings would consider, using the same skips: comment shapes
	 * plus combos that are neither used by a filter nor filter-handled. A count of zero keeps the
	 * shape layout out of the VML.
	 */
	private int countVmlShapes(Sheet sheet) {

		int count = sheet.getDrawingImpl().getShapeCount();

		// a writer made without a reader has no relations read from a file
		HashMap m_vmlDrawingRelations = xlsxDirector != null ? xlsxDirector.bookVMLDrawingRelations : new HashMap();
		PackageRelationships relations = new PackageRelationships();
		int result = 0;
		for (int i = 0; i < count; i++) {
			ShapeImpl shape = sheet.getDrawingImpl().getShapeImpl(i);
			if (shape.isTransient()) {
				continue;
			}
			if (shape instanceof com.mirafen.drawing.AutoShapeImpl && shape.m_eShape == 4) {
				result++;
			}
			if (shape instanceof ComboCell) {
				ComboCell combo = (ComboCell) shape;
				if (combo.isUsedByFilter()) {
					continue;
				}
				if (((ComboCell.Model) combo.getModel()).getHandler() instanceof FilterControlHandler) {
					// do not serialize shape for filter dropdown
					continue;
				}
				result++;
			}

		}

		return result;
	}

	/**
	 * Writes header and footer pictures into a VML part, each preceded by its shape type. It then
	 * writes the part's rels from DrawingsRelations and flushes the buffered pictures. Clearing
	 * comes last because the flush reads picture targets from DrawingsRelations.
	 */
	public void SerializeVmlHFDrawings(OpcPackage opcPackage, Sheet sheetImp, HeaderFooterShapes hfShapes, String partUri) throws IOException, CellException {

		builder = opcPackage;

		opcPackage.RegisterDefaultContentTypes("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
		OutputStream strDrawingStream = opcPackage.CreateNewEntry(partUri);

		StringWriter sw = new StringWriter();
		sw.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		sw.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		sw.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

		int count = hfShapes.getSize();

		for (int i = 0; i < count; i++) {
			PictureShape shape = hfShapes.get(i);
			HeaderFooterVmlSerializer hfdmsSerializer = new HeaderFooterVmlSerializer();
			hfdmsSerializer.SerializeShapeType(sw);
			hfdmsSerializer.Serialize(sw, shape, this);

		}

		sw.write("</xml>");

		strDrawingStream.write(sw.toString().getBytes("UTF-8"));
		writeRelationsPart(DrawingsRelations, partUri);
		SerializePictureBuffer();
		DrawingsRelations.Clear();

	}


	/**
	 * Writes each distinct picture of the workbook once, in sheet order: drawing pictures,
	 * pictures that are direct children of group shapes, then header and footer pictures. Because
	 * the byte table lives for the whole call, identical images on different sheets share one
	 * part. The collected names end up in m_arrImageItemNames.
	 */
	public void SaveWorkbookImages(OpcPackage opcPackage) throws IOException {
		builder = opcPackage;

		Book m_book = book;
		int sheetCount = m_book.getSheetCount();
		List images = new ArrayList();
		int k = 0;
		HashMap m_dicBuffers = new HashMap();
		for (int i = 0; i < sheetCount; i++) {
			Sheet xlsketImp = m_book.getSheet(i);

			HeaderFooterShapes hfShapes = xlsketImp.getHeaderFooterShapes();
			int hfCount = hfShapes.getSize();

			int shapeCount = xlsketImp.getDrawingImpl().getShapeCount();
			for (int j = 0; j < shapeCount; j++) {

				ShapeImpl jexcelShape = xlsketImp.getDrawingImpl().getShapeImpl(j);

				if (jexcelShape instanceof PictureShape) {

					k = registerPicture((PictureShape) jexcelShape, m_dicBuffers, images, k);
				}

				// group picture shape
				else if (jexcelShape instanceof GroupShapeImpl) {
					GroupShapeImpl gs = (GroupShapeImpl) jexcelShape;
					for (int t = 0; t < gs.getShapeCount(); t++) {
						ShapeImpl mychild = gs.getShape(t);
						if (mychild instanceof PictureShape) {
							k = registerPicture((PictureShape) mychild, m_dicBuffers, images, k);
						}
					}

				}

			}
			for (int c = 0; c < hfCount; c++) {
				PictureShape shape = hfShapes.get(c);
				k = registerPicture(shape, m_dicBuffers, images, k);

			}

		}
		m_dicBuffers.clear();
		m_dicBuffers = null;
		m_arrImageItemNames = (String[]) images.toArray(new String[0]);

	}

	/**
	 * Loads the shape's bytes through ImageLoader and looks them up among images already written.
	 * A new image gets a fresh part and the next index; a repeat gets the earlier index. Example:
	 * two shapes with the same bytes both get index 0, and k stays 1 after the second.
	 */
	private int registerPicture(PictureShape shape, HashMap m_dicBuffers, List images, int k) throws IOException {
		ImageLoader imageLoader = null;
		byte buff[] = shape.getImage();
		imageLoader = new ImageLoader(shape);
		buff = imageLoader.getImageData();
		// ByteBuffer compares and hashes by content, unlike a byte array, so equal images found in
		// different shapes map to the same key.
		ByteBuffer bufferedBytes = ByteBuffer.wrap(buff);

		// pictures can be reused in several shapes
		int picIndex = 0;

		if (m_dicBuffers.containsKey(bufferedBytes))
			picIndex = ((Integer) m_dicBuffers.get(bufferedBytes)).intValue();

		if (!m_dicBuffers.containsKey(bufferedBytes)) {
			int type = imageLoader.getImageType();

			// special flag is for emf, intercept verification
			if (shape.isEmf()) {
				type = 2;
			}

			String sName = GeneratePicturesName(type);

			String partUri = '/' + sName;

			// write part
			OutputStream partOut = builder.CreateNewEntry(sName);
			partOut.write(buff);
			k++;

			images.add(sName);
			// The index is zero-based and equals this name's position in images, and so its
			// position in m_arrImageItemNames.
			shape.bookPicIndex = k - 1;
			m_dicBuffers.put(bufferedBytes, shape.bookPicIndex);
		} else {
			shape.bookPicIndex = picIndex;

		}
		return k;
	}

	/**
	 * Valid only after SaveWorkbookImages has filled the array; id is a picture's bookPicIndex.
	 */
	public String GetImageItemName(int id) {
		return m_arrImageItemNames[id];
	}

}
