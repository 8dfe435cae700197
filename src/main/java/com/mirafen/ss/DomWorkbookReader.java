/*
 * Builds the workbook model from an xlsx package by parsing whole XML parts into DOM trees.
 * Construct first maps each workbook relationship Id to a part path and loads the shared strings.
 * It then sizes the book to the number of sheet entries, names each sheet, and reads the sheet's
 * worksheet part when that part exists. readSheet applies custom column widths and row heights,
 * then passes each cell to readCell. readCell chooses a formula, inline string, shared string,
 * literal string, boolean or number from the cell's f element and t attribute, and leaves error
 * cells empty.
 */
package com.mirafen.ss;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import opc.OpcPackage;
import xml.XmlUtil;

/**
 * The DOM reader of an xlsx package, for when the streaming reader is off: the workbook's sheets
 * with their names, the shared strings, and each worksheet's column widths, row heights, cell
 * values and formulas.
 */
class DomWorkbookReader extends WorkbookReader
{
    DomWorkbookReader(OpcPackage archive, SpreadsheetModel context)
    {
        super(archive, context);
    }

    @Override
    public void Construct() throws IOException
    {
        try
        {
            Book book = context.bookImpl();
            Element workbook = parse(workbookPath);
            Map<String, String> targets = new HashMap<String, String>();
            Element rels = parse(workbookRelationsPath);
            if (rels != null)
            {
                NodeList list = rels.getElementsByTagNameNS("*", "Relationship");
                for (int i = 0; i < list.getLength(); i++)
                {
                    Element rel = (Element) list.item(i);
                    // Each target is combined with /xl, so the stored path can go straight to
                    // parse.
                    targets.put(rel.getAttribute("Id"), CombinePath("/xl", rel.getAttribute("Target")));
                }
            }
            List<String> strings = readSharedStrings();
            NodeList sheets = workbook.getElementsByTagNameNS("*", "sheet");
            // The book keeps at least one sheet even when the workbook lists none.
            book.setNumSheets(Math.max(1, sheets.getLength()));
            for (int i = 0; i < sheets.getLength(); i++)
            {
                Element entry = (Element) sheets.item(i);
                Sheet sheet = book.getSheet(i);
                sheet.setName(entry.getAttribute("name"));
                // A sheet without a matching relation, or whose part is absent, keeps only its
                // name.
                String target = targets.get(XmlUtil.getAttributeNS(entry, "id", relationshipsNamespace));
                Element worksheet = target != null ? parse(target) : null;
                if (worksheet != null)
                {
                    readSheet(worksheet, sheet, strings);
                }
            }
        }
        catch (IOException e)
        {
            // IOExceptions pass through unchanged; the wrapping below is for everything else.
            throw e;
        }
        catch (Exception e)
        {
            // Parser and number-format failures are rethrown as IOException with the original as
            // cause, because Construct declares only IOException.
            IOException wrapped = new IOException(e.getMessage());
            wrapped.initCause(e);
            throw wrapped;
        }
    }

    /** The root element of a part, or null when the package lacks it. */
    private Element parse(String path) throws Exception
    {
        InputStream in = archive.GetPart(path);
        if (in == null)
        {
            return null;
        }
        Document document = XmlUtil.parseXML(in);
        return document.getDocumentElement();
    }

    private List<String> readSharedStrings() throws Exception
    {
        List<String> strings = new ArrayList<String>();
        Element sst = parse(sharedStringsPath);
        if (sst != null)
        {
            // The position of each si element is the index that "s" cells use.
            NodeList items = sst.getElementsByTagNameNS("*", "si");
            for (int i = 0; i < items.getLength(); i++)
            {
                strings.add(text((Element) items.item(i)));
            }
        }
        return strings;
    }

    /** The text of the t elements under an element, runs joined; phonetic runs left out. */
    private static String text(Element parent)
    {
        StringBuilder sb = new StringBuilder();
        // The search covers all descendants, so the t of every rich-text run is joined. The parent
        // check drops the t elements inside rPh.
        NodeList ts = parent.getElementsByTagNameNS("*", "t");
        for (int i = 0; i < ts.getLength(); i++)
        {
            Node t = ts.item(i);
            if (!"rPh".equals(t.getParentNode().getLocalName()))
            {
                sb.append(t.getTextContent());
            }
        }
        return sb.toString();
    }

