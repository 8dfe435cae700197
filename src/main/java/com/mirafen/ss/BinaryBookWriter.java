package com.mirafen.ss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.mirafen.paint.CellBorder;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.util.ValueFormat;

import com.mirafen.spreadsheet.BinaryWriter;

import io.Storage;
import stream.DataSink;

/**
 * Writes a Book as a BIFF8 Workbook stream in a compound document: the globals with a BOUNDSHEET
 * record for each sheet, the sheets' EXTERNSHEET table and the defined names, the fonts, number
 * formats and XF records of the cells' formats (XF 16 on, one per format other than the book's
 * default; 0 to 15 are the default ones), then each sheet's substream with its row heights, column
 * widths and cell values, the records that CompoundReader reads back. With an open password in
 * the write context, a FILEPASS record follows the globals' BOF and the later record bodies are
 * RC4-encrypted (CryptoStream), as CompoundReader.decrypt reads them.
 */
class BinaryBookWriter extends BookWriter implements com.mirafen.drawing.ClientDataWriter
{
    static final int SUPBOOK = 0x01AE;
    static final int EXTERNSHEET = 0x0017;
    static final int NAME = 0x0018;
    static final int FONT = 0x0031;
    static final int FORMAT = 0x041E;
    static final int XF = 0x00E0;
    /** The first XF of the cells' own formats, after the 16 default ones. */
    static final int FIRST_CELL_XF = 16;
    /** The first number format id of the workbook's own formats. */
    static final int FIRST_FORMAT_ID = 164;

    private final Storage storage;
    /** The sheet names, by sheet index, which is also their EXTERNSHEET index. */
    private final List<String> sheetNames = new ArrayList<String>();
    /** The defined names, in the order of their NAME records. */
    private final List<String> definedNames = new ArrayList<String>();
    /** The cells' formats other than the default, in the order of their XF records. */
    private final List<SharedCellFormat> formats = new ArrayList<SharedCellFormat>();
    private final Map<SharedCellFormat, Integer> formatIndex = new IdentityHashMap<SharedCellFormat, Integer>();
    /** The fonts of the textboxes' text, written after the formats' fonts. */
    private final List<Font> textFonts = new ArrayList<Font>();
    /** The cipher of a workbook written with an open password, else null. */
    private com.mirafen.spreadsheet.CryptoStream cipher;
    /** Writes the drawing group and the sheets' drawings, this writer the parts of each shape that belong to the sheet. */
    private final com.mirafen.drawing.EscherDrawingWriter drawings = new com.mirafen.drawing.EscherDrawingWriter(this);
    /** The drawing group's records, where a sheet has shapes. */
    private byte[] drawingGroup;

    public BinaryBookWriter(Book book, DataSink out, WriteContext context)
    {
        super(book, context);
        storage = Storage.create(out);
    }

    @Override
    public boolean write() throws Exception
    {
        boolean result = super.write();
        int count = book.getSheetCount();
        for (int i = 0; i < count; i++)
        {
            sheetNames.add(book.getSheet(i).getName());
        }
        for (int k = 0; k < book.getDefinedNameCount(); k++)
        {
            definedNames.add(book.getDefinedName(k).getName());
        }
        collectFormats();
        String password = context != null && context.getProtection() != null ? context.getProtection().getOpenPassword() : null;
        if (password != null && password.length() > 0)
        {
            // the FILEPASS body starts after the globals' BOF record (4 + 16 bytes)
            cipher = new com.mirafen.spreadsheet.CryptoStream(book.getGroup(), 8, (short) 0, 24, password);
        }
        byte[][] sheets = new byte[count][];
        for (int i = 0; i < count; i++)
        {
            // the drawing group first: the sheets' drawings take their shape ids from it
            if (drawingGroup == null && book.getSheet(i).hasDrawing() && book.getSheet(i).getDrawingImpl().getShapeCount() > 0)
            {
                drawingGroup = bytes(drawings.write(book.getDrawingGroupImpl()));
            }
        }
        for (int i = 0; i < count; i++)
        {
            sheets[i] = writeSheet(book.getSheet(i));
        }
        // the globals' length doesn't hang on the offsets, so a first pass measures it
        int[] offsets = new int[count];
        int globals = writeGlobals(offsets).length;
        int offset = globals;
        for (int i = 0; i < count; i++)
        {
            offsets[i] = offset;
            offset += sheets[i].length;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(writeGlobals(offsets));
        for (byte[] sheet : sheets)
        {
            all.write(sheet);
        }
        byte[] data = all.toByteArray();
        if (cipher != null)
        {
            encrypt(data);
        }
        OutputStream stream = storage.createStream("Workbook");
        stream.write(data);
        stream.close();
        return result;
    }

    /**
     * Encrypts the record bodies after the FILEPASS record in place: the key stream runs on over
     * the headers, which stay in clear, as do the BOF records and each BOUNDSHEET's stream offset.
     */
    private void encrypt(byte[] data)
    {
        int p = 4 + RecordReader.word(data, 2);
        p += 4 + RecordReader.word(data, p + 2);
        while (p + 4 <= data.length)
        {
            int type = RecordReader.word(data, p);
            int body = p + 4;
            int end = body + RecordReader.word(data, p + 2);
            cipher.cycle(4);
            if (CompoundReader.isClearRecord(type))
            {
                cipher.cycle(end - body);
            }
            else if (type == CompoundReader.BOUNDSHEET)
            {
                cipher.cycle(4);
                cipher.encrypt(data, body + 4, end);
            }
            else
            {
                cipher.encrypt(data, body, end);
            }
            p = end;
        }
    }

    @Override
    public void close() throws Exception
    {
        storage.release();
    }

    private byte[] writeGlobals(int[] offsets) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter w = new BinaryWriter(out);
        writeBof(w, 0x0005);
        if (cipher != null)
        {
            byte[] filePass = new byte[0x36];
            int length = cipher.getFILEPASS(filePass, 0);
            w.start(CompoundReader.FILEPASS);
            for (int i = 0; i < length; i++)
            {
                w.put(filePass[i]);
            }
            w.write();
        }
        w.start(0x0042); // CODEPAGE: UTF-16
        w.putShort((short) 1200);
        w.write();
        writeFormats(w);
        for (int i = 0; i < offsets.length; i++)
        {
            w.start(CompoundReader.BOUNDSHEET);
            w.putInt(offsets[i]);
            // a worksheet, and its hidden state
            w.putShort(book.getSheet(i).getHiddenState());
            String name = book.getSheet(i).getName();
            w.put((byte) w.prepareString(name));
            w.writeString();
            w.write();
        }
        writeNames(w);
        if (drawingGroup != null)
        {
            putRecord(w, CompoundReader.MSODRAWINGGROUP, drawingGroup, 0, drawingGroup.length);
        }
        w.start(CompoundReader.EOF);
        w.write();
        return out.toByteArray();
    }

