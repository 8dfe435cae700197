package com.mirafen.ss;

import I.MI;

import O.JF;
import O.MJ;

import ZI.D_2;

import com.mirafen.CellException;
import com.mirafen.util.ZC;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

public class DM extends ML {

/**
 * An area paired with the array formula that covers it.
 */
private static final class ArrayFormulaInfo extends TArea {
      final MI formula;

      ArrayFormulaInfo(MI formula, TArea area) {
         super(area);
         this.formula = formula;
      }
   }

	/**
	 * A formula text kept with its sheet, row and column, so it can be parsed after all sheets are
	 * loaded.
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
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations;
	private HashMap $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet;
	private JF BuildVersion;
	private ArrayList $SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style;
	private ArrayList CombinePath;
	private ArrayFormulaInfo[] CodeName;
	private int BorderStyle;

    /**
     * Sheets are read in two passes. The first reads only table parts, and the second reads the
     * full sheet XML. Stored formulas are parsed only after both passes, and then the sheet saved
     * in BorderStyle is made current again.
     */
    private void ParseComments() throws CellException, IOException, X.D_2, SAXException, ParserConfigurationException
    {
        boolean firstPassFlag = true;

        Hashtable attrList        = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Attribute4Style();
        String[] zElementToParse  = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet(attrList, firstPassFlag);

        // The array position is used as the sheet index, so part names must be in sheet order.
        for(int Index = 0;Index < zElementToParse.length;Index++)
        {
            Z.setSheet(Index);

            available(zElementToParse[Index], firstPassFlag);
        }

        firstPassFlag = false;

        // Called again only with the flag cleared. Its return value is not kept, so the part names
        // from the first call must still list the same sheets in the same order.
        this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Sheet(attrList, firstPassFlag);

        for(int Index = 0;Index < zElementToParse.length;Index++)
        {
            Z.setSheet(Index);

            available(zElementToParse[Index], firstPassFlag);
        }

        // Runs after both passes, so all sheets and their tables already exist when the stored
        // formulas are parsed.
        ParseDrawings();

        Z.setSheet(BorderStyle);

        Z.saveViewInfo();
    }

    private void ParseDrawings() throws CellException, IOException, X.D_2, SAXException, ParserConfigurationException {
		// A null or empty list means there is nothing to parse.
		if (CombinePath != null && CombinePath.size() > 0) {
			
			Book book = Z.bookImpl();
			FK fk = new FK(book);
			for (int i = 0; i < CombinePath.size(); i++) {
				FormulaInfo formulaInfo =  (FormulaInfo) CombinePath.get(i);
				int sheetindex = formulaInfo.sheetIndex;
				int row = formulaInfo.row;
				int col = formulaInfo.column;
				String formula = formulaInfo.formula;
				
				Sheet sheet = book.getSheetImpl(sheetindex);
				// One bad formula is skipped without stopping the rest. The shared FK is cleared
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
    
	private CC ParseTablePart(Book m_book, Sheet m_sheet,
			FK parser, String formulaText, int m_row, int m_column) throws XS {
		ZC group = m_book.getGroup();
		boolean isCalcContext = parser.hasTables();
		com.mirafen.util.VJ tokenizer = null;
		PZ formula = null;
		tokenizer = group.getStringParser();
		OZ programmer = m_book.getCalcEngine();
		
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
				// Without tables, names are first rewritten as ranges in a second borrowed parser.
				// That parser is released before the tokenizer is filled with the result.
				com.mirafen.util.VJ theStringParser = group.getStringParser(formulaText);
				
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
		catch (XS e)
		{
			throw e;
		} finally {
			// Releases the pooled tokenizer on success and on parse failure alike.
			group.release(tokenizer);
		}
		
		
		boolean isCellA = false;
		boolean isWriting = true;
		boolean bTable = false;

		// Read before newCalcCell builds the formula cell at the same position, so the earlier
		// cell's contents can still be copied onto the new one.
		CC cellA = m_sheet.initRow(m_row).getCell(m_column);
		CC cellB = m_sheet.newCalcCell(m_row, m_column, isCellA, isWriting, bTable);
		cellB.setFormula(formula);

		if (cellA != null)
			cellB.copy(cellA);

		return cellB;
	}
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
        
        // Selecting cells stays allowed, and the sheet itself starts unlocked, while the features
        // above start locked.
        rwSheet.setSelectLockedCellsLocked(false);
        rwSheet.setSelectUnlockedCellsLocked(false);
        rwSheet.setSheetLocked(false);
        rwSheet.setSortLocked(true);
    }
	/**
	 * Reads one pivot cache for each pivot table relation. A sheet without relations is skipped.
	 */
	private void S(Sheet sheet, D_2 sheetRelations)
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
	           O.HJ pivotRange1 = sheet.makePivotRange();
	           MJ pivotRangeReader1 = new MJ(this, sheet, BuildVersion);
	           String pivotName = "";
	           String cachePath = CombinePath("xl/pivotCache/", pivotTableId);
	           String cacheRelations = GetCorrespondingRelations(cachePath);
	           // The cache's relations are loaded before its XML is read.
	           this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/" + cacheRelations);

	           pivotRangeReader1.read(pivotRange1, ZI.J_2.parseXML(I.GetPart("/" + cachePath)).getDocumentElement());
	       }
	}
	
