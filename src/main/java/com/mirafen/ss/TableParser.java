/*
 * Reads one table part from an input stream and builds the sheet's table object from it. The root
 * element's attributes are collected first, and the table is created from its name and range. The
 * child elements then fill in the auto filter text, each column's id, names, totals label and
 * formulas, and the built-in style and stripe flags. Column formulas are parsed by the book's calc
 * engine relative to the table's top-left cell, using a string parser borrowed from the book's
 * group.
 */
package com.mirafen.ss;

import xmlreader.ElementReader;
import xmlreader.ReadContext;
import xmlreader.TokenMapProvider;
import xmlreader.XmlException;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.TableStyle;
import com.mirafen.util.CellGroup;
import com.mirafen.util.RefParser;
import com.mirafen.util.StringParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class TableParser
{
    /**
     * Attribute tokens the reader reports for the current element. The switches below handle some
     * of them and skip the rest.
     */
    public enum Attribute4Table
    {
        id,
        count,
        name,
        uniqueName,
        displayName,
        tableType,
        ref,
        totalsRowCount,
        totalsRowShown,
        insertRowShift,
        showFirstColumn,
        showLastColumn,
        showRowStripes,
        showColumnStripes,
        totalsRowLabel,
        totalsRowFunction,

    }

    public enum Element4Table
    {
        table, autoFilter, tableColumns, tableColumn, calculatedColumnFormula, totalsRowFormula, xmlColumnPr, tableStyleInfo
    }

    public TableParser()
    {
    }

    public void ParseTablePart(InputStream is, Book book, Sheet sheet, Hashtable relationships)
    throws XmlException, CellException
    {
        CalcEngine calcEngine = book.getCalcEngine();
        CellGroup semaphore = book.getGroup();

        TokenMapProvider<Element4Table, Attribute4Table> tokenMapProvider = new TokenMapProvider<Element4Table, Attribute4Table>();
        String xmlns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        ReadContext context = new ReadContext(xmlns);
        // The r prefix is bound to the relationships namespace so that attributes in it can be
        // resolved while reading.
        context.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

        ElementReader<Element4Table, Attribute4Table> reader = tokenMapProvider.createXMLReader(context, Element4Table.class, Attribute4Table.class, is, book.getGroup());

        // Defaults used when the root element leaves out an attribute: no name or range, id -1,
        // type worksheet, no total rows, and both flags off.
        String tableName = null;
        RangeRef ref = null;
        int id = -1;
        String displayName = null;
        String tableType = "worksheet";
        int totalRowCount = 0;
        boolean totalRowShown = false;
        boolean insertRowShift = false;

        for (Attribute4Table i : reader.attributes()) {
            switch (i) {
                case id:
                    id = reader.getInt();
                    break;
                case displayName:
                    displayName = reader.getText();
                    break;
                case ref: {
                    String areaRef = reader.getText();
                    // The ref text is parsed as an area and bound to this sheet. Its top-left cell
                    // later serves as the base for column formulas.
                    TArea area = new RefParser().getArea(areaRef);

                    ref = new RangeRef(area, sheet);

                    break;
                }
                case name:
                    tableName = reader.getText();
                    break;
                case uniqueName:
                    break;
                case tableType:
                    tableType = reader.getText();
                    break;
                case totalsRowCount:
                    totalRowCount = reader.getInt();
                    break;
                case totalsRowShown:
                    totalRowShown = reader.getBoolean();
                    break;
                case insertRowShift:
                    insertRowShift = reader.getBoolean();
                    break;
                default:

            }

        }
        // The table is created before any child element is read, because tableColumns looks up
        // columns in the table's own list by position rather than adding new ones.
        Table object = sheet.getListObjects().Create(tableName, ref);
        object.setIndex(id);
        object.setDisplayName(displayName);
        object.setTableType(tableType);
        object.setTotalRowCount(totalRowCount);

        // a shown total row resets the total row count
        if (totalRowShown != false) {
            object.setTotalRowShown(totalRowShown);
            object.setTotalRowCount(0);
        }
        object.setInsertRowShift(insertRowShift ? 1 : 0);

        for (Element4Table i : reader.childElements()) {
            switch (i) {
                case autoFilter:
                    // The auto filter is kept as the raw element text in AutoFilterStream, not
                    // parsed.
                    String autoFilter = reader.getElementText(null, null);
                    object.AutoFilterStream = autoFilter;
                    break;
                case tableColumns: {
                    int colIndex = 0;
                    ArrayList columns = object.getColumns();
                    // Each tableColumn element is matched to the table's next column by position:
                    // the first id attribute picks column 0, the next picks column 1, and so on.
                    // The other attributes go to the column the id picked, so within an element
                    // the id must be read before them.
                    for (Object columnObj : reader.childElements(Element4Table.tableColumn)) {
                        int colId;
                        TableColumn TC = null;
                        for (Object TCi : reader.attributes()) {
                            switch ((Attribute4Table)TCi) {
                                case id:
                                    colId = reader.getInt();
                                    TC = (TableColumn)columns.get(colIndex++);
                                    TC.setId(colId);
                                    break;
                                case name:
                                    TC.setName(reader.getText());
                                    break;
                                case uniqueName:
                                    TC.setUniqueName(reader.getText());
                                    break;
                                case totalsRowLabel:
                                    TC.setTotalRowLabel(reader.getText());
                                    break;
                                case totalsRowFunction:
                                    TC.setTotalcalculation(reader.getText());
                                    break;
                            }
                        }
                        for (Object TCi : reader.childElements()) {
                            switch ((Element4Table)TCi) {
                                case calculatedColumnFormula:
                                // Both formula kinds are stored the same way: the raw text is set
                                // first, then replaced by the parsed result.
                                case totalsRowFormula: {
                                    String formula = reader.getText();
                                    TC.setCalculatedFormula(formula);

                                    StringParser stringParser = semaphore.getStringParser(formula);
                                        try
                                        {
                                            TableReferenceResolver tableReferenceResolver = new TableReferenceResolver(book);
                                            // Parsing uses the table's first row and column as the
                                            // base cell, or row 0 and column 0 when no ref was
                                            // read. The resolver is cleared after a successful
                                            // parse.
                                            TC.setCalculatedFormula(calcEngine.parse(stringParser, tableReferenceResolver, book, sheet, ref != null? ref.getRow1() : 0, ref != null? ref.getCol1() : 0, 4198400, null, book.getGroup().getBasicLocaleInfo(536870912)));
                                            tableReferenceResolver.clear();
                                        }
                                    catch(FormulaParseException formulaParseException)
                                    {
                                        throw formulaParseException;
                                    }
                                    finally
                                    {
                                        // The string parser goes back to the group in every case,
                                        // even when parsing throws, so the group does not lose it.
                                        semaphore.release(stringParser);
                                    }
                                    break;
                                  }
                                case xmlColumnPr:
                                    // The xmlColumnPr element is kept as its raw text.
                                    TC.m_xmlColumnPr = reader.getElementText(null, new HashMap());
                            }
                        }
                    }
                    break;
                }
                case tableStyleInfo: {
                    for (Attribute4Table o : reader.attributes()) {
                        switch (o) {
                            case name: {
                                String name = reader.getText();
                                // Only names that TableStyle contains are applied; any other name
                                // leaves the table's style unchanged.
                                if (TableStyle.contains(name))
                                    object.setTableBuiltInStyles(TableStyle.valueOf(name));
                            }
                            ;
                            break;
                            case showRowStripes:
                                // The stripe flags come from the style info element, not from the
                                // table root.
                                object.setRowStripes(reader.getBoolean());
                                break;
                            case showColumnStripes:
                                object.setColumnStripes(reader.getBoolean());
                                break;

                        }
                    }
                }

            }
        }
    }
}