    /**
     * The own-book SUPBOOK, an EXTERNSHEET entry for each sheet, and a NAME record for each
     * defined name (its sheet's index + 1 for a sheet's own name, 0 for the book's); a name whose
     * formula BiffFormula can't write keeps its place with an empty formula.
     */
    private void writeNames(BinaryWriter w) throws IOException
    {
        int count = sheetNames.size();
        w.start(SUPBOOK);
        w.putShort((short) count);
        w.put((byte) 1);
        w.put((byte) 4);
        w.write();
        w.start(EXTERNSHEET);
        w.putShort((short) count);
        for (int i = 0; i < count; i++)
        {
            w.putShort((short) 0);
            w.putShort((short) i);
            w.putShort((short) i);
        }
        w.write();
        for (int k = 0; k < definedNames.size(); k++)
        {
            DefinedName name = book.getDefinedName(k);
            String formula = name.getFormula(book, 0, 0, book.getGroup().getBasicLocaleInfo(536870912));
            byte[] tokens = formula == null ? null : BiffFormula.encode(formula, sheetNames, definedNames);
            if (tokens == null)
            {
                tokens = new byte[0];
            }
            Sheet scope = name.m_sheet;
            w.start(NAME);
            w.putShort((short) (name.isHidden() ? 1 : 0));
            w.put((byte) 0);
            w.put((byte) w.prepareString(definedNames.get(k)));
            w.putShort((short) tokens.length);
            w.putShort((short) 0);
            w.putShort((short) (scope == null ? 0 : sheetNames.indexOf(scope.getName()) + 1));
            w.putZeros(4);
            w.writeString();
            for (byte b : tokens)
            {
                w.put(b);
            }
            w.write();
        }
    }

    /** The formats of the cells that are written, other than the book's default, each once. */
    private void collectFormats()
    {
        SharedCellFormat defaultFormat = book.getDefaultFormat();
        for (int i = 0; i < book.getSheetCount(); i++)
        {
            Sheet sheet = book.getSheet(i);
            int lastRow = sheet.getLastRow();
            for (int row = 0; row <= lastRow; row++)
            {
                int last = sheet.getLastColForRow(row);
                for (int col = 0; col <= last; col++)
                {
                    SheetCell cell = sheet.getCell(row, col);
                    SharedCellFormat format = cell != null ? cell.getFormat() : null;
                    if (format != null && format != defaultFormat && !formatIndex.containsKey(format))
                    {
                        formatIndex.put(format, formats.size());
                        formats.add(format);
                    }
                }
            }
        }
    }

    /** The XF index of a cell: its format's, or 15, the default cell XF. */
    private int xfIndex(SheetCell cell)
    {
        Integer k = cell != null ? formatIndex.get(cell.getFormat()) : null;
        return k != null ? FIRST_CELL_XF + k : 15;
    }