    private static void readSheet(Element worksheet, Sheet sheet, List<String> strings) throws Exception
    {
        NodeList cols = worksheet.getElementsByTagNameNS("*", "col");
        for (int i = 0; i < cols.getLength(); i++)
        {
            Element col = (Element) cols.item(i);
            // Only widths marked custom are applied. Multiplying by 256 stores the width in 1/256
            // units, so a width of 8.5 becomes 2176.
            if (col.hasAttribute("width") && XmlUtil.getAttributeAsBoolean(col, "customWidth"))
            {
                // The min and max attributes start at 1, while the sheet counts columns from 0.
                // The upper end is capped at 0x3FFF.
                int min = XmlUtil.getAttributeAsInt(col, "min") - 1;
                int max = Math.min(XmlUtil.getAttributeAsInt(col, "max") - 1, 0x3FFF);
                sheet.setColWidth(min, max, (int) (XmlUtil.getAttributeAsDouble(col, "width") * 256.0), true);
            }
        }
        NodeList rows = worksheet.getElementsByTagNameNS("*", "row");
        int rowIndex = -1;
        for (int i = 0; i < rows.getLength(); i++)
        {
            Element row = (Element) rows.item(i);
            // A row without r follows the previous row. Because rowIndex starts at -1, a first row
            // without r is row 0.
            rowIndex = row.hasAttribute("r") ? XmlUtil.getAttributeAsInt(row, "r") - 1 : rowIndex + 1;
            if (row.hasAttribute("ht") && XmlUtil.getAttributeAsBoolean(row, "customHeight"))
            {
                // Points times 20 gives twips, so a height of 15 becomes 300.
                sheet.setRowHeight(rowIndex, rowIndex, (int) (XmlUtil.getAttributeAsDouble(row, "ht") * 20.0), true, false);
            }
            NodeList cells = row.getElementsByTagNameNS("*", "c");
            int colIndex = -1;
            for (int j = 0; j < cells.getLength(); j++)
            {
                Element cell = (Element) cells.item(j);
                // A cell without r takes the column after the previous cell. In a row, the first
                // such cell is column 0.
                colIndex = cell.hasAttribute("r") ? column(cell.getAttribute("r")) : colIndex + 1;
                readCell(cell, sheet, rowIndex, colIndex, strings);
            }
        }
    }

    private static void readCell(Element cell, Sheet sheet, int row, int col, List<String> strings) throws Exception
    {
        Element f = XmlUtil.getElementByLocalName(cell, "f");
        // A non-empty formula takes precedence over any cached value. An empty f element falls
        // through to the value handling.
        if (f != null && f.getTextContent().length() > 0)
        {
            sheet.setFormula(row, col, f.getTextContent());
            return;
        }
        String type = cell.getAttribute("t");
        Element v = XmlUtil.getElementByLocalName(cell, "v");
        // Inline strings come before the v check because their text sits in is, not in v.
        if ("inlineStr".equals(type))
        {
            Element is = XmlUtil.getElementByLocalName(cell, "is");
            if (is != null)
            {
                sheet.setText(row, col, text(is));
            }
            return;
        }
        if (v == null)
        {
            return;
        }
        String value = v.getTextContent();
        if ("s".equals(type))
        {
            // An index outside the shared strings leaves the cell empty. A non-numeric index
            // throws, and Construct wraps that failure.
            int index = Integer.parseInt(value.trim());
            if (index >= 0 && index < strings.size())
            {
                sheet.setText(row, col, strings.get(index));
            }
        }
        else if ("str".equals(type))
        {
            sheet.setText(row, col, value);
        }
        else if ("b".equals(type))
        {
            // Only "1" is true; any other value sets false.
            sheet.setLogical(row, col, "1".equals(value.trim()));
        }
        else if (!"e".equals(type))
        {
            // Error cells are skipped. A missing t, or any type not handled above, is read as a
            // number.
            sheet.setNumber(row, col, Double.parseDouble(value.trim()));
        }
    }

    /** The column of a cell reference such as "AB12": 27. */
    private static int column(String ref)
    {
        int col = 0;
        for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++)
        {
            // The letters form a base-26 number with digits 1 to 26. For "AB", A gives 1, then
            // 1*26 + 2 = 28, and the return subtracts 1.
            col = col * 26 + (Character.toUpperCase(ref.charAt(i)) - 'A' + 1);
        }
        return col - 1;
    }
}
