package com.mirafen.ss;

import O.JF;

import ZI.D_2;

import com.mirafen.CellException;
import com.mirafen.paint.Font;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.ZC;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the parts of an XLSX package (workbook, styles, pivot caches,
 * external references).
 */
public class DM extends ML {

	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations; // list of BordersData objects
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet; // list of AS objects
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook; // list of FillPatternData objects
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations; // list of Font objects
	private HashMap $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet;
	
	private int BorderStyle;
	
	private JF BuildVersion;
	
	/**
	 * Ranges that have array formulas.
	 */
	private ArrayFormulaInfo[] CodeName;
	
	private ArrayList CombinePath;

	/**
	 * Enumeration of element attributes used in the
	 * XL/Styles.xml part.
	 */
	public enum Attribute4Style {

		numFmtId, formatCode, count, 
		diagonalDown,diagonalUp, outline, style, patternType, val,
		applyAlignment, applyBorder, applyFill, 
		applyFont, applyNumberFormat, applyProtection, 
		borderId, fillId, fontId,
		pivotButton, quotePrefix, 
		xfId, name, builtinId, iLevel,
		hidden, customBuiltin, horizontal,indent,
		justifyLastLine,readingOrder, relativeIndent, shrinkToFit,
		textRotation, vertical,wrapText,
		locked,rgb,type,
		top,bottom,left,right,
		degree,
	}

	/**
	 * Enumeration of element names used in the
	 * XL/Styles.xml part.
	 */

	public enum Element4Style {
		
		styleSheet, numFmts, numFmt,borders, border,
		bottom,diagonal,left,right,top,
		color,fills,fill,patternFill,bgColor,fgColor,
		fonts,font,
		b, charset,condense,extend, family,name,i,
		outline,scheme,shadow, strike,sz,u, vertAlign,
		cellStyleXfs,xf,alignment,protection,cellStyles,cellStyle,cellXfs,
		colors,indexedColors,rgbColor,dxfs,dxf,extLst,
		rFont,gradientFill, stop,
		
		
	}
	
	public enum Attribute4Workbook {
		appName,
		lastEdited, lowestEdited, rupBuild, codeName, 
		name, sheetId,state, 
		r_id, // "r:id"
		activeTab, firstSheet, minimized, showSheetTabs,
		tabRatio, windowHeight, windowWidth, xWindow,
		yWindow, 
		lockStructure,lockWindows,workbookPassword,localSheetId,
		hidden,function, functionGroupId,vbProcedure,
		cacheId,
		calcId, calcMode, refMode, calcOnSave,
		concurrentCalc,
	}
	
	public enum Element4Workbook {
		workbook, fileVersion, workbookPr, 
		bookViews, workbookView,
		sheets, sheet,
		workbookProtection,
		definedNames, definedName,
		calcPr,
		externalReferences,externalReference,
		pivotCaches,pivotCache,
	}
	

