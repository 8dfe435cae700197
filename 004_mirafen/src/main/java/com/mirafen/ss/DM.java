package com.mirafen.ss;

import I.MI;

import O.JF;

import ZI.D_2;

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

/**
 * Reads the workbook-level parts of an xlsx package: the theme, the workbook relationships and
 * xl/workbook.xml.
 */
public class DM extends ML
{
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
	
	public enum Element4Relations
	{
		Relationship
	}
	
	public enum Attribute4Relations
	{
		Type,
		Id,
		Target,
		TargetMode
	}

	/**
	 * An array-formula area together with its MI info.
	 */
	private static final class ArrayFormulaInfo extends TArea {

		final MI info;

		ArrayFormulaInfo(MI info, TArea area) {
			super(area);
			this.info = info;
		}
	}
	
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations;
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet;
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style;
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook;
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations;

	private HashMap $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet;
	// cache of dxf value formats by key
	private HashMap $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style;	
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook;

	private Document Add = null;
	private FM BorderColorIndex = new FM();	
		
	private int BorderStyle;
	private JF BuildVersion;

	private DM.ArrayFormulaInfo[] CodeName;
	private ArrayList CombinePath;

	public DM(ZI.G_2 arcParent, CZ reader)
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
	 * Returns the cached format for key first; otherwise the book's format for key, except that -1
	 * yields null.
	 */
	@Override
	public ValueFormat getDxfValueFormat(int key)
	{
		ValueFormat valueFormat = (ValueFormat)this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style.get(key);
		Book book = Z.bookImpl();
		
		if (valueFormat != null)
			return valueFormat;

		if (key != -1)
			return book.getValueFormat(key);
			
	
		return null;  	
	}
	
