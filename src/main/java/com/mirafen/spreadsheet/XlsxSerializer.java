/*
 * Builds, as strings, the SpreadsheetML XML of an xlsx package's main parts: the workbook with its
 * sheet list and defined names, each worksheet, its page setup, the shared strings and the styles.
 * SerializeWorksheet also records state. Through style() and its conditional format loop it fills
 * cellFormats and dxfs, which SerializeStyles later writes as cellXfs and dxfs. So the styles part
 * must be written after every worksheet, or the worksheets point at s and dxfId indexes that the
 * styles part lacks. Shared strings flow the same way, through the caller's strings list and
 * stringIndex map.
 */
package com.mirafen.spreadsheet;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.RowColInfo;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;

/**
 * Writes the XML of the workbook's main parts for its XlsxWriterBase: the workbook with its sheet
 * list, each worksheet's column widths, row heights and cells, the shared strings and the styles.
 */
public class XlsxSerializer
{
    /**
     * The caller whose writerContext supplies the book; the workbook part, the default-format
     * check in style() and the styles part all read the book through it.
     */
    private final XlsxWriterBase director;

    /** The cell formats that the worksheets use, in the order of their cellXfs index. */
    private final List<SharedCellFormat> cellFormats = new java.util.ArrayList<SharedCellFormat>();

    /** The conditional formats that the worksheets use, in the order of their dxfId index. */
    private final List<com.mirafen.ss.ConditionalFormat> dxfs = new java.util.ArrayList<com.mirafen.ss.ConditionalFormat>();

    public XlsxSerializer(XlsxWriterBase director)
    {
        this.director = director;
    }

    /** The workbook part; sheet i is relationship rId(i + 1). */
    public String SerializeWorkbook()
    {
        com.mirafen.ss.Book book = director.writerContext.getBook();
        StringWriter sb = new StringWriter();
        sb.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        sb.write("<workbook xmlns=\"" + XlsxWriterBase.spreadsheetNs + "\" xmlns:r=\"" + XlsxWriterBase.officeRelationshipsNs + "\"><sheets>");
        // sheetId and r:id both use the 1-based sheet position, so sheet 0 becomes sheetId 1 and
        // rId1. The caller's workbook relationships must give sheet i the id rId(i + 1).
        for (int i = 0; i < book.getSheetCount(); i++)
        {
            // Hidden state 1 writes "hidden" and 2 writes "veryHidden"; any other value writes no
            // state attribute, and readers then take the sheet as visible.
            int state = book.getSheet(i).getHiddenState();
            sb.write("<sheet name=\"" + XlsxWriter.encodeXML(book.getSheet(i).getName()) + "\" sheetId=\"" + (i + 1) + "\""
                    + (state == 1 ? " state=\"hidden\"" : state == 2 ? " state=\"veryHidden\"" : "") + " r:id=\"rId" + (i + 1) + "\"/>");
        }
        sb.write("</sheets>");
        StringWriter names = new StringWriter();
        for (int i = 0; i < book.getDefinedNameCount(); i++)
        {
            DefinedName name = book.getDefinedName(i);
            // a name that formulas use but nothing defines has no formula
            if (name.getFormula() != null)
            {
                // The formula is unparsed as seen from cell (0, 0), with the same locale info that
                // ValidationSettings.getRule uses. Its leading "=" is dropped because the
                // definedName element holds the bare formula.
                String text = name.getUnparsedFormula(book, 0, 0, book.getGroup().getBasicLocaleInfo(536870912));
                // A negative sheet number leaves out localSheetId and so writes a book-wide name;
                // otherwise the 0-based sheet index scopes the name to that sheet.
                names.write("<definedName name=\"" + XlsxWriter.encodeXML(name.getOOName()) + "\""
                        + (name.getSheetNumber() >= 0 ? " localSheetId=\"" + name.getSheetNumber() + "\"" : "") + ">"
                        + XlsxWriter.encodeXML(text.startsWith("=") ? text.substring(1) : text) + "</definedName>");
            }
        }
        // Names are buffered apart so that definedNames is written only when at least one name has
        // a formula; with none, the element is left out rather than written empty.
        if (names.getBuffer().length() > 0)
        {
            sb.write("<definedNames>" + names + "</definedNames>");
        }
        sb.write("</workbook>");
        return sb.toString();
    }

