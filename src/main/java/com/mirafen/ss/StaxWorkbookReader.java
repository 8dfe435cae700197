/*
 * Loads a spreadsheet package into a Book by reading the theme, the shared strings, the styles,
 * the workbook part and then every sheet part, with element readers that return enum constants for
 * element and attribute names. Construct fixes that order because fonts, fills, borders, cell
 * formats, differential formats and shared strings are kept in list fields indexed by the ids that
 * later parts refer to, and color() needs the theme colors. The workbook part and the sheet parts
 * are each read twice. The first pass creates the sheets and reads only their table parts. The
 * second pass reads the defined names and then each sheet's cells, views, print settings, filters,
 * validations, conditional formats, drawings and controls. Formulas that fail to parse during the
 * second pass are queued and parsed again once every sheet is loaded.
 */
package com.mirafen.ss;

import opc.OpcPackage;
import opc.PackageRelationship;
import xml.XmlUtil;
import I.ParsedFormula;

import O.PivotCacheReader;
import com.mirafen.spreadsheet.FormatColor;

import opc.PackageRelationships;

import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ValueFormat;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.mirafen.paint.Font;
import com.mirafen.util.ReaderGroup;
import java.io.IOException;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;
import O.PivotTableReader;
import java.util.Map;
import java.awt.Color;
import java.util.Arrays;
import java.util.Comparator;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class StaxWorkbookReader extends WorkbookReader
{
	/**
	 * Element names recognised in the workbook part; each reading method switches only on the
	 * constants it has a case for, and any other element is passed over.
	 */
	public enum Element4Workbook
	{
		workbook,
		
		fileVersion,
		workbookPr,
		bookViews,
		workbookView,

		sheets,
		sheet,
		
		workbookProtection,
		
		definedNames,
		definedName,
		

		calcPr,
		
		externalReferences,
		externalReference,
		

		pivotCaches,
		pivotCache
	}

	/**
	 * Attribute names shared by the workbook part's elements (fileVersion, workbookPr,
	 * workbookView, sheet, workbookProtection, definedName, pivotCache, calcPr); each reader picks
	 * out only the ones it handles.
	 */
	public enum Attribute4Workbook
	{
		appName,
		
		
		lastEdited,		
		lowestEdited,	
		rupBuild,	
		
		codeName,
		name,			
		sheetId,		
		state,			
		r_id,			
		
		activeTab,
		
		firstSheet,		
		
		minimized,		
		showSheetTabs,	
		tabRatio,		
		windowHeight,	
		windowWidth,	
		xWindow,		
		yWindow,		
		
		lockStructure,	
		lockWindows,	
		workbookPassword,
	
		
		localSheetId,
		hidden,			

		function,
		functionGroupId,
		vbProcedure,
		
		cacheId,

		calcId,			
		calcMode,		
		refMode,        
		calcOnSave,		
		concurrentCalc		

	};
	
	/**
	 * Element names of a relationships part; Relationship is the only one the relationship reader
	 * acts on.
	 */
	public enum Element4Relations
	{
		Relationship
	}
	
	/**
	 * Attribute names of a Relationship element; a TargetMode of External marks the relation as an
	 * external link.
	 */
	public enum Attribute4Relations
	{
		Type,
		Id,
		Target,
		TargetMode
	}

	/**
	 * An array-formula area together with its ParsedFormula info.
	 */

	
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations;
	/**
	 * Cell formats read from cellXfs, in document order, so the style index s of a cell, row or
	 * column is an index into this list; entries are SharedCellFormat templates that are passed to
	 * book.newFormat before use.
	 */
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet;
	/**
	 * Differential formats from dxfs as CustomCellFormat objects, in order, so the dxfId of a
	 * conditional format rule or a color filter is an index into this list.
	 */
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style;
	/**
	 * Fill data from styles.xml as FillPatternData entries, looked up by the fillId of a cell
	 * format.
	 */
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook;
	/**
	 * Border data from styles.xml as BordersData entries, one per border element, looked up by the
	 * borderId of a cell format.
	 */
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations;

	/**
	 * Custom number format codes from numFmts, keyed by the numFmtId as text, which is how the xf
	 * reader looks them up.
	 */
	private HashMap $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet;
	// cache of dxf value formats by key
	private HashMap $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style;	
	/**
	 * Shared string table in part order; a shared-string cell's value is an index into it, and
	 * entries are plain CharBuffer objects or RichCharBuffer objects that carry runs.
	 */
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook;

	/**
	 * Theme DOM, held only while the theme is being loaded and set back to null afterwards.
	 */
	private Document Add = null;
	/**
	 * Theme colors loaded from theme1.xml; color() turns a theme index into RGB through them, so
	 * the theme must be loaded before styles or sheets are read.
	 */
	private ThemeColors BorderColorIndex = new ThemeColors();	
		
	/**
	 * Active tab from the last workbookView's activeTab, or 0 when it is absent; ParseComments
	 * selects this sheet once everything is loaded.
	 */
	private int BorderStyle;
	/**
	 * Pivot cache reader, created only when the workbook lists pivot caches and null otherwise; it
	 * maps cacheIds to caches and is handed to every pivot table reader.
	 */
	private PivotCacheReader BuildVersion;

	/**
	 * Array formulas of the sheet being read, indexed by column: a slot holds the array formula
	 * whose area covers that column in the rows now being read. available resets it for each
	 * sheet.
	 */
	private StaxWorkbookReader.ArrayFormulaInfo[] CodeName;
	/**
	 * Formulas that failed to parse while cells were read, as FormulaInfo entries; the list is
	 * created on the first failure, so it stays null when every formula parses.
	 */
	private ArrayList CombinePath;
	/** Reads the comments, VML shapes and drawings of the sheets: the reader's DrawingPartWriter. */
	private final DrawingPartWriter C = bookLoader;

	/**
	 * Every style list and map starts empty here, including the fonts list (...Element4Relations)
	 * and the shared string list (...Element4Workbook); Construct fills them before any sheet part
	 * is read.
	 */
	public StaxWorkbookReader(OpcPackage arcParent, SpreadsheetModel reader)
	{
		super(arcParent, reader);
		
		this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook = new ArrayList();
		this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations = new ArrayList();

		this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook = new ArrayList();
		this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations = new ArrayList();
		this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet = new ArrayList();
		this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style = new ArrayList();

		this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet = new HashMap();
		this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style = new HashMap();
	}
	
	/**
	 * Returns the format already built for this numFmtId from a dxf's own format code, if there is
	 * one; otherwise it returns the book's value format at that index, or null for -1, the key
	 * used when a dxf's numFmtId is missing or not a number.
	 */
	@Override
	public ValueFormat getDxfValueFormat(int key)
	{
		ValueFormat valueFormat = (ValueFormat)this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style.get(key);
		Book book = context.bookImpl();
		
		if (valueFormat != null)
			return valueFormat;

		if (key != -1)
			return book.getValueFormat(key);
			
	
		return null;  	
	}
	
	/**
	 * Looks in the same cache first. For a real id with a format code, the code is parsed with the
	 * book's locale info, registered with book.newValueFormat and cached under the id, so later
	 * dxfs with that id reuse it without parsing again. Without a code the book's format at the id
	 * is returned; that branch is also taken for -1.
	 */
	public ValueFormat getDxfValueFormat(int key, String formatString)
	{
		ValueFormat valueFormat = (ValueFormat)this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style.get(key);
		Book book = context.bookImpl();
		
		if (valueFormat != null)
			return valueFormat;

		if (key != -1 && formatString != null)
			{
				ValueFormat vf = new ValueFormat() ;
	
					 
				com.mirafen.util.LocaleInfo formatLocale = book.getGroup().getBasicLocaleInfo(1073741825);
				com.mirafen.util.GroupStringParser vp = 
					new com.mirafen.util.GroupStringParser(book.getGroup(), new CharBuffer(formatString));
			
				vf.parse(book.getGroup(), vp, null, formatLocale);
						
				// The registered format returned by newValueFormat, not the locally parsed one, is
				// cached and returned.
				vf = book.newValueFormat(vf);
				this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style.put(key, vf);
				return vf;
						
			}			
		else
			return book.getValueFormat(key);
	}	
	
	
	/**
	 * Order matters: the theme comes before styles because color() resolves theme indexes through
	 * it, and shared strings and styles come before the sheets because cells index into both
	 * lists. Any exception is printed and stops loading, so endLoad and the pivot refresh are then
	 * skipped.
	 */
	@Override
	public void Construct() {

		try {

			// Theme step: loads the theme colors and stores the theme text on the book.
			$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations();
				
			// Shared strings step: fills the shared string list that shared-string cells index
			// into.
			createXMLReader();				
		
			// Styles step: fills the number format, font, fill, border, cell format and dxf lists.
			this.CombinePath();		
			// Workbook and sheet step: both passes over workbook.xml and over every sheet part.
			this.ParseComments();  			
						
			// Everything is read: the book recalculates once.
			context.bookImpl().endLoad();
			// BuildVersion is set only when the workbook lists pivot caches; the refresh runs
			// after endLoad, once every sheet has been read.
			if (BuildVersion != null)
				BuildVersion.refreshOnLoad();

		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	} 		
	
	
	/**
	 * Parses /xl/theme/theme1.xml into a DOM, loads its colors into BorderColorIndex and stores
	 * the theme element on the book as serialized XML text. An error while serializing is printed;
	 * any other failure, such as an unreadable theme part, is swallowed and the theme colors are
	 * left as they were.
	 */
	private void $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations() {

		try {
			
			this.Add = XmlUtil.parseXML(
				archive.GetPart("/xl/theme/theme1.xml")
				);
		Element e = this.Add.getDocumentElement();
		this.BorderColorIndex.loadTheme(e);		
		
		StringWriter writer = new StringWriter();
		
		// A Transformer made with newTransformer() and no stylesheet copies the DOM unchanged into
		// the writer, which gives the theme as text.
		try {
			TransformerFactory.newInstance().newTransformer().transform(
				new DOMSource(e),
				new StreamResult(writer)
			);

			String s = writer.toString();
			context.bookImpl().setThemeContent(s);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		
		} catch (Exception ignored) {
			
		} finally {
			// The DOM is released whether or not loading succeeded; only the ThemeColors and the
			// text copy are kept.
			this.Add  = null ;
		}
		
	}

	/**
	 * Returns the ThemeColors created with this reader, loaded if a theme part was read.
	 */
	@Override
	public ThemeColors getTheme() {
		return this.BorderColorIndex;
	}

	/**
	 * Maps a border style name from styles.xml to its numeric code, ignoring case: "mediumDashed"
	 * is lowered to "mediumdashed" and gives 8. Null or "none" gives 0 before the table is built.
	 * A name that is not in the table makes map.get return null, and Integer.parseInt(null) then
	 * throws NumberFormatException.
	 */
	private static int $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(String content) {

		if (content == null || content.equalsIgnoreCase("none"))
					return 0;
					
		// The lookup table is built again on every call.
		HashMap map = new HashMap();		
		map.put("none","0");
		map.put("thin","1");
		map.put("medium","2");
		map.put("dashed","3");
		map.put("dotted","4");
		map.put("thick","5");
		map.put("double","6");
		map.put("hair","7");
		map.put("mediumdashed","8");
		map.put("dashdot","9");
		map.put("mediumdashdot","10");
		map.put("dashdotdot","11");
		map.put("mediumdashdotdot","12");
		map.put("slantdashdot","13");

		return Integer.parseInt((String)map.get(content.toLowerCase()));
	
	}
	
	/**
	 * Reads /xl/_rels/workbook.xml.rels and returns its relations keyed by relationship id; the
	 * workbook reader uses them to resolve sheet, external link and pivot cache targets. On the
	 * way it stores the VBA project bytes and the targets of the connections and XML map parts on
	 * the book. On an exception it prints it and returns null.
	 */
	private Hashtable $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style() {

		Book book = context.bookImpl();
		// Cleared first, so a book without a VBA relation ends up with none.
		book.vbaProject_bin = null;
	
		try {
			Hashtable relationship = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/xl/_rels/workbook.xml.rels").getRelations();
		
			
			for (java.util.Enumeration e = relationship.keys(); e.hasMoreElements() ;) {
				 String key = (String)e.nextElement(); 				
				 PackageRelationship relation = (PackageRelationship)relationship.get(key);
				 
				 String type = relation.getType();
				 
				// Relation types are compared ignoring case.
				if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
					String relTarget = relation.getTarget();
					// A relative target such as "vbaProject.bin" becomes "/xl/vbaProject.bin".
					if (!relTarget.startsWith("/xl/"))
						relTarget = "/xl/" + relTarget;
					ZipEntry zipEntry = archive.GetZipEntry(relTarget);
					InputStream xml = archive.GetPart(relTarget);
					// The buffer is sized from available(), and the loop reads until the buffer is
					// full: once c reaches numberBytes the next read asks for zero bytes, returns
					// 0 and ends the loop. An early end of stream also ends it.
					int numberBytes = xml.available() ;
					byte data[] = new byte[numberBytes];
					int c=0;
					while(true) {
						int nbytes = xml.read(data, c, numberBytes-c); 
						if (nbytes <= 0)
							break;
						c += nbytes;
					}
				
					// The project is kept as raw bytes under its zip entry name; it is not parsed.
					book.vbaProject_bin = new WorkbookReader.ZipArchiveItem(zipEntry.getName(), data);
		 		} else 
				if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
					String id = relation.getID();
					String target = relation.getTarget();
					// Only the target path is kept; a later relation of the same type replaces it.
					book.connections_xml = target;
				} else 
				if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps")) {
					String id = relation.getID();
					String target = relation.getTarget();
					book.xmlMaps_xml = target;
				}
					
				
			}		
				
			
			return relationship;
		
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
		return null;
		
	}
	
	
	
	/**
	 * Maps a sheet's state attribute to the code passed to setHiddenState: visible 0, hidden 1,
	 * veryHidden 2, ignoring case. Null or any other text also gives 0.
	 */
	private int $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook(String state) {
		if(state != null) if(state.equalsIgnoreCase("visible")) return 0;
		if(state != null) if(state.equalsIgnoreCase("hidden")) return 1;
		if(state != null) if(state.equalsIgnoreCase("veryHidden")) return 2;
		return 0;
	}
	
		
	
	/**
	 * Reads a relationships part into a PackageRelationships keyed by Id. A missing part gives an
	 * empty set, and a failure part-way is swallowed, so the relations read up to that point are
	 * returned. The element reader is closed in every case.
	 */
	private PackageRelationships $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations(String partPath)
	{
		PackageRelationships relations = new PackageRelationships();
		xmlreader.ElementReader xmlReader = null;
		
		Book book = context.bookImpl();

		try
		{
			InputStream xml = archive.GetPart(partPath);
		
			if (xml == null)
				return relations;
			
			xmlreader.TokenMapProvider factory = new xmlreader.TokenMapProvider();
			
			// Relationship elements are in the package relationships namespace, which is the
			// default namespace here.
			xmlreader.ReadContext namespaces = new xmlreader.ReadContext("http://schemas.openxmlformats.org/package/2006/relationships");
	
			
			xmlReader = factory.createXMLReader(namespaces, Element4Relations.class, Attribute4Relations.class, xml, book.getGroup());

					
			Iterator iter = xmlReader.childElements().iterator();
			while (iter.hasNext())
			{
				Element4Relations element = (Element4Relations)iter.next();

				switch(element)
				{
					case Relationship:
						{
							String id = null, type = null, target = null;

							String targetMode = null;
						
							Iterator iterAttribute = xmlReader.attributes().iterator();
							while (iterAttribute.hasNext())
							{
								Attribute4Relations attribute = (Attribute4Relations)iterAttribute.next();

								switch(attribute)
								{
									case Type:
										type = xmlReader.getText();
										break;
									case Id:
										id = xmlReader.getText();
										break;
									case Target:
										target = xmlReader.getText();
										break;		
									case TargetMode:
										targetMode = xmlReader.getText();
										break;								
								}
							
							}
											
							// Only a TargetMode of "External" (any case) marks the relation
							// external; without TargetMode the relation is internal.
							boolean externalLink = (targetMode != null && targetMode.equalsIgnoreCase("External")) ;			
							
							PackageRelationship rel = new PackageRelationship(target,type,id, externalLink);

							relations.Add(id, rel);							
						}
						break;
					
				}
			}
			
		} catch (Exception e) {
		} finally {
			try {
				if (xmlReader != null)
					xmlReader.close();
			} catch (Exception ignored) {}
		}
		
		
		return relations;
	}
	
	
	/**
	 * Reads /xl/workbook.xml in one of two passes and returns the sheet part paths in sheet order.
	 * With setInfoOnly true it reads everything except definedNames: file version, properties,
	 * calculation settings, views, protection, the sheets (creating each Sheet), external
	 * references and pivot caches. With false it reads only definedNames, after the sheets exist,
	 * and returns an empty array. Both passes end with book.beginLoad(); an exception is printed
	 * and gives null.
	 */
	private String[] $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet(Hashtable relations, boolean setInfoOnly)
	{	
		relations.size();
		ArrayList names = new ArrayList();
		Book book = context.bookImpl();
			
		// The first pass resets the active tab and the external-reference substitutions, which
		// readBookViews and BuildVersion then fill.
		if (setInfoOnly) {
			this.BorderStyle = 0;
			this.substitutions = null ;
		}
		
		
		InputStream xml = null;
		try
			{
			xml = archive.GetPart("/xl/workbook.xml");
			xmlreader.TokenMapProvider factory = new xmlreader.TokenMapProvider();
			xmlreader.ReadContext namespaces = new xmlreader.ReadContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			
			// The relationship and markup-compatibility namespaces are registered under their
			// prefixes so that elements and attributes in them can be matched.
			namespaces.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");	
			namespaces.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");	
					
			xmlreader.ElementReader xmlReader = factory.createXMLReader(namespaces, Element4Workbook.class, Attribute4Workbook.class, xml, book.getGroup());


			Iterator iter = xmlReader.childElements().iterator();
			while (iter.hasNext())
			{
				Element4Workbook element = (Element4Workbook)iter.next();
				
				// the first pass skips defined names, the second pass reads only them
				if ((setInfoOnly == true && element == Element4Workbook.definedNames) ||
					(setInfoOnly == false && element != Element4Workbook.definedNames)) {
						continue;
					}
				
				
				switch(element)
				{
					case fileVersion:
						$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook(xmlReader, book);
						break;
					case workbookPr:
						Add(xmlReader, book);
						break;
					case calcPr:
						$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style(xmlReader, book);
						break;
					case bookViews:
						readBookViews(xmlReader, book);
						break;
					case workbookProtection:
						BorderColorIndex(xmlReader, book);
						break;
					case definedNames:
						this.BorderStyle(xmlReader, book);
						break;
					case sheets:
						{
							// Sheets are created with consecutive indexes in document order,
							// counting only the ones created; sheetId does not decide a sheet's
							// position.
							int iSheetLoop = 0;
							Iterator iterSheet = xmlReader.childElements(Element4Workbook.sheet).iterator();
							while (iterSheet.hasNext())
								{
								iterSheet.next();
								String name = null, hidden = null, sheetId = null, r_id = null;
								
								Iterator iterAttribute = xmlReader.attributes().iterator();
								while (iterAttribute.hasNext())
									{
									Attribute4Workbook attribute = (Attribute4Workbook)iterAttribute.next();
									
									
									switch(attribute)
									{
										case name:
											name = xmlReader.getText();
											break;
										case sheetId:
											sheetId = xmlReader.getText();
											break;
										case state:
											hidden = xmlReader.getText();
											break;
										case r_id:
											r_id = xmlReader.getText();
											break;
									}
				
				
									}
								{
								// sheetId is parsed, so a missing or non-numeric one throws
								// NumberFormatException, which ends the whole pass through the
								// catch below.
								int intSheetId = Integer.parseInt(sheetId) - 1;
								int sheetState = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook(hidden);			
								// A sheet without a relationship id is skipped and adds no path.
								if (r_id == null || r_id.length()==0)
									continue;
								
								PackageRelationship relation = (PackageRelationship)relations.get(r_id);
								
								// The part path is the relation target joined to "xl/" by
								// CombinePath, with a leading slash added.
								names.add("/" + this.CombinePath("xl/", relation.getTarget()));

								String value = relation.getType();
								if (value != null) {							


									// makeSheet gets the running index; the view is reset, the
									// name set and the hidden state applied before any cell is
									// read.
									Sheet cs  = book.makeSheet(iSheetLoop++, null);
									cs.resetView(true);
									cs.setNameInternal(name,false,false);
									cs.setHiddenState((short)sheetState, null) ;
									
									// A chartsheet relation makes the sheet a chart sheet; its
									// part is still listed and read like the others.
									if (value.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
										cs.initChartSheet();
								
								}		
								
								}
								}
						}
						break;						
					case externalReferences:
						this.BuildVersion(xmlReader, book, relations);
						break;
					case pivotCaches:
						// The PivotCacheReader is created before the pivot caches are read.
						this.BuildVersion = new PivotCacheReader(this, book);
							// CodeName reads the pivotCache entries and depends on BuildVersion,
							// which is created on the line above.
							this.CodeName(xmlReader, book, relations);
								break;
				}
			}
			
			
			// The sheets and names are in; their cells follow, with no recalculation until endLoad.
			book.beginLoad();
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try {
				if (xml != null)
					xml.close();
			} catch (IOException ignored) {}
		}
			
		String[] sheetNames = new String[names.size()];
		sheetNames = (String[])names.toArray(sheetNames);
		return sheetNames;
	}

		
	
	/**
	 * Copies calcId, calcOnSave and concurrentCalc from calcPr into the book's CalcPr; calcMode,
	 * refMode and any other attribute fall through the switch.
	 */
	private void $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style(xmlreader.ElementReader xmlReader, Book book) throws xmlreader.XmlException, CellException, FileNotFoundException
	{
		Book.CalcPr calcPr = book.getCalcPr();			
		
		Iterator iterAttribute = xmlReader.attributes().iterator();
		while (iterAttribute.hasNext())
		{
			Attribute4Workbook attribute = (Attribute4Workbook)iterAttribute.next();
			switch(attribute)
			{
				case calcId:
					{
						calcPr.calcId = xmlReader.getInt();
						
						break;						
					}
					
  			case calcOnSave:
					{
						// calcOnSave is stored both in calcPr and in book.needsSaveRecalc.
						book.needsSaveRecalc = calcPr.calcOnSave = xmlReader.getBoolean();
						break;
  					}

				case concurrentCalc:
				{
					boolean bconcurrentCalc = xmlReader.getBoolean();
					calcPr.concurrentCalc = bconcurrentCalc;
					break;
				}
			}
		
		}
	}


	
	/**
	 * Copies rupBuild, lowestEdited, lastEdited and codeName into the book's FileVersion. The
	 * rupBuild value goes to that object's BuildVersion field, which has nothing to do with this
	 * reader's own BuildVersion field.
	 */
	private void $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook(xmlreader.ElementReader xmlReader, Book book) throws xmlreader.XmlException, CellException, FileNotFoundException
	{
		Book.FileVersion fileVersion = book.getFileVersion();
		
		Iterator iterAttribute = xmlReader.attributes().iterator();
		while (iterAttribute.hasNext())
		{
			Attribute4Workbook attribute = (Attribute4Workbook)iterAttribute.next();
			switch(attribute)
			{
			
				case rupBuild:
					{
						fileVersion.BuildVersion = xmlReader.getText();
						break;						
					}

				case lowestEdited:
					{
						fileVersion.LowestEdited = xmlReader.getText();
						break;						
					}

				case lastEdited:
					{
						fileVersion.LastEdited = xmlReader.getText();
						break;						
					}

				case codeName:
					{
						fileVersion.CodeName = xmlReader.getText();
						break;						
					}

			}
		}
	}
	
	/**
	 * Reads workbookPr; only codeName is kept, through book.setCodeName.
	 */
	private void Add(xmlreader.ElementReader xmlReader, Book book) throws xmlreader.XmlException, CellException, FileNotFoundException
	{
		
		Iterator iterAttribute = xmlReader.attributes().iterator();
		while (iterAttribute.hasNext())
		{
			Attribute4Workbook attribute = (Attribute4Workbook)iterAttribute.next();
			switch(attribute)
			{
				case codeName:
					{
						book.setCodeName(xmlReader.getText());
						break;
					}
			}
		}
	}

	/**
	 * Reads each workbookView and passes its window rectangle, active tab, first visible tab, tab
	 * ratio, minimized flag and tab visibility to the context's book view info. The window goes in
	 * as left, top, right, bottom: xWindow 120, yWindow 30, windowWidth 28800 and windowHeight
	 * 12000 give (120, 30, 28920, 12030). tabRatio is in thousandths, so the default 600 becomes
	 * 0.6.
	 */
	private void readBookViews(xmlreader.ElementReader xmlReader, Book book) throws xmlreader.XmlException, CellException, FileNotFoundException
	{
		
		Iterator iterAttribute;
		Iterator iterView = xmlReader.childElements(Element4Workbook.workbookView).iterator();
		while (iterView.hasNext())
		{
			// BorderStyle holds the active tab: 0 unless the view has activeTab. After the loop it
			// holds the last view's value, which ParseComments selects at the end.
			this.BorderStyle = 0 ;

			// Defaults used when an attribute is absent; width and height default to 100.
			int firstSheet = 0 , tabRatio = 600 , windowHeight = 100, windowWidth = 100, xWindow = 0, yWindow = 0;
					
			Element4Workbook elementWorkbookView = (Element4Workbook)iterView.next();
				
			boolean minimized = false;
			boolean showSheetTabs = true;
			
			
			iterAttribute = xmlReader.attributes().iterator();
			while (iterAttribute.hasNext())
			{
				Attribute4Workbook attribute = (Attribute4Workbook)iterAttribute.next();
				switch(attribute)
				{
					case activeTab:
						{
							this.BorderStyle = xmlReader.getInt();				
							break;						
						}
					case showSheetTabs:
						{
							showSheetTabs = xmlReader.getBoolean();					
							break;						
						}
					case minimized:
						{
							minimized = xmlReader.getBoolean();					
							break;
						}
					case firstSheet:
						{
							firstSheet = xmlReader.getInt();					
							break;						
						}
					case tabRatio:
						{
							tabRatio = xmlReader.getInt();					
							break;						
						}
					case windowHeight:
						{
							windowHeight = xmlReader.getInt();					
							break;						
						}
					case windowWidth:
						{
							windowWidth = xmlReader.getInt();					
							break;						
						}
					case xWindow:
						{
							xWindow = xmlReader.getInt();					
							break;						
						}
					case yWindow:
						{
							yWindow = xmlReader.getInt();					
							break;						
						}
				}
			}
			
				// init runs once for each workbookView, in document order.
				context.getBookViewInfo().init(
					xWindow,
					yWindow,
					xWindow + windowWidth,
					yWindow + windowHeight,
					BorderStyle,
					firstSheet,
					((double)tabRatio) / 1000,
					false,
					minimized,
					(short) (showSheetTabs ? 1 : 0));
		}
	
	}
	
	
	/**
	 * Reads workbookProtection. Protection is set only when the structure or the windows are
	 * locked, so a password hash alone is read but not applied. The two flags are combined as
	 * bits: lockStructure gives Integer.MIN_VALUE (the sign bit), lockWindows gives 1073741824
	 * (bit 30), and both together give 0xC0000000.
	 */
	private void BorderColorIndex(xmlreader.ElementReader xmlReader, Book book) throws xmlreader.XmlException, CellException, FileNotFoundException
	{
		boolean lockStructure = false;
		boolean lockWindows = false;
		int wrkBookProtPassword = 0;
		
		Iterator iterAttribute = xmlReader.attributes().iterator();
		while (iterAttribute.hasNext())
		{
			Attribute4Workbook attribute = (Attribute4Workbook)iterAttribute.next();
			
			switch(attribute)
			{
				case lockStructure:
					{
						lockStructure = xmlReader.getBoolean();	
						break;
					}
				case lockWindows:
					{
						lockWindows = xmlReader.getBoolean();	
						break;
					}
				case workbookPassword:
					{
						String tmpPswd = xmlReader.getText();	
						// The password is a hexadecimal hash: "1A2B" parses to 6699. It is parsed
						// as a long so that values above 7FFFFFFF still parse, then cast to int,
						// and later to short, which keeps the low 16 bits.
						wrkBookProtPassword = (int)Long.parseLong(tmpPswd, 16);
						break;
					}
			}
		}
	
		if (lockStructure || lockWindows) {			
			book.setProtection(
					true,
					null,
					(lockStructure ? Integer.MIN_VALUE : 0) | (lockWindows ? 1073741824 : 0));
			book.protectionPasswordHash = (short) wrkBookProtPassword;
		}
	}







/**
 * Reads the parts of an XLSX package (workbook, styles, pivot caches,
 * external references).
 */


	
	
	
	/**
	 * Ranges that have array formulas.
	 */
	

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


	

	/**
	 * Read the defined names from the "definedName" elements.
	 */
	private void BorderStyle(xmlreader.ElementReader reader, Book book)
			throws xmlreader.XmlException, CellException, FileNotFoundException {
		// Each definedName gets a slot from makeDefinedName, numbered by the current name count,
		// before its attributes are read. A name whose formula fails to parse therefore keeps a
		// slot without a name or a formula.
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
					// Built-in names carry the _xlnm. prefix, which is stripped:
					// "_xlnm.Print_Area" becomes "Print_Area".
					if (Name.startsWith("_xlnm.")) {
						Name = Name.substring(6);
					}
					break;

				case localSheetId:
					// localSheetId is a sheet index; without it the index stays -1 and the name
					// has no sheet.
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
				// The text goes through resolveIndexReferences first; a null result or any text
				// containing #REF is replaced by the formula "#REF!".
				nameFormula = resolveIndexReferences(nameFormula);
				if (nameFormula == null || nameFormula.indexOf("#REF") != -1) {
					nameFormula = "#REF!";
				}
				// The formula can contain a function or a range.
				Sheet sheet = null;
				if (localSheetIndex != -1) {
					sheet = book.getSheet(localSheetIndex);
				}
				// The parser is taken from the group and released in finally, even when parsing
				// throws.
				com.mirafen.util.GroupStringParser parser = book.getGroup().getStringParser(nameFormula);
				try {
				definedName.setFormula(book.getCalcEngine().parse(parser,
						book, null, 0, 0, 4198400,
						null, book.getGroup().getBasicLocaleInfo(
								536870912)));
				} finally {
					book.getGroup().release(parser);
				}
				// The name and its sheet are set only after the formula has parsed.
				definedName.setName(Name);
				definedName.m_sheet = sheet;
			} catch (Exception e) {
				// A failure is printed with the name and the formula text, and the loop goes on
				// with the next name.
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
	private void BuildVersion(xmlreader.ElementReader reader, 
			Book book, Hashtable relations) throws xmlreader.XmlException,
			CellException, IOException, SAXException, ParserConfigurationException {

		// Builds the substitutions table: key "1" for the first externalReference, "2" for the
		// second and so on, each mapped to the book path read from that link's part.
		if (substitutions == null)
			substitutions = new Hashtable();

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
					PackageRelationship relation = (PackageRelationship) relations.get(reader.getText());
					String fileName = relation.getTarget();
					// A relative target such as "externalLinks/externalLink1.xml" becomes
					// "/xl/externalLinks/externalLink1.xml".
					if (!fileName.startsWith("/xl/"))
						fileName = "/xl/" + fileName;

					// get corresponding relations name
					int index = fileName.lastIndexOf('/');
					String relationsFile = fileName.substring(0, index)
							+ "/_rels/" + fileName.substring(index + 1)
							+ ".rels";

					PackageRelationships extRelations = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations(relationsFile);
					fileName = fill(fileName, extRelations);
					// The number is taken even when no path is found, so each key stays tied to
					// its link's position in the list.
					String target = String.valueOf(count++);
					if (fileName != null)
						substitutions.put(target, fileName);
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
	private void CodeName(xmlreader.ElementReader reader, Book book, Hashtable relations)
			throws Exception {
		// pivotCacheRelations is indexed by the book's pivot cache index and holds each cache's
		// relationship id; keys holds the cacheIds in the order the caches were created.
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

			// Both cacheId and a relationship id are required; a pivotCache without either throws
			// OutOfRangeException, which ends the workbook pass.
			if ((cacheID < 0) || (cacheRID == null)) {
				throw new com.mirafen.util.OutOfRangeException();
			}
			// create a CC
			pivot.PivotCache pivotCache = book.makePivotCache();
			// The PivotCacheReader maps the workbook's cacheId to the new cache.
			BuildVersion.add(cacheID, pivotCache);

			keys.add(Integer.valueOf(cacheID));
			int index = pivotCache.getIndex();
			// The list is padded with nulls up to the cache's index so that set() stays within
			// bounds.
			while (pivotCacheRelations.size() <= index) {
				pivotCacheRelations.add(null);
			}
			pivotCacheRelations.set(index, cacheRID);
		}

		// Second loop: each cache's definition part is read only after every cache exists.
		for (int count = 0; count < pivotCacheRelations.size(); count++) {
			pivot.PivotCache pivotCache = book.getPivotCache(count);

			String RID = (String) pivotCacheRelations.get(count);
			PackageRelationship rel = (PackageRelationship) relations.get(RID);

			// The definition part's path is joined to "xl/", and its relationships part is read
			// and passed to the reader together with the parsed part.
			String path = CombinePath("xl/", rel.getTarget());
			String relPath = GetCorrespondingRelations(path);

			PackageRelationships relationships = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/"
					+ relPath);
			// read the pivot data from the pivot part
			Element relationElem = XmlUtil
					.parseXML(archive.GetPart("/" + path))
					.getDocumentElement();
			
			// remove cache not used successfully
	        if (BuildVersion.read(pivotCache, relationElem, relationships,
			archive, "/" + path) == null) {
	        	book.removePivotCache(pivotCache);
	            BuildVersion.removeCache((Integer) keys.get(count));
	        }
	        
		}

	}

	/**
	 * Read the styles used in the book from xl/styles.xml.
	 */
	private void CombinePath() {

		// Reads /xl/styles.xml in document order and fills the style lists that cells, rows and
		// columns index into. A missing part leaves every list empty; an exception is printed and
		// stops the rest of the styles from being read.
		try {
			
			InputStream is = archive.GetPart("/xl/styles.xml");
			if (is != null) {
				
				// new XMLReader to read styles.
				xmlreader.TokenMapProvider xmlFactory = new xmlreader.TokenMapProvider();
				xmlreader.ReadContext nsMapping = new xmlreader.ReadContext(
						"http://schemas.openxmlformats.org/spreadsheetml/2006/main");
				nsMapping
						.add("r",
								"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				nsMapping
						.add("mc",
								"http://schemas.openxmlformats.org/markup-compatibility/2006");
				xmlreader.ElementReader reader = xmlFactory
						.createXMLReader(nsMapping, StaxWorkbookReader.Element4Style.class,
								StaxWorkbookReader.Attribute4Style.class, is, null);

				// read the styles.xml file elements
				Iterator i = reader.childElements().iterator();
				while (i.hasNext()) {
					StaxWorkbookReader.Element4Style currentElem = (StaxWorkbookReader.Element4Style) i.next();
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
	 * @throws com.mirafen.util.OutOfRangeException
	 *             Thrown if the file isn't well formed for the part.
	 */
	private void ConvertColorByTint(xmlreader.ElementReader reader)
			throws xmlreader.XmlException, com.mirafen.util.OutOfRangeException {
		// Fills the book palette from position 0 upward, one position for each rgbColor that has
		// an rgb attribute; an rgbColor without one is skipped and does not move the position on.
		int count = 0;
		Iterator i = reader
				.childElements(Element4Style.indexedColors).iterator();

		while (i.hasNext()) {
			Element4Style currentElem = (Element4Style) i.next();
			if (currentElem == Element4Style.indexedColors) {
			} else {
				// Children other than indexedColors are not expected here and raise
				// AssertionError.
				throw new AssertionError();
			}

			Iterator rgbIter = reader.childElements(Element4Style.rgbColor).iterator();

			while (rgbIter.hasNext()) {
				currentElem = (Element4Style) rgbIter.next();
				if (currentElem == Element4Style.rgbColor) {
				} else {
					throw new AssertionError();
				}
				String rgb = XmlUtil.getAttribute(reader,
						Attribute4Style.rgb);

				if (rgb != null) {
					// The rgb text is ARGB hex. It is parsed as a long because "FF000000" does not
					// fit a signed int, and the cast keeps the 32 bits, so that text becomes
					// 0xFF000000.
					int rgbVal = (int) Long.parseLong(rgb, 16);
					context.getBook().getPalette().setRGB(count++, rgbVal);
				}
			}
		}

	}

	/**
	 * Read the NumFmts.
	 */
	private void FindRelationByContentType(xmlreader.ElementReader reader) throws xmlreader.XmlException {
		// Each numFmt is stored by its id text in the number format map and then parsed into the
		// book's value format at that id.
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
			// A numFmt without a formatCode gets "@".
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
					formatCode = com.mirafen.util.EnumConstant.unescapeString(formatCode);
					break;
				}

			}
			// Stored under the id as text, which is how IsFirstSymbolApostrophe looks it up; a
			// numFmt without numFmtId is stored under a null key.
			$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet.put(numFmtId, formatCode);
			int nIndex = -1;
			try {
				// A non-numeric id leaves nIndex at -1, so only the map entry is made.
				nIndex = Integer.parseInt(numFmtId);
			} catch (Exception ex) {

			}
			if (nIndex != -1) {
				Book nBook = context.bookImpl();
				// The book must hold value formats up to the id: for id 164, every empty slot from
				// 0 to 164 is made with makeValueFormat(m, m, false) before slot 164 is parsed.
				for (int m = 0; m <= nIndex; m++) {
					ValueFormat temp = nBook.getValueFormat(m);

					if (temp == null) {
						nBook.makeValueFormat(m, m, false);
					}
				}

				ValueFormat nFmt = context.bookImpl().getValueFormat(nIndex);
				com.mirafen.util.LocaleInfo cinfo = nBook.getGroup().getBasicLocaleInfo(
						1073741825);
				com.mirafen.util.GroupStringParser parser = new com.mirafen.util.GroupStringParser(nBook.getGroup(),
						new CharBuffer(formatCode));
				nFmt.parse(nBook.getGroup(), parser, null,
						cinfo);
			}
		}
	}

	/**
	 * A list of the fonts used in the document.
	 */
	private void FindRelationByContentTypes(xmlreader.ElementReader reader) throws xmlreader.XmlException,
			CellException {
		// Each font element becomes one entry in the fonts list, in order, so a cell format's
		// fontId is its index.
		Iterator i = reader.childElements(StaxWorkbookReader.Element4Style.font).iterator();
		while (i.hasNext()) {
			i.next();
			Font font = new Font((ReaderGroup) null);
			// Arial is the name when the font has no name child.
			font.m_name = "Arial";// initialize

			// The sub-reader uses the sheet enums because contains() and color() cast names to
			// Element4Sheet and Attribute4Sheet.
			xmlreader.ElementReader subreader = reader.getSubReader(null,
					StaxWorkbookReader.Element4Sheet.class, StaxWorkbookReader.Attribute4Sheet.class);
			contains(subreader, font);
			$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations.add(font);
		}
		// The first font is treated as the default, so the context default font takes its name and
		// height; the height is in twentieths of a point, as contains() stores it.
		if ($SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations.size() >= 1) {

			Font defaultNewFont = ((Font) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations.get(0));
			context.setDefaultFont(defaultNewFont.m_name, defaultNewFont
					.m_nHeight);
		}
	}

	/**
	 * Read the list of used fills.
	 */
	private void FindRelationsByContentTypes(xmlreader.ElementReader reader) throws xmlreader.XmlException {
		// A FillPatternData is appended to the fills list for each child element of every fill,
		// and a cell format's fillId indexes that list.
		Iterator i = reader.childElements(Element4Style.fill)
				.iterator();

		while (i.hasNext()) {
			i.next();

			FillPatternData data;
			Iterator patternIter = reader.childElements().iterator();

			while (patternIter.hasNext()) {
				Element4Style currentElem = (Element4Style) patternIter.next();

				// A new data object is made for each child; a child other than patternFill or
				// gradientFill still adds an entry with only defaults.
				data = new FillPatternData();

				switch (currentElem) {
				case patternFill:
					String pattern = XmlUtil.getAttribute(reader,
							Attribute4Style.patternType);

					data.fillPattern = StringToFillPattern(pattern);

					Iterator colorIter = reader.childElements().iterator();

					while (colorIter.hasNext()) {
						Element4Style currentColorElem = (Element4Style) colorIter
								.next();
						// Color elements are read through a sub-reader with the sheet enums, which
						// color() expects.
						xmlreader.ElementReader subreader;
						switch (currentColorElem) {
						case fgColor:
							subreader = reader.getSubReader(null,
									StaxWorkbookReader.Element4Sheet.class,
									StaxWorkbookReader.Attribute4Sheet.class);

							data.foregroundColor = color(subreader);

							break;
						case bgColor:
							subreader = reader.getSubReader(null,
									StaxWorkbookReader.Element4Sheet.class,
									StaxWorkbookReader.Attribute4Sheet.class);

							data.backgroundColor = color(subreader);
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
	private void GetCorrespondingRelations(xmlreader.ElementReader reader, FillPatternData data)
			throws xmlreader.XmlException {
		// Reads a gradientFill: its type, the path box (top, bottom, left, right) and the degree,
		// then the colors of every stop, and from these picks a gradient style name and a variant
		// number.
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
				xmlreader.ElementReader subreader = reader.getSubReader(null,
						Element4Sheet.class, Attribute4Sheet.class);

				colorList.add(color(subreader));
			}
		}
		// Path gradients are classified by the box: all 0.5 is From_Center variant 1; all 1.0 is
		// From_Corner 4; top and bottom 1.0 is From_Corner 3; left and right 1.0 is From_Corner 2;
		// all 0 is From_Corner 1. Any other box leaves style and variant unset.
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
			// Other linear gradients are classified by SetGradientStyleVariant with the angle.
			SetGradientStyleVariant(data, angle);
		}

		// Only two colors are passed through to the fill, so the
		// first two colors in the color list are used.
		data.foregroundColor = (com.mirafen.paint.StyleColor) colorList.get(0);
		// A gradient with fewer than two color elements makes get(1) throw
		// IndexOutOfBoundsException, which ends the styles read.
		data.backgroundColor = (com.mirafen.paint.StyleColor) colorList.get(1);
		data.fillPattern = 51;
	}

	/**
	 * Read the list of borders used in the file.
	 */
	private void GetPart(xmlreader.ElementReader reader) throws xmlreader.XmlException {
		// Each border element becomes one BordersData in the borders list, which a cell format's
		// borderId indexes.
		Iterator i = reader.childElements(Element4Style.border)
				.iterator();

		while (i.hasNext()) {
			i.next();

			BordersData data = new BordersData();
			boolean diagonalUp = false;
			boolean diagonalDown = false;
			// dia stays true only when neither diagonalUp nor diagonalDown is present, and then
			// both directions are set; once either attribute appears, the one left out stays
			// false.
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
					// Side slots in BordersData: top 0, bottom 1, left 2, right 3, diagonal 4;
					// IsFirstSymbolApostrophe copies them onto the cell border by these slots.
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
	private void GetZipEntry(xmlreader.ElementReader reader, BordersData data,
			int nBorder) throws xmlreader.XmlException {

		// Sets the style code and the color of one side slot. A missing or "none" style leaves the
		// slot's style as it was, a side without a color child leaves its color as it was, and
		// with several color children the last one wins.
		String style = XmlUtil.getAttribute(reader, Attribute4Style.style);
		if (style != null && !style.equalsIgnoreCase("none")) {

			data.BorderStyle[nBorder] = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(style);
		}

		Iterator colorIter = reader.childElements(Element4Style.color).iterator();

		while (colorIter.hasNext()) {
			Element4Style currentElem = (Element4Style) colorIter.next();
			xmlreader.ElementReader subreader = reader.getSubReader(null,
					StaxWorkbookReader.Element4Sheet.class, StaxWorkbookReader.Attribute4Sheet.class);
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
	private void GradientStyle(xmlreader.ElementReader reader, BordersData data, boolean m_bDiagonalUp, boolean m_bDiagonalDown) throws xmlreader.XmlException {
		// Same as for a side, into slot 4, and also stores the diagonal direction flags worked out
		// by the border reader.
		String style = XmlUtil.getAttribute(reader, Attribute4Style.style);
		
		if (style != null && !style.equalsIgnoreCase("none")) {
			data.BorderStyle[4] = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(style);
		}
		
		// Read the diagonal border's color if it exists
		Iterator iter = reader.childElements(Element4Style.color).iterator();
		while (iter.hasNext()) {
			Element4Style currentElem = (Element4Style) iter.next();
			xmlreader.ElementReader subreader = reader.getSubReader(null,
					StaxWorkbookReader.Element4Sheet.class, StaxWorkbookReader.Attribute4Sheet.class);
			data.BorderColorIndex[4] = color(subreader);
		}
		data.m_bDiagonalUp = m_bDiagonalUp;
		data.m_bDiagonalDown = m_bDiagonalDown;
	}

	/**
	 * Read the cell formats (xf) of the Book.
	 */
	private void GradientVariant(xmlreader.ElementReader reader) throws CellException,
			xmlreader.XmlException {

		// Each xf becomes a SharedCellFormat appended to the cell formats list; its position is
		// the style index s used by cells, rows and columns.
		Book book = context.bookImpl();

		Iterator i = reader.childElements(Element4Style.xf).iterator();
		while (i.hasNext()) {
			i.next();
			
			SharedCellFormat xfData = new SharedCellFormat();
			// Defaults before the xf's own settings: vertical alignment 2 (Bottom in KKLI's
			// mapping), locked, not hidden, and the book's font, value format and validation rule
			// at index 0.
			xfData.m_eVAlignment = 2;
			xfData.m_bLocked = true;
			xfData.m_bHidden = false;
			xfData.setFont(book.getFont(0));
			xfData.setValueFormat(book.getValueFormat(0));
			xfData.setValidationRule(book.getValidationRule(0));
			IsFirstSymbolApostrophe(reader, xfData);

			$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.add(xfData);
		}
	}




    // border data, indexed by borderId

    // differential formats read from <dxfs>

    // fill pattern data, indexed by fillId

    // fonts, indexed by fontId

    // custom format codes, keyed by numFmtId





    // parses an <xf> tag into the given cell format
    private SharedCellFormat IsFirstSymbolApostrophe(xmlreader.ElementReader<Element4Style, Attribute4Style> xr , SharedCellFormat cf) throws CellException , xmlreader.XmlException {

	// Applies one xf's attributes and children to cf and returns it. The ids are looked up in the
	// lists read earlier from styles.xml, so a fontId, fillId or borderId past the end of its list
	// throws IndexOutOfBoundsException.
	Book book = context.bookImpl();
	
	String numFmtIdText = null;//kept as string so that the id is looked up in the custom formats by its text.
	String fontIdText = null;
	String fillIdText = null;
	String borderIdText = null;
	String quotePrefixText = null;

	for (Attribute4Style attr : xr.attributes()) {
	    switch (attr) {
		case numFmtId:
		    numFmtIdText = xr.getText();
		    break;
		case fontId:
		    fontIdText = xr.getText();
		    break;
		case fillId:
		    fillIdText = xr.getText();
		    break;
		case borderId:
		    borderIdText = xr.getText();
		    break;
		case xfId: //do nothing with this attribute.
		    xr.getText();
		    break;
		case quotePrefix:
		    quotePrefixText = xr.getText();
		    break;
		case applyNumberFormat: //do nothing with this attribute.
		    xr.getText();
		    break;
		case applyFont: //do nothing with this attribute.
		    xr.getText();
		    break;
		case applyFill: //do nothing with this attribute.
		    xr.getText();
		    break;
		case applyBorder: //do nothing with this attribute.
		    xr.getText();
		    break;
		case applyAlignment: //do nothing with this attribute.
		    xr.getText();
		    break;
	    }
	}

	// numFmtId 0 is skipped and the default format stays; any other id marks the format as used. A
	// custom code stored for the id is parsed into a new ValueFormat and registered; otherwise the
	// book's format at that id is taken, and a non-numeric id throws NumberFormatException.
	if (numFmtIdText != null && !numFmtIdText.equalsIgnoreCase("0")){
	    cf.m_bUseFormat = true;
	    String customValueFormat = (String) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet.get(numFmtIdText);
	    if (customValueFormat != null){
		ValueFormat vft = new ValueFormat(0, false);
		
		com.mirafen.util.LocaleInfo locale = book.getGroup().getBasicLocaleInfo(1073741825);
		
		com.mirafen.util.GroupStringParser jr2 =
			new com.mirafen.util.GroupStringParser(book.getGroup(),
			      new CharBuffer(customValueFormat));

		vft.parse(book.getGroup(),jr2, null, locale);
		cf.setValueFormat(book.newValueFormat(vft));
	    }
	    else{
		cf.setValueFormat(book.getValueFormat(Integer.parseInt(numFmtIdText)));
	    }
	}
	
	if (fontIdText != null){
	    cf.m_bUseFont = true;
	    int fontID = Integer.parseInt(fontIdText);

	    Font f = (Font) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations.get(fontID);
	    // The font from the list is passed to book.newFont, and the font that call returns becomes
	    // the cell's font.
	    com.mirafen.paint.Font fnt = book.newFont(f);
	    cf.setFont(fnt);
	    
	    if (fnt.getColor().getIndex() == 4){ //the default font color index 4 is changed to black
		cf.m_font.setColor(new com.mirafen.paint.StyleColor(0));
	    }
	}

	if (fillIdText != null){
	    int fillID = Integer.parseInt(fillIdText);

	    WorkbookReader.FillPatternData fpd = (WorkbookReader.FillPatternData) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook.get(fillID);
	    // The fill's gradient style and variant are copied together with the pattern and its two
	    // colors.
	    cf.gradientStyle = fpd.GradientStyle;
	    cf.gradientVar = fpd.GradientVariant;
	    cf.setPattern(fpd.fillPattern, fpd.foregroundColor, fpd.backgroundColor);
	    cf.m_bUsePattern = true;
	}

	if (borderIdText != null){
	    cf.m_bUseBorder = true;
	    context.bookImpl().getPalette();

	    int borderID = Integer.parseInt(borderIdText);
	    WorkbookReader.BordersData bd = (WorkbookReader.BordersData) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations.get(borderID);
	    
	    // Only sides with a non-zero style are copied, so a side without a style keeps the cell
	    // border's own setting; the diagonal also carries its direction flags.
	    if (bd.BorderStyle[0] != 0){
		cf.m_border.m_nTopStyle = (byte) bd.BorderStyle[0];
		cf.m_border.m_nTopColor = bd.BorderColorIndex[0];
	    }
	    if (bd.BorderStyle[1] != 0){
		cf.m_border.m_nBottomStyle = (byte) bd.BorderStyle[1];
		cf.m_border.m_nBottomColor = bd.BorderColorIndex[1];
	    }
	    if (bd.BorderStyle[2] != 0){
		cf.m_border.m_nLeftStyle = (byte) bd.BorderStyle[2];
		cf.m_border.m_nLeftColor = bd.BorderColorIndex[2];
	    }
	    if (bd.BorderStyle[3] != 0){
		cf.m_border.m_nRightStyle = (byte) bd.BorderStyle[3];
		cf.m_border.m_nRightColor = bd.BorderColorIndex[3];
	    }
	    if (bd.BorderStyle[4] != 0){ //DiagonalStyle
		cf.m_border.m_nDiagonalStyle = (byte) bd.BorderStyle[4];
		cf.m_border.m_nDiagonalColor = bd.BorderColorIndex[4];
		cf.m_border.m_bDiagonalUp = bd.m_bDiagonalUp;
		cf.m_border.m_bDiagonalDown = bd.m_bDiagonalDown;
	    }
	}

	// Only alignment and protection children are read; protection marks locked and hidden as used
	// and sets whichever of the two attributes are present.
	for (Element4Style el : xr.childElements()) {
	    switch (el) {
		case alignment:
		    KKLI(xr, cf);
		    break;
		case protection:
		    cf.m_bUseLockedAndHidden = true;
		    for (Attribute4Style attr : xr.attributes()) {
			switch (attr) {
			    case locked:
				boolean lk = xr.getBoolean();
				cf.m_bLocked = lk;
				break;
			    case hidden:
				boolean hd = xr.getBoolean();
				cf.m_bHidden = hd;
				break;
			}
		    }
		    break;
	    }
	}

	// Only the exact text "1" sets the apostrophe flag; "true" does not.
	if (quotePrefixText != null && quotePrefixText.equalsIgnoreCase("1")){
	    cf.IsFirstSymbolApostrophe = true;
	}

	return cf;

    }

    // parses an <alignment> tag into the given cell format
    private void KKLI( xmlreader.ElementReader<Element4Style, Attribute4Style> xr, SharedCellFormat cf) throws CellException , xmlreader.XmlException {


	// Marks alignment and wrap as used and maps the attributes, ignoring case: vertical Top 0,
	// Center 1, Bottom 2, justify 3, distributed 4; horizontal General 0, Left 1, Center 2, Right
	// 3, Fill 4, Justify 5, Across or centerContinuous 6, distributed 7. An unknown name leaves
	// the value as it was.
	cf.m_bUseAlignmentAndWrap = true;
	String vertical = null;		
	String horizontal = null;
	String indent = null;
	String wrapText = null;
	String textRotation = null;
	String readingOrderText = null;
	
	for (Attribute4Style attr : xr.attributes()) {
	    switch (attr) {
		case vertical:
		    vertical = xr.getText();
		    break;
		case horizontal:
		    horizontal = xr.getText();
		    break;
		case indent:
		    indent = xr.getText();
		    break;
		case wrapText:
		    wrapText = xr.getText();
		    break;
		case shrinkToFit: //do nothing with this attribute.
		    xr.getText();
		    break;
		case textRotation:
		    textRotation = xr.getText();
		    break;
		case readingOrder:
		    readingOrderText = xr.getText();
		    break;
	    }
	}

	// Vertical alignment
	if (vertical != null){
		    if (vertical.equalsIgnoreCase("Top")) cf.m_eVAlignment = 0;
		    else if (vertical.equalsIgnoreCase("Center")) cf.m_eVAlignment = 1;
		    else if (vertical.equalsIgnoreCase("Bottom")) cf.m_eVAlignment = 2;
		    else if (vertical.equalsIgnoreCase("justify")) cf.m_eVAlignment = 3;
		    else if (vertical.equalsIgnoreCase("distributed"))  cf.m_eVAlignment = 4;
	}

	if (horizontal != null){
	    if (horizontal.equalsIgnoreCase("General")) cf.setHorizontalAlignment((short)0);
	    else if (horizontal.equalsIgnoreCase("Left")) cf.setHorizontalAlignment((short)1);
	    else if (horizontal.equalsIgnoreCase("Center")) cf.setHorizontalAlignment((short)2);
	    else if (horizontal.equalsIgnoreCase("Right")) cf.setHorizontalAlignment((short)3);
	    else if (horizontal.equalsIgnoreCase("Fill")) cf.setHorizontalAlignment((short)4);
	    else if (horizontal.equalsIgnoreCase("Justify")) cf.setHorizontalAlignment((short)5);
	    else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous")) cf.setHorizontalAlignment((short)6);
	    else if (horizontal.equalsIgnoreCase("distributed")) cf.setHorizontalAlignment((short)7);
	}
	if (wrapText != null){
	    // wrapText counts as on for "1" or for "true" in any case.
	    cf.m_bWrap = wrapText.equals("1") || wrapText.equalsIgnoreCase("true");
	}
	if (textRotation != null){ //the rotation value is converted before it is stored
	      // Worked through attributes(): 45 stays 45, 135 becomes -45 and 255 becomes 91.
	      cf.m_eOrientation = (short)attributes(Integer.parseInt(textRotation));
	}
	// indent and readingOrder must be integers, or NumberFormatException ends the styles read.
	if (indent != null){ cf.setIndent(Integer.parseInt(indent)); }
	if (readingOrderText != null){
	    cf.m_eReadingOrder = (short)Integer.parseInt(readingOrderText);
	}
    }

    
    //parse <dxfs> tag
    private void LastEdited(xmlreader.ElementReader<Element4Style, Attribute4Style> xr) throws CellException, xmlreader.XmlException {


	// Each dxf becomes a CustomCellFormat in the dxf list, in order, so a dxfId is its index. The
	// formats are bound to context.sheetImpl(), the sheet that is current while the styles are
	// read.
	Sheet sheet =  context.sheetImpl();

	XmlUtil.getAttribute(xr, Attribute4Style.count);

	for (Element4Style f : xr.childElements(Element4Style.dxf)){
		
	    CustomCellFormat dks = new CustomCellFormat(sheet);
	    LowestEdited(xr, dks);
	    $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style.add( dks);
	}
    } 
    
    //parse <dxf> tag
    private void LowestEdited(xmlreader.ElementReader<Element4Style, Attribute4Style> xr,  CustomCellFormat dks) throws CellException, xmlreader.XmlException {

	
	// Fills a CustomCellFormat from one dxf. Each property met is also marked through a
	// setIs...Defined call, so the format records which properties the dxf actually sets.
	for (Element4Style el : xr.childElements()) {
	    switch(el){
		  case alignment:
			dks.setIsAlignDefined( true);

			String vertical = null;		
			String horizontal = null;
			String indent = null;
			String wrapText = null;
			String textRotation = null;
			String readingOrderText = null;
			
			// reads attributes inside the <alignment> tag
			for (Attribute4Style attr : xr.attributes()) {
			    switch (attr) {
				case vertical:
				    vertical = xr.getText();
				    break;
				case horizontal:
				    horizontal = xr.getText();
				    break;
				case indent:
				    indent = xr.getText();
				    break;
				case wrapText:
				    wrapText = xr.getText();
				    break;
				case shrinkToFit: //do not do anything with this attribute.
				    xr.getText();
				    break;
				case textRotation:
				    textRotation = xr.getText();
				    break;
				case readingOrder:
				    readingOrderText = xr.getText();
				    break;
			    }
			}

			// Vertical alignment
			if (vertical != null){

				// Vertical and horizontal use the same codes as KKLI, stored through setters
				// together with a defined flag.
				dks.setIsVAlignDefined(true);

				    if (vertical.equalsIgnoreCase("Top")) dks.setVAlignment(0);
				    else if (vertical.equalsIgnoreCase("Center")) dks.setVAlignment(1);
				    else if (vertical.equalsIgnoreCase("Bottom")) dks.setVAlignment(2);
				    else if (vertical.equalsIgnoreCase("justify")) dks.setVAlignment(3);
				    else if (vertical.equalsIgnoreCase("distributed"))  dks.setVAlignment(4);
			}

			//Excel: (General), Left, Center, Right, Fill, Justify, centerContinuous, Distributed
			//JXLS: (General)0, Left 1 , Center 2, Right 3, Fill 4, Justify 5, Across(centerContinuous) 6, Distributed 7
			if (horizontal != null){

				dks.setIsHAlignDefined(true);

				if (horizontal.equalsIgnoreCase("General")) dks.setHAlignment((byte)0);
				else if (horizontal.equalsIgnoreCase("Left")) dks.setHAlignment((byte)1);
				else if (horizontal.equalsIgnoreCase("Center")) dks.setHAlignment((byte)2);
				else if (horizontal.equalsIgnoreCase("Right")) dks.setHAlignment((byte)3);
				else if (horizontal.equalsIgnoreCase("Fill")) dks.setHAlignment((byte)4);
				else if (horizontal.equalsIgnoreCase("Justify")) dks.setHAlignment((byte)5);
				else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous")) dks.setHAlignment((byte)6);
				else if (horizontal.equalsIgnoreCase("distributed")) dks.setHAlignment((byte)7);
			}
			if (wrapText != null){
				dks.setIsWrapDefined(true);
				dks.setIsWrap(wrapText.equals("1") || wrapText.equalsIgnoreCase("true"));
			}
			if (textRotation != null){ //the rotation value is converted before it is stored
				dks.setIsRotateDefined(true);
				dks.setRotation((short)attributes(Integer.parseInt(textRotation)));
			}
			if (indent != null){
				dks.setIsIndentDefined(true);
				dks.setIndent(Integer.parseInt(indent));
			}
			if (readingOrderText != null){
				dks.setIsReadingOrderDefined(true);
				dks.setReadingOrder((short)Integer.parseInt(readingOrderText));
			}
			break;
		case font:
			dks.setIsFontDefined( true);

			for (Element4Style subEl : xr.childElements()) {
			    switch (subEl) {
				// In a dxf font, b and i set their style on presence without reading val, and u
				// always means single underline (1).
				case b:
					dks.setIsFontStyleDefined(true);
					dks.setIsFontBoldDefined( true);
					dks.setIsFontBold( true);
					break;
				case i:
					dks.setIsFontStyleDefined(true);
					dks.setIsFontItalicDefined( true);
					dks.setIsFontItalic( true);
					break;
				case u:
					dks.setIsFontUnderlineDefined( true);
					dks.setFontUnderline((short)1);
					break;
				case strike:
					boolean strikeout = readBooleanAttribute(xr, Attribute4Style.val, true);
					dks.setIsFontStrikeoutDefined(true);
					dks.setIsFontStrikeout(strikeout);
					break;
				case color:
					dks.setIsFontColorDefined( true);

					xmlreader.ElementReader c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
					dks.setFontColor( color(c));

					break;
			    }
			}

			break;
		case fill:
			dks.setIsPatternDefined( true);

			for (Element4Style subEl : xr.childElements()) {
			    switch (subEl) {
				case patternFill:
					dks.setIsFillPatternDefined(true);

					String patternType = XmlUtil.getAttribute(xr, Attribute4Style.patternType);
					if (patternType != null){
					    dks.setFillPattern((byte)StringToFillPattern(patternType));
					}
					else{
					    // A patternFill without patternType gets pattern 1.
					    dks.setFillPattern((byte)1);
					}

					com.mirafen.paint.StyleColor colorFG = null;
					com.mirafen.paint.StyleColor colorBG = null;

					for (Element4Style subsubEl : xr.childElements()) {
					    switch (subsubEl) {
						case fgColor:
							xmlreader.ElementReader c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							colorFG = color(c);
							break;
						case bgColor:
							c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							colorBG = color(c);
							break;
					    }
					}

					if (colorFG != null){
					    dks.setIsPatternFGDefined( true);
					    dks.setFGColor( colorFG);
					}
					if (colorBG != null){

					    //with fill pattern 1 the bg color is used as fg color
					    if (dks.getFillPattern() == 1){
						dks.setIsPatternFGDefined( true);
						dks.setFGColor( colorBG);

						//if there was an fg color defined ==> set to bg color
						if (colorFG != null){
						    dks.setIsPatternBGDefined( true);
						    dks.setBGColor( colorFG);
						}
					    }
					    else{
						dks.setIsPatternBGDefined( true);
						dks.setBGColor( colorBG);
					    }
					}
				    
					break;
			    }
			}

			break;
		case border:
			dks.setIsBorderDefined( true);

			// border_style is taken from each side element's own style attribute; a side without
			// one passes null, which the style mapper turns into 0.
			String border_style = null;
			

			
			for (Element4Style subEl : xr.childElements()) {
			    
				border_style = null;
				for (Attribute4Style attr : xr.attributes()) {
				    switch (attr) {
					case style:
					   border_style = xr.getText();
					   break;
				    }
				}
				
			    switch (subEl) {
				
				case left:

					dks.setIsLeftBorderDefined( true);

					int style_Left = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(border_style);
					dks.getBorder().m_nLeftStyle = (byte)style_Left;

					for (Element4Style sub2El : xr.childElements()) {
					    switch (sub2El) {
						case color:
							xmlreader.ElementReader c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							com.mirafen.paint.StyleColor leftColor = color( c);
							// The parsed color's toColorValue() is stored as the side color.
							dks.getBorder().m_nLeftColor = leftColor.toColorValue();
					    }
					}
					break;
				case right:

					dks.setIsRightBorderDefined( true);

					int style_Right = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(border_style);
					dks.getBorder().m_nRightStyle = (byte)style_Right;

					for (Element4Style sub2El : xr.childElements()) {
					    switch (sub2El) {
						case color:
							xmlreader.ElementReader c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							com.mirafen.paint.StyleColor rightColor = color( c);
							dks.getBorder().m_nRightColor = rightColor.toColorValue();
					    }
					}
					break;
				case top:

					dks.setIsTopBorderDefined( true);

					int style_Top = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(border_style);
					dks.getBorder().m_nTopStyle = (byte)style_Top;

					for (Element4Style sub2El : xr.childElements()) {
					    switch (sub2El) {
						case color:
							xmlreader.ElementReader c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							com.mirafen.paint.StyleColor topColor = color(c);
							dks.getBorder().m_nTopColor = topColor.toColorValue();
					    }
					}
					break;
				case bottom:

					dks.setIsBottomBorderDefined( true);

					int style_Bottom = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(border_style);
					dks.getBorder().m_nBottomStyle = (byte)style_Bottom;

					for (Element4Style sub2El : xr.childElements()) {
					    switch (sub2El) {
						case color:
							xmlreader.ElementReader c = xr.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
							com.mirafen.paint.StyleColor bottomColor = color( c);
							dks.getBorder().m_nBottomColor = bottomColor.toColorValue();
					    }
					}
					break;
			    }
			}
			break;
		case numFmt:
			dks.setIsValueFormatDefined( true);

			String numFmtId = null;
			String formatCode = null;
			for (Attribute4Style attr : xr.attributes()) {
			    switch (attr) {
				case numFmtId:
					numFmtId = xr.getText();
					break;
				case formatCode:
					formatCode = com.mirafen.util.EnumConstant.unescapeString(xr.getText());
					break;
			    }
			}
			// a missing or non-numeric id is passed as -1
			int numFmtId_int = -1;
			try{ numFmtId_int = Integer.parseInt( numFmtId);} catch(Exception d){}
			// getDxfValueFormat caches the parsed code by id, so dxfs that share an id share one
			// format.
			dks.setValueFormat(getDxfValueFormat(numFmtId_int, formatCode));			 
			
			break;
	    }
	}
    }    
    






	/**
	 * A cell formula that failed to parse during the second pass: its sheet number, the cell's row
	 * and column, and the formula text, kept in the CombinePath list for ParseDrawings to try
	 * again.
	 */
	private class FormulaInfo {
		int sheetIndex;
		int row;
		int column;
		String formula;
		
		FormulaInfo(int sheetIndex, int row, int column, String formula) {
			this.sheetIndex = sheetIndex;
			this.row = row;
			this.column = column;
			this.formula = formula;
		}
	}

    /**
     * Drives the workbook and sheet reading. The workbook relationships are read once and used by
     * both passes. The first pass creates the sheets and reads only each sheet's table parts; the
     * second reads the defined names, which can then refer to sheets, and then every sheet part in
     * full. Afterwards the queued formulas are parsed again, the active tab is selected and the
     * view info saved.
     */
    private void ParseComments() throws CellException, IOException, xmlreader.XmlException, SAXException, ParserConfigurationException
    {
        boolean firstPassFlag = true;

        // attrList is the workbook's relationship table; it is null if that read failed.
        Hashtable attrList        = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style();
        String[] zElementToParse  = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet(attrList, firstPassFlag);

        for(int Index = 0;Index < zElementToParse.length;Index++)
        {
            // The part paths are in sheet order, so index i makes the i-th created sheet current
            // before its part is read.
            context.setSheet(Index);

            available(zElementToParse[Index], firstPassFlag);
        }

        firstPassFlag = false;

        // The second workbook pass reads only the defined names; the list it returns is not
        // needed.
        this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet(attrList, firstPassFlag);

        // Second pass over the same parts: cells, views, print settings and everything else in
        // each sheet.
        for(int Index = 0;Index < zElementToParse.length;Index++)
        {
            context.setSheet(Index);

            available(zElementToParse[Index], firstPassFlag);
        }

        // ParseDrawings parses again the formulas queued during the second pass.
        ParseDrawings();

        // BorderStyle is the active tab from the last workbookView.
        context.setSheet(BorderStyle);

        context.saveViewInfo();
    }

    /**
     * Parses again each formula that failed while cells were read, now that every sheet and table
     * is loaded, with one TableReferenceResolver for the book. A formula that fails again is
     * dropped and its cell keeps what it had.
     */
    private void ParseDrawings() throws CellException, IOException, xmlreader.XmlException, SAXException, ParserConfigurationException {
		if (CombinePath != null && CombinePath.size() > 0) {
			
			Book book = context.bookImpl();
			TableReferenceResolver fk = new TableReferenceResolver(book);
			for (int i = 0; i < CombinePath.size(); i++) {
				FormulaInfo formulaInfo =  (FormulaInfo) CombinePath.get(i);
				int sheetindex = formulaInfo.sheetIndex;
				int row = formulaInfo.row;
				int col = formulaInfo.column;
				String formula = formulaInfo.formula;
				
				Sheet sheet = book.getSheetImpl(sheetindex);
				// One bad formula is skipped without stopping the rest. The shared TableReferenceResolver is cleared
				// only after the whole list is processed.
				try {
					ParseTablePart(book, sheet, fk, formula, row, col);
				} catch (Exception e) {
					// formulas that cannot be parsed are skipped
				}
			}
			fk.clear();
		}
	}
    
	/**
	 * Parses formulaText at the given cell and replaces that cell with a new calculated cell
	 * holding the formula, copying the old cell's content onto it. If the resolver holds tables it
	 * takes part in the parse directly; otherwise cvtNams2Range first rewrites the text, and the
	 * rewritten text is parsed. The group parser is released in every case, and a
	 * FormulaParseException goes to the caller.
	 */
	private SheetCell ParseTablePart(Book m_book, Sheet m_sheet,
			TableReferenceResolver parser, String formulaText, int m_row, int m_column) throws FormulaParseException {
		com.mirafen.util.CellGroup group = m_book.getGroup();
		boolean isCalcContext = parser.hasTables();
		com.mirafen.util.GroupStringParser tokenizer = null;
		Formula formula = null;
		tokenizer = group.getStringParser();
		CalcEngine programmer = m_book.getCalcEngine();
		
		try {
			if (isCalcContext)
			{
				tokenizer.init(formulaText);
				formula = programmer.parse(
					tokenizer, parser, m_book, m_sheet, m_row, m_column,
					4206592, null,
					group.getBasicLocaleInfo(1073741828));
			}
			else
			{
				com.mirafen.util.GroupStringParser theStringParser = group.getStringParser(formulaText);
				
				String tmpFormulaText = parser.cvtNams2Range(theStringParser, m_row,
						m_column);
				
				group.release(theStringParser);
				tokenizer.init(tmpFormulaText);
				formula = programmer.parse(
					tokenizer, m_book, m_sheet, m_row, m_column,
					4206592, null,
					group.getBasicLocaleInfo(1073741828));
			}
		}
		catch (FormulaParseException e)
		{
			throw e;
		} finally {
			group.release(tokenizer);
		}
		
		
		boolean isCellA = false;
		boolean isWriting = true;
		boolean bTable = false;

		// The existing cell is fetched before newCalcCell replaces it, so that its content can be
		// copied onto the new cell.
		SheetCell cellA = m_sheet.initRow(m_row).getCell(m_column);
		SheetCell cellB = m_sheet.newCalcCell(m_row, m_column, isCellA, isWriting, bTable);
		cellB.setFormula(formula);

		if (cellA != null)
			cellB.copy(cellA);

		return cellB;
	}
    /**
     * Sets the sheet's protection defaults before its part is read: most operations locked,
     * selection of locked and unlocked cells not locked, and the sheet itself not locked. A
     * sheetProtection element read later overrides them.
     */
    private void ParseVmlShapes(Sheet sheet) {
    	Sheet.RWSheetImpl rwSheet = sheet.getRWSheet();
    	
    	// default property settings
        rwSheet.setObjectsLocked(true);
        rwSheet.setScenariosLocked(true);
        rwSheet.setAutoFilterLocked(true);
        rwSheet.setDeleteColumnsLocked(true);
        rwSheet.setDeleteRowsLocked(true);
        rwSheet.setFormatCellsLocked(true);
        rwSheet.setFormatColumnsLocked(true);
        rwSheet.setFormatRowsLocked(true);
        rwSheet.setInsertColumnsLocked(true);
        rwSheet.setInsertHyperlinksLocked(true);
        rwSheet.setInsertRowsLocked(true);
        rwSheet.setPivotTablesLocked(true);
        
        rwSheet.setSelectLockedCellsLocked(false);
        rwSheet.setSelectUnlockedCellsLocked(false);
        rwSheet.setSheetLocked(false);
        rwSheet.setSortLocked(true);
    }
	/**
	 * Reads one pivot table for each pivot table relation of the sheet, each into a new pivot
	 * range, and gives every table reader the shared PivotCacheReader.
	 */
	private void readPivotTables(Sheet sheet, PackageRelationships sheetRelations)
			throws CellException, IOException, SAXException,
			ParserConfigurationException {
		  if (sheetRelations == null)
	            return;

	       /*
	        * Looks for pivot table relationships
	        */
	       ArrayList<String> pivotTableList = sheetRelations.FindRelationByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");

	       for(String pivotTableId : pivotTableList)
	       {
	           pivot.PivotRangeImpl pivotRange1 = sheet.makePivotRange();
	           PivotTableReader pivotRangeReader1 = new PivotTableReader(this, sheet, BuildVersion);
	           String pivotName = "";
	           String cachePath = CombinePath("xl/pivotCache/", pivotTableId);
	           String cacheRelations = GetCorrespondingRelations(cachePath);
	           this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/" + cacheRelations);

	           pivotRangeReader1.read(pivotRange1, XmlUtil.parseXML(archive.GetPart("/" + cachePath)).getDocumentElement());
	       }
	}
	
    /**
     * Maps a pane's activePane text to a code: bottomRight 0, topRight 1, bottomLeft 2, topLeft 3,
     * anything else 0. The pane reader calls it only when the attribute is present.
     */
    private int SetGradientStyleVariant(String value)
    {
        if(value.equalsIgnoreCase("bottomRight"))return 0;
        else if(value.equalsIgnoreCase("topRight"))return 1;
        else if(value.equalsIgnoreCase("bottomLeft"))return 2;
        else if(value.equalsIgnoreCase("topLeft"))return 3;

        return 0;
    }

    /**
     * Maps a custom filter operator: lessThan 0, equal 1, lessThanOrEqual 2, greaterThan 3,
     * notEqual 4, greaterThanOrEqual 5; null or any other text gives 0. The caller adds 1, so
     * equal is stored as 2.
     */
    private int parseFilterOperator(String value)
    {
        if(value != null)
        if(value.equalsIgnoreCase("lessThan"))return 0;
        else if(value.equalsIgnoreCase("equal"))return 1;
        else if(value.equalsIgnoreCase("lessThanOrEqual"))return 2;
        else if(value.equalsIgnoreCase("greaterThan"))return 3;
        else if(value.equalsIgnoreCase("notEqual"))return 4;
        else if(value.equalsIgnoreCase("greaterThanOrEqual"))return 5;

        return 0;
    }

    /**
     * Maps a data validation operator to a DVRecord constant; null, meaning no operator attribute,
     * gives between, and an unknown name gives -1.
     */
    private int add(String value)
    {
        if (value == null)
            return DVRecord.eBetween;

        if(value.equalsIgnoreCase("between"))return DVRecord.eBetween;
        else if(value.equalsIgnoreCase("notBetween"))return DVRecord.eNotBetween;
        else if(value.equalsIgnoreCase("equal"))return DVRecord.eEqual;
        else if(value.equalsIgnoreCase("notEqual"))return DVRecord.eNotEqual;
        else if(value.equalsIgnoreCase("greaterThan"))return DVRecord.eGreater;
        else if(value.equalsIgnoreCase("lessThan"))return DVRecord.eLess;
        else if(value.equalsIgnoreCase("greaterThanOrEqual"))return DVRecord.eGreaterOrEqual;
        else if(value.equalsIgnoreCase("lessThanOrEqual"))return DVRecord.eLessOrEqual;

        return (-1);
    }

    /**
     * Maps a data validation errorStyle: null and stop give eStop, warning eWarning, information
     * eInfo, and any other text -1.
     */
    private int addConditionalFormatsWithoutShrink(String value)
    {
        if (value == null)
            return DVRecord.eStop;

        if(value.equalsIgnoreCase("stop"))return DVRecord.eStop;
        else if(value.equalsIgnoreCase("warning"))return DVRecord.eWarning;
        else if(value.equalsIgnoreCase("information"))return DVRecord.eInfo;

        return (-1);
    }

    /**
     * Maps a data validation type; list is stored as eUser and custom as eFormula, and null or
     * unknown text gives eAny.
     */
    private int addExternalBook(String value)
    {
        if (value == null)
            return DVRecord.eAny;

        if(value.equalsIgnoreCase("none"))return DVRecord.eAny;
        else if(value.equalsIgnoreCase("whole"))return DVRecord.eInteger;
        else if(value.equalsIgnoreCase("decimal"))return DVRecord.eDecimal;
        else if(value.equalsIgnoreCase("list"))return DVRecord.eUser;
        else if(value.equalsIgnoreCase("date"))return DVRecord.eDate;
        else if(value.equalsIgnoreCase("time"))return DVRecord.eTime;
        else if(value.equalsIgnoreCase("textLength"))return DVRecord.eTextLength;
        else if(value.equalsIgnoreCase("custom"))return DVRecord.eFormula;

        return DVRecord.eAny;
    }

    /**
     * Maps an icon set name to its position in this list, from 0 for 3Arrows to 16 for 5Quarters,
     * ignoring case. An unknown name gives 0, and iconSet must not be null.
     */
    private int addHyperlink(String iconSet) {
        if(iconSet.equalsIgnoreCase("3Arrows")) return 0;
        if(iconSet.equalsIgnoreCase("3ArrowsGray")) return 1;
        if(iconSet.equalsIgnoreCase("3Flags")) return 2;
        if(iconSet.equalsIgnoreCase("3TrafficLights1")) return 3;
        if(iconSet.equalsIgnoreCase("3TrafficLights2")) return 4;
        if(iconSet.equalsIgnoreCase("3Signs")) return 5;
        if(iconSet.equalsIgnoreCase("3Symbols")) return 6;
        if(iconSet.equalsIgnoreCase("3Symbols2")) return 7;
        if(iconSet.equalsIgnoreCase("4Arrows")) return 8;
        if(iconSet.equalsIgnoreCase("4ArrowsGray")) return 9;
        if(iconSet.equalsIgnoreCase("4RedToBlack")) return 10;
        if(iconSet.equalsIgnoreCase("4Rating")) return 11;
        if(iconSet.equalsIgnoreCase("4TrafficLights")) return 12;
        if(iconSet.equalsIgnoreCase("5Arrows")) return 13;
        if(iconSet.equalsIgnoreCase("5ArrowsGray")) return 14;
        if(iconSet.equalsIgnoreCase("5Rating")) return 15;
        if(iconSet.equalsIgnoreCase("5Quarters")) return 16;

        return 0;
    }

    /**
     * Maps a cfvo type: num 0, min 1, max 2, percent 3, formula 4, percentile 5, unknown 0. type
     * must not be null, so a cfvo needs a type attribute.
     */
    private int addNames(String type)
    {
        if (type.equalsIgnoreCase("num")) return 0;
        if (type.equalsIgnoreCase("min")) return 1;
        if (type.equalsIgnoreCase("max")) return 2;
        if (type.equalsIgnoreCase("percent")) return 3;
        if (type.equalsIgnoreCase("formula")) return 4;
        if (type.equalsIgnoreCase("percentile")) return 5;

        return 0;
    }

    /**
     * Returns a new array of the same runtime component type with newLength slots and copies the
     * first min(old, new) elements. Growing {a, b, c} to 5 gives {a, b, c, null, null}, and
     * shrinking drops the tail. Because the component type is kept, the result can be cast back to
     * ArrayFormulaInfo[].
     */
    public static Object[] makeNewArray(Object[] array, int newLength)
    {
        Object[] newArray = (Object[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array,0,newArray,0,Math.min(array.length, newLength));
        return newArray;
    }

    /**
     * Creates a new calculated cell at the position and sets the formula on it; one formula object
     * can be given to many cells this way.
     */
    private SheetCell addSheets(Sheet sheet, int row, int col, ParsedFormula formula)
    {
        SheetCell cell1 = sheet.newCalcCell(row, col, false, true, false);

        cell1.setFormula(formula);

        return cell1;
    }

    /**
     * Maps a formula's t attribute: array 0, dataTable 1, normal 2, shared 3. Unknown text gives
     * 0, the array code; a formula without t does not come here and keeps 2 in calcOnSave.
     */
    private int addValidation(String type)
    {
        if(type.equalsIgnoreCase("array")) return 0;
        if(type.equalsIgnoreCase("dataTable")) return 1;
        if(type.equalsIgnoreCase("normal")) return 2;
        if(type.equalsIgnoreCase("shared")) return 3;

        return 0;
    }
    
    /**
     * Maps an error name with its punctuation removed to 0 to 6, from NULL to NA; an unknown name
     * gives 6, the same as NA.
     */
    private int append(String errorType)
    {
        if(errorType.equalsIgnoreCase("NULL")) return 0;
        if(errorType.equalsIgnoreCase("DIV0")) return 1;
        if(errorType.equalsIgnoreCase("VALUE")) return 2;
        if(errorType.equalsIgnoreCase("REF")) return 3;
        if(errorType.equalsIgnoreCase("NAME")) return 4;
        if(errorType.equalsIgnoreCase("NUM")) return 5;
        if(errorType.equalsIgnoreCase("NA")) return 6;

        return 6;
    }

    /**
     * Maps a cell's t attribute to the value type used by the cell reader; unknown text gives 3
     * (number), the same value used when t is absent.
     */
    private int arraycopy(String value)
    {
        if(value.equalsIgnoreCase("b")) return 0;       // Cell containing a boolean.
        if(value.equalsIgnoreCase("e")) return 1;   // Cell containing an error.
        if(value.equalsIgnoreCase("inlineStr")) return 2;     // Cell containing an (inline) rich string, i.e., one not in the shared string table.
        if(value.equalsIgnoreCase("n")) return 3;   // this is the default value
        if(value.equalsIgnoreCase("s")) return 4;     // Cell containing a shared string.
        if(value.equalsIgnoreCase("str")) return 5;    // Cell containing a formula string.

        return 3;
    }

    /**
     * Converts a textRotation to the stored orientation: 0 to 90 pass through, 91 to 180 become 90
     * minus the angle (135 gives -45, 180 gives -90), 255 becomes 91 and any other value above 180
     * becomes 0. Negative input passes through unchanged.
     */
    private int attributes(int angle)
    {
        if(angle > 90)
        {

            if(angle > 180)
            {
                if(angle == 255)
                    return 91;
                else
                    return 0;
            }
            else
                return(90 - (angle));
        }

        return(angle);
    }

    /**
     * Reads one sheet part into the current context sheet. Both passes reset the array formula
     * table, set default protection, clear the header and footer and read the sheet's
     * relationships; the first pass then loads only the table parts. The second reads the part
     * element by element, hands each element to its reader, then joins row and column runs and
     * loads pivot tables and controls.
     */
    private void available(String zElement, boolean firstPassFlag) throws CellException, xmlreader.XmlException, IOException, SAXException, ParserConfigurationException {
    	Sheet sheet = null;
    	InputStream sheetStream = null;
    	int lockSheetProtection = 0;
    	boolean protectionSuspended = false;

		 try {
			sheet = context.sheetImpl();
			
	        /*
	         * the spreadsheet ml part you are going to load
	         */
	        sheetStream = null;
	
	        // Array formulas are tracked per sheet; the dimension reader sizes this array and the
	        // cell reader grows it.
	        CodeName = new ArrayFormulaInfo[0];
	
	        /*
	        * Set default protection settings.
	        * 
	        * Sheet is not locked, but most features are marked as locked.
	        */
	        ParseVmlShapes(sheet);
	
	        // Header and footer start empty; a headerFooter element sets them if the part has one.
	        sheet.getPrintInfo().setHeader("");
	        sheet.getPrintInfo().setFooter("");
	        
	        int iPos = zElement.lastIndexOf("/");
	
	        // Create the relation file path
	        String relPartName = zElement.substring(0, iPos) + "/_rels" + zElement.substring(iPos) + ".rels";
	
	        /*
	        * Get the right relations file for the current sheet.
	        */
	        PackageRelationships sheetRelations = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations(relPartName);
	
	        /*
	        * The first pass only reads the table parts of the sheet.
	        */
	        if(firstPassFlag)
	        {
	            // Only tables are read here; cells and formulas wait for the second pass, when
	            // every sheet's tables exist.
	            border(sheet, sheetRelations);
	            return;
	        }
	
	
	        /*
	         * get the sheet you will load
	         */        
	        sheetStream = archive.GetPart(zElement);
	
	/*******************************************************************************************************
	 * Continues second pass parsing.
	 *******************************************************************************************************
	*/
	
	        /*
	* Create the XML reader for the sheet part
	*/
			xmlreader.TokenMapProvider readerFactory = new xmlreader.TokenMapProvider();
			xmlreader.ReadContext namespaces = new xmlreader.ReadContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main" );
			namespaces.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
			namespaces.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006" );
	
			xmlreader.ElementReader sheetReader = readerFactory.createXMLReader(namespaces, Element4Sheet.class, Attribute4Sheet.class, sheetStream, null);
			
			lockSheetProtection = 0;
			
			//reading values for XML elements and storing to passed sheet..
			java.util.Iterator iterator = sheetReader.childElements().iterator();
			while (iterator.hasNext()) {
				Element4Sheet element = (Element4Sheet) iterator.next();
				// Each top-level element goes to its own reader, and elements without a case are
				// passed over.
				switch (element)
				{
				case dimension:
					this.clear(sheetReader);
					break;
				case sheetViews:
					this.clearAllComments(sheetReader, sheet);
					break;

				case sheetPr:
					this.close(sheetReader);
					break;

				case sheetFormatPr:
					this.childElements(sheetReader);
					break;

				case sheetData:
					this.calcId(sheetReader);
					break;

				case mergeCells:
					this.containsKey(sheetReader);
					break;

				case cols:
					this.copy(sheetReader);
					break;

				case pageMargins:
					this.count(sheetReader);
					break;

				case autoFilter:
					this.cvtNams2Range(sheetReader);
					break;

				case printOptions:
					this.eBetween(sheetReader);
					break;

				case pageSetup:
					this.eDate(sheetReader);
					break;

				case headerFooter:
					this.eDecimal(sheetReader);
					break;

				case rowBreaks:
					this.eEqual(sheetReader);
					break;

				case colBreaks:
					this.eFormula(sheetReader);
					break;

				case hyperlinks:
					this.eGreaterOrEqual(sheetReader, sheetRelations);
					break;

				case conditionalFormatting:
					this.eInfo(sheetReader);
					break;

				case dataValidations:
					this.eStop(sheetReader);
					break;

				case legacyDrawing:
					this.eTextLength(sheetReader, sheetRelations);
					break;

				case legacyDrawingHF:
					this.eTime(sheetReader, sheetRelations);
					break;

				case drawing:
					this.eUser(sheetReader, sheetRelations);
					break;

				case sheetProtection:
					this.eWarning(sheet, sheetReader);
					// Once the protection settings are read, protection is suspended for the
					// elements that follow; the saved state is restored at the end, or in the
					// catch if reading fails.
					lockSheetProtection = sheet.suspendProtection();
					protectionSuspended = true;
					break;

				case controls:
					this.equalsIgnoreCase(sheet, sheetReader, sheetRelations);
					break;

				case tableParts:
					this.externalReference(sheet, sheetReader, sheetRelations);
					break;

				default:
					break;
				}
	        }
	
	        /*
	         * The other second pass activities
	         */
	        if(!firstPassFlag)
	        {
	            // Row and column runs are joined once all rows and columns are in.
	            sheet.m_rowInfo.joinRuns();
	            sheet.m_colInfo.joinRuns();
	
	            /*
	             * Loads any pivot tables found in the sheet.
	             */
	            readPivotTables(sheet, sheetRelations);
	
				/*
	            * Loads all of the controls in the current sheet
				 */
	            bookImpl(sheet, sheetRelations);
	
	            // The flag is cleared before resuming, so a failure inside resumeProtection is not
	            // followed by a second resume in the catch.
	            protectionSuspended = false;
	            sheet.resumeProtection(lockSheetProtection);
	        }
	        }
	            catch (Throwable e) {
	    			if (protectionSuspended)
	    				sheet.resumeProtection(lockSheetProtection);
	    			throw e;
	    		} finally {
	    			// The part stream is closed on every path; in the first pass it is never
	    			// opened.
	    			if (sheetStream != null)
	    				sheetStream.close();
	    		}
	        }
	
	/**
	 * Adds one control for each relation of the given type in the sheet's relationships, with the
	 * relation id as controlType and the relation itself as its properties, and records each
	 * target path in the book's preserved relation targets.
	 */
	private void bookImpl(Sheet sheet, PackageRelationships sheetRelations) throws CellException, IOException, SAXException, ParserConfigurationException {
		if (sheetRelations == null)
			return;

		ArrayList<PackageRelationship> controlList = sheetRelations
				.FindRelationsByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableSingleCells");
		WorkbookReader.Control control;
		String controlPartName;
		for (PackageRelationship relation : controlList) {
			control = new WorkbookReader.Control();

			control.controlType = relation.getID();

			control.controlProperties = relation;

			sheet.getControls().add(control);
			
			controlPartName = CombinePath("xl/worksheets", relation.getTarget());
			sheet.m_book.getPreserveRelTarget().add(controlPartName);
		}
	}

	/**
	 * First pass: parses every table part related to the sheet, giving TableParser the table's own
	 * relationships. A table part that is not in the archive is skipped.
	 */
	private void border(Sheet sheet, PackageRelationships sheetRelations) throws CellException, IOException, SAXException, ParserConfigurationException, xmlreader.XmlException {
		if (sheetRelations == null)
			return;

		Book book = context.bookImpl();
		ArrayList<PackageRelationship> tableList = sheetRelations.FindRelationsByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table");

        for(PackageRelationship currentRel : tableList) {
            String tablePath = CombinePath("xl/worksheets", currentRel.getTarget());

	        String tableRelations = GetCorrespondingRelations(tablePath);

	        PackageRelationships relationFile = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/" + tableRelations);

			Hashtable rels = relationFile.getRelations();
			
            InputStream tableStream = archive.GetPart("/" + tablePath);

            if(tableStream != null)
            {
            	TableParser tableReader = new TableParser();
            	tableReader.ParseTablePart(tableStream, book, sheet, rels);
            }
        }

    }

	
	/**
	 * The area of an array formula together with its parsed formula, stored per column in CodeName
	 * while the sheet's rows are read.
	 */
	private static final class ArrayFormulaInfo extends TArea
	{
		/**
		 * The formula given at construction; every cell inside the area is given this same
		 * formula.
		 */
		final ParsedFormula I;
		
		ArrayFormulaInfo( ParsedFormula a_formulaInfo, TArea area )
		{
			super( area );
			I = a_formulaInfo;
		}
	}




	/**
	 * Reads sheetData: each row sets its size and row info, then each cell's format and value or
	 * formula are built and stored in the row. Formats are cached per call by style index, parsed
	 * shared formulas in formulaList by si, and array formula areas in formulaMap.
	 */
	private void calcId( xmlreader.ElementReader a_element ) throws CellException, xmlreader.XmlException
	{
		final Sheet sheet = context.sheetImpl();
		final Book book = context.bookImpl();

		final com.mirafen.util.A1RefParser refParser = new com.mirafen.util.A1RefParser();
		
		ArrayList formulaList = new ArrayList();
		
		Map formulaMap = new HashMap();
		Map formatMap = new HashMap();

		final boolean m_bIgnoreEmptyCellInParsing = book.m_bIgnoreEmptyCellInParsing;

	    java.util.Iterator elements = a_element.childElements().iterator();
	    loopElements: while( elements.hasNext() )
	    {
	        Element4Sheet element = (Element4Sheet)elements.next();
	        // The switch is on ordinals of Element4Sheet: 7 is row here, and 9, 10 and 11 below
	        // are f, is and v, so reordering that enum changes which elements are read.
	        switch( element.ordinal() )
			{
				case 7:
			        int rowIndex = -1;
			        int colCount = 0;
			        boolean bCollapsed = false;
			        boolean bCustomFormat = false;
			        boolean bCustomHeight = false;
			        boolean bHidden = false;
			        int rowHeight = sheet.getDefaultRowHeight();
			        int outlineLevel = 0;
			        int atrributeTag = 0;
			        java.util.Iterator attributeIter = a_element.attributes().iterator();
			        while( attributeIter.hasNext() )
					{
						Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
						switch( attribute )
						{
							case r:
								rowIndex = a_element.getInt();
								break;
								
							case spans:
						        // Only the first of several space-separated spans is used.
						        String spans = a_element.getText();
								if( spans.indexOf(' ') != -1 )
								{
									spans = spans.substring( 0, spans.indexOf(' ') );
								}

						        TArea spansArea = refParser.getArea( spans );
						        spansArea.transpose();
								// The span is parsed as an area and transposed, and its last
								// column gives the number of cells the row is sized for.
								colCount =  spansArea.getCol2();
								break;
								
							case s:
								atrributeTag = a_element.getInt();
								break;
								
							case customFormat:
								bCustomFormat = a_element.getBoolean();
								break;

							case ht:
								// ht is in points and is stored in twentieths: 15 gives 300.
								rowHeight = (int)(a_element.getDouble() * 20.0);
								break;
								
							case customHeight:
								bCustomHeight = a_element.getBoolean();
								break;

							case outlineLevel:
								outlineLevel = a_element.getInt();
								break;
								
							case collapsed:
								bCollapsed = a_element.getBoolean();
								break;

							case hidden:
								bHidden = a_element.getBoolean();
								break;
						}
					}
	
					if( rowIndex < 0 )
					{
						continue loopElements;
					}

					// Row numbers in the part start at 1; the sheet's row index is one less.
					CellArray rowElements = sheet.initRow( rowIndex-1 );
					
					final int ROWS_LIMIT = 5000;
					final int rowCount = sheet.m_rows.getSize();

					// Past row 5000 the row list grows in one step with 5000 rows of headroom:
					// r=6000 on a sheet with 100 rows sets the size to 11000.
					if( rowIndex > ROWS_LIMIT && rowIndex > rowCount )
					{
						sheet.m_rows.setSize( ROWS_LIMIT + rowIndex, false );
					}
					
					// size the cell list once instead of growing it for every added cell
					rowElements.setSize( colCount+1, false );

	        		// Row info is written only when something differs from the default; the row
	        		// format is the cell format at s when customFormat is set, and format 0
	        		// otherwise.
	        		if( bCustomHeight || bCustomFormat || bHidden || bCollapsed || outlineLevel != 0 )
					{
			        	SharedCellFormat rowFormat = book.newFormat( (SharedCellFormat)$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.get( bCustomFormat ? atrributeTag : 0 ) );
						
			        	sheet.setRowInfo( rowIndex-1, rowIndex-1, !bCustomHeight, !bCustomHeight && sheet.getDefaultRowHeight() == rowHeight, rowHeight, rowFormat, outlineLevel, bCollapsed, bHidden );
					}
	        	
					// CodeName is kept with a slot for every column of the row: colCount 12 with
					// 10 slots grows it to 13.
					if( CodeName.length <= colCount )
					{
						CodeName = (ArrayFormulaInfo[])makeNewArray( CodeName, colCount+1 );
					}

					java.util.Iterator cellIterator = a_element.childElements().iterator();
					loopCellElements: while( cellIterator.hasNext() )
			        {
			            Element4Sheet cellElement = (Element4Sheet)cellIterator.next();
			            switch( cellElement )
						{
							case c:
						        String address = null;
						        String type = null;
						        int atrributeTag2 = 0;
						        // Cell attributes: r is the address, s the style index (0 when
						        // absent) and t the value type.
						        java.util.Iterator cellTagIterator = a_element.attributes().iterator();
						        while( cellTagIterator.hasNext() )
								{
						        	Attribute4Sheet cellTag = (Attribute4Sheet)cellTagIterator.next();
									switch( cellTag )
									{
										case r:
									        address = a_element.getText();
											break;
										case s:
									        atrributeTag2 = a_element.getInt();
											break;
										case t:
									        type = a_element.getText();
											break;
									}
								}

						        SheetCell cc = null;
							
								CellOffset cell;
								
								try 
								{
									cell = refParser.getCell( address );
								}
								catch( com.mirafen.util.OutOfRangeException e )
								{
									continue loopCellElements;	// skip cells with an unparsable address
								}

								// value type, 3 (number) when the cell has no type attribute
								int cellType = 3;
								if( type != null )
								{
			            			cellType = arraycopy(type);
								}

				        		SharedCellFormat cellFormat;
			        			
				        		// Each style index is turned into a book format once per sheetData
				        		// call; a style index past the end of the cell format list falls
				        		// back to the book's default format.
				        		if( formatMap.containsKey( atrributeTag2 ) )
								{
									cellFormat = (SharedCellFormat)formatMap.get( new Integer(atrributeTag2) );
								}
				        		else
				        		{
				        			SharedCellFormat format2;
				        			
      								if( atrributeTag2 >= $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.size() )
      								{
      									format2 = book.getDefaultFormat();
      								}
      								else
      								{
      									format2 = (SharedCellFormat)$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.get( atrributeTag2 );
      								}
      								cellFormat = book.newFormat( format2 );
									formatMap.put( new Integer(atrributeTag2), cellFormat );
      							}

								double d = Double.NaN;
								boolean hasValue = false;
									
								CharBuffer text = new CharBuffer();

								if( address.equalsIgnoreCase( "C5" ) )
								{
									int k = 0;
								}
								
								java.util.Iterator cellElementIterator = a_element.childElements().iterator();
								while( cellElementIterator.hasNext() )
						        {
					                Element4Sheet cellElement2 = (Element4Sheet)cellElementIterator.next();
					                switch( cellElement2.ordinal() )
									{
										case 9:
									        try 
									        {
												// The formula reader may throw; the catch leaves cc
												// null, so the cell is stored with its value but
												// without a formula, and the text has already been
												// queued for another try.
												cc = calcOnSave( sheet, a_element, formulaList, cell, formulaMap );
									        } 
									        catch( Exception e ) 
									        {
									        	// a formula that fails to parse leaves the cell without one
											}
									        break;

										case 10:
									        // An inline string counts as a value even when it is
									        // empty.
									        text = concurrentCalc( a_element );
									        hasValue = true;
											break;

										case 11:
											hasValue = true;
											// The v text is read as a number for boolean, inline
											// string, number and shared string types; for a shared
											// string it is the index into the shared string list.
											switch( cellType )
											{
												case 0:
												case 2:
												case 3:
												case 4:
													d = a_element.getDouble();
													break;

												case 1:
											        // "#DIV/0!" is looked up as DIV0; error codes count from 1 (#NULL!)
											        d = append( a_element.getText().replaceAll( "[^A-Za-z0-9]", "" ) ) + 1;
													break;

												case 5:
													text = new CharBuffer( a_element.getText() );
													break;
													
												default:
										            hasValue = false;
													break;
											}
											break;

									    default:
										    break;
									}
						        }
	
								// check against array formulas
	
								if( cc == null && CodeName.length > cell.getCol() )
							    {
								    ArrayFormulaInfo arrayInfo = CodeName[ cell.getCol() ];
								    if( arrayInfo != null )
								    {
								    	if( arrayInfo.contains( cell ) )
										{
											cc = addSheets( sheet, cell.getRow(), cell.getCol(), arrayInfo.I );
										}
										else
										{
											CodeName[cell.getCol()] = null;
										}
									}
							    }
							
								// With the book's ignore-empty flag set, a cell with neither a
								// formula nor a value is not stored, so its format is not kept
								// either.
								if( m_bIgnoreEmptyCellInParsing )
								{
									if( cc == null && !hasValue )
									{
										continue loopCellElements;
									}
								}
							
								if( hasValue )
								{
									// A formula cell already exists; the value from v is set on it
									// too.
									if( cc == null )
									{
										cc = new SheetCell( sheet, cellFormat );
									}

									switch( cellType )
									{
									case 0:
										// Any non-zero number is true.
										cc.setValue( d != 0.0 );
										break;

									case 1:
										// "#N/A" arrives here as 7 and "#NULL!" as 1.
										cc.setError( (short)d );
										break;

									case 2:
										cc.setValue( text );
										break;
										
									case 3:
										cc.setValue( d );
										break;
										
									case 4:
										{
											// the value is an index into the workbook's string list
											CharBuffer soBuf = (CharBuffer)$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook.get((int)d);
											// Rich entries keep their runs; plain ones are set as
											// text.
											if( soBuf instanceof com.mirafen.paint.RichCharBuffer )
											{
												cc.setMFCharBuffer( (com.mirafen.paint.RichCharBuffer)soBuf );
											}
											else
											{
												cc.setValue( soBuf );
											}
										}
										break;

									case 5:
										cc.setValue( text );
										break;
									}
								}

								// A cell with neither formula nor value is still stored with its
								// format unless the ignore flag skipped it above; a formula cell
								// is given the cell format here.
								if( cc == null )
								{
				        			cc = new SheetCell( sheet, cellFormat );
						        }
						        else
						        {
									cc.setFormat( cellFormat );
						        }
							
								// The row is grown to the column before setCell, and shrunk once
								// after its last cell.
								rowElements.growCells( cell.getCol() );
								rowElements.setCell( cell.getCol(), cc );
						        
								break;
						}
			        }
					
					rowElements.shrink();
					break;
			}
		}
	}

	/**
	 * Reads an f element for one cell and returns the formula cell, or null when the cell gets no
	 * formula here. A shared formula whose si is already parsed reuses that formula. Otherwise the
	 * text is parsed; a shared master is stored at its si, and an array formula records its area
	 * in formulaMap and its formula in CodeName for every column it covers.
	 */
	private SheetCell calcOnSave( Sheet sheet, xmlreader.ElementReader a_element, ArrayList formulaList, CellOffset cell, Map formulaMap ) throws com.mirafen.util.OutOfRangeException, IOException, FormulaParseException, xmlreader.XmlException
	{
		int attributeTag2 = -1;
		TArea ref = null;
		// 3: shared formula, 0: array formula
		int type = 2;
		
		final com.mirafen.util.A1RefParser refParser = new com.mirafen.util.A1RefParser();

		final Book book = context.bookImpl();

		java.util.Iterator cellTagIterator = a_element.attributes().iterator();
		while( cellTagIterator.hasNext() )
		{
			Attribute4Sheet cellTag = (Attribute4Sheet)cellTagIterator.next();
			switch( cellTag )
			{
				case si:
			        attributeTag2 = a_element.getInt();
					break;
				case ref:
			    	ref = refParser.getArea( a_element.getText() );

					break;
				case t:
			        type = addValidation(a_element.getText());
					break;
			}
		}
		
		String fs = a_element.getText();

		SheetCell cc = null;

		// A shared formula with an si already in the list reuses the parsed formula, and its own
		// text is not used; an si past the end of the list falls through to parsing.
		if( type == 3 && attributeTag2 < formulaList.size() )
		{
			// formula already parsed.
        	ParsedFormula rpn = (ParsedFormula)formulaList.get( attributeTag2 );
    		if( rpn != null )
    		{
		        cc = addSheets( sheet, cell.getRow(), cell.getCol(), rpn );
    		}
		}
		else
		{
			boolean bNotInRange = true;

			// An array formula is recorded by area before parsing, and a non-array formula inside
			// any recorded area returns null, which leaves the cell to the array check in calcId.
			if( type == 0 )
			{
				formulaMap.put( new TArea(ref), fs );
			}
			else
			{
				// Every recorded area is checked, so this costs more as a sheet gains array
				// formulas.
				for( java.util.Iterator iterator = formulaMap.keySet().iterator(); iterator.hasNext(); )
				{
					if( ((TArea)iterator.next()).contains( cell ) )
					{
						bNotInRange = false;
					}
				}
			}
			
			if( !bNotInRange )
			{
				return cc;
			}
			
			// As for defined names, a null result or any text containing #REF becomes "#REF!".
			fs = resolveIndexReferences( fs );
			if( fs == null || fs.indexOf("#REF") != -1 )
			{
				fs = "#REF!";
			}

			if( fs.equalsIgnoreCase( "+P40*0.485" ) )
			{
				int k = 0;
				k++;
			}
			
			final com.mirafen.util.GroupStringParser parser = book.getGroup().getStringParser( fs );
			final CalcEngine calcEngine = book.getCalcEngine();
			ParsedFormula formulaInfo = null;
			try 
			{
				formulaInfo = (ParsedFormula)calcEngine.parse(parser, book, sheet, cell.getRow(), cell.getCol(), 0x3000 | (type == 0 ? 16384 : 0) | 0x400000, null, book.getGroup().getBasicLocaleInfo( 1073741828 ) );
			}
			catch( FormulaParseException e )
			{
				// A parse failure queues the formula with its sheet and position, creating the
				// list on first use, then rethrows; calcId swallows the exception.
				if( CombinePath == null )
				{
					CombinePath = new ArrayList();
				}
				
				CombinePath.add( new FormulaInfo( sheet.getSheetNumber(), cell.getRow(), cell.getCol(), fs ) );

				throw e;
			}
			finally
			{
				book.getGroup().release( parser );
			}

			if( type == 3 )
			{
    			// formulaList is padded with nulls so the master lands at index si; a padding null
    			// read back later gives that cell no formula.
    			while( formulaList.size() <= attributeTag2 )
    			{
    				formulaList.add( null );
    			}
    			formulaList.set( attributeTag2, formulaInfo );
			}

			if( type == 0 )
			{
		    	// CodeName grows to cover the area's last column, keeping its earlier entries.
		    	if( CodeName.length <= ref.getCol2() )
		    	{
		    		ArrayFormulaInfo formulas[] = new ArrayFormulaInfo[ref.getCol2()+1];
		    		if( CodeName.length > 0 )
		    		{
			    		System.arraycopy( CodeName, 0, formulas, 0, CodeName.length );
		    		}
		    		CodeName = formulas;
		    	}

		    	formulaInfo.setArrayRange( calcEngine, ref.getRow1(), ref.getCol1(), ref.getRow2(), ref.getCol2() );
		    	
	    		ArrayFormulaInfo arrayInfo = new ArrayFormulaInfo( formulaInfo, ref );
				// Every column of the area points at the same ArrayFormulaInfo; a later array
				// formula in the same columns replaces it.
				for( int col = ref.getCol1(); col <= ref.getCol2(); col++ )
				{
					CodeName[col] = arrayInfo;
				}
			}

	        if( formulaInfo != null )
	        {
	        	cc = addSheets( sheet, cell.getRow(), cell.getCol(), formulaInfo );
	        }
		}
		
		return cc;
	}
	
	/**
	 * Reads sheetFormatPr: default row height in twentieths of a point (15 gives 300),
	 * customHeight switching the automatic default height off, and default column width in 1/256
	 * of a character (8.43 gives 2158).
	 */
	private void childElements( xmlreader.ElementReader a_element ) throws CellException, xmlreader.XmlException
	{
		Sheet sheet = context.sheetImpl();

		java.util.Iterator attributeIter = a_element.attributes().iterator();
		while( attributeIter.hasNext() )
		{
			Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
			switch( attribute )
			{
				case defaultRowHeight:
					sheet.setDefaultRowHeight((int)(a_element.getDouble() * 20.0));
					break;
				case customHeight:
					sheet.setDefRowHeightAuto( !a_element.getBoolean() );
					break;
				case baseColWidth:
					// a defaultColWidth after it gives the width itself
					sheet.setDefaultColumnWidth( CompoundReader.defaultColWidth( (int)a_element.getDouble() ) );
					break;
				case defaultColWidth:
					sheet.setDefaultColumnWidth( (int)(a_element.getDouble() * 256.0) );
					break;
			}
		}
	}
	
	/**
	 * Reads the dimension ref: the row list is sized to the last row plus one, and CodeName is
	 * replaced by a new array with one slot per column when it is too small.
	 */
	private void clear( xmlreader.ElementReader a_element ) throws CellException, xmlreader.XmlException
	{
		Sheet sheet = context.sheetImpl();
		
		java.util.Iterator attributeIter = a_element.attributes().iterator();
		while( attributeIter.hasNext() )
		{
			Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
			switch( attribute )
			{
				case ref:
			        String range = a_element.getText();
			        com.mirafen.util.A1RefParser refParser = new com.mirafen.util.A1RefParser();
			        TArea refs = refParser.getArea( range );
		
					sheet.m_rows.setSize( refs.getRow2()+1, false );
					if( CodeName.length <= refs.getCol2() )
					{
						CodeName = new ArrayFormulaInfo[refs.getCol2()+1];
					}
					break;
			}
		}
	}
	
	/**
	 * Reads sheetView elements into the context's sheet view info: display flags, top-left cell,
	 * zoom and view mode, then the pane and selection children.
	 */
	private void clearAllComments( xmlreader.ElementReader a_element, Sheet sheet ) throws CellException, xmlreader.XmlException
	{
		final SheetViewInfo sheetViewInfo = context.getSheetViewInfo();
		final com.mirafen.util.A1RefParser refParser = new com.mirafen.util.A1RefParser();

		java.util.Iterator elements = a_element.childElements().iterator();
		while( elements.hasNext() )
		{
			Element4Sheet element = (Element4Sheet)elements.next();
			switch( element )
			{
				case sheetView:
		    		boolean bTabSelected = false;
		    		boolean bShowZeros = true;
		    		boolean bShowGridLines = true;
		    		boolean bShowRowColHeaders = true;
		    		boolean bGridLinesColor = true;
		    		boolean bRightToLeft = false;
		    		boolean bShowFormulas = false;
		    		int topLeftColumn = 0;
		    		int topLeftRow = 0;
		    		boolean bPageLayoutView = false;
		    		boolean bPageBreakView = false;
		    		int nZoom = 100;

			        java.util.Iterator attributeIter = a_element.attributes().iterator();
			        while( attributeIter.hasNext() )
					{
						Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
						switch( attribute )
						{
							case tabSelected:
								bTabSelected = a_element.getBoolean();
								break;
							case showRowColHeaders:
								bShowRowColHeaders = a_element.getBoolean();
								break;
							case showZeros:
								bShowZeros = a_element.getBoolean();
								break;
							case windowProtection:
								a_element.getBoolean();
								break;
							case defaultGridColor:
								bGridLinesColor = a_element.getBoolean();
								break;
							case rightToLeft:
								bRightToLeft = a_element.getBoolean();
								break;
							case showGridLines:
								bShowGridLines = a_element.getBoolean();
								break;
							case showFormulas:
								bShowFormulas = a_element.getBoolean();
								break;
							case topLeftCell:
								CellOffset cell = refParser.getCell( a_element.getText() );
								topLeftRow = cell.getRow();
								topLeftColumn = cell.getCol();
								break;
							case zoomScale:
								// zoomScale is applied at once and kept in nZoom; a view attribute
								// read after it resets nZoom to 100, and zoomScalePageLayoutView
								// overrides it.
								nZoom = a_element.getInt();
								context.getSheetViewInfo().restoreScale( (short)nZoom, null );
								break;
							case view:
								String view = a_element.getText();
								bPageLayoutView = view.equalsIgnoreCase( "pageLayout" );
								bPageBreakView = view.equalsIgnoreCase( "pageBreakPreview" );
								nZoom = 100;
								break;
							case zoomScalePageLayoutView:
								nZoom = a_element.getInt();
								break;
						}
					}
					
					if( bPageBreakView )
					{
						sheetViewInfo.setPageBreakPreview( true, bPageBreakView );
					}

					// The zoom is restored again only for page layout view or for a zoom other
					// than 100.
					if( bPageLayoutView || nZoom != 100 )
					{
						sheetViewInfo.restoreScale( (short)nZoom, null );
					}

					sheetViewInfo.restoreViewStateWithSheetNumber( bShowFormulas, bShowGridLines, bShowRowColHeaders, false, bShowZeros, bGridLinesColor, bRightToLeft, false, false, bTabSelected, topLeftRow, topLeftColumn, null );
	
			        java.util.Iterator elements3 = a_element.childElements().iterator();
			        while( elements3.hasNext() )
			        {
				        Element4Sheet element3 = (Element4Sheet)elements3.next();
				        switch( element3 )
						{
							case pane:
					        	int h2 = 0;
					        	int v2 = 0;
					        	int topLeftRow2 = 0;
					        	int topLeftColumn2 = 0;
					        	// Without activePane the code 3 is kept, the same code
					        	// SetGradientStyleVariant gives for topLeft.
					        	int activePane = 3;
					        	String state = "";

						        java.util.Iterator attributeIter4 = a_element.attributes().iterator();
					        	while( attributeIter4.hasNext() )
								{
									Attribute4Sheet attribute = (Attribute4Sheet)attributeIter4.next();
									switch( attribute )
									{
										case xSplit:
									        h2 = a_element.getInt();
											break;
										case ySplit:
									        v2 = a_element.getInt();
											break;
										case topLeftCell:
											{
												CellOffset paneCell = refParser.getCell( a_element.getText() );
												topLeftRow2 = paneCell.getRow();
												topLeftColumn2 = paneCell.getCol();
											}
											break;
										case state:
											state = a_element.getText();
											break;
									    case activePane:   
									    	activePane = SetGradientStyleVariant( a_element.getText() );
									        break;  
									}
								}
					        	
								if( state == null )
								{
									state = "";
								}

								// frozen and frozenSplit both count as frozen panes; only frozen
								// sets the second flag.
								sheetViewInfo.setPane( state.equalsIgnoreCase( "frozen" ) || state.equalsIgnoreCase( "frozenSplit" ), state.equalsIgnoreCase( "frozen" ), h2, v2, topLeftRow2, topLeftColumn2, activePane );
								break;
							
							case selection:
				        		CellOffset activeCell = null;
				        		TArea selectedRange = null;

				        		java.util.Iterator attributeIter3 = a_element.attributes().iterator();
			        			while( attributeIter3.hasNext() )
								{
									Attribute4Sheet attribute = (Attribute4Sheet)attributeIter3.next();
									switch( attribute )
									{
									    case activeCell:
							        		activeCell = refParser.getCell( a_element.getText() );
										    break;
									    case sqref:
									    	String range = a_element.getText();
									    	// A selection over several ranges keeps only the
									    	// first.
									    	String rangs[] = range.split(" ");
									    	if( rangs.length > 1 )
									    	{
									    		range = rangs[0];
									    	}
									    	
								    		selectedRange = refParser.getArea( range );
									        break;
									}
								}

				        		if( selectedRange != null )
								{
									sheetViewInfo.getSelection().setSelection( selectedRange.getRow1(), selectedRange.getCol1(), selectedRange.getRow2(), selectedRange.getCol2() );
								}

				        		if( activeCell != null )
								{
									sheetViewInfo.getSelection().setActiveCell( activeCell.getRow(), activeCell.getCol() );
								}

								break;
						}
			        }
			}
		}
	}
	
	/**
	 * Reads sheetPr: the code name, the tab color as a palette index through color(), and
	 * fitToPage from pageSetUpPr; other children are passed over.
	 */
	private void close( xmlreader.ElementReader a_element ) throws CellException, xmlreader.XmlException
	{
		final Sheet sheet = context.sheetImpl();

		java.util.Iterator attributeIter = a_element.attributes().iterator();
		while( attributeIter.hasNext() )
		{
			Attribute4Sheet attribute = (Attribute4Sheet)attributeIter.next();
			switch( attribute )
			{
				case codeName:
					String codeName = a_element.getText();
					sheet.setCodeNameDirect( codeName );
					break;
			}
		}

		java.util.Iterator elements = a_element.childElements().iterator();
		while( elements.hasNext() )
		{
			Element4Sheet element = (Element4Sheet)elements.next();
			switch( element )
			{
				case tabColor:
					com.mirafen.paint.StyleColor color = color( a_element );
					sheet.setSheetTabColor( color.getIndex() );
					break;
				case pageSetUpPr:
					java.util.Iterator fit = a_element.attributes().iterator();
					while( fit.hasNext() )
					{
						if( fit.next() == Attribute4Sheet.fitToPage )
							sheet.getPrintInfo().setFitToPage( a_element.getBoolean() );
					}
					break;
			}
		}
	}




	// cell formats by style index, shared string table
	

	
	
	/// parses the attributes of a color element into a color
	com.mirafen.paint.StyleColor color(xmlreader.ElementReader xMLStreamReader) throws xmlreader.XmlException {

		// Resolves a color element to a StyleColor. auto="1" gives index 0 and takes precedence;
		// indexed comes next and returns at once. rgb and theme each set an RGB and its nearest
		// palette index, theme winning when both are present. A tint then adjusts that RGB, or the
		// palette color at the index when neither was set, and the result is matched to the
		// palette again.
		int index = 0;
		String auto = null;
		String indexed = null;
		String rgb = null;
		String theme = null;
		String tint = null;
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				case auto:
					auto = xMLStreamReader.getText();
					break;
				case indexed:
					indexed = xMLStreamReader.getText();
					break;
				case rgb:
					rgb = xMLStreamReader.getText();
					break;
				case theme:
					theme = xMLStreamReader.getText();
					break;
				case tint:
					tint = xMLStreamReader.getText();
					break;
			}
		}		
		try {
			if (auto != null && auto.equalsIgnoreCase("1")) {
				return new com.mirafen.paint.StyleColor(0);
			}
			if (indexed != null) {
				index = fixClr(Integer.parseInt(indexed), 0);
				return new com.mirafen.paint.StyleColor(index);
			}
			int rgbColor = -1;
			if (rgb != null) {
				// rgb is ARGB hex parsed as a long: "FF0000FF" gives 0xFF0000FF.
				rgbColor = (int) Long.parseLong(rgb, 16);
				index = context.getBook().getPalette().getNearestPaletteIndex(rgbColor, 8);
			}
			if (theme != null) {
				rgbColor = BorderColorIndex.getThemeColor(Integer.parseInt(theme)).getRGB();
				index = context.getBook().getPalette().getNearestPaletteIndex(rgbColor, 8);
			}
			// With only a tint, the index is still 0, so the palette color at index 0 is the base.
			if (tint != null) {
				double d = Double.parseDouble(tint);
				double d1 = (1.0 - d);
				int red = context.getBook().getPalette().getRed(index);
				int green = context.getBook().getPalette().getGreen(index);
				int blue = context.getBook().getPalette().getBlue(index);
				int integer = context.getBook().getPalette().getRGB(index);
				if (rgbColor != -1) {
					integer = rgbColor;
				}
				Color color = new Color(integer);
				int newRgbVal = WorkbookReader.ConvertColorByTint(new Color(integer), d).getRGB();
				index = context.getBook().getPalette().getNearestPaletteIndex(newRgbVal, 8);
				return new com.mirafen.paint.StyleColor(newRgbVal, index);
			}
			return new com.mirafen.paint.StyleColor(rgbColor, index);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// A malformed number is printed, and the color falls back to the palette index reached so
		// far.
		return new com.mirafen.paint.StyleColor(index);
	}
	
	/// parses a shared string item into rich text
	private com.mirafen.paint.RichCharBuffer concurrentCalc(xmlreader.ElementReader xMLStreamReader) throws xmlreader.XmlException, CellException	{
		// Reads a string item (si or is): plain t text is appended, and each r run appends its
		// text and adds one RichTextRun. The runs become the buffer's run list, which is empty
		// when there are none.
		com.mirafen.paint.RichCharBuffer rich = new com.mirafen.paint.RichCharBuffer();
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
			}
		}

		
		ArrayList list = new ArrayList();

		
		iterator = xMLStreamReader.childElements().iterator();
		
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case t: {
					rich.append(xMLStreamReader.getText());
					break;
				}
				case r: {
					com.mirafen.paint.RichTextRun highlightRange = new com.mirafen.paint.RichTextRun();
					connections_xml(xMLStreamReader,rich,highlightRange);
					list.add(highlightRange);
					break;
				}
			}
			
		}

		

		com.mirafen.paint.RichTextRun[] ranges = new com.mirafen.paint.RichTextRun[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ranges[i] = (com.mirafen.paint.RichTextRun)list.get(i);
		}

		rich.m_textRuns = new com.mirafen.paint.RichTextRunList(ranges);
		
		return rich;
	}
	
	
	/**
	 * Reads one r run: the run font starts as a copy of the book's default font, rPr changes it
	 * and passes it to book.newFont, and the run starts at the buffer length at that moment. For
	 * "Hello " followed by a run whose rPr precedes its text "World", m_iPos is 6.
	 */
	private void connections_xml(xmlreader.ElementReader xMLStreamReader, com.mirafen.paint.RichCharBuffer rich, com.mirafen.paint.RichTextRun highlightRange) throws xmlreader.XmlException, CellException	{
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
			}
		}

		
		Book book = context.getBook();
		
		Font newFont = new Font((ReaderGroup) null);
		newFont.copy(book.getDefaultFont());

		
		iterator = xMLStreamReader.childElements().iterator();
		
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case t: {
					rich.append(xMLStreamReader.getText());
					break;
				}
				case rPr: {
					contains(xMLStreamReader,newFont);
					book.newFont(newFont);

					highlightRange.m_font = newFont;
					highlightRange.m_iPos = rich.length();
					break;
				}
			}
			
		}
		// A run without rPr still gets the default-font copy.
		if (highlightRange.m_font == null) {
			highlightRange.m_font = newFont;
		}	
			
	}
	
	
	/**
	 * Applies font child elements to newFont; it serves style fonts and rich text runs. b, i,
	 * outline and shadow are set on presence only.
	 */
	private void contains(xmlreader.ElementReader xMLStreamReader, Font newFont) throws xmlreader.XmlException, CellException	{
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
			}
		}


		iterator = xMLStreamReader.childElements().iterator();
		
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
					case color:
						try {
							newFont.setColor(color(xMLStreamReader));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						break;
					case rFont:
					case name: {
						for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
							Attribute4Sheet tmp = (Attribute4Sheet) t.next();
							switch (tmp) {
								case val: {
									newFont.m_name = xMLStreamReader.getText();
								}
								break;
							}
						}
					}

					break;
				case family: {
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						switch ((Attribute4Sheet) t.next()) {
							case val: {
								newFont.m_iFamily = xMLStreamReader.getInt();
							}
							break;
						}
					}
				
				}
				break;
				case charset: {
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								newFont.m_iCharSet = xMLStreamReader.getInt();
							}
							break;
						}
					}
				
				}
					break;
				case sz: {
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								// sz is in points and is stored in twentieths: 11 gives 220.
								newFont.m_nHeight = (int) (xMLStreamReader.getDouble() * 20.0);
							}
							break;
						}
					}
					
				}
					break;
				case b:
					newFont.m_bBold = true;
					break;
				case i:
					newFont.m_bItalic = true;
					break;
				case strike:
					newFont.m_bStrikeout = readBooleanAttribute(xMLStreamReader, Attribute4Sheet.val, true);
					break;
				case u: {
					// without val the underline is a single one
					newFont.m_bUnderline = true;
					newFont.m_iUnderline = 1;
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								int style = StringToUnderLine(xMLStreamReader.getText());
								newFont.m_bUnderline = style != 0;
								newFont.m_iUnderline = style;
							}
							break;
						}
					}
					
				}
					break;
				
				case outline:
					newFont.m_bOutline = true;
					break;
				case shadow:
					newFont.m_bShadow = true;
					break;
				case vertAlign: {
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								String value = xMLStreamReader.getText();
								// Any vertAlign other than subscript or superscript, such as
								// baseline, clears both flags.
								newFont.m_bSubscript = (value != null && value.equalsIgnoreCase("subscript"));
								newFont.m_bSuperscript = (value != null && value.equalsIgnoreCase("superscript"));
							}
							break;
						}
					}
				}
					break;
				case scheme:
					for (java.util.Iterator t = xMLStreamReader.attributes().iterator(); t.hasNext();) {
						Attribute4Sheet tmp = (Attribute4Sheet) t.next();
						switch (tmp) {
							case val: {
								newFont.m_scheme = xMLStreamReader.getText();
							}
							break;
						}
					}
				
						break;
			}
		}
	

	}
	
	
	/**
	 * Merges each mergeCell range directly on the sheet; a mergeCell without ref is skipped, and a
	 * range that cannot be parsed throws out of the sheet read.
	 */
	private void containsKey(xmlreader.ElementReader xMLStreamReader) throws xmlreader.XmlException, CellException	{
	
		Sheet sheet = context.sheet();
		
		java.util.Iterator iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case mergeCell:
					String cellRange = null;
					java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator();
					while (iterator2.hasNext()) {
						switch ((Attribute4Sheet) iterator2.next()) {
							case ref: {
								cellRange = xMLStreamReader.getText();
							}
							break;
						}	
					}
					if (cellRange != null) {
						try {
							TArea range = new com.mirafen.util.A1RefParser().getArea(cellRange);
							sheet.mergeCellsDirect(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false);
						} catch (Throwable e) {
							throw e;
						}
					}
					break;
			}
		}

	}
	
	
	/**
	 * Reads col elements into column formats. min and max are 1-based and inclusive and are stored
	 * one less; width is in characters and stored in 1/256ths, so 9.14 becomes 2339, and defaults
	 * to the sheet's width. outlineLevel is capped at 7, and a col without positive min and max is
	 * skipped.
	 */
	private void copy(xmlreader.ElementReader xMLStreamReader) throws xmlreader.XmlException, CellException	{
		Sheet sheet = context.sheet();
		Book book = context.bookImpl();
		
		java.util.Iterator iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case col: {
					int min = -1;
					int max = -1;
					boolean bestFit = false;
					boolean hidden = false;
					boolean collapsed = false;
					boolean customWidth = false;
					int colStyle = 0;

					int outlineLevel = 0;
					double icumulative = ((double) sheet.getDefaultColWidth() / (double) 256);
					java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator();
					while (iterator2.hasNext()) {
						switch ((Attribute4Sheet) iterator2.next()) {
							case collapsed:
								collapsed = xMLStreamReader.getBoolean();
								break;
							case hidden:
								hidden = xMLStreamReader.getBoolean();
								break;
							case max:
								max = xMLStreamReader.getInt();
								break;
							case min:
								min = xMLStreamReader.getInt();
								break;
							case outlineLevel:
								outlineLevel = xMLStreamReader.getInt();
								break;
							case width:
								icumulative = xMLStreamReader.getDouble();
								break;
							case style:
								colStyle = xMLStreamReader.getInt();
								break;
							case customWidth:
								customWidth = xMLStreamReader.getBoolean();
								break;
							case bestFit:
								bestFit = xMLStreamReader.getBoolean();
								break;
						}
					}
					
					if (outlineLevel > 7) {
						outlineLevel = 7;
					}

					if (min > 0 && max > 0) {
						sheet.setColumnFormat(min - 1, max - 1, false, (int) (icumulative * 256), book.newFormat((SharedCellFormat) $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet.get(colStyle)), outlineLevel, collapsed, hidden);
					}
				} 
				break;
			}
		}
	}
	
	
	/**
	 * Copies the page margins as given in the part into the sheet's print info.
	 */
	private void count(xmlreader.ElementReader xMLStreamReader) throws xmlreader.XmlException, CellException	{

		PrintInfo pi = context.sheetImpl().getPrintInfo();

		for (java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator(); iterator2.hasNext();) {
			switch ((Attribute4Sheet) iterator2.next()) {
				case bottom:
					pi.setBottomPageMargin(xMLStreamReader.getDouble());
					break;
				case header:
					pi.setHeaderPageMargin(xMLStreamReader.getDouble());
					break;
				case footer:
					pi.setFooterPageMargin(xMLStreamReader.getDouble());
					break;
				case left:
					pi.setLeftPageMargin(xMLStreamReader.getDouble());
					break;
				case right:
					pi.setRightPageMargin(xMLStreamReader.getDouble());
					break;
				case top:
					pi.setTopPageMargin(xMLStreamReader.getDouble());
					break;
			}
		}
		
	
	}
	
	
	/// reads the shared strings part into the shared string table
	private	void createXMLReader()	{

		// Reads /xl/sharedStrings.xml into the shared string list in order. An item without runs
		// is stored as a plain CharBuffer copy, one with runs as the RichCharBuffer itself. A
		// missing part leaves the list empty; an exception is printed and stops the read, keeping
		// the strings read up to that point.
		xmlreader.ElementReader xMLStreamReader = null;

		try {
	    	InputStream is = archive.GetPart("/xl/sharedStrings.xml");

			if (is != null) {

	    		xmlreader.TokenMapProvider facty = new xmlreader.TokenMapProvider();
	    		xmlreader.ReadContext t_1 = new xmlreader.ReadContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");

	    		t_1.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
	    		t_1.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");

	    		xMLStreamReader = facty.createXMLReader(t_1, Element4Sheet.class, Attribute4Sheet.class, is, null);

	    		java.util.Iterator iterator = xMLStreamReader.childElements().iterator();
	    		while (iterator.hasNext()) {
	    			switch ((Element4Sheet) iterator.next()) {

	    				case si: {
	    					com.mirafen.paint.RichCharBuffer rich = concurrentCalc(xMLStreamReader);
	    					if (rich.getTextRuns().isEmpty()) {
	    						$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook.add(new CharBuffer(rich));

	    					} else {
	    						$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook.add(rich);
	    					}

	    					break;
	    				}
	    			}
	    		}	    		
			}

			if (is != null)
				is.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		xMLStreamReader = null;

	}
	
	
	/**
	 * Starts the sheet's auto filter on the ref range, then reads each filterColumn into it.
	 */
	private void cvtNams2Range(xmlreader.ElementReader xMLStreamReader) throws xmlreader.XmlException, CellException {
		
		
		app.filter.DataFilter dataFilter = context.sheetImpl().getDataFilter();
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				case ref:
					String range = xMLStreamReader.getText();
					dataFilter.startAutoFilter(new com.mirafen.util.A1RefParser().getArea(range));
					break;
			}
		}

		iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case filterColumn:
					decode(xMLStreamReader, dataFilter);
					break;
			}
		}
	}
	
	
	/// Gets the auto filter of the filter column and initializes it from the filter conditions in the xml.
	private void decode(xmlreader.ElementReader xMLStreamReader, app.filter.DataFilter dataFilter) throws xmlreader.XmlException, CellException {
		// Gets the filter column by colId and hands its filter children to their readers; without
		// colId, autoFilter is null for those readers.
		app.filter.AutoFilterColumn autoFilter = null;

		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				case colId:
					autoFilter = dataFilter.getAutoFilter(xMLStreamReader.getInt());
					break;
			}
		}
		iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {

				case customFilters:
					definedName(autoFilter, xMLStreamReader);
					break;
				case filters:
					definedNames(autoFilter, xMLStreamReader);
					break;
				case top10:
					dxf(autoFilter, xMLStreamReader);
					break;
				case colorFilter:
					eAny(autoFilter, xMLStreamReader);
					break;
			
			}

		}
	}
	
	
	private void definedName(app.filter.AutoFilterColumn autoFilter, xmlreader.ElementReader xMLStreamReader) throws xmlreader.XmlException, CellException {
		// Reads customFilters. Each customFilter's operator is stored plus one (equal becomes 2)
		// together with its value; every second filter completes a pair that goes to
		// initializeCustomFilter, and a single leftover one is passed at the end. The and
		// attribute is passed as the last argument.
		int[] operators = {0, 0};
		String[] filterValues = {null, null};
		boolean filterOnOr = false;

		int j = 0;
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				case and:
					filterOnOr = xMLStreamReader.getBoolean();
					break;
			}

		}

		iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case customFilter:
					java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator();
					while (iterator2.hasNext()) {
						switch ((Attribute4Sheet) iterator2.next()) {
							case operator:
								operators[j] = parseFilterOperator(xMLStreamReader.getText()) + 1;
								break;
							case val:
								filterValues[j] = xMLStreamReader.getText();
								break;
						}
					}
					// next custom filter; two of them make one criteria pair
					j++;
					if (j == 2) {
						autoFilter.initializeCustomFilter(operators[0], operators[1], filterValues[0], filterValues[1], filterOnOr);
						j = 0;
					}
					break;
			}	
		}
		
		
		if (j == 1) {
			autoFilter.initializeCustomFilter(operators[0], operators[1], filterValues[0], filterValues[1], filterOnOr);
		}
	}
	
	
	
	/**
	 * Reads filters. blank takes the first slot as null. Values go to
	 * initializeFilterCriteriaValues two at a time, with a leftover one passed at the end. With
	 * two or more values the whole list is also set on the column, with "(Blanks)" added when
	 * blank is set. For blank and one value A: (null, A) is passed and no list is set.
	 */
	private void definedNames(app.filter.AutoFilterColumn autoFilter, xmlreader.ElementReader xMLStreamReader) throws xmlreader.XmlException, CellException {
		java.util.Iterator iterator = xMLStreamReader.attributes().iterator();
		boolean blank = false;
		while (iterator.hasNext()) {
			switch ((Attribute4Sheet) iterator.next()) {
				case blank:
					blank = xMLStreamReader.getBoolean();
					break;
			}
		}
	
		int iCount = 0;
	
		String[] values2 = new String[2];
		if (blank) {
			values2[iCount] = null;
			iCount++;
		}
		ArrayList values = new ArrayList();

		iterator = xMLStreamReader.childElements().iterator();
		while (iterator.hasNext()) {
			switch ((Element4Sheet) iterator.next()) {
				case filter:
					java.util.Iterator iterator2 = xMLStreamReader.attributes().iterator();
					while (iterator2.hasNext()) {
						switch ((Attribute4Sheet) iterator2.next()) {
							case val:
								String values3 = xMLStreamReader.getText();
								values.add(values3);
								values2[iCount++] = values3;
								if (iCount == 2) {
									autoFilter.initializeFilterCriteriaValues(values2[0], values2[1]);
									iCount = 0;
								}
								break;
						}
					}
					
					break;
			}
		}

		
		if (values.size() >= 2) {
			if (blank) {
				values.add("(Blanks)");
			}
			autoFilter.setFilterColumns((String[]) values.toArray(new String[values.size()]));
		}
		
		if (iCount == 1) {
			autoFilter.initializeFilterCriteriaValues(values2[0], values2[1]);
		}
	
	}




    /**
     * Reads top10: the rank from val cut to an int, top or bottom, percent, and filterVal passed
     * as text.
     */
    private void dxf(app.filter.AutoFilterColumn filter, xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        double filterValue = 0.0D;
        boolean isPercent = false;
        boolean isTop = true;
        double rankValue = 0.0D;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case val:
                    rankValue = element.getDouble();
                    break;
                case top:
                    isTop = element.getBoolean();
                    break;
                case filterVal:
                    filterValue = element.getDouble();
                    break;
                case percent:
                    isPercent = element.getBoolean();
                    break;
                default:
                    break;
            }
        }

        filter.initializeTop10Filter(String.valueOf(filterValue), isTop, isPercent, (int) rankValue);
    }

    /**
     * Reads colorFilter: the dxf at dxfId supplies the color, the pattern foreground color first
     * and otherwise the font color.
     */
    private void eAny(app.filter.AutoFilterColumn filter, xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case dxfId:
                    String text = element.getText();
                    if (text != null) {
                        CustomCellFormat style = (CustomCellFormat) this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style.get(Integer.parseInt(text));
                        // 8: filter by cell colour, 4: filter by font colour
                        if (style.isPatternFGDefined()) {
                            filter.setFilterCriteria(8, style.getFGColor().getRGB());
                            break;
                        }

                        if (style.isFontColorDefined()) {
                            filter.setFilterCriteria(4, style.getFontColor().getRGB());
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads printOptions; headings turns row and column headings on or off together.
     */
    private void eBetween(xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        PrintInfo printInfo = context.sheetImpl().getPrintInfo();
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case gridLines:
                    printInfo.setShowGridLines(element.getBoolean());
                    break;
                case headings:
                    boolean showHeadings = element.getBoolean();
                    printInfo.setShowRowHeadings(showHeadings);
                    printInfo.setShowColHeadings(showHeadings);
                    break;
                case horizontalCentered:
                    printInfo.setHorizontalCentered(element.getBoolean());
                    break;
                case verticalCentered:
                    printInfo.setVerticalCentered(element.getBoolean());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads pageSetup. paperSize above 41, or 0 and below, falls back to 1; pageOrder overThenDown
     * means left to right; only landscape sets landscape. Absent attributes keep the defaults
     * here: scale 100, first page 1, fit 1 by 1, one copy.
     */
    private void eDate(xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        int paperSizeValue = 1;
        int scaleValue = 100;
        int firstPage = 1;
        int fitWidth = 1;
        int fitHeight = 1;
        int copiesValue = 1;
        boolean noColor = false;
        String pageOrderText = "";
        String orientationText = "";
        PrintInfo printInfo = context.sheetImpl().getPrintInfo();
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case paperSize:
                    paperSizeValue = element.getInt();
                    if (paperSizeValue > 41) {
                        paperSizeValue = 1;
                    }
                    break;
                case scale:
                    scaleValue = element.getInt();
                    break;
                case firstPageNumber:
                    firstPage = element.getInt();
                    break;
                case fitToWidth:
                    fitWidth = element.getInt();
                    break;
                case fitToHeight:
                    fitHeight = element.getInt();
                    break;
                case blackAndWhite:
                    noColor = element.getBoolean();
                    break;
                case copies:
                    copiesValue = element.getInt();
                    break;
                case pageOrder:
                    pageOrderText = element.getText();
                    break;
                case orientation:
                    orientationText = element.getText();
                    break;
                default:
                    break;
            }
        }

        printInfo.setPaperSize(paperSizeValue <= 0 ? (short) 1 : (short) paperSizeValue);
        printInfo.setScale(scaleValue);
        printInfo.setFirstPageNumber(firstPage);
        printInfo.setFitToWidth(fitWidth);
        printInfo.setFitToHeight(fitHeight);
        printInfo.setLeftToRight(pageOrderText.equalsIgnoreCase("overThenDown"));
        printInfo.setLandscape(orientationText.equalsIgnoreCase("landscape"));
        printInfo.setNoColor(noColor);
        printInfo.setNumberOfCopies(copiesValue);
    }

    /**
     * Reads headerFooter: the four flags and the even and first header and footer texts go to the
     * header-footer object, while the odd header and footer become the print info's full strings.
     */
    private void eDecimal(xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        PrintInfo printInfo = context.sheetImpl().getPrintInfo();
        PrintInfo.OOHeaderFooter headerFooter = printInfo.getHeaderFooter();
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case alignWithMargins:
                    headerFooter.S = element.getBoolean();
                    break;
                case differentFirst:
                    headerFooter.F = element.getBoolean();
                    break;
                case differentOddEven:
                    headerFooter.D = element.getBoolean();
                    break;
                case scaleWithDoc:
                    headerFooter.J = element.getBoolean();
                    break;
                default:
                    break;
            }
        }

        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case oddHeader:
                    printInfo.setFullHeaderString(element.getText());
                    break;
                case oddFooter:
                    printInfo.setFullFooterString(element.getText());
                    break;
                case evenHeader:
                    headerFooter.Z = element.getText();
                    break;
                case evenFooter:
                    headerFooter.I = element.getText();
                    break;
                case firstHeader:
                    headerFooter.B = element.getText();
                    break;
                case firstFooter:
                    headerFooter.C = element.getText();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * rowBreaks go to the print info's row break list.
     */
    private void eEqual(xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        eGreater(context.sheetImpl().getPrintInfo().getRowBreaks(), element);
    }

    /**
     * colBreaks go to the print info's column break list.
     */
    private void eFormula(xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        eGreater(context.sheetImpl().getPrintInfo().getColBreaks(), element);
    }

    /**
     * Collects the id of each brk, in order, and sets them as the break list; count and
     * manualBreakCount are read, but the list comes from the brk elements alone.
     */
    private void eGreater(PageBreakList breaks, xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        int count = 0;
        int manualCount = 0;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case count:
                    count = element.getInt();
                    break;
                case manualBreakCount:
                    manualCount = element.getInt();
                    break;
                default:
                    break;
            }
        }

        ArrayList breakList = new ArrayList();
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case brk:
                    Iterator breakAttributes = element.attributes().iterator();

                    while (breakAttributes.hasNext()) {
                        Attribute4Sheet breakAttribute = (Attribute4Sheet) breakAttributes.next();
                        switch (breakAttribute) {
                            case id:
                                breakList.add(Integer.valueOf(element.getInt()));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        int[] breakIds = new int[breakList.size()];
        for (int index = 0; index < breakIds.length; index++) {
            breakIds[index] = ((Integer) breakList.get(index)).intValue();
        }

        breaks.setBreaks(breakIds);
    }

    /**
     * Reads each hyperlink into the sheet over the area given by ref; the tooltip is passed along
     * and display is read but not kept.
     */
    private void eGreaterOrEqual(xmlreader.ElementReader element, PackageRelationships relations) throws xmlreader.XmlException, CellException {
        Sheet sheet = context.sheet();
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case hyperlink:
                    String ref = null;
                    String relationId = null;
                    String tooltip = null;
                    Object display = null;
                    String target = null;
                    Iterator attributeIterator = element.attributes().iterator();

                    while (attributeIterator.hasNext()) {
                        Attribute4Sheet attribute = (Attribute4Sheet) attributeIterator.next();
                        switch (attribute) {
                            case ref:
                                ref = element.getText();
                                break;
                            case id:
                            case r_id:
                                relationId = element.getText();
                                break;
                            case tooltip:
                                tooltip = element.getText();
                                break;
                            case display:
                                element.getText();
                                break;
                            case location:
                                target = element.getText();
                                break;
                            default:
                                break;
                        }
                    }

                    TArea area = new com.mirafen.util.A1RefParser().getArea(ref);
                    int unusedIndex = -1;
                    // link type: 0 inside the workbook, 1 URL or mail, 3 local file, 4 relative file
                    int linkType;
                    if (relationId != null) {
                        target = relations.getTarget(relationId);
                        if (target.startsWith("file:///")) {
                            target = target.substring("file:///".length());
                            linkType = 3;
                        } else if (!target.startsWith("mailto:") && target.indexOf("://") < 0) {
                            linkType = 4;
                        } else {
                            linkType = 1;
                        }
                    } else {
                        linkType = 0;
                    }

                    if (target == null) {
                        target = "";
                    }

                    // Only %20 is decoded, into spaces; a missing target has already become empty
                    // text.
                    String decodedTarget = target.replaceAll("%20", " ");
                    sheet.addHyperlink(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), decodedTarget,
                            linkType, tooltip);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads one conditionalFormatting: its sqref ranges form a region whose top-left corner is the
     * base position for the rule formulas, each cfRule becomes a ConditionalFormat, and the rules
     * are added together with the region's areas.
     */
    private void eInfo(xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        Sheet sheet = context.sheetImpl();
        String sqref = null;
        boolean pivot = false;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case sqref:
                    sqref = element.getText();
                    break;
                case pivot:
                    pivot = element.getBoolean();
                    break;
                default:
                    break;
            }
        }

        int unusedRow = 0;
        int unusedCol = 0;
        String[] refs = sqref.split(" ");
        int refCount = refs.length;
        Region region = new Region();
        for (int index = 0; index < refCount; index++) {
            String ref = refs[index];
            region.add(new com.mirafen.util.A1RefParser().getArea(ref));
        }

        TAreaConst bounds = region.getBounds();
        int row1 = bounds.getRow1();
        int col1 = bounds.getCol1();
        ArrayList formatList = new ArrayList();
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case cfRule:
                    ConditionalFormat format = new ConditionalFormat(sheet);
                    this.eInteger(element, format, row1, col1);
                    formatList.add(format);
                    break;
                default:
                    break;
            }
        }

        int size = formatList.size();
        ConditionalFormat[] formats = new ConditionalFormat[size];

        for (int index = 0; index < size; index++) {
            formats[index] = (ConditionalFormat) formatList.get(index);
        }

        // apply the rules in ascending priority order
        Arrays.sort(formats, new Comparator<ConditionalFormat>() {
            public int compare(ConditionalFormat format, ConditionalFormat other) {
                return format.m_priority > other.m_priority ? 1 : (format.m_priority < other.m_priority ? -1 : 0);
            }
        });
        sheet.addConditionalFormatsWithoutShrink(formats, (TAreaConst[]) region.getAreas().toArray());
    }

    /**
     * Reads one cfRule into format: operator, dxf, type, text and priority from the attributes,
     * then the first two formula children as formula 1 and 2 relative to the base row and column,
     * and any color scale, data bar or icon set.
     */
    private void eInteger(xmlreader.ElementReader element, ConditionalFormat format, int row, int col) throws xmlreader.XmlException, CellException {
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case operator:
                    format.setOperatorDrectly(this.getCFOperator(element.getText()));
                    break;
                case dxfId: {
                    String text = element.getText();
                    if (text != null) {
                        format.setCustomFormat((CustomCellFormat) this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style.get(Integer.parseInt(text)));
                    }
                    break;
                }
                case type:
                    format.setType(this.getCFType(element.getText()));
                    break;
                case text:
                    format.setContainText(element.getText());
                    break;
                case priority:
                    format.m_priority = element.getInt();
                    break;
                default:
                    break;
            }
        }

        int formulaCount = 0;
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case formula:
                    if (formulaCount == 0) {
                        format.setFormula1(element.getText(), row, col);
                        ++formulaCount;
                    } else if (formulaCount == 1) {
                        format.setFormula2(element.getText(), row, col);
                        ++formulaCount;
                    }
                    break;
                case colorScale:
                    this.eLess(element, format.getColorScale());
                    break;
                case dataBar:
                    this.eNotBetween(element, format.getDatabar());
                    break;
                case iconSet:
                    this.eNotEqual(element, format.getIconSet());
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads a colorScale: the criteria list is cleared and rebuilt from the cfvo children, and
     * each color child is set on the criterion at the same position.
     */
    private void eLess(xmlreader.ElementReader element, com.mirafen.spreadsheet.ColorScaleFormat colorScale) throws xmlreader.XmlException, CellException {
        ArrayList criteria = colorScale.getCriteria();
        criteria.clear();
        int colorIndex = 0;
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case color:
                    // colours follow the value points and are paired with them in order
                    ((FormatColor) criteria.get(colorIndex)).setFormatColorRGB(new Color(this.color(element).getRGB()));
                    ++colorIndex;
                    break;
                case cfvo:
                    FormatColor criterion = new FormatColor();
                    this.eLessOrEqual(element, criterion);
                    criteria.add(criterion);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads a cfvo's type and val into the value point.
     */
    private void eLessOrEqual(xmlreader.ElementReader element, ConditionValue valuePoint) throws xmlreader.XmlException, CellException {
        String type = null;
        String value = null;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case val:
                    value = element.getText();
                    break;
                case type:
                    type = element.getText();
                    break;
                default:
                    break;
            }
        }

        valuePoint.setType(this.addNames(type));
        valuePoint.setValue(value);
    }

    /**
     * Reads a dataBar: lengths, showValue and bar color, with the first cfvo as minimum and the
     * second as maximum; further cfvos are read and not kept.
     */
    private void eNotBetween(xmlreader.ElementReader element, com.mirafen.spreadsheet.DataBarFormat dataBar) throws xmlreader.XmlException, CellException {
        int pointIndex = 0;
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case minLength:
                    dataBar.setPercentMin(element.getInt());
                    break;
                case maxLength:
                    dataBar.setPercentMax(element.getInt());
                    break;
                case showValue:
                    dataBar.setShowValue(element.getBoolean());
                    break;
                default:
                    break;
            }
        }

        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case color:
                    dataBar.setBarColor(new Color(this.color(element).getRGB()));
                    break;
                case cfvo:
                    ConditionValue valuePoint = new ConditionValue();
                    this.eLessOrEqual(element, valuePoint);
                    switch (pointIndex) {
                        case 0:
                            dataBar.setMinPoint(valuePoint);
                            break;
                        case 1:
                            dataBar.setMaxPoint(valuePoint);
                            break;
                        default:
                            break;
                    }

                    ++pointIndex;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads an iconSet; showValue is inverted into show-icon-only, and the cfvos fill the icon
     * criteria array from slot 0 in order.
     */
    private void eNotEqual(xmlreader.ElementReader element, com.mirafen.spreadsheet.IconSetFormat iconSet) throws xmlreader.XmlException, CellException {
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case percent:
                    iconSet.setPercentileValues(element.getBoolean());
                    break;
                case showValue:
                    iconSet.setShowIconOnly(!element.getBoolean());
                    break;
                case iconSet:
                    iconSet.setIconSet(this.addHyperlink(element.getText()));
                    break;
                case reverse:
                    iconSet.setReverseOrder(element.getBoolean());
                    break;
                default:
                    break;
            }
        }

        int pointIndex = 0;
        ConditionValue[] iconCriteria = iconSet.getIconCriteria();
        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case cfvo:
                    ConditionValue valuePoint = new ConditionValue();
                    this.eLessOrEqual(element, valuePoint);
                    iconCriteria[pointIndex] = valuePoint;
                    ++pointIndex;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Reads dataValidations: the prompt box settings first, then each dataValidation as a DVRecord
     * with its sqref region, operator, type, error style and texts, and formulas parsed at row 0,
     * column 0, which is added to the sheet.
     */
    private void eStop(xmlreader.ElementReader element) throws xmlreader.XmlException, CellException {
        Sheet sheet = context.sheetImpl();
        com.mirafen.spreadsheet.DataValidationRecord validations = new com.mirafen.spreadsheet.DataValidationRecord();
        Iterator iterator = element.attributes().iterator();

        while (iterator.hasNext()) {
            Attribute4Sheet attribute = (Attribute4Sheet) iterator.next();
            switch (attribute) {
                case disablePrompts:
                    validations.setPromtBoxVisible(!element.getBoolean());
                    break;
                case xWindow:
                    validations.setPromtBoxHPos(element.getInt());
                    break;
                case yWindow:
                    validations.setPromtBoxVPos(element.getInt());
                    break;
                default:
                    break;
            }
        }

        Iterator childIterator = element.childElements().iterator();

        while (childIterator.hasNext()) {
            Element4Sheet child = (Element4Sheet) childIterator.next();
            switch (child) {
                case dataValidation:
                    DVRecord record = new DVRecord(sheet);
                    Iterator recordAttributes = element.attributes().iterator();

                    while (recordAttributes.hasNext()) {
                        Attribute4Sheet recordAttribute = (Attribute4Sheet) recordAttributes.next();
                        switch (recordAttribute) {
                            case sqref:
                                String[] refs = element.getText().split(" ");
                                int refCount = refs.length;
                                Region region = new Region();

                                for (int index = 0; index < refCount; index++) {
                                    String ref = refs[index];
                                    TArea area = new com.mirafen.util.A1RefParser().getArea(ref);
                                    region.add(new TArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()));
                                }

                                record.add(region);
                                break;
                            case operator:
                                record.setOperator(this.add(element.getText()));
                                break;
                            case type:
                                record.setType(this.addExternalBook(element.getText()));
                                break;
                            case allowBlank:
                                element.getText();
                                break;
                            case error:
                                record.setErrorBoxText(element.getText());
                                break;
                            case errorStyle:
                                record.setErrorStyle(this.addConditionalFormatsWithoutShrink(element.getText()));
                                break;
                            case errorTitle:
                                record.setErrorBoxTitle(element.getText());
                                break;
                            case prompt:
                                record.setPromtBoxText(element.getText());
                                break;
                            case promptTitle:
                                record.setPromtBoxTitle(element.getText());
                                break;
                            case showDropDown:
                                element.getText();
                                break;
                            case showErrorMessage:
                                element.getText();
                                break;
                            case showInputMessage:
                                element.getText();
                                break;
                            default:
                                break;
                        }
                    }

                    Iterator recordChildren = element.childElements().iterator();

                    while (recordChildren.hasNext()) {
                        Element4Sheet recordChild = (Element4Sheet) recordChildren.next();
                        switch (recordChild) {
                            case formula1:
                                record.setFormula1(element.getText(), 0, 0);
                                break;
                            case formula2:
                                record.setFormula2(element.getText(), 0, 0);
                                break;
                            default:
                                break;
                        }
                    }

                    sheet.addValidation(record);
                    break;
                default:
                    break;
            }
        }

    }