    /**
     * FONT records (the book's default font as fonts 0 to 3; font k of the formats is number
     * 5 + k, as font 4 is never written, and the textboxes' fonts follow), a FORMAT record for each format's number format
     * (FIRST_FORMAT_ID + k), and the XF records: 16 defaults, then one for each format.
     */
    private void writeFormats(BinaryWriter w) throws IOException
    {
        for (int i = 0; i < 4; i++)
        {
            writeFont(w, book.getDefaultFont(), 0x7FFF);
        }
        List<Font> fonts = new ArrayList<Font>();
        for (SharedCellFormat format : formats)
        {
            fonts.add(format.getFont() != null ? format.getFont() : book.getDefaultFont());
        }
        fonts.addAll(textFonts);
        for (Font font : fonts)
        {
            // colour index 0 is the automatic one
            ColorRef color = font.getColor();
            writeFont(w, font, color == null || color.isIndexOnly() && color.getIndex() == 0 ? 0x7FFF : colorIndex(color));
        }
        for (int k = 0; k < formats.size(); k++)
        {
            ValueFormat valueFormat = formats.get(k).getValueFormat();
            if (valueFormat != null)
            {
                w.start(FORMAT);
                w.putShort((short) (FIRST_FORMAT_ID + k));
                w.putString(valueFormat.unparse(book.getGroup(), book.getGroup().getBasicLocaleInfo(536870912)));
                w.write();
            }
        }
        for (int i = 0; i < FIRST_CELL_XF; i++)
        {
            // 0 to 14 the style XFs, 15 the default cell XF
            writeXf(w, 0, 0, i < 15 ? 0xFFF5 : 0x0001, null);
        }
        for (int k = 0; k < formats.size(); k++)
        {
            // 1: the cell is locked, 2: its formula is hidden (while the sheet is protected)
            writeXf(w, 5 + k, formats.get(k).getValueFormat() != null ? FIRST_FORMAT_ID + k : 0,
                    (formats.get(k).m_bLocked ? 1 : 0) | (formats.get(k).m_bHidden ? 2 : 0), formats.get(k));
        }
    }

    /** The palette index of a colour (the nearest one for an RGB colour), as the XF and FONT records hold it. */
    private int colorIndex(ColorRef color)
    {
        return color == null ? 0 : book.getPalette().asPaletteIndex(color.toColorValue()) & 0x7F;
    }

    /** A FONT record: height in twips, italic and strikeout, colour index, weight, underline, name. */
    private static void writeFont(BinaryWriter w, Font font, int color) throws IOException
    {
        w.start(FONT);
        w.putShort((short) font.getHeight());
        w.putShort((short) ((font.getItalic() ? 0x0002 : 0) | (font.getStrikeout() ? 0x0008 : 0)));
        w.putShort((short) color);
        w.putShort((short) (font.getBold() ? 700 : 400));
        w.putShort((short) 0);
        w.put((byte) (!font.getUnderline() ? 0 : font.m_iUnderline == 2 ? 2 : 1));
        w.putZeros(3);
        String name = font.getName() != null ? font.getName() : "";
        w.put((byte) w.prepareString(name));
        w.writeString();
        w.write();
    }

    /**
     * An XF record: its font and number format, its type and parent flags, and the alignment,
     * borders and fill of its cell format (none: the default ones, bottom aligned).
     */
    private void writeXf(BinaryWriter w, int font, int numberFormat, int flags, SharedCellFormat format) throws IOException
    {
        w.start(XF);
        w.putShort((short) font);
        w.putShort((short) numberFormat);
        w.putShort((short) flags);
        w.put((byte) (format == null ? 0x20 : format.getHorizontalAlignment() & 7 | (format.m_bWrap ? 8 : 0) | (format.m_eVAlignment & 7) << 4));
        w.putZeros(3);
        CellBorder b = format != null && format.m_border != null ? format.m_border : new CellBorder();
        w.putInt(b.m_nLeftStyle & 15 | (b.m_nRightStyle & 15) << 4 | (b.m_nTopStyle & 15) << 8 | (b.m_nBottomStyle & 15) << 12
                | colorIndex(b.m_nLeftColor) << 16 | colorIndex(b.m_nRightColor) << 23);
        int pattern = format == null ? 0 : format.m_nFillPattern & 0x3F;
        w.putInt(colorIndex(b.m_nTopColor) | colorIndex(b.m_nBottomColor) << 7 | pattern << 26);
        w.putShort((short) (pattern == 0 ? 64 | 65 << 7 : colorIndex(format.m_nFGColor) | colorIndex(format.m_nBGColor) << 7));
        w.write();
    }

    /** A column width in 1/256 characters, as the file keeps it, from the book's unit (twips when it keeps them). */
    private static int charWidth(Sheet sheet, int width)
    {
        return sheet.getBook().isColWidthInTwips() ? sheet.twipsToCharWidth(width) : width;
    }

