/*
 * Shared base for writers that emit an Office Open XML spreadsheet package. It holds the source
 * package, writer context and a serializer bound to this writer, string constants for part paths,
 * content types, relationship types and namespaces, and helpers that write color elements and map
 * gradient and color-index values for the styles part. BordersData and FillPatternData are style
 * records whose compare returns 0 for a match and 1 for any difference. Subclasses supply
 * Construct.
 */
package com.mirafen.spreadsheet;

import com.mirafen.paint.ColorValue;
import com.mirafen.paint.HexUtil;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.ComparableEntry;

import java.awt.Color;
import java.io.StringWriter;
import java.util.HashMap;

abstract public class XlsxWriterBase {

    opc.OpcPackage bookSource;
    WriterContext writerContext;
    XlsxSerializer serializer;

    static String relationshipsContentType = "application/vnd.openxmlformats-package.relationships+xml";
    static String officeRelationshipsNs = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static String openXmlNsRoot = "http://schemas.openxmlformats.org";
    static String workbookPath = "/xl/workbook.xml";

    static String sharedStringsPath = "/xl/sharedStrings.xml";

    static String workbookRelsPath = "/xl/_rels/workbook.xml.rels";

    static String worksheetRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet",

    sharedStringsContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml",
            stylesContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml",
            mainContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml",
            worksheetContentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml",
            xmlContentType = "application/xml", contentTypesNs = "http://schemas.openxmlformats.org/package/2006/content-types",
            openXmlTypePrefix = "application/vnd.openxmlformats-";
    static String spreadsheetNs = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";

    static String contentTypesPath = "/[Content_Types].xml";
    static String stylesPath = "/xl/styles.xml";

    /**
     * A fresh table is built on each call; for example Vertical gives 1. A name not in the table
     * makes get return null, and Integer.parseInt then throws NumberFormatException.
     */
    public static int StringToExcelGradientStyle(String s) {
        HashMap gt = new HashMap();
        gt.put("Horizontal", "0");
        gt.put("Vertical", "1");
        gt.put("Diagonl_Up", "2");
        gt.put("Diagonl_Down", "3");
        gt.put("From_Corner", "4");
        gt.put("From_Center", "5");
        return Integer.parseInt((String) gt.get(s));
    }
    /**
     * Indexes up to 63 pass through, 64 and 65 become 0 and 1, and anything above 65 becomes
     * oleAutomatic; for example 64 gives 0 and 70 gives oleAutomatic.
     */
    public static int fixClr(int n, int oleAutomatic) { return(n <= 63 ? n : n > 65 ? oleAutomatic : n - 64); }
    public static int unfixClr(int n, int excelAutomatic) { return(n); }

    class BordersData extends ComparableEntry {
        /**
         * Five slots per record; compare matches style and color index in every slot, and
         * BorderColor takes no part in it.
         */
        public int BorderStyle[] = new int[5], BorderColorIndex[] = new int[5];
        public Color BorderColor[] =
        {Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK};

        public int compare(ArrayValue value) {
            BordersData y = (BordersData)value;
            if (BorderStyle[0] == y.BorderStyle[0]
                    && BorderColorIndex[0] == y.BorderColorIndex[0]
                    && BorderStyle[1] == y.BorderStyle[1]
                    && BorderColorIndex[1] == y.BorderColorIndex[1]
                    && BorderStyle[2] == y.BorderStyle[2]
                    && BorderColorIndex[2] == y.BorderColorIndex[2]
                    && BorderStyle[3] == y.BorderStyle[3]
                    && BorderColorIndex[3] == y.BorderColorIndex[3]
                    && BorderStyle[4] == y.BorderStyle[4]
                    && BorderColorIndex[4] == y.BorderColorIndex[4])
                return 0;
            return 1;
        }
    }

    class FillPatternData extends ComparableEntry {
        int patternType;
        ColorValue foreground = new ColorValue(0);
        ColorValue background = new ColorValue(0);
        public int GradientVariant, GradientStyle;
        FillPatternData() { }
        FillPatternData(int t, ColorValue f, ColorValue b) {
            patternType = t;
            foreground = f;
            background = b;
        }
        public int compare(ArrayValue value) {
            FillPatternData y = (FillPatternData)value;
            // two fills without a pattern are equal
            if (y.patternType == 0
                    && patternType == 0)
                return 0;
            // Otherwise pattern, both colors and both gradient values must all match; pattern 1
            // against pattern 0 gives 1.
            return patternType == y.patternType
                    && foreground.equals(y.foreground)
                    && background.equals(y.background)
                    && GradientVariant == y.GradientVariant
                    && GradientStyle == y.GradientStyle ? 0 : 1;
        }
    }

    /**
     * Pairs an archive entry name with its bytes.
     */
    class ZipArchiveItem {
        String name;
        byte[] data;

        ZipArchiveItem(String n, byte[] d) { name = n; data = d; }
    }

    public XlsxWriterBase(opc.OpcPackage book, WriterContext context) {
        bookSource = book;
        writerContext = context;
        // Created last, after the package and context are stored, and given this writer.
        serializer = new XlsxSerializer(this);
    }

    abstract public void Construct();

    public static void SerializeRgbColor(StringWriter sb, String element, int rgb) {
        // When any bit of the top byte is set the eight-digit hex form is written, otherwise the
        // six-digit one; for example 0x00336699 takes the six-digit path.
        if ((rgb & 0xff000000) != 0)
            sb.write("<" + element + " rgb=\"" + HexUtil.toHexString8(rgb) + "\" />");
        else
            sb.write("<" + element + " rgb=\"" + HexUtil.toHexString6(rgb) + "\" />");
    }

    public static void SerializeColor(StringWriter sb, String element, ColorValue color) {
        // An index-only color is first rebuilt from its index through unfixClr with 64, then
        // written as an indexed attribute if it is still index-only; otherwise its RGB is written
        // by the same top-byte rule as SerializeRgbColor.
        if (color.isIndexOnly())
            color = new ColorValue(unfixClr(color.getIndex(), 64));
        sb.write("<" + element + " ");
        if (color.isIndexOnly())
            sb.write("indexed=\"" + color.getIndex());
        else {
            int rgb = color.getRGB();
            if ((rgb & 0xff000000) != 0)
                sb.write("rgb=\"" + HexUtil.toHexString8(rgb));
            else
                sb.write("rgb=\"" + HexUtil.toHexString6(rgb));
        }
        // Both branches leave the attribute's quote open, so this single write closes it and the
        // element.
        sb.write("\" />");
    }
}