    /**
     * A worksheet part. Text goes into strings (index by text) unless inline; a formula is written
     * with its result.
     */
    public String SerializeWorksheet(Sheet sheet, boolean inline, List<String> strings, Map<String, Integer> stringIndex) throws Exception
    {
        StringWriter sb = new StringWriter();
        sb.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        sb.write("<worksheet xmlns=\"" + XlsxWriterBase.spreadsheetNs + "\" xmlns:r=\"" + XlsxWriterBase.officeRelationshipsNs + "\">");
        // fit to the pages across and down that the page setup gives
        if (sheet.getPrintInfo().isFitToPage())
        {
            sb.write("<sheetPr><pageSetUpPr fitToPage=\"1\"/></sheetPr>");
        }
        // lastRow starts at the last row that holds a cell. The row-run loop below raises it so
        // that sized or hidden rows past it still get row elements.
        int lastRow = sheet.getLastRow();
        // The col elements are built here but written after sheetViews and sheetFormatPr. The
        // worksheet schema orders sheetPr, sheetViews, sheetFormatPr, cols, sheetData, then
        // protection, autoFilter, mergeCells, conditional formatting and data validations.
        StringWriter cols = new StringWriter();
        // the column and row runs give the set sizes, also those past the last cell
        for (RowColInfo run = sheet.m_colInfo.getFirstInfo(); run != null && run.getFirstRC() <= 0x3FFF; run = run.getNext())
        {
            // Only the run's first column is measured, and that width stands for the whole run. A
            // run at the default width that isn't hidden gets no col element.
            int width = sheet.getColWidth(run.getFirstRC());
            if (width != sheet.getDefaultColWidth() || run.isHidden())
            {
                // min and max are 1-based, and max is clamped to 0x3FFF, the last column index.
                // The width in 1/256 characters is divided by 256, so 2560 becomes width="10.0".
                cols.write("<col min=\"" + (run.getFirstRC() + 1) + "\" max=\"" + (Math.min(run.getLastRC(), 0x3FFF) + 1) + "\" width=\"" + charWidth(sheet, width) / 256.0 + "\" customWidth=\"1\""
                        + (run.isHidden() ? " hidden=\"1\"" : "") + "/>");
            }
        }
        for (RowColInfo run = sheet.m_rowInfo.getFirstInfo(); run != null && run.getFirstRC() <= 0xFFFFF; run = run.getNext())
        {
            // A run that starts past the current lastRow and is custom-sized or hidden moves
            // lastRow to its end, clamped to 0xFFFFF. With the last cell on row 9 and a
            // custom-height run over rows 20 to 24, lastRow becomes 24.
            if (run.getFirstRC() > lastRow && (run.customSize || run.isHidden()))
            {
                lastRow = Math.min(run.getLastRC(), 0xFFFFF);
            }
        }
        // frozen panes, as the sheet's saved view has them
        com.mirafen.ss.SheetViewInfo view = sheet.getViewInfo();
        int x = view.getSplitX(), y = view.getSplitY();
        // A pane is written only when the panes are frozen and split; x counts the frozen columns
        // and y the frozen rows. With x = 0 and y = 3, only ySplit="3" is written and the active
        // pane is bottomLeft; with both positive it is bottomRight.
        if (view.isFrozenPanes() && (x > 0 || y > 0))
        {
            // topLeftCell joins the right pane's first column letters to the lower pane's top row
            // made 1-based, so column 2 and row 3 give "C4".
            sb.write("<sheetViews><sheetView workbookViewId=\"0\"><pane" + (x > 0 ? " xSplit=\"" + x + "\"" : "") + (y > 0 ? " ySplit=\"" + y + "\"" : "")
                    + " topLeftCell=\"" + columnName(view.getLeftColInRightPane()) + (view.getTopRowInLowerPane() + 1) + "\" activePane=\""
                    + (x > 0 && y > 0 ? "bottomRight" : x > 0 ? "topRight" : "bottomLeft") + "\" state=\"frozen\"/></sheetView></sheetViews>");
        }
        // the sheet's default row height (set, not fitted, where it isn't automatic) and column width
        sb.write("<sheetFormatPr defaultRowHeight=\"" + sheet.getDefaultRowHeight() / 20.0 + "\"" + (sheet.isDefaultRowHeightAutomatic() ? "" : " customHeight=\"1\"")
                + " defaultColWidth=\"" + charWidth(sheet, sheet.getDefaultColWidth()) / 256.0 + "\"/>");
        // Writing the buffered cols here, after sheetFormatPr, keeps the order the schema
        // requires.
        if (cols.getBuffer().length() > 0)
        {
            sb.write("<cols>" + cols + "</cols>");
        }
        sb.write("<sheetData>");
        // Rows go out in ascending order from 0 to lastRow, one row element each, with r written
        // 1-based.
        for (int row = 0; row <= lastRow; row++)
        {
            int height = sheet.getRowHeight(row);
            boolean custom = sheet.m_rowInfo.getInfo(row).customSize;
            boolean hidden = sheet.isRowHidden(row);
            int last = sheet.getLastColForRow(row);
            // A visible row with no cells and no custom size is skipped. Custom or hidden rows are
            // written even when empty, so their height or hidden flag survives.
            if (last < 0 && !custom && !hidden)
            {
                continue;
            }
            // The row height is divided by 20 and written only for custom rows, so 300 becomes
            // ht="15.0".
            sb.write("<row r=\"" + (row + 1) + "\"" + (custom ? " ht=\"" + height / 20.0 + "\" customHeight=\"1\"" : "")
                    + (hidden ? " hidden=\"1\"" : "") + ">");
            // Every column up to the row's last cell is handed to SerializeCell, which writes
            // nothing for unformatted empty cells, so gaps add no elements.
            for (int col = 0; col <= last; col++)
            {
                SerializeCell(sb, sheet, row, col, inline, strings, stringIndex);
            }
            sb.write("</row>");
        }
        sb.write("</sheetData>");
        if (sheet.isProtected())
        {
            // the password's hash, and each feature that stays locked
            Sheet.RWSheetImpl p = sheet.getRWSheet();
            short password = p.getProtectionPassword();
            // The 16-bit password hash is masked to 0..65535 before formatting, so a negative
            // short still gives four hex digits; 0x0ABC is written as "0ABC". A hash of 0 omits
            // the attribute. Each flag is 1 when that feature is locked.
            sb.write("<sheetProtection" + (password != 0 ? " password=\"" + String.format("%04X", password & 0xFFFF) + "\"" : "") + " sheet=\"1\""
                    + " objects=\"" + (p.isObjectsLocked() ? 1 : 0) + "\" scenarios=\"" + (p.isScenariosLocked() ? 1 : 0)
                    + "\" formatCells=\"" + (p.isFormatCellsLocked() ? 1 : 0) + "\" formatColumns=\"" + (p.isFormatColumnsLocked() ? 1 : 0)
                    + "\" formatRows=\"" + (p.isFormatRowsLocked() ? 1 : 0) + "\" insertColumns=\"" + (p.isInsertColumnsLocked() ? 1 : 0)
                    + "\" insertRows=\"" + (p.isInsertRowsLocked() ? 1 : 0) + "\" insertHyperlinks=\"" + (p.isInsertHyperlinksLocked() ? 1 : 0)
                    + "\" deleteColumns=\"" + (p.isDeleteColumnsLocked() ? 1 : 0) + "\" deleteRows=\"" + (p.isDeleteRowsLocked() ? 1 : 0)
                    + "\" selectLockedCells=\"" + (p.isSelectLockedCellsLocked() ? 1 : 0) + "\" sort=\"" + (p.isSortLocked() ? 1 : 0)
                    + "\" autoFilter=\"" + (p.isAutoFilterLocked() ? 1 : 0) + "\" pivotTables=\"" + (p.isPivotTablesLocked() ? 1 : 0)
                    + "\" selectUnlockedCells=\"" + (p.isSelectUnlockedCellsLocked() ? 1 : 0) + "\"/>");
        }
        // the autofilter's range, as its built-in name _FilterDatabase holds it
        com.mirafen.ss.TArea filter = sheet.hasDataFilter() && sheet.getDataFilter().getAutoFilterCount() > 0 ? sheet.getDataFilter().getAutoFilterRef() : null;
        // autoFilter is written only when the sheet has a data filter with at least one auto
        // filter. Its corners become column letters and 1-based rows.
        if (filter != null)
        {
            sb.write("<autoFilter ref=\"" + columnName(filter.getCol1()) + (filter.getRow1() + 1) + ":" + columnName(filter.getCol2()) + (filter.getRow2() + 1) + "\"/>");
        }
        StringWriter merged = new StringWriter();
        int count = 0;
        // The iterator spans the whole grid, rows 0 to 1048575 and columns 0 to 16383, so every
        // merged area is visited. count advances in the loop header, and mergeCells is written
        // only when it is above zero.
        for (com.mirafen.paint.ItemIndex.Iterator i = sheet.getMergedCellsIterator(0, 0, 1048575, 16383); i.next(); count++)
        {
            com.mirafen.ss.AreaAnchor area = (com.mirafen.ss.AreaAnchor) i.get();
            merged.write("<mergeCell ref=\"" + columnName(area.getCol1()) + (area.getRow1() + 1) + ":" + columnName(area.getCol2()) + (area.getRow2() + 1) + "\"/>");
        }
        if (count > 0)
        {
            sb.write("<mergeCells count=\"" + count + "\">" + merged + "</mergeCells>");
        }
        // the conditional formats: their areas, and each rule with its type, operator, formulas
        // (relative to the areas' first cell) and the differential style that it gives
        for (int i = 0; i < sheet.getConditionalFormatInfoCount(); i++)
        {
            com.mirafen.ss.NB info = sheet.getConditionalFormatInfo(i);
            // bounds starts as the first area and grows by union over all areas. Its top-left cell
            // is the one the rule formulas are written relative to. The sqref lists the areas
            // separated by spaces.
            com.mirafen.ss.TArea bounds = new com.mirafen.ss.TArea(info.getArea(0));
            StringBuilder sqref = new StringBuilder();
            for (int k = 0; k < info.getAreaCount(); k++)
            {
                com.mirafen.ss.TArea area = info.getArea(k);
                bounds.union(area);
                sqref.append(k > 0 ? " " : "").append(columnName(area.getCol1())).append(area.getRow1() + 1).append(':')
                        .append(columnName(area.getCol2())).append(area.getRow2() + 1);
            }
            StringWriter rules = new StringWriter();
            for (int k = 0; k < info.getConditionalFormatCount(); k++)
            {
                com.mirafen.ss.ConditionalFormat rule = info.getConditionalFormat(k);
                // a rule of no type, and a colour scale, data bar or icon set, whose own parts are not written
                if (CF_TYPES[rule.getType()] == null)
                {
                    continue;
                }
                // A rule enters dxfs only when it is written, so dxfId is its position in dxfs and
                // priority is dxfId + 1. Both keep counting across every sheet this serializer
                // writes: the third rule written in the book gets dxfId 2 and priority 3.
                dxfs.add(rule);
                // Operator 0 maps to "" and writes no operator attribute. Empty contained text or
                // an empty formula leaves out its attribute or element.
                rules.write("<cfRule type=\"" + CF_TYPES[rule.getType()] + "\" dxfId=\"" + (dxfs.size() - 1) + "\" priority=\"" + dxfs.size() + "\""
                        + (rule.getOperator() > 0 ? " operator=\"" + CF_OPERATORS[rule.getOperator()] + "\"" : "") + attribute("text", rule.getContainText()) + ">"
                        + formula("formula", rule.getFormula1(bounds.getRow1(), bounds.getCol1()))
                        + formula("formula", rule.getFormula2(bounds.getRow1(), bounds.getCol1())) + "</cfRule>");
            }
            // A conditional format whose rules were all skipped writes no conditionalFormatting
            // element.
            if (rules.getBuffer().length() > 0)
            {
                sb.write("<conditionalFormatting sqref=\"" + sqref + "\">" + rules + "</conditionalFormatting>");
            }
        }
        // the data validations, as the reader names their types, error styles and operators
        StringWriter validations = new StringWriter();
        for (int i = 0; i < sheet.getValidationCount(); i++)
        {
            com.mirafen.ss.DVRecord rule = sheet.getValidation(i);
            StringBuilder sqref = new StringBuilder();
            for (int k = 0; k < rule.getAreaCount(); k++)
            {
                com.mirafen.ss.TArea area = rule.getArea(k);
                sqref.append(k > 0 ? " " : "").append(columnName(area.getCol1())).append(area.getRow1() + 1).append(':')
                        .append(columnName(area.getCol2())).append(area.getRow2() + 1);
            }
            // Codes are narrowed to fit the tables: type & 7 and operator & 7 index the eight
            // names, so type code 9 reads as 1, "whole". The error style is taken modulo 3.
            // allowBlank, showInputMessage and showErrorMessage are written as 1 for every
            // validation.
            validations.write("<dataValidation type=\"" + DV_TYPES[rule.getType() & 7] + "\" errorStyle=\"" + DV_STYLES[rule.getErrorStyle() % 3]
                    + "\" operator=\"" + DV_OPERATORS[rule.getOperator() & 7] + "\" allowBlank=\"1\" showInputMessage=\"1\" showErrorMessage=\"1\""
                    + attribute("errorTitle", rule.getErrorBoxTitle()) + attribute("error", rule.getErrorBoxText())
                    + attribute("promptTitle", rule.getPromtBoxTitle()) + attribute("prompt", rule.getPromtBoxText()) + " sqref=\"" + sqref + "\">"
                    + formula("formula1", rule.getFormula1()) + formula("formula2", rule.getFormula2()) + "</dataValidation>");
        }
        if (sheet.getValidationCount() > 0)
        {
            // The count equals the number of dataValidation elements, since every validation in
            // the loop is written.
            sb.write("<dataValidations count=\"" + sheet.getValidationCount() + "\">" + validations + "</dataValidations>");
        }
        sb.write("</worksheet>");
        return sb.toString();
    }