    private byte[] writeSheet(Sheet sheet) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter w = new BinaryWriter(out);
        writeBof(w, 0x0010);
        int lastRow = sheet.getLastRow();
        // the default row height (1: set, not fitted) and column width
        w.start(CompoundReader.DEFAULTROWHEIGHT);
        w.putShort((short) (sheet.isDefaultRowHeightAutomatic() ? 0 : 1));
        w.putShort((short) sheet.getDefaultRowHeight());
        w.write();
        writePageSetup(w, sheet.getPrintInfo());
        w.start(CompoundReader.STANDARDWIDTH);
        w.putShort((short) charWidth(sheet, sheet.getDefaultColWidth()));
        w.write();
        // the column and row runs give the set sizes, also those past the last cell (heights fitted
        // to the cells are not set ones: they are fitted again when the book is read)
        for (RowColInfo run = sheet.m_colInfo.getFirstInfo(); run != null && run.getFirstRC() <= 0xFF; run = run.getNext())
        {
            int width = sheet.getColWidth(run.getFirstRC());
            if (width != sheet.getDefaultColWidth() || run.isHidden())
            {
                w.start(CompoundReader.COLINFO);
                w.putShort((short) run.getFirstRC());
                w.putShort((short) Math.min(run.getLastRC(), 0xFF));
                w.putShort((short) charWidth(sheet, width));
                w.putShort((short) 15);
                w.putShort((short) (run.isHidden() ? 1 : 0));
                w.putZeros(2);
                w.write();
            }
        }
        // the autofilter's columns and criteria (its range is the sheet's _FilterDatabase name)
        sheet.getDataFilter().write(w);
        for (RowColInfo run = sheet.m_rowInfo.getFirstInfo(); run != null && run.getFirstRC() <= 0xFFFF; run = run.getNext())
        {
            int height = sheet.getRowHeight(run.getFirstRC());
            if (!run.isHidden() && (height == sheet.getDefaultRowHeight() || !run.customSize))
            {
                continue;
            }
            for (int row = run.getFirstRC(); row <= Math.min(run.getLastRC(), 0xFFFF); row++)
            {
                w.start(CompoundReader.ROW);
                w.putShort((short) row);
                w.putShort((short) 0);
                w.putShort((short) (Math.max(sheet.getLastColForRow(row), 0) + 1));
                w.putShort((short) height);
                w.putZeros(4);
                // 0x40: the height was set, not fitted; 0x20: the row is hidden
                w.putShort((short) (0x0100 | (run.customSize ? 0x40 : 0) | (run.isHidden() ? 0x20 : 0)));
                w.putShort((short) 15);
                w.write();
            }
        }
        for (int row = 0; row <= lastRow; row++)
        {
            int last = sheet.getLastColForRow(row);
            for (int col = 0; col <= last; col++)
            {
                writeCell(w, sheet, row, col);
            }
        }
        List<TArea> merged = new ArrayList<TArea>();
        for (com.mirafen.paint.ItemIndex.Iterator i = sheet.getMergedCellsIterator(0, 0, 0xFFFF, 0xFF); i.next(); )
        {
            merged.add((TArea) i.get());
        }
        if (!merged.isEmpty())
        {
            w.start(CompoundReader.MERGECELLS);
            w.putShort((short) merged.size());
            for (TArea area : merged)
            {
                w.putShort((short) area.getRow1());
                w.putShort((short) area.getRow2());
                w.putShort((short) area.getCol1());
                w.putShort((short) area.getCol2());
            }
            w.write();
        }
        // the sheet's drawing: MSODRAWING records, with an OBJ record after each shape's client
        // data and a TXO record after its textbox; then a NOTE record for each comment
        if (sheet.hasDrawing() && sheet.getDrawingImpl().getShapeCount() > 0)
        {
            List<Object[]> marks = new ArrayList<Object[]>();
            byte[] data = bytes(drawings.write(sheet.getDrawingImpl(), marks));
            int start = 0;
            for (Object[] mark : marks)
            {
                putRecord(w, CompoundReader.MSODRAWING, data, start, (Integer) mark[0]);
                start = (Integer) mark[0];
                writeObject(w, (com.mirafen.drawing.ShapeImpl) mark[1], mark[2] != null);
            }
            if (start < data.length)
            {
                putRecord(w, CompoundReader.MSODRAWING, data, start, data.length);
            }
            for (int i = 0; i < sheet.getDrawingImpl().getShapeCount(); i++)
            {
                com.mirafen.drawing.ShapeImpl shape = sheet.getDrawingImpl().getShapeImpl(i);
                if (shape instanceof com.mirafen.drawing.AutoShapeImpl && shape.m_eShape == 4 && shape.m_cd != null)
                {
                    com.mirafen.drawing.AutoShapeImpl comment = (com.mirafen.drawing.AutoShapeImpl) shape;
                    w.start(CompoundReader.NOTE);
                    w.putShort(comment.getRow());
                    w.putShort(comment.getCol());
                    w.putShort((short) (comment.visibility ? 2 : 0));
                    w.putShort((short) shape.m_cd.m_nID);
                    w.putString(comment.getAuthor() == null ? "" : comment.getAuthor());
                    w.write();
                }
            }
        }
        // the sheet's window, WINDOW2 (grid, headers, zeros, outline symbols, and where the
        // sheet's saved view has frozen panes, frozen without split), then those panes in PANE
        SheetViewInfo view = sheet.getViewInfo();
        int x = view.getSplitX(), y = view.getSplitY();
        boolean frozen = view.isFrozenPanes() && (x > 0 || y > 0);
        w.start(CompoundReader.WINDOW2);
        w.putShort((short) (frozen ? 0x01BE : 0x00B6));
        w.putZeros(16);
        w.write();
        if (frozen)
        {
            w.start(CompoundReader.PANE);
            w.putShort((short) x);
            w.putShort((short) y);
            w.putShort((short) view.getTopRowInLowerPane());
            w.putShort((short) view.getLeftColInRightPane());
            w.putShort((short) (x > 0 && y > 0 ? 0 : x > 0 ? 1 : 2));
            w.write();
        }
        // the conditional formats: a CONDFMT record with their areas, then a CF record for each
        // rule with its type, operator, font, fill and formulas (relative to the areas' first cell)
        for (int i = 0; i < sheet.getConditionalFormatInfoCount(); i++)
        {
            NB info = sheet.getConditionalFormatInfo(i);
            TArea bounds = new TArea(info.getArea(0));
            for (int k = 1; k < info.getAreaCount(); k++)
            {
                bounds.union(info.getArea(k));
            }
            w.start(CompoundReader.CONDFMT);
            w.putShort((short) info.getConditionalFormatCount());
            w.putShort((short) 1);
            putArea(w, bounds);
            w.putShort((short) info.getAreaCount());
            for (int k = 0; k < info.getAreaCount(); k++)
            {
                putArea(w, info.getArea(k));
            }
            w.write();
            for (int k = 0; k < info.getConditionalFormatCount(); k++)
            {
                ConditionalFormat format = info.getConditionalFormat(k);
                String formula1 = format.getFormula1(bounds.getRow1(), bounds.getCol1());
                String formula2 = format.getFormula2(bounds.getRow1(), bounds.getCol1());
                byte[] tokens1 = formula1 == null ? null : BiffFormula.encode(formula1, sheetNames, definedNames);
                byte[] tokens2 = formula2 == null ? null : BiffFormula.encode(formula2, sheetNames, definedNames);
                w.start(CompoundReader.CF);
                w.put((byte) (format.getType() == ConditionalFormat.eTypeFormula ? 2 : 1));
                w.put((byte) format.getOperator());
                w.putShort((short) (tokens1 == null ? 0 : tokens1.length));
                w.putShort((short) (tokens2 == null ? 0 : tokens2.length));
                // the alignment and protection left as they are; 0x04000000: a font follows,
                // 0x20000000: a fill
                boolean font = format.isFontDefined();
                boolean fill = format.isPatternDefined();
                w.putInt((font ? 0x04000000 : 0) | (fill ? 0x2000FFFF : 0x003FFFFF));
                w.putShort((short) 0);
                if (font)
                {
                    // no name nor height; the style (2 italic, 0x80 struck out), weight,
                    // underline and colour, each with its "not changed" flag
                    w.putZeros(64);
                    w.putInt(-1);
                    w.putInt((format.isFontItalic() ? 2 : 0) | (format.isFontStrikeout() ? 0x80 : 0));
                    w.putShort((short) (format.isFontBold() ? 700 : 400));
                    w.putShort((short) 0);
                    w.put((byte) format.getFontUnderline());
                    w.putZeros(3);
                    w.putInt(format.isFontColorDefined() ? colorIndex(format.getFontColor()) : -1);
                    w.putInt(0);
                    w.putInt((format.isFontStyleDefined() ? 0 : 2) | (format.isFontStrikeoutDefined() ? 0 : 0x80));
                    w.putInt(1);
                    w.putInt(format.isFontUnderlineDefined() ? 0 : 1);
                    w.putInt(format.isFontStyleDefined() ? 0 : 1);
                    w.putZeros(12);
                    w.putShort((short) 1);
                }
                if (fill)
                {
                    // a solid fill's colour is its background one
                    int pattern = format.getFillPattern();
                    int fore = colorIndex(pattern == 1 ? format.getBGColor() : format.getFGColor());
                    int back = colorIndex(pattern == 1 ? format.getFGColor() : format.getBGColor());
                    w.putShort((short) (pattern << 10));
                    w.putShort((short) (fore | back << 7));
                }
                for (byte[] tokens : new byte[][] {tokens1, tokens2})
                {
                    for (int b = 0; tokens != null && b < tokens.length; b++)
                    {
                        w.put(tokens[b]);
                    }
                }
                w.write();
            }
        }
        // the hyperlinks: an HLINK record with the target as a string (or the place in the book),
        // and an HLINKTOOLTIP record with the tip
        for (int i = 0; i < sheet.getHyperlinkCount(); i++)
        {
            sheet.hyperlink.Hyperlink link = sheet.getHyperlink(i);
            w.start(CompoundReader.HLINK);
            putArea(w, link.getBounds());
            // the class id of a standard link, its version and flags: 0x08 a place in the book,
            // 0x101 a target saved as a string, 0x02 an absolute one
            w.putInt(0x79EAC9D0);
            w.putInt(0x11CEBAF9);
            w.putInt(0xAA00828C);
            w.putInt(0x0BA94B00);
            w.putInt(2);
            w.putInt(link.getType() == 0 ? 0x08 : link.getType() == 1 || link.getType() == 3 ? 0x103 : 0x101);
            putHyperlinkString(w, link.getLinkString(), true);
            w.write();
            if (link.getToolTipString() != null)
            {
                w.start(CompoundReader.HLINKTOOLTIP);
                w.putShort((short) CompoundReader.HLINKTOOLTIP);
                putArea(w, link.getBounds());
                putHyperlinkString(w, link.getToolTipString(), false);
                w.write();
            }
        }
        // the sheet's data validations: DVAL, then a DV record for each: its type, error style
        // and operator, its texts, its formulas and its areas
        if (sheet.getValidationCount() > 0)
        {
            w.start(CompoundReader.DVAL);
            w.putZeros(10);
            w.putInt(-1);
            w.putInt(sheet.getValidationCount());
            w.write();
        }
        for (int i = 0; i < sheet.getValidationCount(); i++)
        {
            DVRecord rule = sheet.getValidation(i);
            w.start(CompoundReader.DV);
            // 0x80: a list written out in the rule, its items apart by NUL characters in the file
            boolean list = rule.getType() == DVRecord.eUser && rule.isStringToken();
            w.putInt(rule.getType() & 15 | (rule.getErrorStyle() & 7) << 4 | (list ? 0x80 : 0) | 0x000C0100 | (rule.getOperator() & 15) << 20);
            for (String text : new String[] {rule.getPromtBoxTitle(), rule.getErrorBoxTitle(), rule.getPromtBoxText(), rule.getErrorBoxText()})
            {
                // an empty text is one NUL character
                w.putString(text == null || text.isEmpty() ? "\0" : text);
            }
            for (String formula : new String[] {rule.getFormula1(), rule.getFormula2()})
            {
                byte[] tokens = formula == null ? null : BiffFormula.encode(list ? formula.replace(',', '\0') : formula, sheetNames, definedNames);
                list = false;
                w.putShort((short) (tokens == null ? 0 : tokens.length));
                w.putShort((short) 0);
                for (int k = 0; tokens != null && k < tokens.length; k++)
                {
                    w.put(tokens[k]);
                }
            }
            w.putShort((short) rule.getAreaCount());
            for (int k = 0; k < rule.getAreaCount(); k++)
            {
                TArea area = rule.getArea(k);
                w.putShort((short) area.getRow1());
                w.putShort((short) area.getRow2());
                w.putShort((short) area.getCol1());
                w.putShort((short) area.getCol2());
            }
            w.write();
        }
        // the sheet's protection: PROTECT, PASSWORD (the hash) and, in a FEATHEADR record, what
        // stays allowed (its bits as the sheet's protection flags)
        if (sheet.isProtected())
        {
            w.start(CompoundReader.PROTECT);
            w.putShort((short) 1);
            w.write();
            w.start(CompoundReader.PASSWORD);
            w.putShort(sheet.getRWSheet().getProtectionPassword());
            w.write();
            w.start(CompoundReader.FEATHEADR);
            w.putShort((short) CompoundReader.FEATHEADR);
            w.putZeros(10);
            w.putShort((short) 2);
            w.put((byte) 1);
            w.putInt(-1);
            w.putInt(sheet.getProtectionFlags());
            w.write();
        }
        w.start(CompoundReader.EOF);
        w.write();
        return out.toByteArray();
    }

    /**
     * The sheet's page setup, as CompoundReader reads it: PRINTHEADERS, PRINTGRIDLINES, WSBOOL
     * (0x100: fit to pages, with the usual 0x04C1), HEADER and FOOTER (empty for none), HCENTER,
     * VCENTER, the four margins and SETUP.
     */
    private static void writePageSetup(BinaryWriter w, PrintInfo print) throws IOException
    {
        w.start(CompoundReader.PRINTHEADERS);
        w.putShort((short) (print.isShowRowHeading() ? 1 : 0));
        w.write();
        w.start(CompoundReader.PRINTGRIDLINES);
        w.putShort((short) (print.isShowGridLines() ? 1 : 0));
        w.write();
        w.start(CompoundReader.WSBOOL);
        w.putShort((short) (print.isFitToPage() ? 0x05C1 : 0x04C1));
        w.write();
        String[] texts = {print.getHeader(), print.getFooter()};
        for (int i = 0; i < texts.length; i++)
        {
            w.start(i == 0 ? CompoundReader.HEADER : CompoundReader.FOOTER);
            if (texts[i] != null && texts[i].length() > 0)
                w.putString(texts[i]);
            w.write();
        }
        w.start(CompoundReader.HCENTER);
        w.putShort((short) (print.isHCenter() ? 1 : 0));
        w.write();
        w.start(CompoundReader.VCENTER);
        w.putShort((short) (print.isVCenter() ? 1 : 0));
        w.write();
        double[] margins = {print.getLeftMargin(), print.getRightMargin(), print.getTopMargin(), print.getBottomMargin()};
        for (int i = 0; i < margins.length; i++)
        {
            w.start(CompoundReader.LEFTMARGIN + i);
            w.putDouble(margins[i]);
            w.write();
        }
        // the flags: 1 over then down, 2 portrait, 8 black and white, 0x80 the first page number set
        w.start(CompoundReader.SETUP);
        w.putShort(print.getPaperSize());
        w.putShort(print.getScale());
        w.putShort((short) (print.isAutoPageNumbering() ? 1 : print.getStartPageNumber()));
        w.putShort((short) print.getFitWidth());
        w.putShort((short) print.getFitHeight());
        w.putShort((short) ((print.isLeftToRight() ? 1 : 0) | (print.isLandscape() ? 0 : 2) | (print.isNoColor() ? 8 : 0)
                | (print.isAutoPageNumbering() ? 0 : 0x80)));
        w.putShort(print.m_sRes);
        w.putShort(print.m_sVRes);
        w.putDouble(print.getHeaderMargin());
        w.putDouble(print.getFooterMargin());
        w.putShort((short) print.getNumCopies());
        w.write();
    }

    private static byte[] bytes(java.nio.ByteBuffer buffer)
    {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    private static void putRecord(BinaryWriter w, int type, byte[] data, int start, int end) throws IOException
    {
        w.start(type);
        for (int i = start; i < end; i++)
        {
            w.put(data[i]);
        }
        w.write();
    }

    /**
     * The OBJ record of a shape (its object type and id; a note's also the note part), or its
     * TXO record with the text in a CONTINUE record and its formatting runs, with the end of the
     * text as the last, in another.
     */
    private void writeObject(BinaryWriter w, com.mirafen.drawing.ShapeImpl shape, boolean textbox) throws IOException
    {
        if (textbox)
        {
            String text = shape.m_ct.getText() == null ? "" : shape.m_ct.getText();
            com.mirafen.paint.FontRunList runs = shape.m_ct.getMFText().getRuns();
            int count = runs == null || runs.isEmpty() ? 0 : runs.getNumFonts();
            w.start(CompoundReader.TXO);
            // left and top aligned
            w.putShort((short) 0x0212);
            w.putZeros(8);
            w.putShort((short) text.length());
            w.putShort((short) (text.isEmpty() ? 0 : 8 * (Math.max(count, 1) + 1)));
            w.putZeros(4);
            w.write();
            if (!text.isEmpty())
            {
                w.start(RecordReader.CONTINUE);
                w.prepareString(text);
                w.writeString();
                w.write();
                w.start(RecordReader.CONTINUE);
                if (count == 0)
                {
                    w.putZeros(8);
                }
                for (int i = 0; i < count; i++)
                {
                    if (!textFonts.contains(runs.getFont(i)))
                    {
                        textFonts.add(runs.getFont(i));
                    }
                    w.putShort((short) runs.getFontPos(i));
                    w.putShort((short) (5 + formats.size() + textFonts.indexOf(runs.getFont(i))));
                    w.putZeros(4);
                }
                w.putShort((short) text.length());
                w.putZeros(6);
                w.write();
            }
            return;
        }
        // 0x19 a note, 8 a picture, 0x1E any other drawn shape
        int type = shape.m_cd.objectCode != 0 ? shape.m_cd.objectCode
                : shape.m_eShape == 4 ? 0x19 : shape instanceof com.mirafen.drawing.PictureShape ? 8 : 0x1E;
        w.start(CompoundReader.OBJ);
        w.putShort((short) 0x15);
        w.putShort((short) 0x12);
        w.putShort((short) type);
        w.putShort((short) shape.m_cd.m_nID);
        // locked, printed
        w.putShort((short) 0x6011);
        w.putZeros(12);
        if (type == 0x19)
        {
            w.putShort((short) 0x0D);
            w.putShort((short) 0x16);
            w.putZeros(0x16);
        }
        w.putZeros(4);
        w.write();
    }

    public void writeClientAnchor(com.mirafen.drawing.ByteBuffers.Output output, Object data, com.mirafen.drawing.ShapeRegion region,
            com.mirafen.drawing.DrawingClient client)
    {
        // 1: the shape doesn't move with its cells, 2: nor size; the cells, with offsets in 1/1024
        // of a column and 1/256 of a row
        ClientAnchorImpl anchor = (ClientAnchorImpl) region;
        output.putShort((short) ((anchor.m_bDontMove ? 1 : 0) | (anchor.m_bDontSize ? 2 : 0)));
        output.putShort((short) anchor.getCol1());
        output.putShort(anchor.m_nC1);
        output.putShort((short) anchor.getRow1());
        output.putShort(anchor.m_nR1);
        output.putShort((short) anchor.getCol2());
        output.putShort(anchor.m_nC2);
        output.putShort((short) anchor.getRow2());
        output.putShort(anchor.m_nR2);
    }

    /** The client data has no body: the OBJ record that follows it is marked here. */
    @SuppressWarnings("unchecked")
    public void writeClientData(com.mirafen.drawing.ByteBuffers.Output output, Object data, com.mirafen.drawing.ShapeImpl shape)
    {
        ((List<Object[]>) data).add(new Object[] {output.position(), shape, null});
    }

    /** The textbox has no body: the TXO record that follows it is marked here. */
    @SuppressWarnings("unchecked")
    public void writeClientTextbox(com.mirafen.drawing.ByteBuffers.Output output, Object data, com.mirafen.drawing.ShapeImpl shape)
    {
        ((List<Object[]>) data).add(new Object[] {output.position(), shape, Boolean.TRUE});
    }

    private static void putArea(BinaryWriter w, TAreaConst area)
    {
        w.putShort((short) area.getRow1());
        w.putShort((short) area.getRow2());
        w.putShort((short) area.getCol1());
        w.putShort((short) area.getCol2());
    }

    /** UTF-16 characters ending with a NUL, after their count where counted. */
    private static void putHyperlinkString(BinaryWriter w, String text, boolean counted)
    {
        if (counted)
        {
            w.putInt(text.length() + 1);
        }
        for (int i = 0; i <= text.length(); i++)
        {
            w.putShort((short) (i < text.length() ? text.charAt(i) : 0));
        }
    }

    /**
     * A number, text or logical value, or a formula that BiffFormula writes, with its result, and
     * its XF; an empty cell with a format of its own is a BLANK record; an error is a BOOLERR
     * record, or the result of its formula.
     */
    private void writeCell(BinaryWriter w, Sheet sheet, int row, int col) throws Exception
    {
        int type = Math.abs(sheet.getType(row, col));
        SheetCell cell = sheet.getCell(row, col);
        if (type == 0 && xfIndex(cell) != 15)
        {
            // an empty cell with a format of its own
            w.start(CompoundReader.BLANK);
            w.putShort((short) row);
            w.putShort((short) col);
            w.putShort((short) xfIndex(cell));
            w.write();
            return;
        }
        byte[] tokens = cell != null && cell.isFormula() ? BiffFormula.encode(sheet.getFormula(row, col), sheetNames, definedNames) : null;
        if (type < 1 || type > 4)
        {
            return;
        }
        Formula array = tokens != null && cell.isArrayFormula() ? cell.getFormula() : null;
        if (array != null)
        {
            // each cell of an array formula refers to its first cell (tExp); an ARRAY record after
            // the first cell's FORMULA holds the range and the formula
            int row1 = array.getArrayRow1(), col1 = array.getArrayCol1();
            byte[] reference = {0x01, (byte) row1, (byte) (row1 >> 8), (byte) col1, (byte) (col1 >> 8)};
            writeFormula(w, sheet, row, col, type, reference, xfIndex(cell), row == row1 && col == col1 ? array : null, tokens);
            return;
        }
        if (tokens != null)
        {
            writeFormula(w, sheet, row, col, type, tokens, xfIndex(cell), null, null);
            return;
        }
        w.start(type == 1 ? CompoundReader.NUMBER : type == 2 ? CompoundReader.LABEL : CompoundReader.BOOLERR);
        w.putShort((short) row);
        w.putShort((short) col);
        w.putShort((short) xfIndex(cell));
        if (type == 1)
        {
            w.putDouble(sheet.getNumber(row, col));
        }
        else if (type == 2)
        {
            w.putString(sheet.getText(row, col));
        }
        else if (type == 3)
        {
            w.put((byte) (sheet.getLogical(row, col) ? 1 : 0));
            w.put((byte) 0);
        }
        else
        {
            w.put(cell.getExcelError());
            w.put((byte) 1);
        }
        w.write();
    }

    /**
     * A FORMULA record with its result, the ARRAY record of an array formula's first cell (its
     * range and arrayTokens), and a STRING record after them for a text result.
     */
    private static void writeFormula(BinaryWriter w, Sheet sheet, int row, int col, int type, byte[] tokens, int xf, Formula array,
            byte[] arrayTokens) throws Exception
    {
        w.start(CompoundReader.FORMULA);
        w.putShort((short) row);
        w.putShort((short) col);
        w.putShort((short) xf);
        if (type == 1)
        {
            w.putDouble(sheet.getNumber(row, col));
        }
        else
        {
            // 0 text, 1 logical, 2 error
            w.put((byte) (type - 2));
            w.put((byte) 0);
            w.put(type == 3 ? (byte) (sheet.getLogical(row, col) ? 1 : 0) : type == 4 ? sheet.getCell(row, col).getExcelError() : 0);
            w.putZeros(3);
            w.putShort((short) -1);
        }
        w.putShort((short) 0x0002); // calculate on load
        w.putZeros(4);
        w.putShort((short) tokens.length);
        for (byte b : tokens)
        {
            w.put(b);
        }
        w.write();
        if (array != null)
        {
            w.start(CompoundReader.ARRAY);
            w.putShort((short) array.getArrayRow1());
            w.putShort((short) array.getArrayRow2());
            w.put((byte) array.getArrayCol1());
            w.put((byte) array.getArrayCol2());
            w.putShort((short) 0);
            w.putZeros(4);
            w.putShort((short) arrayTokens.length);
            for (byte b : arrayTokens)
            {
                w.put(b);
            }
            w.write();
        }
        if (type == 2)
        {
            w.start(CompoundReader.STRING);
            w.putString(sheet.getText(row, col));
            w.write();
        }
    }

    private static void writeBof(BinaryWriter w, int type) throws IOException
    {
        w.start(CompoundReader.BOF);
        w.putShort((short) 0x0600);
        w.putShort((short) type);
        w.putShort((short) 0x0DBB);
        w.putShort((short) 0x07CC);
        w.putZeros(8);
        w.write();
    }
}
