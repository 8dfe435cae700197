package com.mirafen.spreadsheet;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;

/**
 * Writes the XML of the workbook's main parts for its XlsxWriterBase: the workbook with its sheet
 * list, each worksheet's column widths, row heights and cells, the shared strings and the styles.
 */
public class XlsxSerializer
{
    private final XlsxWriterBase director;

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
        for (int i = 0; i < book.getSheetCount(); i++)
        {
            sb.write("<sheet name=\"" + XlsxWriter.encodeXML(book.getSheet(i).getName()) + "\" sheetId=\"" + (i + 1) + "\" r:id=\"rId" + (i + 1) + "\"/>");
        }
        sb.write("</sheets></workbook>");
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
        int lastRow = sheet.getLastRow();
        StringWriter cols = new StringWriter();
        for (int col = 0; col <= sheet.getLastCol(); col++)
        {
            int width = sheet.getColWidth(col);
            if (width != sheet.getDefaultColWidth())
            {
                cols.write("<col min=\"" + (col + 1) + "\" max=\"" + (col + 1) + "\" width=\"" + width / 256.0 + "\" customWidth=\"1\"/>");
            }
        }
        if (cols.getBuffer().length() > 0)
        {
            sb.write("<cols>" + cols + "</cols>");
        }
        sb.write("<sheetData>");
        for (int row = 0; row <= lastRow; row++)
        {
            int height = sheet.getRowHeight(row);
            boolean custom = height != sheet.getDefaultRowHeight();
            int last = sheet.getLastColForRow(row);
            if (last < 0 && !custom)
            {
                continue;
            }
            sb.write("<row r=\"" + (row + 1) + "\"" + (custom ? " ht=\"" + height / 20.0 + "\" customHeight=\"1\"" : "") + ">");
            for (int col = 0; col <= last; col++)
            {
                SerializeCell(sb, sheet, row, col, inline, strings, stringIndex);
            }
            sb.write("</row>");
        }
        sb.write("</sheetData></worksheet>");
        return sb.toString();
    }

    private void SerializeCell(StringWriter sb, Sheet sheet, int row, int col, boolean inline, List<String> strings, Map<String, Integer> stringIndex) throws Exception
    {
        int type = Math.abs(sheet.getType(row, col));
        SheetCell cell = sheet.getCell(row, col);
        boolean formula = cell != null && cell.isFormula();
        if (type < 1 || type > 3)
        {
            return;
        }
        String ref = columnName(col) + (row + 1);
        String f = "";
        if (formula)
        {
            String text = sheet.getFormula(row, col);
            f = "<f>" + XlsxWriter.encodeXML(text.startsWith("=") ? text.substring(1) : text) + "</f>";
        }
        if (type == 1)
        {
            double value = sheet.getNumber(row, col);
            String number = value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
            sb.write("<c r=\"" + ref + "\">" + f + "<v>" + number + "</v></c>");
        }
        else if (type == 3)
        {
            sb.write("<c r=\"" + ref + "\" t=\"b\">" + f + "<v>" + (sheet.getLogical(row, col) ? 1 : 0) + "</v></c>");
        }
        else
        {
            String text = sheet.getText(row, col);
            if (formula)
            {
                sb.write("<c r=\"" + ref + "\" t=\"str\">" + f + "<v>" + XlsxWriter.encodeXML(text) + "</v></c>");
            }
            else if (inline)
            {
                sb.write("<c r=\"" + ref + "\" t=\"inlineStr\"><is><t xml:space=\"preserve\">" + XlsxWriter.encodeXML(text) + "</t></is></c>");
            }
            else
            {
                Integer index = stringIndex.get(text);
                if (index == null)
                {
                    index = Integer.valueOf(strings.size());
                    strings.add(text);
                    stringIndex.put(text, index);
                }
                sb.write("<c r=\"" + ref + "\" t=\"s\"><v>" + index + "</v></c>");
            }
        }
    }

    /** The shared strings part. */
    public String SerializeSharedStrings(List<String> strings)
    {
        StringWriter sb = new StringWriter();
        sb.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        sb.write("<sst xmlns=\"" + XlsxWriterBase.spreadsheetNs + "\" count=\"" + strings.size() + "\" uniqueCount=\"" + strings.size() + "\">");
        for (String text : strings)
        {
            sb.write("<si><t xml:space=\"preserve\">" + XlsxWriter.encodeXML(text) + "</t></si>");
        }
        sb.write("</sst>");
        return sb.toString();
    }

    /** The styles part: one font, fill, border and cell format that every cell uses. */
    public String SerializeStyles(com.mirafen.paint.Font font)
    {
        StringWriter sb = new StringWriter();
        sb.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        sb.write("<styleSheet xmlns=\"" + XlsxWriterBase.spreadsheetNs + "\"><fonts count=\"1\">");
        XlsxWriter.SerializeFont(sb, font, "font");
        sb.write("</fonts><fills count=\"2\"><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill></fills>");
        sb.write("<borders count=\"1\"><border><left/><right/><top/><bottom/><diagonal/></border></borders>");
        sb.write("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
        sb.write("<cellXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/></cellXfs>");
        sb.write("</styleSheet>");
        return sb.toString();
    }

    /** A column's letters: 0 is A, 26 is AA. */
    static String columnName(int col)
    {
        StringBuilder name = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
        {
            name.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return name.toString();
    }
}