    /**
     * The sheet's page setup, after its hyperlinks: what prints beside the cells and the
     * centering, the margins, the paper, scale, pages across and down, page order and
     * orientation, and the header and footer.
     */
    public String SerializePageSetup(Sheet sheet)
    {
        com.mirafen.ss.PrintInfo print = sheet.getPrintInfo();
        // With automatic page numbering, firstPageNumber is 1 and useFirstPageNumber is left out;
        // otherwise the start number is written with useFirstPageNumber="1". Left-to-right page
        // order becomes overThenDown.
        String xml = "<printOptions horizontalCentered=\"" + (print.isHCenter() ? 1 : 0) + "\" verticalCentered=\"" + (print.isVCenter() ? 1 : 0)
                + "\" headings=\"" + (print.isShowRowHeading() ? 1 : 0) + "\" gridLines=\"" + (print.isShowGridLines() ? 1 : 0) + "\"/>"
                + "<pageMargins left=\"" + print.getLeftMargin() + "\" right=\"" + print.getRightMargin() + "\" top=\"" + print.getTopMargin()
                + "\" bottom=\"" + print.getBottomMargin() + "\" header=\"" + print.getHeaderMargin() + "\" footer=\"" + print.getFooterMargin() + "\"/>"
                + "<pageSetup paperSize=\"" + print.getPaperSize() + "\" scale=\"" + print.getScale() + "\" firstPageNumber=\""
                + (print.isAutoPageNumbering() ? 1 : print.getStartPageNumber()) + "\" fitToWidth=\"" + print.getFitWidth() + "\" fitToHeight=\"" + print.getFitHeight()
                + "\" pageOrder=\"" + (print.isLeftToRight() ? "overThenDown" : "downThenOver") + "\" orientation=\"" + (print.isLandscape() ? "landscape" : "portrait")
                + "\" blackAndWhite=\"" + (print.isNoColor() ? 1 : 0) + "\"" + (print.isAutoPageNumbering() ? "" : " useFirstPageNumber=\"1\"")
                + " copies=\"" + print.getNumCopies() + "\"/>";
        // A null header or footer counts as empty. headerFooter is written only when one of them
        // has text, and then only as the odd-page header and footer.
        String header = print.getHeader() == null ? "" : print.getHeader(), footer = print.getFooter() == null ? "" : print.getFooter();
        if (header.length() > 0 || footer.length() > 0)
        {
            xml += "<headerFooter>" + (header.length() > 0 ? "<oddHeader>" + XlsxWriter.encodeXML(header) + "</oddHeader>" : "")
                    + (footer.length() > 0 ? "<oddFooter>" + XlsxWriter.encodeXML(footer) + "</oddFooter>" : "") + "</headerFooter>";
        }
        return xml;
    }