/**
 *  This class reads the parts of a xlsx file.
 */







    public enum Element4Sheet {
        /**
         * The order of these constants matters: calcId switches on the ordinals 7 (row), 9 (f), 10
         * (is) and 11 (v).
         */
        worksheet,
        chartsheet,
        dimension,
        sheetViews,
        sheetView,
        sheetFormatPr,
        sheetData,
        row,
        c,
        f,
        is,
        v,
        pageMargins,
        drawing,
        conditionalFormatting,
        cfRule,
        formula,
        cols,
        col,
        hyperlinks,
        hyperlink,
        pane,
        selection,
        autoFilter,
        filterColumn,
        customFilters,
        customFilter,
        filters,
        filter,
        top10,
        colorFilter,
        pageSetup,
        sheetPr,
        pageSetUpPr,
        outlinePr,
        rowBreaks,
        colBreaks,
        brk,
        headerFooter,
        oddFooter,
        oddHeader,
        evenFooter,
        evenHeader,
        firstFooter,
        firstHeader,
        printOptions,
        mergeCells,
        mergeCell,
        sheetProtection,
        tabColor,
        r,
        rPr,
        t,
        color,
        b,
        i,
        u,
        strike,
        shadow,
        sz,
        name,
        charset,
        rFont,
        si,
        colorScale,
        dataBar,
        iconSet,
        cfvo,
        dataValidations,
        dataValidation,
        formula1,
        formula2,
        legacyDrawing,
        legacyDrawingHF,
        controls,
        control,
        externalBook,
        sheetNames,
        sheetName,
        sheetDataSet,
        definedNames,
        definedName,
        mc_AlternateContent,
        vertAlign,
        family,
        scheme,
        outline,
        tableParts,
        tablePart
    }

    public enum Attribute4Sheet {
        /**
         * Attribute names for sheet parts, also used when colors, fonts and rich text runs are
         * read from styles.xml and sharedStrings.xml.
         */
        ref,
        tabSelected,
        workbookViewId,
        defaultRowHeight,
        defaultColWidth,
        r,
        spans,
        t,
        left,
        right,
        top,
        bottom,
        header,
        footer,
        aca,
        bx,
        ca,
        del1,
        del2,
        dt2D,
        dtr,
        r1,
        r2,
        si,
        r_id,
        sqref,
        dxfId,
        operator,
        type,
        priority,
        stopIfTrue,
        bestFit,
        collapsed,
        customWidth,
        customHeight,
        hidden,
        max,
        min,
        outlineLevel,
        style,
        width,
        tooltip,
        location,
        showFormulas,
        showGridLines,
        showZeros,
        showRowColHeaders,
        showOutlineSymbols,
        zoomScale,
        topLeftCell,
        rightToLeft,
        defaultGridColor,
        activePane,
        state,
        xSplit,
        ySplit,
        activeCell,
        activeCellId,
        pane,
        ht,
        s,
        customFormat,
        colId,
        blank,
        val,
        and,
        filterVal,
        percent,
        blackAndWhite,
        copies,
        firstPageNumber,
        fitToHeight,
        fitToWidth,
        orientation,
        pageOrder,
        paperSize,
        scale,
        codeName,
        enableFormatConditionsCalculation,
        filterMode,
        published,
        syncHorizontal,
        syncRef,
        syncVertical,
        transitionEntry,
        transitionEvaluation,
        autoPageBreaks,
        fitToPage,
        applyStyles,
        summaryBelow,
        summaryRight,
        count,
        manualBreakCount,
        id,
        display,
        gridLines,
        gridLinesSet,
        headings,
        horizontalCentered,
        verticalCentered,
        password,
        autoFilter,
        deleteColumns,
        deleteRows,
        formatCells,
        formatColumns,
        formatRows,
        insertColumns,
        insertHyperlinks,
        insertRows,
        objects,
        pivotTables,
        scenarios,
        selectLockedCells,
        selectUnlockedCells,
        sheet,
        sort,
        zoomToFit,
        windowProtection,
        indexed,
        rgb,
        theme,
        tint,
        minLength,
        maxLength,
        showValue,
        iconSet,
        reverse,
        disablePrompts,
        xWindow,
        yWindow,
        allowBlank,
        error,
        errorStyle,
        errorTitle,
        prompt,
        promptTitle,
        showDropDown,
        showErrorMessage,
        showInputMessage,
        name,
        shapeId,
        text,
        view,
        zoomScalePageLayoutView,
        auto,
        alignWithMargins,
        differentFirst,
        differentOddEven,
        scaleWithDoc,
        pivot,
        baseColWidth
    }


    /**
     * Reads legacyDrawing. The shapes are read with the comment flag true; only if that produced
     * comments is the comments part found, by relation type among the sheet's relationships rather
     * than by this id, and read; otherwise the comments are cleared.
     */
    private void eTextLength(xmlreader.ElementReader xmlReader, PackageRelationships relations) throws xmlreader.XmlException, CellException {
        Sheet sheet = context.sheetImpl();
        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case r_id:
                    String path = relations.getTarget(xmlReader.getText());

                    // VML shapes are linked to comment
                    C.ParseVmlShapes(archive, sheet, context, path, true);

                    if (sheet.getCommentsCount() > 0) {
                        path = relations.FindRelationByContentType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
                        if (path != null) {
                            C.ParseComments(archive, sheet, path, this);
                        } else {
                            sheet.clearAllComments();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Reads legacyDrawingHF: the VML part named by the relationship id, with the comment flag
     * false.
     */
    private void eTime(xmlreader.ElementReader xmlReader, PackageRelationships relations) throws xmlreader.XmlException, CellException {
        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case r_id:
                    String path = relations.getTarget(xmlReader.getText());

                    // VML shapes not linked to comments
                    C.ParseVmlShapes(archive, context.sheetImpl(), context, path, false);
                    break;
            }
        }
    }

    /**
     * Reads drawing: the drawing part named by the relationship id goes to C.ParseDrawings with
     * the archive and the context.
     */
    private void eUser(xmlreader.ElementReader xmlReader, PackageRelationships relations) throws xmlreader.XmlException, CellException {
        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case r_id:
                    String path = relations.getTarget(xmlReader.getText());
                    C.ParseDrawings(archive, context, path);
                    break;
            }
        }
    }

    /**
     * Reads sheetProtection over the defaults set at the start of the sheet; the password hash is
     * hex, parsed by XmlUtil.getHexInt and cut to a short.
     */
    private void eWarning(Sheet sheet, xmlreader.ElementReader xmlReader) throws xmlreader.XmlException, CellException {
        Sheet.RWSheetImpl prot = sheet.getRWSheet();

        boolean objectsAttribute = false;

        boolean scenariosAttribute = false;

        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case autoFilter:
                    prot.setAutoFilterLocked(xmlReader.getBoolean());
                    break;

                case deleteColumns:
                    prot.setDeleteColumnsLocked(xmlReader.getBoolean());
                    break;

                case deleteRows:
                    prot.setDeleteRowsLocked(xmlReader.getBoolean());
                    break;

                case formatCells:
                    prot.setFormatCellsLocked(xmlReader.getBoolean());
                    break;

                case formatColumns:
                    prot.setFormatColumnsLocked(xmlReader.getBoolean());
                    break;

                case formatRows:
                    prot.setFormatRowsLocked(xmlReader.getBoolean());
                    break;

                case insertColumns:
                    prot.setInsertColumnsLocked(xmlReader.getBoolean());
                    break;

                case insertHyperlinks:
                    prot.setInsertHyperlinksLocked(xmlReader.getBoolean());
                    break;

                case insertRows:
                    prot.setInsertRowsLocked(xmlReader.getBoolean());
                    break;

                case objects:
                    objectsAttribute = true;
                    prot.setObjectsLocked(xmlReader.getBoolean());
                    break;

                case password:
                    prot.setProtectionPassword((short) XmlUtil.getHexInt(xmlReader.getText()));
                    break;

                case pivotTables:
                    prot.setPivotTablesLocked(xmlReader.getBoolean());
                    break;

                case scenarios:
                    scenariosAttribute = true;
                    prot.setScenariosLocked(xmlReader.getBoolean());
                    break;

                case selectLockedCells:
                    prot.setSelectLockedCellsLocked(xmlReader.getBoolean());
                    break;

                case selectUnlockedCells:
                    prot.setSelectUnlockedCellsLocked(xmlReader.getBoolean());
                    break;

                case sheet:
                    prot.setSheetLocked(xmlReader.getBoolean());
                    break;

                case sort:
                    prot.setSortLocked(xmlReader.getBoolean());
                    break;
            }
        }

        // When the sheet is locked, objects and scenarios that the element does not mention become
        // unlocked, replacing the locked defaults.
        if (prot.isSheetLocked()) {
            if (!objectsAttribute) {
                prot.setObjectsLocked(false);
            }
            if (!scenariosAttribute) {
                prot.setScenariosLocked(false);
            }
        }
    }

    /**
     * Reads controls. An mc:AlternateContent block gives one control holding the fallback text
     * plus one for each relationship id in its choices, and marks the sheet as using alternate
     * content; a plain control element gives one control with its relationship, name and shape id.
     */
    private void equalsIgnoreCase(Sheet sheet, xmlreader.ElementReader xmlReader, PackageRelationships relations) throws xmlreader.XmlException, CellException {
        Element4Sheet element = null;
        Attribute4Sheet attribute = null;

        for (java.util.Iterator e0 = xmlReader.childElements().iterator(); e0.hasNext();) {
            element = (Element4Sheet) e0.next();
            switch (element) {
                case mc_AlternateContent: {
                    // <mc:AlternateContent>
                    //   <mc:Choice Requires="x14">
                    //      <control shapeId="2060" r:id="rId5" name="Control 460">
                    //   </mc:Choice>
                    //   <mc:Fallback></mc:Fallback>
                    // </mc:AlternateContent>

                    HashMap choices = new HashMap();
                    String fallback = xmlReader.getElementText(e0, choices);
                    WorkbookReader.Control control = new WorkbookReader.Control();
                    control.controlValue = fallback;
                    sheet.getControls().add(control);
                    sheet.setUseAlternateContent(true);
                    for (java.util.Iterator e = choices.keySet().iterator(); e.hasNext();) {
                        String relId = (String) e.next();
                        control = new WorkbookReader.Control();
                        control.controlType = relId;
                        control.controlProperties = relations.getRelation(control.controlType);
                        sheet.getControls().add(control);
                    }
                }
                break;

                case control: {
                    WorkbookReader.Control control = new WorkbookReader.Control();
                    for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
                        attribute = (Attribute4Sheet) e.next();
                        switch (attribute) {
                            case r_id:
                                control.controlType = xmlReader.getText();
                                control.controlProperties = relations.getRelation(control.controlType);
                                break;

                            case name:
                                control.controlName = xmlReader.getText();
                                break;

                            case shapeId:
                                control.controlIndex = xmlReader.getInt();
                                break;
                        }
                    }
                    sheet.getControls().add(control);
                }
                break;
            }
        }
    }

    /**
     * loads table settings
     */
    private void externalReference(Sheet sheet, xmlreader.ElementReader xmlReader, PackageRelationships relations) throws xmlreader.XmlException, CellException, IOException {
        // Reads tableParts in the second pass; each tablePart's part is parsed with its own
        // relationships.
        Element4Sheet element = null;
        Attribute4Sheet attribute = null;

        int count = 0;
        int currentCount = sheet.getListObjects().getSize();

        Book book = context.bookImpl();

        for (java.util.Iterator e0 = xmlReader.attributes().iterator(); e0.hasNext();) {
            attribute = (Attribute4Sheet) e0.next();
            switch (attribute) {
                case count:
                    count = xmlReader.getInt();
                    break;
            }
        }

        // When the sheet already has as many tables as count, as it does after the first pass,
        // nothing more is read.
        if (count == currentCount) {
            return;
        }

        for (java.util.Iterator e0 = xmlReader.childElements().iterator(); e0.hasNext();) {
            element = (Element4Sheet) e0.next();
            switch (element) {
                case tablePart:
                    for (java.util.Iterator e1 = xmlReader.attributes().iterator(); e1.hasNext();) {
                        attribute = (Attribute4Sheet) e1.next();
                        switch (attribute) {
                            case r_id:
                                // parse xml for tablePart
                                String target = CombinePath("xl/worksheets/", relations.getRelation(xmlReader.getText()).getTarget());
                                String tpath = GetCorrespondingRelations(target);
                                PackageRelationships dictionary = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/" + tpath);
                                Hashtable part_rels = dictionary.getRelations();

                                InputStream entryStream = archive.GetPart("/" + target);
                                if (entryStream != null) {
                                    TableParser reader = new TableParser();
                                    reader.ParseTablePart(entryStream, book, sheet, part_rels);
                                }
                                break;
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Reads an external link part and returns the book path from its externalBook element, or null
     * when there is none.
     */
    private String fill(String partName, PackageRelationships relations) throws CellException, xmlreader.XmlException, IOException, SAXException, ParserConfigurationException {
        String bookPath = null;

        try {

            Book book = context.bookImpl();
            CalcEngine engine = book.getCalcEngine();

            InputStream entryStream = archive.GetPart(partName);

            xmlreader.TokenMapProvider factory = new xmlreader.TokenMapProvider();
            xmlreader.ReadContext map = new xmlreader.ReadContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            map.add(
                    "r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            map.add(
                    "mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            xmlreader.ElementReader xmlReader = factory.createXMLReader(map, Element4Sheet.class, Attribute4Sheet.class, entryStream, null);

            Element4Sheet element = null;

            for (java.util.Iterator elements = xmlReader.childElements().iterator(); elements.hasNext();) {
                element = (Element4Sheet) elements.next();
                switch (element) {
                    case externalBook:
                        bookPath = fixClr(xmlReader, book, engine, relations);
                        break;
                }
            }

            return bookPath;

        } finally {
        }

    }

    /**
     * Builds an external book from externalBook: its path from the link's relationship, and its
     * sheet names and defined names. The book is registered with the calc engine and its path
     * returned.
     */
    private String fixClr(xmlreader.ElementReader xmlReader, Book book,
            CalcEngine engine, PackageRelationships relations) throws xmlreader.XmlException, CellException {
        Element4Sheet element = null;

        I.ExternalBooks.RWExternalBook bookImpl = engine.makeExternalBook().getRWExternalBook();
        ArrayList sheetNames = new ArrayList();
        ArrayList definedNames = new ArrayList();
        String path = null;

        for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
            switch ((Attribute4Sheet) e.next()) {
                case r_id:
                    path = relations.getTarget(xmlReader.getText());
                    break;
            }
        }

        for (java.util.Iterator elements = xmlReader.childElements().iterator(); elements.hasNext();) {
            element = (Element4Sheet) elements.next();
            switch (element) {
                case sheetNames:
                    get(xmlReader, sheetNames);
                    break;

                case definedNames:
                    getAbsolutePath(xmlReader, definedNames);
                    break;
            }
        }

        String bookPath = archive.getZipFilePath();
        // A relative path is resolved against the package's own file when the archive knows that
        // file's path.
        if (bookPath != null && !path.startsWith("/")) {
            path = font(bookPath, path);
        }

        bookImpl.setName(path);
        bookImpl.addSheets(sheetNames);
        bookImpl.addNames(book.getGroup(), definedNames);

        engine.addExternalBook(bookImpl.getSupBook(), book);

        return path;
    }

    private String font(String baseFile, String path) {
        boolean isLocal = true;
        try {
            path = new URL(path).toURI().getPath();
            isLocal = false;
        } catch (Exception x) {
            // MalformedURLException, URISyntaxException, or possibly IllegalArgumentException
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException y) {
                // this should not occur, but let's proceed anyway...
            }
        }

        if (path == null) {
            throw new AssertionError();
        }

        File file;

        if (isLocal) {
            file = new File(new File(baseFile).getParent(), path);
        } else {
            file = new File(path);
        }

        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Collects each sheetName's val, in order.
     */
    private void get(xmlreader.ElementReader xmlReader, ArrayList sheetNames) throws xmlreader.XmlException, CellException {
        Element4Sheet element = null;
        for (java.util.Iterator elements = xmlReader.childElements().iterator(); elements.hasNext();) {
            element = (Element4Sheet) elements.next();
            switch (element) {
                case sheetName:
                    Attribute4Sheet attribute = null;
                    for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
                        attribute = (Attribute4Sheet) e.next();

                        switch (attribute) {
                            case val:
                                // sheet name
                                sheetNames.add(xmlReader.getText());
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Collects each definedName's name, in order; the definitions themselves are not read.
     */
    private void getAbsolutePath(xmlreader.ElementReader xmlReader,
            ArrayList definedNames) throws xmlreader.XmlException, CellException {
        Element4Sheet element = null;
        for (java.util.Iterator elements = xmlReader.childElements().iterator(); elements.hasNext();) {
            element = (Element4Sheet) elements.next();
            switch (element) {
                case definedName:
                    Attribute4Sheet attribute = null;
                    for (java.util.Iterator e = xmlReader.attributes().iterator(); e.hasNext();) {
                        attribute = (Attribute4Sheet) e.next();

                        switch (attribute) {
                            case name:
                                // defined name
                                definedNames.add(xmlReader.getText());
                                break;
                        }
                    }

                    break;
            }
        }
    }





}