    private int SetGradientStyleVariant(String value)
    {
        // Matching ignores case. Unknown text gives 0, the same as "bottomRight", and a null value
        // throws NullPointerException.
        if(value.equalsIgnoreCase("bottomRight"))return 0;
        else if(value.equalsIgnoreCase("topRight"))return 1;
        else if(value.equalsIgnoreCase("bottomLeft"))return 2;
        else if(value.equalsIgnoreCase("topLeft"))return 3;

        return 0;
    }

    private int Z(String value)
    {
        // A null value skips every test and returns 0, the same as "lessThan". Unknown text also
        // returns 0.
        if(value != null)
        if(value.equalsIgnoreCase("lessThan"))return 0;
        else if(value.equalsIgnoreCase("equal"))return 1;
        else if(value.equalsIgnoreCase("lessThanOrEqual"))return 2;
        else if(value.equalsIgnoreCase("greaterThan"))return 3;
        else if(value.equalsIgnoreCase("notEqual"))return 4;
        else if(value.equalsIgnoreCase("greaterThanOrEqual"))return 5;

        return 0;
    }

    private int add(String value)
    {
        // Null gives eBetween, but unknown text gives -1, which callers must handle.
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

    private int addConditionalFormatsWithoutShrink(String value)
    {
        // Null gives eStop, and unknown text gives -1.
        if (value == null)
            return DVRecord.eStop;

        if(value.equalsIgnoreCase("stop"))return DVRecord.eStop;
        else if(value.equalsIgnoreCase("warning"))return DVRecord.eWarning;
        else if(value.equalsIgnoreCase("information"))return DVRecord.eInfo;

        return (-1);
    }

    private int addExternalBook(String value)
    {
        // Null and unknown text both give eAny. "list" maps to eUser and "custom" maps to
        // eFormula.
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
     * Icon set index from 0 to 16. Unknown names give 0, the same as "3Arrows", and null throws.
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
     * Unknown types give 0, the same as "num".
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
     * The result has the same runtime component type as the input, so it can be cast back, e.g. to
     * String[]. Growing from 3 to 5 leaves the last two slots null, while shrinking to 2 keeps the
     * first two.
     */
    public static Object[] makeNewArray(Object[] array, int newLength)
    {
        Object[] newArray = (Object[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array,0,newArray,0,Math.min(array.length, newLength));
        return newArray;
    }

    private CC addSheets(Sheet sheet, int row, int col, MI formula)
    {
        CC cell1 = sheet.newCalcCell(row, col, false, true, false);

        cell1.setFormula(formula);

        return cell1;
    }

    /**
     * Unknown types give 0, the same as "array".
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
     * Unknown error names give 6, the same as "NA".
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
     * Unknown types give 3, the same as "n", the default.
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
     * Values 0 to 90 are kept, and negatives also pass through unchanged. Values 91 to 180 map to
     * 90 - angle, e.g. 135 becomes -45. The value 255 maps to 91, and anything else above 180 maps
     * to 0.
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

    private void available(String zElement, boolean firstPassFlag) throws CellException, X.D_2, IOException, SAXException, ParserConfigurationException {
    	Sheet sheet = null;

		 try {
			sheet = Z.sheetImpl();
			
	        /*
	         * the spreadsheet ml part you are going to load
	         */
	        InputStream sheetStream = null;
	
	        // Reset per sheet so array formula entries from the previous sheet are not carried
	        // over.
	        CodeName = new ArrayFormulaInfo[0];
	
	        /*
	        * Set default protection settings.
	        * 
	        * Sheet is not locked, but most features are marked as locked.
	        */
	        ParseVmlShapes(sheet);
	
	        sheet.getPrintInfo().setHeader("");
	        sheet.getPrintInfo().setFooter("");
	        
	        int iPos = zElement.lastIndexOf("/");
	
	        // Create the relation file path
	        String relPartName = zElement.substring(0, iPos) + "/_rels" + zElement.substring(iPos) + ".rels";
	
	        /*
	        * Get the right relations file for the current sheet.
	        */
	        D_2 sheetRelations = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations(relPartName);
	
	        /*
	        * The first pass only reads the table parts of the sheet.
	        */
	        if(firstPassFlag)
	        {
	            border(sheet, sheetRelations);
	            return;
	        }
	
	
	        /*
	         * get the sheet you will load
	         */        
	        sheetStream = I.GetPart(zElement);
	
	/*******************************************************************************************************
	 * Continues second pass parsing.
	 *******************************************************************************************************
	*/
	
	        /*
	* Create the XML reader for the sheet part
	*/
			X.J_2 readerFactory = new X.J_2();
			// The main namespace is the default. The "r" and "mc" prefixes are registered so the
			// reader can resolve relationship and markup compatibility attributes.
			X.Z_2 namespaces = new X.Z_2("http://schemas.openxmlformats.org/spreadsheetml/2006/main" );
			namespaces.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
			namespaces.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006" );
	
			X.F_2 sheetReader = readerFactory.createXMLReader(namespaces, Element4Sheet.class, Attribute4Sheet.class, sheetStream, null);
			
			int lockSheetProtection = 0;
			
			//reading values for XML elements and storing to passed sheet..
			java.util.Iterator iterator = sheetReader.childElements().iterator();
			// Elements are handled in document order. Unlisted elements are ignored.
			while (iterator.hasNext()) {
				Element4Sheet element = (Element4Sheet) iterator.next();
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
					// Suspending here means every element after sheetProtection, and the pivot and
					// control loading below, runs with protection lifted; the value returned is
					// handed back at the end of the second pass. Without a sheetProtection element
					// it stays 0.
					lockSheetProtection = sheet.suspendProtection();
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
	            sheet.m_rowInfo.I();
	            sheet.m_colInfo.I();
	
	            /*
	             * Loads any pivot tables found in the sheet.
	             */
	            S(sheet, sheetRelations);
	
				/*
	            * Loads all of the controls in the current sheet
				 */
	            bookImpl(sheet, sheetRelations);
	
	            // Only reached on normal completion of the second pass. It pairs with the
	            // suspendProtection call in the sheetProtection case.
	            sheet.resumeProtection(lockSheetProtection);
	        }
	        }
	            catch (Throwable e) {
	    			throw e;
	    		}
	        }
	
	/**
	 * Each control keeps its relation ID and relation. Its target path is added to the book's
	 * preserve list so that part is retained.
	 */
	private void bookImpl(Sheet sheet, D_2 sheetRelations) throws CellException, IOException, SAXException, ParserConfigurationException {
		if (sheetRelations == null)
			return;

		ArrayList<ZI.B_2> controlList = sheetRelations
				.FindRelationsByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableSingleCells");
		ML.Control control;
		String controlPartName;
		for (ZI.B_2 relation : controlList) {
			control = new ML.Control();

			control.Z = relation.getID();

			control.B = relation;

			sheet.getControls().add(control);
			
			controlPartName = CombinePath("xl/worksheets", relation.getTarget());
			sheet.m_book.getPreserveRelTarget().add(controlPartName);
		}
	}

	/**
	 * Only reads table parts, which happens in the first pass. A table whose part stream is null
	 * is skipped.
	 */
	private void border(Sheet sheet, D_2 sheetRelations) throws CellException, IOException, SAXException, ParserConfigurationException, X.D_2 {
		if (sheetRelations == null)
			return;

		Book book = Z.bookImpl();
		ArrayList<ZI.B_2> tableList = sheetRelations.FindRelationsByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table");

        for(ZI.B_2 currentRel : tableList) {
            String tablePath = CombinePath("xl/worksheets", currentRel.getTarget());

	        String tableRelations = PL.GetCorrespondingRelations(tablePath);

	        D_2 relationFile = this.$SwitchMap$com$mirafen$ss$XlsxReadDirectorSax$Element4Relations("/" + tableRelations);

			Hashtable rels = relationFile.getRelations();
			
            InputStream tableStream = I.GetPart("/" + tablePath);

            if(tableStream != null)
            {
            	EK tableReader = new EK();
            	tableReader.ParseTablePart(tableStream, book, sheet, rels);
            }
        }

    }
}