    /**
     * Writes one c element into sb, chosen by the absolute cell type: 1 a number, 3 a logical, 4
     * an error, 2 text; any other type counts as empty.
     */
    private void SerializeCell(StringWriter sb, Sheet sheet, int row, int col, boolean inline, List<String> strings, Map<String, Integer> stringIndex) throws Exception
    {
        int type = Math.abs(sheet.getType(row, col));
        SheetCell cell = sheet.getCell(row, col);
        boolean formula = cell != null && cell.isFormula();
        // ref holds the reference, the r attribute's closing quote and any s attribute, so every
        // write opens with <c r=" and runs straight into ref. For C5 with format position 1 it
        // reads C5" s="2".
        String ref = columnName(col) + (row + 1) + "\"" + style(cell);
        // An empty cell is written only when it carries an s attribute, for example <c r="B2"
        // s="3"/>; an unformatted empty cell writes nothing.
        if (type < 1 || type > 4)
        {
            // an empty cell with a format of its own
            if (ref.contains(" s="))
            {
                sb.write("<c r=\"" + ref + "/>");
            }
            return;
        }
        String f = "";
        if (formula)
        {
            String text = sheet.getFormula(row, col);
            com.mirafen.ss.Formula array = cell.isArrayFormula() ? cell.getFormula() : null;
            // an array formula stands in its first cell with its range; the others hold its results
            if (array == null || (row == array.getArrayRow1() && col == array.getArrayCol1()))
            {
                // The formula text loses its leading "=" because the f element holds the bare
                // formula; the array form adds t="array" and the range from first to last cell.
                f = "<f" + (array == null ? "" : " t=\"array\" ref=\"" + columnName(array.getArrayCol1()) + (array.getArrayRow1() + 1) + ":"
                        + columnName(array.getArrayCol2()) + (array.getArrayRow2() + 1) + "\"") + ">"
                        + XlsxWriter.encodeXML(text.startsWith("=") ? text.substring(1) : text) + "</f>";
            }
        }
        if (type == 1)
        {
            double value = sheet.getNumber(row, col);
            // Whole values below 1e15 in magnitude go through long, so 3.0 is written as "3".
            // Fractions such as 0.5, and large values such as 1e20, use Double.toString.
            String number = value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
            sb.write("<c r=\"" + ref + ">" + f + "<v>" + number + "</v></c>");
        }
        else if (type == 4)
        {
            // An error cell takes t="e" with the error's text as its value.
            sb.write("<c r=\"" + ref + " t=\"e\">" + f + "<v>" + XlsxWriter.encodeXML(sheet.getText(row, col)) + "</v></c>");
        }
        else if (type == 3)
        {
            sb.write("<c r=\"" + ref + " t=\"b\">" + f + "<v>" + (sheet.getLogical(row, col) ? 1 : 0) + "</v></c>");
        }
        else
        {
            String text = sheet.getText(row, col);
            // A formula with a text result uses t="str" with its value inline, so formula results
            // never enter the shared strings.
            if (formula)
            {
                sb.write("<c r=\"" + ref + " t=\"str\">" + f + "<v>" + XlsxWriter.encodeXML(text) + "</v></c>");
            }
            else if (inline)
            {
                sb.write("<c r=\"" + ref + " t=\"inlineStr\"><is><t xml:space=\"preserve\">" + XlsxWriter.encodeXML(text) + "</t></is></c>");
            }
            else
            {
                // Shared string indexes follow first appearance: the first "a" gets
                // strings.size(), here 0; a later "a" reuses 0, and then "b" gets 1. The map keeps
                // the list free of duplicates.
                Integer index = stringIndex.get(text);
                if (index == null)
                {
                    index = Integer.valueOf(strings.size());
                    strings.add(text);
                    stringIndex.put(text, index);
                }
                sb.write("<c r=\"" + ref + " t=\"s\"><v>" + index + "</v></c>");
            }
        }
    }