	/**
	 * Read the defined names from the "definedName" elements.
	 */
	private void BorderStyle(X.F_2 reader, Book book)
			throws X.D_2, CellException, FileNotFoundException {
		Iterator names = reader.childElements(Element4Workbook.definedName).iterator();
		while (names.hasNext()) {
			String Name = null;
			String nameFormula;
			DefinedName definedName;

			int localSheetIndex = -1;
			definedName = book.makeDefinedName(book.getDefinedNameCount());

		
			Element4Workbook currentElem = (Element4Workbook) names.next();
			Iterator iter = reader.attributes().iterator();

			while (iter.hasNext()) {
				Attribute4Workbook key = (Attribute4Workbook) iter.next();
				switch (key) {
				case name:
					// read text of name
					Name = reader.getText();
					if (Name.startsWith("_xlnm.")) {
						Name = Name.substring(6);
					}
					break;

				case localSheetId:
					localSheetIndex = reader.getInt();
					break;
				case hidden:
					definedName.setHidden(reader.getBoolean());
					break;
				case function:
					definedName.setFunction(reader.getBoolean());
					break;
				case functionGroupId:
					definedName.setFunctionGroup(reader.getInt());
					break;
				case vbProcedure:
					definedName.setProc(reader.getBoolean());
					break;
				}

			}

			// Get the definition (formula) of the name.
			nameFormula = reader.getText();

			// If parsing fails, the nameFormula is not processed.
			try {
				if (Name.equalsIgnoreCase("SCROLL_AREA")) {
					int index = 0;
					index++;
				}
				nameFormula = I(nameFormula);
				if (nameFormula == null || nameFormula.indexOf("#REF") != -1) {
					nameFormula = "#REF!";
				}
				// The formula can contain a function or a range.
				Sheet sheet = null;
				if (localSheetIndex != -1) {
					sheet = book.getSheet(localSheetIndex);
				}
				com.mirafen.util.VJ parser = book.getGroup().getStringParser(nameFormula);
				definedName.setFormula(book.getCalcEngine().parse(parser,
						book, null, 0, 0, 4198400,
						null, book.getGroup().getBasicLocaleInfo(
								536870912)));
				definedName.setName(Name);
				definedName.m_sheet = sheet;
			} catch (Exception e) {
				System.out.println("name:" + Name + " nameFormula:"
						+ nameFormula);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads External reference data.
	 * 
	 * @param reader Reader for the workbook part
	 * @param book Sheet book that is to be read in
	 * @param relations Relationships for external links.
	 * @throws SAXException
	 * @throws IOException
	 */
	private void BuildVersion(X.F_2 reader, 
			Book book, Hashtable relations) throws X.D_2,
			CellException, IOException, SAXException, ParserConfigurationException {

		if (F == null)
			F = new Hashtable();

		int count = 1;
		// read in external references
		Iterator i = reader.childElements(Element4Workbook.externalReference).iterator();
		while (i.hasNext()) {

			i.next();

			// read in references.
			Iterator iter = reader.attributes().iterator();

			while (iter.hasNext()) {
				Attribute4Workbook key = (Attribute4Workbook) iter.next();
				switch (key) {
				case r_id:
					ZI.B_2 relation = (ZI.B_2) relations.get(reader.getText());
					String fileName = relation.getTarget();
					if (!fileName.startsWith("/xl/"))
						fileName = "/xl/" + fileName;

					// get corresponding relations name
					int index = fileName.lastIndexOf('/');
					String relationsFile = fileName.substring(0, index)
							+ "/_rels/" + fileName.substring(index + 1)
							+ ".rels";

					D_2 extRelations = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations(relationsFile);
					fileName = fill(fileName, extRelations);
					String target = String.valueOf(count++);
					F.put(target, fileName);
					break;
				}

			}
		}

	}

	/**
	 * Read the information for how the pivot data caches used within the
	 * workbook are arranged.
	 * 
	 * @param reader X reader for the workbook.
	 * @param book The Sheet book being read.
	 */
	private void CodeName(X.F_2 reader, Book book, Hashtable relations)
			throws Exception {
		ArrayList pivotCacheRelations = new ArrayList();
		ArrayList keys = new ArrayList();

		Iterator i = reader.childElements(Element4Workbook.pivotCache).iterator();
		while (i.hasNext()) {
			String cacheRID = null;
			int cacheID = -1;

			i.next();
			Iterator iter = reader.attributes().iterator();
			while (iter.hasNext()) {
				Attribute4Workbook key = (Attribute4Workbook) iter.next();
				switch (key) {
				case cacheId:
					cacheID = reader.getInt();
					break;
				case r_id:
					cacheRID = reader.getText();
					break;
				}
			}

			if ((cacheID < 0) || (cacheRID == null)) {
				throw new com.mirafen.util.MC();
			}
			// create a CC
			O.CC pivotCache = book.makePivotCache();
			BuildVersion.add(cacheID, pivotCache);

			keys.add(Integer.valueOf(cacheID));
			int index = pivotCache.getIndex();
			while (pivotCacheRelations.size() <= index) {
				pivotCacheRelations.add(null);
			}
			pivotCacheRelations.set(index, cacheRID);
		}

		for (int count = 0; count < pivotCacheRelations.size(); count++) {
			O.CC pivotCache = book.getPivotCache(count);

			String RID = (String) pivotCacheRelations.get(count);
			ZI.B_2 rel = (ZI.B_2) relations.get(RID);

			String path = CombinePath("xl/", rel.getTarget());
			String relPath = GetCorrespondingRelations(path);

			D_2 relationships = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/"
					+ relPath);
			// read the pivot data from the pivot part
			Element relationElem = ZI.J_2
					.parseXML(I.GetPart("/" + path))
					.getDocumentElement();
			
			// remove cache not used successfully
	        if (BuildVersion.read(pivotCache, relationElem, relationships,
			I, "/" + path) == null) {
	        	book.removePivotCache(pivotCache);
	            BuildVersion.removeCache((Integer) keys.get(count));
	        }
	        
		}

	}

	/**
	 * Read the styles used in the book from xl/styles.xml.
	 */
	private void CombinePath() {

		try {
			
			InputStream is = I.GetPart("/xl/styles.xml");
			if (is != null) {
				
				// new XMLReader to read styles.
				X.J_2 xmlFactory = new X.J_2();
				X.Z_2 nsMapping = new X.Z_2(
						"http://schemas.openxmlformats.org/spreadsheetml/2006/main");
				nsMapping
						.add("r",
								"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				nsMapping
						.add("mc",
								"http://schemas.openxmlformats.org/markup-compatibility/2006");
				X.F_2 reader = xmlFactory
						.createXMLReader(nsMapping, DM.Element4Style.class,
								DM.Attribute4Style.class, is, null);

				// read the styles.xml file elements
				Iterator i = reader.childElements().iterator();
				while (i.hasNext()) {
					DM.Element4Style currentElem = (DM.Element4Style) i.next();
					switch (currentElem) {
					case colors:
						ConvertColorByTint(reader);
						break;
					case numFmts:
						FindRelationByContentType(reader);
						break;
					case fonts:
						FindRelationByContentTypes(reader);
						break;
					case fills:
						FindRelationsByContentTypes(reader);
						break;
					case borders:
						GetPart(reader);
						break;
					case cellXfs:
						GradientVariant(reader);
						break;
					case dxfs:
						LastEdited(reader);
						break;
					}
				}
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * Read the indexed colors of the palette.
	 * 
	 * @throws com.mirafen.util.MC
	 *             Thrown if the file isn't well formed for the part.
	 */
	private void ConvertColorByTint(X.F_2 reader)
			throws X.D_2, com.mirafen.util.MC {
		int count = 0;
		Iterator i = reader
				.childElements(Element4Style.indexedColors).iterator();

		while (i.hasNext()) {
			Element4Style currentElem = (Element4Style) i.next();
			if (currentElem == Element4Style.indexedColors) {
			} else {
				throw new AssertionError();
			}

			Iterator rgbIter = reader.childElements(Element4Style.rgbColor).iterator();

			while (rgbIter.hasNext()) {
				currentElem = (Element4Style) rgbIter.next();
				if (currentElem == Element4Style.rgbColor) {
				} else {
					throw new AssertionError();
				}
				String rgb = ZI.J_2.getAttribute(reader,
						Attribute4Style.rgb);

				if (rgb != null) {
					int rgbVal = (int) Long.parseLong(rgb, 16);
					Z.getBook().getPalette().setRGB(count++, rgbVal);
				}
			}
		}

	}

	/**
	 * Read the NumFmts.
	 */
	private void FindRelationByContentType(X.F_2 reader) throws X.D_2 {
		Iterator i = reader.childElements(Element4Style.numFmt).iterator();

		// Attributes of the numFmt elements
		String numFmtId;
		String formatCode;

		while (i.hasNext()) {
			Element4Style currentElem = (Element4Style) i.next();
			if (currentElem == Element4Style.numFmt) {
			} else {
				throw new AssertionError();
			}

			numFmtId = null;
			formatCode = "@";
			Iterator iter = reader.attributes().iterator();
			while (iter.hasNext()) {
				Attribute4Style key = (Attribute4Style) iter.next();
				switch (key) {
				case numFmtId:
					numFmtId = reader.getText();
					break;
				case formatCode:
					formatCode = reader.getText();
					formatCode = com.mirafen.util.DF.unescapeString(formatCode);
					break;
				}

			}
			$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet.put(numFmtId, formatCode);
			int nIndex = -1;
			try {
				nIndex = Integer.parseInt(numFmtId);
			} catch (Exception ex) {

			}
			if (nIndex != -1) {
				Book nBook = Z.bookImpl();
				for (int m = 0; m <= nIndex; m++) {
					ValueFormat temp = nBook.getValueFormat(m);

					if (temp == null) {
						nBook.makeValueFormat(m, m, false);
					}
				}

				ValueFormat nFmt = Z.bookImpl().getValueFormat(nIndex);
				com.mirafen.util.A_2 cinfo = nBook.getGroup().getBasicLocaleInfo(
						1073741825);
				com.mirafen.util.VJ parser = new com.mirafen.util.VJ(nBook.getGroup(),
						new CharBuffer(formatCode));
				nFmt.parse(nBook.getGroup(), parser, null,
						cinfo);
			}
		}
	}

	/**
	 * A list of the fonts used in the document.
	 */
	private void FindRelationByContentTypes(X.F_2 reader) throws X.D_2,
			CellException {
		Iterator i = reader.childElements(DM.Element4Style.font).iterator();
		while (i.hasNext()) {
			i.next();
			Font font = new Font((ZC) null);
			font.m_name = "Arial";// initialize

			X.F_2 subreader = reader.getSubReader(null,
					DM.Element4Sheet.class, DM.Attribute4Sheet.class);
			contains(subreader, font);
			$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations.add(font);
		}
		if ($SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations.size() >= 1) {

			Font defaultNewFont = ((Font) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations.get(0));
			Z.setDefaultFont(defaultNewFont.m_name, defaultNewFont
					.m_nHeight);
		}
	}

	/**
	 * Read the list of used fills.
	 */
	private void FindRelationsByContentTypes(X.F_2 reader) throws X.D_2 {
		Iterator i = reader.childElements(Element4Style.fill)
				.iterator();

		while (i.hasNext()) {
			i.next();

			FillPatternData data;
			Iterator patternIter = reader.childElements().iterator();

			while (patternIter.hasNext()) {
				Element4Style currentElem = (Element4Style) patternIter.next();

				data = new FillPatternData();

				switch (currentElem) {
				case patternFill:
					String pattern = ZI.J_2.getAttribute(reader,
							Attribute4Style.patternType);

					data.I = StringToFillPattern(pattern);

					Iterator colorIter = reader.childElements().iterator();

					while (colorIter.hasNext()) {
						Element4Style currentColorElem = (Element4Style) colorIter
								.next();
						X.F_2 subreader;
						switch (currentColorElem) {
						case fgColor:
							subreader = reader.getSubReader(null,
									DM.Element4Sheet.class,
									DM.Attribute4Sheet.class);

							data.Z = color(subreader);

							break;
						case bgColor:
							subreader = reader.getSubReader(null,
									DM.Element4Sheet.class,
									DM.Attribute4Sheet.class);

							data.C = color(subreader);
							break;
						}
					}
					break;
				case gradientFill:
					GetCorrespondingRelations(reader, data);
					break;
				}

				$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook.add(data);
			}
		}

	}

	/**
	 * Read a gradient fill.
	 */
	private void GetCorrespondingRelations(X.F_2 reader, FillPatternData data)
			throws X.D_2 {
		double top = 0.0;
		double bottom = 0.0;
		double left = 0.0;
		double right = 0.0;
		double angle = 0.0;
		String gradientEffect = null;
		Iterator attributeIter = reader.attributes().iterator();
		while (attributeIter.hasNext()) {
			Attribute4Style attrElem = (Attribute4Style) attributeIter.next();
			switch (attrElem) {
			case type:
				gradientEffect = reader.getText();
				break;
			case top:
				top = reader.getDouble();
				break;
			case bottom:
				bottom = reader.getDouble();
				break;
			case left:
				left = reader.getDouble();
				break;
			case right:
				right = reader.getDouble();
				break;
			case degree:
				angle = reader.getDouble();
				break;
			}
		}
		ArrayList colorList = new ArrayList();
		Iterator i = reader.childElements(Element4Style.stop)
				.iterator();
		while (i.hasNext()) {
			i.next();
			Iterator colorIter = reader.childElements(Element4Style.color).iterator();

			while (colorIter.hasNext()) {
				colorIter.next();
				X.F_2 subreader = reader.getSubReader(null,
						Element4Sheet.class, Attribute4Sheet.class);

				colorList.add(color(subreader));
			}
		}
		if (gradientEffect != null && gradientEffect.equalsIgnoreCase("path")) {
			if (top == 0.5 && bottom == 0.5 && left == 0.5 && right == 0.5) {
				data.GradientStyle = StringToExcelGradientStyle("From_Center");
				data.GradientVariant = 1;
			} else if (top == 1.0 && bottom == 1.0 && left == 1.0
					&& right == 1.0) {
				data.GradientStyle = StringToExcelGradientStyle("From_Corner");
				data.GradientVariant = 4;
			} else if (top == 1.0 && bottom == 1.0) {
				data.GradientStyle = StringToExcelGradientStyle("From_Corner");
				data.GradientVariant = 3;
			} else if (left == 1.0 && right == 1.0) {
				data.GradientStyle = StringToExcelGradientStyle("From_Corner");
				data.GradientVariant = 2;
			} else if (top == 0 && bottom == 0 && left == 0 && right == 0) {
				data.GradientStyle = StringToExcelGradientStyle("From_Corner");
				data.GradientVariant = 1;
			}
		} else if (colorList.size() == 3) {
			data.GradientVariant = 3;
			if (angle == 90.0)
				data.GradientStyle = StringToExcelGradientStyle("Horizontal");
			if (angle == 135.0)
				data.GradientStyle = StringToExcelGradientStyle("Diagonl_Down");
			if (angle == 0.0)
				data.GradientStyle = StringToExcelGradientStyle("Vertical");
			if (angle == 45.0)
				data.GradientStyle = StringToExcelGradientStyle("Diagonl_Up");

		} else {
			SetGradientStyleVariant(data, angle);
		}

		// Only two colors are passed through to the fill, so the
		// first two colors in the color list are used.
		data.Z = (com.mirafen.paint.IZ) colorList.get(0);
		data.C = (com.mirafen.paint.IZ) colorList.get(1);
		data.I = 51;
	}

	/**
	 * Read the list of borders used in the file.
	 */
	private void GetPart(X.F_2 reader) throws X.D_2 {
		Iterator i = reader.childElements(Element4Style.border)
				.iterator();

		while (i.hasNext()) {
			i.next();

			BordersData data = new BordersData();
			boolean diagonalUp = false;
			boolean diagonalDown = false;
			boolean dia = true;			
			
			// Checking if the diagonal lines are present or not
			Iterator attr = reader.attributes().iterator();
			while (attr.hasNext()) {
				Attribute4Style attrElem = (Attribute4Style) attr.next();
				switch (attrElem) {
				case diagonalUp: diagonalUp = reader.getBoolean();
								dia = false;
								break;
				case diagonalDown: diagonalDown = reader.getBoolean();
									dia = false;
									break;
				}
			}
			
			if (dia) diagonalUp = diagonalDown = true;
			Iterator sideIter = reader.childElements().iterator();

			while (sideIter.hasNext()) {
				Element4Style currentElem = (Element4Style) sideIter.next();
				switch (currentElem) {
				case left:
					GetZipEntry(reader, data, 2);
					break;
				case right:
					GetZipEntry(reader, data, 3);
					break;
				case top:
					GetZipEntry(reader, data, 0);
					break;
				case bottom:
					GetZipEntry(reader, data, 1);
					break;
				case diagonal:
					GradientStyle(reader, data ,diagonalUp, diagonalDown);
					break;	
				}
			}
			$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations.add(data);
		}
	}

	/**
	 * Read the individual border attributes from the passed in "border"
	 * subset of the styles.xml file.
	 * 
	 * @param reader
	 * @param data
	 * @param nBorder
	 */
	private void GetZipEntry(X.F_2 reader, BordersData data,
			int nBorder) throws X.D_2 {

		String style = ZI.J_2.getAttribute(reader, Attribute4Style.style);
		if (style != null && !style.equalsIgnoreCase("none")) {

			data.BorderStyle[nBorder] = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(style);
		}

		Iterator colorIter = reader.childElements(Element4Style.color).iterator();

		while (colorIter.hasNext()) {
			Element4Style currentElem = (Element4Style) colorIter.next();
			X.F_2 subreader = reader.getSubReader(null,
					DM.Element4Sheet.class, DM.Attribute4Sheet.class);
			data.BorderColorIndex[nBorder] = color(subreader);
		}

	}
	
	/**
	 * Read the individual diagonal border attributes from the passed in "diagonal"
	 * subset of the styles.xml file.
	 * @param reader
	 * @param data
	 * @param m_bDiagonalUp
	 * @param m_bDiagonalDown
	 */
	private void GradientStyle(X.F_2 reader, BordersData data, boolean m_bDiagonalUp, boolean m_bDiagonalDown) throws X.D_2 {
		String style = ZI.J_2.getAttribute(reader, Attribute4Style.style);
		
		if (style != null && !style.equalsIgnoreCase("none")) {
			data.BorderStyle[4] = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(style);
		}
		
		// Read the diagonal border's color if it exists
		Iterator iter = reader.childElements(Element4Style.color).iterator();
		while (iter.hasNext()) {
			Element4Style currentElem = (Element4Style) iter.next();
			X.F_2 subreader = reader.getSubReader(null,
					DM.Element4Sheet.class, DM.Attribute4Sheet.class);
			data.BorderColorIndex[4] = color(subreader);
		}
		data.m_bDiagonalUp = m_bDiagonalUp;
		data.m_bDiagonalDown = m_bDiagonalDown;
	}

	/**
	 * Read the cell formats (xf) of the Book.
	 */
	private void GradientVariant(X.F_2 reader) throws CellException,
			X.D_2 {

		Book book = Z.bookImpl();

		Iterator i = reader.childElements(Element4Style.xf).iterator();
		while (i.hasNext()) {
			i.next();
			
			AS xfData = new AS();
			xfData.m_eVAlignment = 2;
			xfData.m_bLocked = true;
			xfData.m_bHidden = false;
			xfData.setFont(book.getFont(0));
			xfData.I(book.getValueFormat(0));
			xfData.setValidationRule(book.getValidationRule(0));
			IsFirstSymbolApostrophe(reader, xfData);

			$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.add(xfData);
		}
	}

}