	/**
	 * A key already cached returns the cached format even when formatString differs. A new format
	 * is parsed, registered with the book and then cached, so later calls with the key skip
	 * parsing. With key -1 or a null formatString nothing is cached.
	 */
	public ValueFormat getDxfValueFormat(int key, String formatString)
	{
		ValueFormat valueFormat = (ValueFormat)this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style.get(key);
		Book book = Z.bookImpl();
		
		if (valueFormat != null)
			return valueFormat;

		if (key != -1 && formatString != null)
			{
				ValueFormat vf = new ValueFormat() ;
	
					 
				com.mirafen.util.A_2 formatLocale = book.getGroup().getBasicLocaleInfo(1073741825);
				com.mirafen.util.VJ vp = 
					new com.mirafen.util.VJ(book.getGroup(), new CharBuffer(formatString));
			
				vf.parse(book.getGroup(), vp, null, formatLocale);
						
				vf = book.newValueFormat(vf);
				this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style.put(key, vf);
				return vf;
						
			}			
		else
			return book.getValueFormat(key);
	}	
	
	
	/**
	 * Steps run in this order, with the theme first. An exception stops the remaining steps and is
	 * only printed, so callers never see it.
	 */
	@Override
	public void Construct() {

		try {

			$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations();
				
			createXMLReader();				
		
			this.CombinePath();		
			this.ParseComments();  			
						
			Z.bookImpl().C();

		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	} 		
	
	
	/**
	 * A failure to get or parse theme1.xml is dropped silently and leaves the theme empty. A
	 * failure to serialize only skips setThemeContent, and the theme object is already filled. The
	 * DOM is cleared in finally, so it is never kept after this call.
	 */
	private void $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Relations() {

		try {
			
			this.Add = ZI.J_2.parseXML(
				I.GetPart("/xl/theme/theme1.xml")
				);
		Element e = this.Add.getDocumentElement();
		this.BorderColorIndex.I(e);		
		
		StringWriter writer = new StringWriter();
		
		try {
			TransformerFactory.newInstance().newTransformer().transform(
				new DOMSource(e),
				new StreamResult(writer)
			);

			String s = writer.toString();
			Z.bookImpl().setThemeContent(s);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		
		} catch (Exception ignored) {
			
		} finally {
			this.Add  = null ;
		}
		
	}

	@Override
	public FM getTheme() {
		return this.BorderColorIndex;
	}

	/**
	 * Maps a border style name to its index, ignoring case. For example, "mediumDashDot" gives 10.
	 * Null or "none" gives 0. An unlisted name makes map.get return null, and Integer.parseInt
	 * then throws NumberFormatException.
	 */
	private static int $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Sheet(String content) {

		if (content == null || content.equalsIgnoreCase("none"))
					return 0;
					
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
	 * The VBA part is cleared first, so a book without a vbaProject relationship ends with none.
	 * Returns the relations keyed by id, or null if reading them threw.
	 */
	private Hashtable $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style() {

		Book book = Z.bookImpl();
		book.vbaProject_bin = null;
	
		try {
			Hashtable relationship = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/xl/_rels/workbook.xml.rels").getRelations();
		
			
			for (java.util.Enumeration e = relationship.keys(); e.hasMoreElements() ;) {
				 String key = (String)e.nextElement(); 				
				 ZI.B_2 relation = (ZI.B_2)relationship.get(key);
				 
				 String type = relation.getType();
				 
				// Relationship types are compared ignoring case.
				if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
					String relTarget = relation.getTarget();
					// Relative targets are taken as relative to /xl/. For example,
					// "vbaProject.bin" becomes "/xl/vbaProject.bin".
					if (!relTarget.startsWith("/xl/"))
						relTarget = "/xl/" + relTarget;
					ZipEntry zipEntry = I.GetZipEntry(relTarget);
					InputStream xml = I.GetPart(relTarget);
					// The buffer size comes from available(). The loop stops when read returns 0
					// or -1, and it returns 0 once the buffer is full.
					int numberBytes = xml.available() ;
					byte data[] = new byte[numberBytes];
					int c=0;
					while(true) {
						int nbytes = xml.read(data, c, numberBytes-c); 
						if (nbytes <= 0)
							break;
						c += nbytes;
					}
				
					book.vbaProject_bin = new ML.ZipArchiveItem(zipEntry.getName(), data);
		 		} else 
				if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
					String id = relation.getID();
					String target = relation.getTarget();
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
	 * visible gives 0, hidden gives 1 and veryHidden gives 2, ignoring case. Null or any other
	 * value gives 0.
	 */
	private int $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook(String state) {
		if(state != null) if(state.equalsIgnoreCase("visible")) return 0;
		if(state != null) if(state.equalsIgnoreCase("hidden")) return 1;
		if(state != null) if(state.equalsIgnoreCase("veryHidden")) return 2;
		return 0;
	}
	
		
	
	/**
	 * A missing part gives an empty result. A parse error is swallowed and returns the relations
	 * read up to that point. The reader is closed on every path.
	 */
	private D_2 $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations(String partPath)
	{
		D_2 relations = new D_2();
		X.F_2 xmlReader = null;
		
		Book book = Z.bookImpl();

		try
		{
			InputStream xml = I.GetPart(partPath);
		
			if (xml == null)
				return relations;
			
			X.J_2 factory = new X.J_2();
			
			X.Z_2 namespaces = new X.Z_2("http://schemas.openxmlformats.org/package/2006/relationships");
	
			
			xmlReader = factory.createXMLReader(namespaces, Element4Relations.class, Attribute4Relations.class, xml, book.B);

					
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
											
							// Only TargetMode "External", in any case, marks the relation as an
							// external link.
							boolean externalLink = (targetMode != null && targetMode.equalsIgnoreCase("External")) ;			
							
							ZI.B_2 rel = new ZI.B_2(target,type,id, externalLink);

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
	 * Called once with setInfoOnly true for everything except definedNames, then with false for
	 * definedNames alone. Returns the package paths of the sheets in workbook order, or null if
	 * anything threw.
	 */
	private String[] $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet(Hashtable relations, boolean setInfoOnly)
	{	
		relations.size();
		ArrayList names = new ArrayList();
		Book book = Z.bookImpl();
			
		if (setInfoOnly) {
			// The active tab and F are reset only on the first pass, so the definedNames pass
			// keeps them.
			this.BorderStyle = 0;
			this.F = null ;
		}
		
		
		try
			{
			InputStream xml = I.GetPart("/xl/workbook.xml");
			X.J_2 factory = new X.J_2();
			X.Z_2 namespaces = new X.Z_2("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			
			namespaces.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");	
			namespaces.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");	
					
			X.F_2 xmlReader = factory.createXMLReader(namespaces, Element4Workbook.class, Attribute4Workbook.class, xml, book.B);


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
						B(xmlReader, book);
						break;
					case workbookProtection:
						BorderColorIndex(xmlReader, book);
						break;
					case definedNames:
						this.BorderStyle(xmlReader, book);
						break;
					case sheets:
						{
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
								// sheetId is parsed before the r:id check. A sheet without sheetId
								// throws NumberFormatException, and the whole method returns null.
								int intSheetId = Integer.parseInt(sheetId) - 1;
								int sheetState = $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Workbook(hidden);			
								if (r_id == null || r_id.length()==0)
									continue;
								
								// An r:id missing from relations throws when its target is read,
								// which also makes the method return null.
								ZI.B_2 relation = (ZI.B_2)relations.get(r_id);
								
								// The path is added even when the relation has no type, so the
								// returned array can list more entries than sheets made.
								names.add("/" + this.CombinePath("xl/", relation.getTarget()));

								String value = relation.getType();
								if (value != null) {							


									// Sheet positions come from this counter, not from sheetId. A
									// skipped sheet leaves no gap.
									Sheet cs  = book.makeSheet(iSheetLoop++, null);
									cs.I(true);
									cs.I(name,false,false);
									cs.setHiddenState((short)sheetState, null) ;
									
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
						// The JF is created before the pivot caches are read.
						this.BuildVersion = new JF(this, book);
							this.CodeName(xmlReader, book, relations);
								break;
				}
			}
			
			
			book.P() ;
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
			
		String[] sheetNames = new String[names.size()];
		sheetNames = (String[])names.toArray(sheetNames);
		return sheetNames;
	}

		
	
	private void $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Style(X.F_2 xmlReader, Book book) throws X.D_2, CellException, FileNotFoundException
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
						// calcOnSave is stored both in calcPr and in book.M.
						book.M = calcPr.calcOnSave = xmlReader.getBoolean();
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


	
	private void $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Workbook(X.F_2 xmlReader, Book book) throws X.D_2, CellException, FileNotFoundException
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
	
	private void Add(X.F_2 xmlReader, Book book) throws X.D_2, CellException, FileNotFoundException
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
	 * Each workbookView gets defaults first. The active tab is reset per view, and BorderStyle
	 * keeps the active tab of the last view.
	 */
	private void B(X.F_2 xmlReader, Book book) throws X.D_2, CellException, FileNotFoundException
	{
		
		Iterator iterAttribute;
		Iterator iterView = xmlReader.childElements(Element4Workbook.workbookView).iterator();
		while (iterView.hasNext())
		{
			this.BorderStyle = 0 ;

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
			
				// The window is passed as corners rather than as a size. For example, xWindow 120
				// with windowWidth 28800 gives a right edge of 28920. A tabRatio of 600 becomes
				// 0.6.
				Z.getBookViewInfo().init(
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
	 * Protection is applied only when lockStructure or lockWindows is true; a password alone is
	 * ignored. A password that is not hex throws NumberFormatException to the caller.
	 */
	private void BorderColorIndex(X.F_2 xmlReader, Book book) throws X.D_2, CellException, FileNotFoundException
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
						// The password is a hex string. Only its low 16 bits survive the later
						// short cast. For example, "CC1A" gives 52250, which is stored as -13286.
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
			book.G = (short) wrkBookProtPassword;
		}
	}






}