    /** The s attribute of a cell with a format other than the book's default (ref ends with the r attribute's closing quote and this). */
    private String style(SheetCell cell)
    {
        SharedCellFormat format = cell == null ? null : cell.getFormat();
        // A cell with no format, or with the book's default format, gets no s attribute and so
        // uses xf 0.
        if (format == null || format == director.writerContext.getBook().getDefaultFormat())
        {
            return "";
        }
        // indexOf matches by equals, and a format seen for the first time is appended, so
        // positions follow the order in which cells meet formats. s is position + 1 because
        // cellXfs entry 0 is the default xf.
        int index = cellFormats.indexOf(format);
        if (index < 0)
        {
            index = cellFormats.size();
            cellFormats.add(format);
        }
        return " s=\"" + (index + 1) + "\"";
    }

    /** The shared strings part. */
    public String SerializeSharedStrings(List<String> strings)
    {
        StringWriter sb = new StringWriter();
        sb.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        // count and uniqueCount are both the list size. The list holds one entry per distinct
        // string when SerializeCell alone fills it.
        sb.write("<sst xmlns=\"" + XlsxWriterBase.spreadsheetNs + "\" count=\"" + strings.size() + "\" uniqueCount=\"" + strings.size() + "\">");
        for (String text : strings)
        {
            sb.write("<si><t xml:space=\"preserve\">" + XlsxWriter.encodeXML(text) + "</t></si>");
        }
        sb.write("</sst>");
        return sb.toString();
    }

    /**
     * The styles part: the default font and cell format (index 0), then a font, a number format
     * (ids from 164) and a cell format for each format that the worksheets use.
     */
    public String SerializeStyles(com.mirafen.paint.Font font)
    {
        com.mirafen.ss.Book book = director.writerContext.getBook();
        StringWriter sb = new StringWriter();
        StringWriter numFmts = new StringWriter();
        StringWriter xfs = new StringWriter();
        StringWriter fonts = new StringWriter();
        StringWriter fills = new StringWriter();
        StringWriter borders = new StringWriter();
        // fillCount starts at 2 and borderCount at 1 because fills always open with the none and
        // gray125 fills, and borders with one empty border. A format's own fill therefore gets id
        // 2 or higher.
        int fillCount = 2, borderCount = 1;
        sb.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        sb.write("<styleSheet xmlns=\"" + XlsxWriterBase.spreadsheetNs + "\">");
        // Font 0 is the given default font. Format i gets font i + 1, its own font or else the
        // default, which matches fontId="i + 1" and a fonts count of cellFormats.size() + 1.
        XlsxWriter.SerializeFont(fonts, font, "font");
        int numFmtCount = 0;
        for (int i = 0; i < cellFormats.size(); i++)
        {
            SharedCellFormat format = cellFormats.get(i);
            XlsxWriter.SerializeFont(fonts, format.getFont() != null ? format.getFont() : font, "font");
            int numFmtId = 0;
            String code = format.getValueFormat() != null ? format.getValueFormat().unparse(book.getGroup()) : "";
            // Each format with a code other than General gets a new id from 164 upward, even when
            // codes repeat: the first such format gets 164, the next 165. An empty or General code
            // keeps numFmtId 0.
            if (code.length() > 0 && !code.equalsIgnoreCase("General"))
            {
                numFmtId = 164 + numFmtCount++;
                numFmts.write("<numFmt numFmtId=\"" + numFmtId + "\" formatCode=\"" + XlsxWriter.encodeXML(code) + "\"/>");
            }
            int fillId = 0, borderId = 0;
            // Pattern 0 and codes beyond FILLS keep fillId 0, so such a format has no fill of its
            // own.
            if (format.m_nFillPattern > 0 && format.m_nFillPattern < FILLS.length)
            {
                fillId = fillCount++;
                fills.write("<fill><patternFill patternType=\"" + FILLS[format.m_nFillPattern] + "\"><fgColor rgb=\"" + rgb(book, format.m_nFGColor)
                        + "\"/><bgColor rgb=\"" + rgb(book, format.m_nBGColor) + "\"/></patternFill></fill>");
            }
            com.mirafen.paint.CellBorder b = format.m_border;
            // The OR of the four side styles is non-zero only when some side has a style;
            // otherwise borderId stays 0, the empty border.
            if (b != null && (b.m_nLeftStyle | b.m_nRightStyle | b.m_nTopStyle | b.m_nBottomStyle) != 0)
            {
                borderId = borderCount++;
                borders.write("<border>" + side(book, "left", b.m_nLeftStyle, b.m_nLeftColor) + side(book, "right", b.m_nRightStyle, b.m_nRightColor)
                        + side(book, "top", b.m_nTopStyle, b.m_nTopColor) + side(book, "bottom", b.m_nBottomStyle, b.m_nBottomColor) + "<diagonal/></border>");
            }
            int h = format.getHorizontalAlignment(), v = format.m_eVAlignment;
            // Horizontal code 0 and vertical code 2 are left out, along with out-of-range codes;
            // only other codes write an alignment attribute.
            String alignment = (h > 0 && h < H_ALIGNMENTS.length ? " horizontal=\"" + H_ALIGNMENTS[h] + "\"" : "")
                    + (v != 2 && v >= 0 && v < V_ALIGNMENTS.length ? " vertical=\"" + V_ALIGNMENTS[v] + "\"" : "") + (format.m_bWrap ? " wrapText=\"1\"" : "");
            // an unlocked cell or a hidden formula (while the sheet is protected)
            String protection = !format.m_bLocked || format.m_bHidden ? "<protection locked=\"" + (format.m_bLocked ? 1 : 0) + "\" hidden=\""
                    + (format.m_bHidden ? 1 : 0) + "\"/>" : "";
            // The xf closes itself when it has neither an alignment nor a protection child; each
            // apply flag appears only with the part it covers.
            xfs.write("<xf numFmtId=\"" + numFmtId + "\" fontId=\"" + (i + 1) + "\" fillId=\"" + fillId + "\" borderId=\"" + borderId + "\" xfId=\"0\""
                    + (numFmtId != 0 ? " applyNumberFormat=\"1\"" : "") + " applyFont=\"1\"" + (alignment.length() > 0 ? " applyAlignment=\"1\"" : "")
                    + (protection.length() > 0 ? " applyProtection=\"1\"" : "")
                    + (alignment.length() + protection.length() > 0 ? ">" + (alignment.length() > 0 ? "<alignment" + alignment + "/>" : "") + protection + "</xf>" : "/>"));
        }
        if (numFmtCount > 0)
        {
            sb.write("<numFmts count=\"" + numFmtCount + "\">" + numFmts + "</numFmts>");
        }
        sb.write("<fonts count=\"" + (cellFormats.size() + 1) + "\">" + fonts + "</fonts>");
        sb.write("<fills count=\"" + fillCount + "\"><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill>" + fills + "</fills>");
        sb.write("<borders count=\"" + borderCount + "\"><border><left/><right/><top/><bottom/><diagonal/></border>" + borders + "</borders>");
        sb.write("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
        // cellXfs opens with the default xf, which is what style()'s + 1 relies on; its count
        // covers that entry plus one per collected format.
        sb.write("<cellXfs count=\"" + (cellFormats.size() + 1) + "\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/>" + xfs + "</cellXfs>");
        // the differential styles of the conditional formats: what each defines of the font and
        // the fill, as the cells take it from the rule
        sb.write("<dxfs count=\"" + dxfs.size() + "\">");
        for (com.mirafen.ss.ConditionalFormat dxf : dxfs)
        {
            sb.write("<dxf>");
            if (dxf.isFontDefined())
            {
                sb.write("<font>" + (dxf.isFontStyleDefined() && dxf.isFontBold() ? "<b/>" : "") + (dxf.isFontStyleDefined() && dxf.isFontItalic() ? "<i/>" : "")
                        + (dxf.isFontStrikeoutDefined() ? "<strike val=\"" + (dxf.isFontStrikeout() ? 1 : 0) + "\"/>" : "")
                        + (dxf.isFontUnderlineDefined() && dxf.getFontUnderline() != 0 ? "<u/>" : "")
                        + (dxf.isFontColorDefined() ? "<color rgb=\"" + rgb(book, dxf.getFontColor()) + "\"/>" : "") + "</font>");
            }
            int pattern = dxf.getFillPattern();
            // Unlike the cell fills, pattern 0 is accepted here and writes a "none" fill for the
            // rule.
            if (dxf.isPatternDefined() && pattern >= 0 && pattern < FILLS.length)
            {
                // a solid fill's colour stands in bgColor and its other one in fgColor, as the reader takes them
                boolean solid = pattern == 1;
                boolean fore = solid ? dxf.isPatternBGDefined() : dxf.isPatternFGDefined(), back = solid ? dxf.isPatternFGDefined() : dxf.isPatternBGDefined();
                sb.write("<fill><patternFill patternType=\"" + FILLS[pattern] + "\">" + (fore ? "<fgColor rgb=\"" + rgb(book, solid ? dxf.getBGColor() : dxf.getFGColor()) + "\"/>" : "")
                        + (back ? "<bgColor rgb=\"" + rgb(book, solid ? dxf.getFGColor() : dxf.getBGColor()) + "\"/>" : "") + "</patternFill></fill>");
            }
            sb.write("</dxf>");
        }
        sb.write("</dxfs>");
        sb.write("</styleSheet>");
        return sb.toString();
    }

    /** The names of the fill patterns, the border styles and the alignments, by their codes in a cell format. */
    private static final String[] FILLS = {"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal", "darkVertical", "darkDown",
            "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical", "lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};
    private static final String[] BORDERS = {"none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair", "mediumDashed", "dashDot",
            "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};
    private static final String[] H_ALIGNMENTS = {"general", "left", "center", "right", "fill", "justify", "centerContinuous", "distributed"};
    private static final String[] V_ALIGNMENTS = {"top", "center", "bottom", "justify", "distributed"};

    /** A colour as the rgb attribute's ARGB value, a palette index resolved by the book's palette. */
    /** A column width in 1/256 characters, as the file keeps it, from the book's unit (twips when it keeps them). */
    private static int charWidth(Sheet sheet, int width)
    {
        // Widths are converted with twipsToCharWidth only when the book keeps column widths in
        // twips; otherwise they pass through unchanged.
        return sheet.getBook().isColWidthInTwips() ? sheet.twipsToCharWidth(width) : width;
    }

    private static String rgb(com.mirafen.ss.Book book, com.mirafen.paint.ColorRef color)
    {
        // The palette resolves the colour value to RGB. Only the low 24 bits are kept, behind an
        // FF alpha, so 0x336699 gives "FF336699".
        return String.format("FF%06X", book.getPalette().getRGB(color.toColorValue()) & 0xFFFFFF);
    }

    /** One side of a border: its style and colour, or an empty element for none. */
    private static String side(com.mirafen.ss.Book book, String name, int style, com.mirafen.paint.ColorRef color)
    {
        // Style 0 or a code outside BORDERS gives an empty side element with no colour.
        if (style <= 0 || style >= BORDERS.length)
        {
            return "<" + name + "/>";
        }
        return "<" + name + " style=\"" + BORDERS[style] + "\"><color rgb=\"" + rgb(book, color) + "\"/></" + name + ">";
    }

    /** The names of the data validations' types, error styles and operators, by their codes in DVRecord. */
    private static final String[] DV_TYPES = {"none", "whole", "decimal", "list", "date", "time", "textLength", "custom"};
    private static final String[] DV_STYLES = {"stop", "warning", "information"};
    private static final String[] DV_OPERATORS = {"between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan", "greaterThanOrEqual",
            "lessThanOrEqual"};

    /** The names of the conditional formats' rule types and operators, by their codes in ConditionalFormat. */
    private static final String[] CF_TYPES = {null, "cellIs", "expression", "aboveAverage", null, "containsBlanks", "containsErrors",
            "containsText", null, "duplicateValues", "endsWith", null, "notContainsBlanks", "notContainsErrors", "notContainsText", "timePeriod",
            "top10", "uniqueValues", "top10", "beginsWith"};
    private static final String[] CF_OPERATORS = {"", "between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan", "greaterThanOrEqual",
            "lessThanOrEqual", "beginsWith", "containsText", "endsWith", "notContains"};

    /** An attribute with its text, none for no text. */
    private static String attribute(String name, String text)
    {
        // A null and an empty text are treated alike and write no attribute.
        return text == null || text.isEmpty() ? "" : " " + name + "=\"" + XlsxWriter.encodeXML(text) + "\"";
    }

    /** A formula element with its formula's text, none for no formula. */
    private static String formula(String name, String text)
    {
        // The leading "=" is dropped so that the element holds the bare formula, as in the cells
        // and defined names.
        return text == null || text.isEmpty() ? "" : "<" + name + ">" + XlsxWriter.encodeXML(text.startsWith("=") ? text.substring(1) : text) + "</" + name + ">";
    }

    /** A column's letters: 0 is A, 26 is AA. */
    static String columnName(int col)
    {
        StringBuilder name = new StringBuilder();
        // The loop writes letters in bijective base 26. For col 27, c = 28 writes 'B' since (28 -
        // 1) % 26 is 1; then c = 27 / 26 = 1 puts 'A' in front; then c = 0 ends the loop, giving
        // "AB". Col 0 gives "A".
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
        {
            name.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return name.toString();
    }
}
