package com.mirafen.ss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.mirafen.CellException;
import com.mirafen.paint.CellBorder;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Font;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ValueFormat;

import io.Storage;
import stream.DataSource;

/**
 * Reads a workbook from a compound document: the BIFF8 records of its Workbook stream (Book in
 * older files) give the sheets with their names, the cell values (numbers, shared and inline
 * text, logicals), the formulas with their results, the cells' fonts and number formats (FONT,
 * FORMAT and XF records), the defined names, the row heights and the column widths.
 */
public class CompoundReader
{
    static final int BOF = 0x0809;
    static final int EOF = 0x000A;
    static final int BOUNDSHEET = 0x0085;
    static final int SST = 0x00FC;
    static final int FILEPASS = 0x002F;
    static final int LABELSST = 0x00FD;
    static final int LABEL = 0x0204;
    static final int NUMBER = 0x0203;
    static final int RK = 0x027E;
    static final int MULRK = 0x00BD;
    static final int BOOLERR = 0x0205;
    static final int FORMULA = 0x0006;
    static final int STRING = 0x0207;
    static final int ROW = 0x0208;
    static final int COLINFO = 0x007D;
    static final int DEFCOLWIDTH = 0x0055;
    static final int EXTERNSHEET = 0x0017;
    static final int NAME = 0x0018;
    static final int FONT = 0x0031;
    static final int FORMAT = 0x041E;
    static final int XF = 0x00E0;
    static final int BLANK = 0x0201;
    static final int MERGECELLS = 0x00E5;
    static final int WINDOW2 = 0x023E;
    static final int PANE = 0x0041;
    static final int HEADER = 0x0014;
    static final int FOOTER = 0x0015;
    static final int LEFTMARGIN = 0x0026;
    static final int RIGHTMARGIN = 0x0027;
    static final int TOPMARGIN = 0x0028;
    static final int BOTTOMMARGIN = 0x0029;
    static final int PRINTHEADERS = 0x002A;
    static final int PRINTGRIDLINES = 0x002B;
    static final int WSBOOL = 0x0081;
    static final int HCENTER = 0x0083;
    static final int VCENTER = 0x0084;
    static final int SETUP = 0x00A1;
    static final int PROTECT = 0x0012;
    static final int PASSWORD = 0x0013;
    static final int FEATHEADR = 0x0867;
    static final int ARRAY = 0x0221;
    static final int DEFAULTROWHEIGHT = 0x0225;
    static final int STANDARDWIDTH = 0x0099;
    static final int AUTOFILTERINFO = 0x009D;
    static final int AUTOFILTER = 0x009E;
    static final int DVAL = 0x01B2;
    static final int DV = 0x01BE;
    static final int HLINK = 0x01B8;
    static final int HLINKTOOLTIP = 0x0800;
    static final int CONDFMT = 0x01B0;
    static final int CF = 0x01B1;
    static final int MSODRAWINGGROUP = 0x00EB;
    static final int MSODRAWING = 0x00EC;
    static final int OBJ = 0x005D;
    static final int TXO = 0x01B6;
    static final int NOTE = 0x001C;

    /**
     * The FONT, FORMAT and XF records of the globals, and the cell format made for each XF that
     * names a font or number format other than the first ones.
     */
    static final class Formats
    {
        final Book book;
        final List<Font> fonts = new ArrayList<Font>();
        final Map<Integer, String> codes = new HashMap<Integer, String>();
        final List<int[]> xfs = new ArrayList<int[]>();
        final Map<Integer, SharedCellFormat> made = new HashMap<Integer, SharedCellFormat>();

        Formats(Book book)
        {
            this.book = book;
        }

        void readFont(RecordReader r) throws Exception
        {
            int height = r.getWord();
            int flags = r.getWord();
            int color = r.getWord();
            boolean bold = r.getWord() >= 700;
            r.skip(2);
            int underline = r.get();
            r.skip(3);
            String name = r.readShortString();
            Font font = new Font(book.getGroup(), name, height, bold, (flags & 0x0002) != 0);
            font.m_bStrikeout = (flags & 0x0008) != 0;
            font.m_bUnderline = underline != 0;
            font.m_iUnderline = underline == 2 ? 2 : underline != 0 ? 1 : 0;
            // 0x7FFF: the automatic colour
            if (color < 0x7FFF)
                font.setColor(new ColorRef(color));
            // font 0 is the book's default font, as the writer writes it
            if (fonts.isEmpty())
                book.setDefaultFont(name, height);
            fonts.add(font);
        }

        void readFormat(RecordReader r) throws Exception
        {
            int id = r.getWord();
            codes.put(id, r.readString());
        }

        void readXf(RecordReader r) throws Exception
        {
            // font, number format, alignment, borders and their colours, fill colours
            int font = r.getWord();
            int id = r.getWord();
            int protection = r.getWord() & 3;
            int alignment = r.get() & 0xFF;
            r.skip(3);
            xfs.add(new int[] {font, id, alignment, r.getInt(), r.getInt(), r.getWord(), protection});
        }

        /** The font of a FONT number: number 4 is never written, so 5 on are one place back. */
        Font font(int number)
        {
            int k = number < 4 ? number : number - 1;
            return k >= 0 && k < fonts.size() ? fonts.get(k) : null;
        }

        /** The cell format of an XF, or null for one with the first font and format 0. */
        SharedCellFormat format(int xf) throws Exception
        {
            if (xf < 0 || xf >= xfs.size())
                return null;
            SharedCellFormat format = made.get(xf);
            if (format != null || made.containsKey(xf))
                return format;
            int[] x = xfs.get(xf);
            int fontNumber = x[0];
            int id = x[1];
            Font font = fontNumber != 0 ? font(fontNumber) : null;
            int pattern = x[4] >>> 26 & 0x3F;
            if (font != null || id != 0 || x[2] != 0x20 || (x[3] & 0xFFFF) != 0 || pattern != 0 || x[6] != 1)
            {
                // as the xlsx reader makes a cell format
                SharedCellFormat cf = new SharedCellFormat();
                cf.m_eVAlignment = 2;
                cf.m_bLocked = true;
                cf.m_bHidden = false;
                cf.setFont(book.getFont(0));
                cf.setValueFormat(book.getValueFormat(0));
                cf.setValidationRule(book.getValidationRule(0));
                // the pattern colours of the book's default format (a new format has none)
                cf.m_nFGColor = book.getDefaultFormat().m_nFGColor.clone();
                cf.m_nBGColor = book.getDefaultFormat().m_nBGColor.clone();
                if (font != null)
                {
                    cf.m_bUseFont = true;
                    cf.setFont(book.newFont(font));
                }
                if (id != 0)
                {
                    cf.m_bUseFormat = true;
                    String code = codes.get(id);
                    if (code != null)
                    {
                        // in the locale of stored formats, as the writer unparses it
                        ValueFormat vf = new ValueFormat();
                        vf.parse(book.getGroup(), new CharBuffer(code), new int[1],
                                book.getGroup().getBasicLocaleInfo(536870912));
                        cf.setValueFormat(book.newValueFormat(vf));
                    }
                    else if (book.getValueFormat(id) != null)
                        cf.setValueFormat(book.getValueFormat(id));
                }
                // 1: locked, 2: hidden
                cf.m_bUseLockedAndHidden = x[6] != 1;
                cf.m_bLocked = (x[6] & 1) != 0;
                cf.m_bHidden = (x[6] & 2) != 0;
                cf.m_bUseAlignmentAndWrap = x[2] != 0x20;
                cf.setHorizontalAlignment((short) (x[2] & 7));
                cf.m_bWrap = (x[2] & 8) != 0;
                cf.m_eVAlignment = (short) (x[2] >> 4 & 7);
                if ((x[3] & 0xFFFF) != 0)
                {
                    cf.m_bUseBorder = true;
                    cf.m_border = new CellBorder();
                    cf.m_border.set(x[3] >> 8 & 15, x[4] & 0x7F, x[3] & 15, x[3] >> 16 & 0x7F, x[3] >> 12 & 15, x[4] >> 7 & 0x7F,
                            x[3] >> 4 & 15, x[3] >> 23 & 0x7F, 0, 0, false, false);
                }
                if (pattern != 0)
                {
                    cf.m_bUsePattern = true;
                    cf.setPattern(pattern, new ColorRef(x[5] & 0x7F), new ColorRef(x[5] >> 7 & 0x7F));
                }
                format = book.newFormat(cf);
            }
            made.put(xf, format);
            return format;
        }

        /** Gives the cell the format of its XF, where that is not the default. */
        void apply(Sheet sheet, int row, int col, int xf) throws Exception
        {
            SharedCellFormat format = format(xf);
            if (format != null)
                sheet.setFormat(row, col, format);
        }
    }

    /** What the read found beside the cells: text, properties, a failure that was recovered. */
    static class Parser
    {
        String text;
        Properties properties;
        Exception recoverable;

        String getText()
        {
            return text;
        }

        Properties getProperties()
        {
            return properties;
        }

        Exception getRecoverableFileException()
        {
            return recoverable;
        }
    }

    /**
     * A reader of the records of one kind of part of the stream, such as the pivot ranges: read
     * tells whether it took the record, of the given sheet's substream.
     */
    public interface SubReader
    {
        boolean read(int record, Sheet sheet) throws Exception;
    }

    /**
     * The sheets' drawings, read by EscherDrawingReader from the MSODRAWINGGROUP record and each
     * sheet's MSODRAWING records; their shapes' anchors, and the OBJ and TXO records that follow a
     * shape's client data and textbox, are read here.
     */
    static final class Drawings implements com.mirafen.drawing.DrawingReaderCallback
    {
        final RecordReader r;
        final com.mirafen.drawing.EscherDrawingReader reader = new com.mirafen.drawing.EscherDrawingReader(this);
        /** The shapes of the sheet's drawing by the object id of their OBJ record, for its NOTE records. */
        final Map<Integer, com.mirafen.drawing.ShapeImpl> objects = new HashMap<Integer, com.mirafen.drawing.ShapeImpl>();
        /** The fonts that the textboxes' formatting runs name. */
        final Formats formats;
        byte[] buffer;

        Drawings(RecordReader r, Formats formats)
        {
            this.r = r;
            this.formats = formats;
        }

        /** Copies the body of the current record to the start of the buffer; returns its length. */
        int fill()
        {
            if (buffer == null || buffer.length < r.getLength())
                buffer = new byte[Math.max(r.getLength(), 0x10000)];
            System.arraycopy(r.getData(), 0, buffer, 0, r.getLength());
            return r.getLength();
        }

        void readGroup(Book book) throws Exception
        {
            buffer = null;
            int limit = fill();
            reader.read(book.getDrawingGroupImpl(), null, buffer, 0, limit);
        }

        void readDrawing(Sheet sheet) throws Exception
        {
            objects.clear();
            buffer = null;
            int limit = fill();
            reader.readDrawing(sheet, sheet.getDrawingClient(), buffer, 0, limit);
        }

        public int getMoreBytes(Object context) throws Exception
        {
            // the next MSODRAWING record, past the OBJ and TXO records of the shapes before it
            while (r.readRecord() && r.getRecordType() != MSODRAWING)
            {
            }
            return fill();
        }

        public void initDrawingClient(com.mirafen.drawing.DrawingClient client, com.mirafen.drawing.ShapeDrawing drawing)
        {
            Sheet.fromDrawingClient(client).setDrawing((FormControlDrawing) drawing, null);
        }

        public com.mirafen.drawing.ShapeRegion readClientAnchor(Object context, byte[] data, int offset, int length)
        {
            // 1: the shape doesn't move with its cells, 2: nor size; the cells, with offsets in
            // 1/1024 of a column and 1/256 of a row
            ClientAnchorImpl anchor = new ClientAnchorImpl();
            int flags = RecordReader.word(data, offset);
            anchor.m_bDontMove = (flags & 1) != 0;
            anchor.m_bDontSize = (flags & 2) != 0;
            anchor.setCol1(RecordReader.word(data, offset + 2));
            anchor.m_nC1 = (short) RecordReader.word(data, offset + 4);
            anchor.setRow1(RecordReader.word(data, offset + 6));
            anchor.m_nR1 = (short) RecordReader.word(data, offset + 8);
            anchor.setCol2(RecordReader.word(data, offset + 10));
            anchor.m_nC2 = (short) RecordReader.word(data, offset + 12);
            anchor.setRow2(RecordReader.word(data, offset + 14));
            anchor.m_nR2 = (short) RecordReader.word(data, offset + 16);
            return anchor;
        }

        public com.mirafen.drawing.ShapeImpl readClientData(Object context, com.mirafen.drawing.ShapeImpl shape, byte[] data, int offset,
                int length) throws Exception
        {
            if (r.peekRecord() != OBJ)
                return shape;
            r.readRecord();
            r.skip(4);
            // the shape's client data: its object type and id
            ShapeWrapper wrapper = new ShapeWrapper(shape);
            wrapper.objectCode = (short) r.getWord();
            wrapper.m_nID = r.getWord();
            shape.m_cd = wrapper;
            objects.put(wrapper.m_nID, shape);
            int type = wrapper.objectCode;
            // 0x14: a drop-down, such as an autofilter's button, which the sheet makes itself;
            // 0x19: a note, the comment that a NOTE record places
            if (type == 0x14)
                return null;
            if (type == 0x19)
                shape.m_eShape = 4;
            return shape;
        }

        public void readClientTextbox(Object context, com.mirafen.drawing.ShapeImpl shape, byte[] data, int offset, int length)
                throws Exception
        {
            if (r.peekRecord() != TXO)
                return;
            r.readRecord();
            // the text's length and its runs' (8 bytes each, the end of the text the last), and the
            // text in the CONTINUE record after the TXO's 18 bytes, the runs in the next one
            int count = RecordReader.word(r.getData(), 10);
            int runs = RecordReader.word(r.getData(), 12) / 8;
            r.position = 18;
            if (shape.m_ct == null)
                shape.createClientTextbox();
            shape.m_ct.setText(count > 0 ? r.readString(count) : "");
            com.mirafen.paint.FontRunList fonts = new com.mirafen.paint.FontRunList();
            for (int i = 0; count > 0 && i < runs; i++)
            {
                int first = r.getWord();
                Font font = formats.font(r.getWord());
                r.skip(4);
                if (first < count && font != null)
                    fonts.addFont(formats.book.newFont(font), first);
            }
            if (!fonts.isEmpty())
                shape.m_ct.getMFText().setRuns(fonts);
        }

        public Object getFileRecoveryCookie()
        {
            return null;
        }
    }

    final Book book;
    final Parser parser = new Parser();
    private final Storage storage;

    CompoundReader(Book book, DataSource source, ReadSettings settings) throws Exception
    {
        this.book = book;
        storage = Storage.open(source);
        String name = storage.hasStream("Workbook") ? "Workbook" : "Book";
        if (!storage.hasStream(name))
        {
            storage.release();
            throw new CellException((short) 12);
        }
        try
        {
            book.init(true);
            byte[] data = storage.getStreamData(name);
            boolean decrypted = decrypt(book, data, settings != null ? settings.getOpenPassword() : null);
            // read on the reader that holds the storage, where the pivot caches' streams are
            readWorkbook(book, new com.mirafen.spreadsheet.BinaryReader(null, new stream.MemoryStream(data),
                    new com.mirafen.spreadsheet.SourceRangeReader(book), false, null, storage, null), decrypted);
        }
        catch (Exception e)
        {
            storage.release();
            throw e;
        }
    }

    /** Record types that an encrypted stream keeps in clear: BOF and the interface header. */
    static boolean isClearRecord(int type)
    {
        return type == BOF || type == 0x00E1;
    }

    /**
     * Where the globals' BOF is followed by a FILEPASS record, decrypts every later record body
     * in place with the RC4 stream of CryptoStream, opened with the password (the default one,
     * then the given one; none or a wrong one is refused with LockedCellException). The key
     * stream runs on over the record headers, which stay in clear, as do the BOF records and the
     * stream offset at the start of each BOUNDSHEET. Returns whether the stream was encrypted.
     */
    static boolean decrypt(Book book, byte[] data, final String password) throws Exception
    {
        if (data.length < 8 || RecordReader.word(data, 0) != BOF)
            return false;
        int p = 4 + RecordReader.word(data, 2);
        if (p + 4 > data.length || RecordReader.word(data, p) != FILEPASS)
            return false;
        int length = RecordReader.word(data, p + 2);
        if (length != 0x36)
            throw new CellException((short) 12);
        com.mirafen.spreadsheet.CryptoStream cipher = new com.mirafen.spreadsheet.CryptoStream(book.getGroup(),
                p + 4, data, p + 4, length, (prompt, pw) -> {
                    if (password != null)
                    {
                        try
                        {
                            pw.submitPassword(password);
                        }
                        catch (CellException e)
                        {
                            // a wrong password: none is accepted
                        }
                    }
                });
        p += 4 + length;
        while (p + 4 <= data.length)
        {
            int type = RecordReader.word(data, p);
            int size = RecordReader.word(data, p + 2);
            int body = p + 4;
            int end = Math.min(body + size, data.length);
            cipher.cycle(4);
            if (isClearRecord(type))
                cipher.cycle(end - body);
            else if (type == BOUNDSHEET && end - body >= 4)
            {
                cipher.cycle(4);
                cipher.decrypt(data, body + 4, end);
            }
            else
                cipher.decrypt(data, body, end);
            p = end;
        }
        return true;
    }

    FileFormat getFileFormat()
    {
        return FileFormat.EXCEL_97_WORKBOOK;
    }

    void release() throws Exception
    {
        storage.release();
    }

    /** Reads the globals, then each sheet's substream, into the book. */
    public static void readWorkbook(Book book, RecordReader r) throws Exception
    {
        readWorkbook(book, r, false);
    }

    /**
     * Reads the globals, then each sheet's substream, into the book; decrypted tells that the
     * records after a FILEPASS have been decrypted already, else an encrypted stream is refused.
     */
    static void readWorkbook(Book book, RecordReader r, boolean decrypted) throws Exception
    {
        List<String> names = new ArrayList<String>();
        // every sheet's name in BOUNDSHEET order, as EXTERNSHEET entries count them
        List<String> sheetNames = new ArrayList<String>();
        List<Short> states = new ArrayList<Short>();
        List<String> strings = new ArrayList<String>();
        // the first sheet of each EXTERNSHEET entry, and each NAME record's name, sheet and tokens
        List<Integer> externSheets = new ArrayList<Integer>();
        List<String> definedNames = new ArrayList<String>();
        List<Integer> nameScopes = new ArrayList<Integer>();
        List<byte[]> nameTokens = new ArrayList<byte[]>();
        Formats formats = new Formats(book);
        // the pivot caches (globals) and the pivot tables (sheets), finished once the book is read
        pivot.PivotRangeReader pivots = new pivot.PivotRangeReader(book, (com.mirafen.spreadsheet.BinaryReader) r);
        Drawings drawings = new Drawings(r, formats);
        // the globals end at their EOF
        while (r.readRecord() && r.getRecordType() != EOF)
        {
            switch (r.getRecordType())
            {
                case FILEPASS:
                    if (!decrypted)
                        throw new CellException((short) 12);
                    break;
                case BOUNDSHEET:
                    r.skip(4);
                    int options = r.getWord();
                    // worksheets only; charts and macro sheets aren't cells
                    String sheetName = r.readShortString();
                    sheetNames.add(sheetName);
                    if (options >> 8 == 0)
                    {
                        names.add(sheetName);
                        // 1 hidden, 2 very hidden
                        states.add((short) (options & 3));
                    }
                    break;
                case FONT:
                    formats.readFont(r);
                    break;
                case FORMAT:
                    formats.readFormat(r);
                    break;
                case XF:
                    formats.readXf(r);
                    break;
                case EXTERNSHEET:
                    int entries = r.getWord();
                    for (int i = 0; i < entries; i++)
                    {
                        r.skip(2);
                        externSheets.add(r.getWord());
                        r.skip(2);
                    }
                    break;
                case NAME:
                    // 0x20: a built-in name, its one character the number of the name
                    boolean builtIn = (r.getWord() & 0x20) != 0;
                    r.skip(1);
                    int nameLength = r.get() & 0xFF;
                    int tokenLength = r.getWord();
                    r.skip(2);
                    nameScopes.add(r.getWord());
                    r.skip(4);
                    String definedName = r.readString(nameLength);
                    definedNames.add(builtIn && nameLength == 1 && definedName.charAt(0) < DefinedName.kNrBuiltinNames
                            ? DefinedName.builtinNameOf(definedName.charAt(0)) : definedName);
                    byte[] tokens = new byte[Math.max(0, Math.min(tokenLength, r.getLength() - r.position))];
                    System.arraycopy(r.getData(), r.position, tokens, 0, tokens.length);
                    nameTokens.add(tokens);
                    break;
                case MSODRAWINGGROUP:
                    drawings.readGroup(book);
                    break;
                case SST:
                    r.skip(4);
                    int count = r.getInt();
                    for (int i = 0; i < count && r.position < r.getLength(); i++)
                        strings.add(r.readString());
                    break;
                default:
                    pivots.read(r.getRecordType(), null);
                    break;
            }
        }
        book.setNumSheets(Math.max(1, names.size()));
        // the numbered names that the new sheets got must not stand in the way of the file's names
        for (int i = 0; i < names.size(); i++)
            book.getSheet(i).setNameInternal(null, false, false);
        for (int i = 0; i < names.size(); i++)
        {
            book.getSheet(i).setName(names.get(i));
            book.getSheet(i).setHiddenState(states.get(i), null);
        }
        List<String> sheetsByIndex = new ArrayList<String>();
        for (int sheetIndex : externSheets)
            sheetsByIndex.add(sheetIndex < sheetNames.size() ? sheetNames.get(sheetIndex) : "");
        readNames(book, sheetsByIndex, sheetNames, definedNames, nameScopes, nameTokens);
        int sheet = -1;
        int window = 0;
        boolean panes = false;
        // each sheet's PROTECT, PASSWORD and FEATHEADR values, set once its cells are in
        int[][] protection = new int[names.size()][];
        // each sheet's AUTOFILTER records, where it has an autofilter
        @SuppressWarnings("unchecked")
        List<byte[]>[] filters = new List[names.size()];
        // the array formulas: sheet, range and text, entered once the cells are in
        List<int[]> arrays = new ArrayList<int[]>();
        List<String> arrayFormulas = new ArrayList<String>();
        while (r.readRecord())
        {
            if (r.getRecordType() == BOF)
            {
                r.skip(2);
                int type = r.getWord();
                if (type == 0x10)
                    sheet++;
                else
                    skipSubstream(r);
                continue;
            }
            if (sheet < 0 || sheet >= names.size())
                continue;
            if (r.getRecordType() == WINDOW2)
            {
                // 0x0008: frozen panes, which the PANE record after it gives; 0x0100: without a split
                window = r.getWord();
                continue;
            }
            if (r.getRecordType() == PANE && (window & 0x0008) != 0)
            {
                int x = r.getWord(), y = r.getWord(), top = r.getWord(), left = r.getWord();
                book.getSheet(sheet).getHeadlessSheetViewInfo().setPane(true, (window & 0x0100) != 0, x, y, top, left, r.getWord());
                panes = true;
                continue;
            }
            if (readPageSetup(r, book.getSheet(sheet).getPrintInfo()))
                continue;
            if (r.getRecordType() == PROTECT && r.getWord() != 0)
            {
                protection[sheet] = new int[] {0, book.getSheet(sheet).getProtectionFlags()};
                continue;
            }
            if (r.getRecordType() == PASSWORD && protection[sheet] != null)
            {
                protection[sheet][0] = r.getWord();
                continue;
            }
            if (r.getRecordType() == FEATHEADR && protection[sheet] != null && r.getLength() >= 23)
            {
                // isf 2: the sheet's protection, what stays allowed after the header
                r.skip(12);
                if (r.getWord() == 2)
                {
                    r.skip(5);
                    protection[sheet][1] = r.getInt();
                }
                continue;
            }
            if (r.getRecordType() == AUTOFILTERINFO && book.getSheet(sheet).getDataFilter().getAutoFilterRef() != null)
            {
                // the autofilter over the sheet's _FilterDatabase range, its columns' criteria after
                // it; started once the sheet's drawing is in, which holds its buttons
                filters[sheet] = new ArrayList<byte[]>();
                continue;
            }
            if (r.getRecordType() == AUTOFILTER && filters[sheet] != null)
            {
                byte[] record = new byte[4 + r.getLength()];
                record[0] = (byte) AUTOFILTER;
                record[2] = (byte) r.getLength();
                record[3] = (byte) (r.getLength() >> 8);
                System.arraycopy(r.getData(), 0, record, 4, r.getLength());
                filters[sheet].add(record);
                continue;
            }
            if (r.getRecordType() == DEFAULTROWHEIGHT)
            {
                // 1: the height was set rather than fitted
                boolean automatic = (r.getWord() & 1) == 0;
                book.getSheet(sheet).setRowDefault(r.getWord(), automatic);
                continue;
            }
            if (r.getRecordType() == STANDARDWIDTH)
            {
                book.getSheet(sheet).setDefaultColWidth(r.getWord());
                continue;
            }
            if (r.getRecordType() == ARRAY)
            {
                int row1 = r.getWord(), row2 = r.getWord(), col1 = r.get() & 0xFF, col2 = r.get() & 0xFF;
                r.skip(6);
                int length = r.getWord();
                String formula = BiffFormula.decode(r.getData(), r.position, length, sheetsByIndex, definedNames);
                if (formula != null)
                {
                    arrays.add(new int[] {sheet, row1, col1, row2, col2});
                    arrayFormulas.add(formula);
                }
                continue;
            }
            if (r.getRecordType() == DV)
            {
                readValidation(r, book.getSheet(sheet), sheetsByIndex, definedNames);
                continue;
            }
            if (r.getRecordType() == MSODRAWING)
            {
                drawings.readDrawing(book.getSheet(sheet));
                continue;
            }
            if (r.getRecordType() == NOTE)
            {
                // the comment's cell, its flags (2: shown), its shape's object id and its author
                int row = r.getWord(), col = r.getWord(), flags = r.getWord();
                com.mirafen.drawing.ShapeImpl shape = drawings.objects.get(r.getWord());
                if (shape instanceof com.mirafen.drawing.AutoShapeImpl && shape.m_eShape == 4)
                {
                    shape.m_visible = ((com.mirafen.drawing.AutoShapeImpl) shape).visibility = (flags & 2) != 0;
                    ((com.mirafen.drawing.AutoShapeImpl) shape).setRow((short) row);
                    ((com.mirafen.drawing.AutoShapeImpl) shape).setCol((short) col);
                    ((com.mirafen.drawing.AutoShapeImpl) shape).setAuthor(r.readString());
                }
                continue;
            }
            if (r.getRecordType() == HLINK)
            {
                readHyperlink(r, book.getSheet(sheet));
                continue;
            }
            if (r.getRecordType() == CONDFMT)
            {
                readConditionalFormats(r, book.getSheet(sheet), sheetsByIndex, definedNames);
                continue;
            }
            if (pivots.read(r.getRecordType(), book.getSheet(sheet)))
                continue;
            readCell(r, book.getSheet(sheet), strings, sheetsByIndex, definedNames, formats);
        }
        for (int i = 0; i < arrays.size(); i++)
        {
            int[] a = arrays.get(i);
            book.getSheet(a[0]).setArrayFormula(a[1], a[2], a[3], a[4], arrayFormulas.get(i));
        }
        pivots.onBookFinished();
        for (int i = 0; i < filters.length; i++)
        {
            if (filters[i] == null)
                continue;
            // the rows that the filter hides stay hidden, as their ROW records have them
            TArea area = book.getSheet(i).getDataFilter().getAutoFilterRef();
            List<Integer> hidden = new ArrayList<Integer>();
            for (int row = area.getRow1(); row <= area.getRow2(); row++)
            {
                if (book.getSheet(i).isRowHidden(row))
                    hidden.add(row);
            }
            book.getSheet(i).getDataFilter().startAutoFilter(area);
            for (int row : hidden)
                book.getSheet(i).setRowHiddenDirect(row, row, true);
            for (byte[] record : filters[i])
            {
                com.mirafen.spreadsheet.BinaryReader criteria = new com.mirafen.spreadsheet.BinaryReader(record);
                criteria.readRecord();
                book.getSheet(i).getDataFilter().read(criteria);
            }
        }
        for (int i = 0; i < protection.length; i++)
        {
            if (protection[i] != null)
            {
                Sheet.RWSheetImpl sheetProtection = book.getSheet(i).getRWSheet();
                sheetProtection.setSheetLocked(true);
                sheetProtection.setProtectionPassword((short) protection[i][0]);
                book.getSheet(i).protectionFlags = protection[i][1];
            }
        }
        // the views show the panes read into the sheets' saved views
        if (panes)
            book.propagateViewInfo(book.getHeadlessBookViewInfo());
    }

    /**
     * Defines the names read from the NAME records before the cells that use them. A name whose
     * formula uses a name defined later is tried again after the others; one that BiffFormula
     * can't read, or that stays undefinable, is left out.
     */
    private static void readNames(Book book, List<String> sheets, List<String> sheetNames, List<String> names, List<Integer> scopes, List<byte[]> tokens)
    {
        List<Integer> pending = new ArrayList<Integer>();
        for (int k = 0; k < names.size(); k++)
            pending.add(k);
        boolean progress = true;
        while (!pending.isEmpty() && progress)
        {
            progress = false;
            for (int i = 0; i < pending.size(); i++)
            {
                int k = pending.get(i);
                byte[] data = tokens.get(k);
                String formula = BiffFormula.decode(data, 0, data.length, sheets, names);
                int scope = scopes.get(k);
                if (formula == null || scope > sheetNames.size())
                {
                    pending.remove(i--);
                    continue;
                }
                try
                {
                    // the scope counts every sheet too, as the EXTERNSHEET entries do
                    Sheet sheet = scope == 0 ? null : book.findSheet(sheetNames.get(scope - 1));
                    book.setDefinedName(sheet, sheet != null ? sheet : book.getSheet(0), 0, 0, names.get(k), formula,
                            book.getGroup().getBasicLocaleInfo(536870912));
                    pending.remove(i--);
                    progress = true;
                }
                catch (CellException e)
                {
                    // tried again once the others are in
                }
            }
        }
    }

    /**
     * A DV record: a data validation with its type, error style and operator, its texts (one NUL
     * character for none), its formulas as BiffFormula reads them, and its areas.
     */
    private static void readValidation(RecordReader r, Sheet sheet, List<String> sheets, List<String> names) throws Exception
    {
        DVRecord rule = new DVRecord(sheet);
        int flags = r.getInt();
        rule.setType(flags & 15);
        rule.setErrorStyle(flags >> 4 & 7);
        rule.setOperator(flags >> 20 & 15);
        String[] texts = new String[4];
        for (int i = 0; i < texts.length; i++)
        {
            String text = r.readString();
            texts[i] = text.equals("\0") ? null : text;
        }
        rule.setPromtBoxTitle(texts[0]);
        rule.setErrorBoxTitle(texts[1]);
        rule.setPromtBoxText(texts[2]);
        rule.setErrorBoxText(texts[3]);
        for (int i = 0; i < 2; i++)
        {
            int length = r.getWord();
            r.skip(2);
            String formula = length == 0 ? null : BiffFormula.decode(r.getData(), r.position, length, sheets, names);
            r.skip(length);
            // 0x80: a list written out in the rule, its items apart by NUL characters
            if (formula != null && (flags & 0x80) != 0)
                formula = formula.replace('\0', ',');
            if (formula != null && i == 0)
                rule.setFormula1(formula);
            else if (formula != null)
                rule.setFormula2(formula);
        }
        Region areas = new Region();
        for (int count = r.getWord(); count > 0; count--)
        {
            int row1 = r.getWord(), row2 = r.getWord();
            areas.add(new TArea(row1, r.getWord(), row2, r.getWord()));
        }
        rule.add(areas);
        sheet.addValidation(rule);
    }

    /**
     * An HLINK record, with the HLINKTOOLTIP after it: its target is a URL or file moniker, or one
     * saved as a string, else its location in the book.
     */
    private static void readHyperlink(RecordReader r, Sheet sheet) throws Exception
    {
        int row1 = r.getWord(), row2 = r.getWord(), col1 = r.getWord(), col2 = r.getWord();
        r.skip(20);
        int flags = r.getInt();
        // 0x10: a display name, 0x80: a frame name
        if ((flags & 0x10) != 0)
            hyperlinkString(r, r.getInt());
        if ((flags & 0x80) != 0)
            hyperlinkString(r, r.getInt());
        String target = null;
        if ((flags & 0x101) == 0x101)
            target = hyperlinkString(r, r.getInt());
        else if ((flags & 1) != 0)
        {
            // a URL moniker (its class id starts with E0), else a file moniker
            boolean url = r.getData()[r.position] == (byte) 0xE0;
            r.skip(16);
            if (url)
            {
                int end = r.getInt();
                end += r.position;
                target = hyperlinkString(r, (end - r.position) / 2);
                r.position = end;
            }
            else
            {
                StringBuilder path = new StringBuilder();
                for (int up = r.getWord(); up > 0; up--)
                    path.append("..\\");
                int length = r.getInt();
                target = path + new String(r.getData(), r.position, Math.max(0, length - 1), java.nio.charset.StandardCharsets.ISO_8859_1);
                r.skip(length + 24);
                if (r.getInt() > 0)
                {
                    int size = r.getInt();
                    r.skip(2);
                    target = path + hyperlinkString(r, size / 2);
                }
            }
        }
        // 0x08: a location in the book
        String location = (flags & 8) != 0 ? hyperlinkString(r, r.getInt()) : null;
        String tip = null;
        if (r.peekRecord() == HLINKTOOLTIP)
        {
            r.readRecord();
            r.skip(10);
            tip = hyperlinkString(r, (r.getLength() - r.position) / 2);
        }
        // 0 in the book, 1 a URL or mail, 3 an absolute file, 4 a relative one
        int type = target == null ? 0 : target.startsWith("mailto:") || target.contains("://") ? 1 : (flags & 2) != 0 ? 3 : 4;
        sheet.addHyperlink(row1, col1, row2, col2, target != null ? target : location != null ? location : "", type, tip);
    }

    /** Up to length UTF-16 characters, the string ending at the first NUL. */
    private static String hyperlinkString(RecordReader r, int length) throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++)
            text.append((char) r.getWord());
        int end = text.indexOf("\0");
        return end < 0 ? text.toString() : text.substring(0, end);
    }

    /**
     * A CONDFMT record with its areas, and the CF records of its rules after it: the rule's type,
     * operator and formulas, and the font and fill of its format.
     */
    private static void readConditionalFormats(RecordReader r, Sheet sheet, List<String> sheets, List<String> names) throws Exception
    {
        int count = r.getWord();
        r.skip(10);
        Region areas = new Region();
        for (int n = r.getWord(); n > 0; n--)
        {
            int row1 = r.getWord(), row2 = r.getWord();
            areas.add(new TArea(row1, r.getWord(), row2, r.getWord()));
        }
        TAreaConst bounds = areas.getBounds();
        List<ConditionalFormat> formats = new ArrayList<ConditionalFormat>();
        for (int i = 0; i < count && r.peekRecord() == CF; i++)
        {
            r.readRecord();
            ConditionalFormat format = new ConditionalFormat(sheet);
            // 1: the cell's value, 2: a formula
            format.setType(r.get() == 2 ? ConditionalFormat.eTypeFormula : ConditionalFormat.eTypeCell);
            format.setOperatorDrectly(r.get());
            int length1 = r.getWord(), length2 = r.getWord();
            int flags = r.getInt();
            int more = r.getWord();
            // the number format, font, alignment and border blocks before the fill's
            if ((flags & 0x02000000) != 0)
                r.skip((more & 1) != 0 ? r.getWord() - 2 : 2);
            if ((flags & 0x04000000) != 0)
            {
                // the font: its style (2 italic, 0x80 struck out), weight, underline and colour,
                // each where its "not changed" flag is off (a colour of -1 is none)
                int start = r.position;
                r.skip(68);
                int style = r.getInt(), weight = r.getWord();
                r.skip(2);
                int underline = r.get();
                r.skip(3);
                int color = r.getInt();
                r.skip(4);
                int styleKept = r.getInt();
                r.skip(4);
                boolean underlineSet = r.getInt() == 0, weightSet = r.getInt() == 0;
                r.position = start + 118;
                format.setIsFontDefined(true);
                if (weightSet || (styleKept & 2) == 0)
                {
                    format.setIsFontStyleDefined(true);
                    format.setIsFontBold(weight >= 700);
                    format.setIsFontItalic((style & 2) != 0);
                }
                if ((styleKept & 0x80) == 0)
                {
                    format.setIsFontStrikeoutDefined(true);
                    format.setIsFontStrikeout((style & 0x80) != 0);
                }
                if (underlineSet)
                {
                    format.setIsFontUnderlineDefined(true);
                    format.setFontUnderline((short) underline);
                }
                if (color != -1)
                {
                    format.setIsFontColorDefined(true);
                    format.setFontColor(new ColorRef(color));
                }
            }
            r.skip(((flags & 0x08000000) != 0 ? 8 : 0) + ((flags & 0x10000000) != 0 ? 8 : 0));
            if ((flags & 0x20000000) != 0)
            {
                int pattern = r.getWord() >> 10 & 0x3F;
                int colors = r.getWord();
                format.setIsPatternDefined(true);
                format.setIsFillPatternDefined(true);
                format.setFillPattern((byte) pattern);
                // a solid fill's colour is its background one
                format.setIsPatternFGDefined(true);
                format.setFGColor(new ColorRef(pattern == 1 ? colors >> 7 & 0x7F : colors & 0x7F));
                format.setIsPatternBGDefined(true);
                format.setBGColor(new ColorRef(pattern == 1 ? colors & 0x7F : colors >> 7 & 0x7F));
            }
            if ((flags & 0x40000000) != 0)
                r.skip(2);
            String formula1 = length1 == 0 ? null : BiffFormula.decode(r.getData(), r.position, length1, sheets, names);
            r.skip(length1);
            String formula2 = length2 == 0 ? null : BiffFormula.decode(r.getData(), r.position, length2, sheets, names);
            if (formula1 != null)
                format.setFormula1(formula1, bounds.getRow1(), bounds.getCol1());
            if (formula2 != null)
                format.setFormula2(formula2, bounds.getRow1(), bounds.getCol1());
            formats.add(format);
        }
        sheet.addConditionalFormatsWithoutShrink(formats.toArray(new ConditionalFormat[0]), (TAreaConst[]) areas.getAreas().toArray());
    }

    /**
     * A record of the sheet's page setup: its header, footer, margins and centering, whether its
     * row and column headings and grid lines print, its SETUP (paper, scale, pages across and down,
     * orientation) and its WSBOOL (fit to pages); false for any other record.
     */
    private static boolean readPageSetup(RecordReader r, PrintInfo print) throws Exception
    {
        switch (r.getRecordType())
        {
            case HEADER:
                print.setHeader(r.getLength() > 0 ? r.readString() : "");
                return true;
            case FOOTER:
                print.setFooter(r.getLength() > 0 ? r.readString() : "");
                return true;
            case LEFTMARGIN:
                print.setLeftMargin(r.getDouble());
                return true;
            case RIGHTMARGIN:
                print.setRightMargin(r.getDouble());
                return true;
            case TOPMARGIN:
                print.setTopMargin(r.getDouble());
                return true;
            case BOTTOMMARGIN:
                print.setBottomMargin(r.getDouble());
                return true;
            case HCENTER:
                print.setHCenter(r.getWord() != 0);
                return true;
            case VCENTER:
                print.setVCenter(r.getWord() != 0);
                return true;
            case PRINTHEADERS:
                boolean headings = r.getWord() != 0;
                print.setShowRowHeadings(headings);
                print.setShowColHeadings(headings);
                return true;
            case PRINTGRIDLINES:
                print.setShowGridLines(r.getWord() != 0);
                return true;
            case SETUP:
                // the paper, scale, first page number, pages across and down, then the flags (1:
                // over then down, 2: portrait, 4: paper, scale and orientation not set, 8: black
                // and white, 0x80: the first page number is set), the resolutions and the header
                // and footer margins
                int paper = r.getWord(), scale = r.getWord(), first = r.getShort(), wide = r.getWord(), tall = r.getWord();
                int flags = r.getWord();
                r.skip(4);
                if ((flags & 4) == 0)
                {
                    if (paper > 0)
                        print.setPaperSize((short) paper);
                    print.setScale(scale);
                    print.setLandscape((flags & 2) == 0);
                }
                if ((flags & 0x80) != 0)
                    print.setFirstPageNumber(first);
                print.setFitWidth(wide);
                print.setFitHeight(tall);
                print.setLeftToRight((flags & 1) != 0);
                print.setNoColor((flags & 8) != 0);
                print.setHeaderMargin(r.getDouble());
                print.setFooterMargin(r.getDouble());
                return true;
            case WSBOOL:
                // 0x100: fit to the pages across and down that SETUP gives
                print.setFitToPage((r.getWord() & 0x100) != 0);
                return true;
            default:
                return false;
        }
    }

    private static void skipSubstream(RecordReader r)
    {
        while (r.readRecord() && r.getRecordType() != EOF)
        {
        }
    }

    /**
     * The width, in 1/256 of a character, of a sheet's default column width in characters
     * (DEFCOLWIDTH, an .xlsx's baseColWidth): the characters of 7 pixels and 5 pixels of margins
     * and grid line, rounded up to whole 8 pixels, as the built-in width (2342) is 8 characters.
     */
    static int defaultColWidth(int characters)
    {
        return (characters * 7 + 12) / 8 * 2342 / 8;
    }

    private static void readCell(RecordReader r, Sheet sheet, List<String> strings, List<String> sheets, List<String> names, Formats formats) throws Exception
    {
        int type = r.getRecordType();
        if (type == ROW)
        {
            int row = r.getWord();
            r.skip(4);
            int height = r.getWord() & 0x7FFF;
            r.skip(4);
            int flags = r.getWord();
            // 0x40: the height was set rather than fitted to the row's cells; 0x20: hidden
            if ((flags & 0x40) != 0 && height != sheet.getDefaultRowHeight())
                sheet.setRowHeight(row, row, height, true, false);
            if ((flags & 0x20) != 0)
                sheet.setRowHiddenDirect(row, row, true);
            return;
        }
        if (type == DEFCOLWIDTH)
        {
            // a STANDARDWIDTH record after it gives the width itself
            sheet.setDefaultColWidth(defaultColWidth(r.getWord()));
            return;
        }
        if (type == COLINFO)
        {
            int col1 = r.getWord();
            int col2 = Math.min(r.getWord(), 0x3FFF);
            int width = r.getWord();
            r.skip(2);
            if (width != sheet.getDefaultColWidth())
                sheet.setColWidth(col1, col2, width, true);
            if ((r.getWord() & 1) != 0)
                sheet.setColHidden(col1, col2, true);
            return;
        }
        if (type == MERGECELLS)
        {
            for (int count = r.getWord(); count > 0; count--)
            {
                int row1 = r.getWord(), row2 = r.getWord();
                sheet.mergeCellsDirect(row1, r.getWord(), row2, r.getWord(), false);
            }
            return;
        }
        if (type != LABELSST && type != LABEL && type != NUMBER && type != RK && type != MULRK
                && type != BOOLERR && type != FORMULA && type != BLANK)
            return;
        int row = r.getWord();
        int col = r.getWord();
        // the cell's XF follows its place (MULRK: before each value)
        int xf = RecordReader.word(r.getData(), r.position);
        switch (type)
        {
            case BLANK:
                break;
            case LABELSST:
                r.skip(2);
                int index = r.getInt();
                if (index >= 0 && index < strings.size())
                    sheet.setText(row, col, strings.get(index));
                break;
            case LABEL:
                r.skip(2);
                sheet.setText(row, col, r.readString());
                break;
            case NUMBER:
                r.skip(2);
                sheet.setNumber(row, col, r.getDouble());
                break;
            case RK:
                r.skip(2);
                sheet.setNumber(row, col, r.getRK());
                break;
            case MULRK:
                // xf and RK pairs up to the last column, which closes the record
                int last = (r.getLength() - 6) / 6;
                for (int i = 0; i < last; i++)
                {
                    int cellXf = r.getWord();
                    sheet.setNumber(row, col + i, r.getRK());
                    formats.apply(sheet, row, col + i, cellXf);
                }
                return;
            case BOOLERR:
                r.skip(2);
                byte value = r.get();
                if (r.get() == 0)
                    sheet.setLogical(row, col, value != 0);
                else
                    sheet.newCell(row, col, false, false, false).setExcelError(value);
                break;
            case FORMULA:
                r.skip(2);
                readFormulaResult(r, sheet, row, col, sheets, names);
                break;
            default:
                break;
        }
        formats.apply(sheet, row, col, xf);
    }

    /**
     * A FORMULA record: its tokens as the cell's formula where BiffFormula reads them, else its
     * result alone. The result is a double, or, where its last two bytes are 0xFFFF,
     * a type byte: 0 text (in the STRING record that follows), 1 logical, 2 error, 3 empty text.
     */
    private static void readFormulaResult(RecordReader r, Sheet sheet, int row, int col, List<String> sheets, List<String> names) throws Exception
    {
        int start = r.position;
        r.skip(14);
        int length = r.getWord();
        String formula = BiffFormula.decode(r.getData(), r.position, length, sheets, names);
        r.position = start;
        readResult(r, sheet, row, col);
        if (formula != null)
            sheet.setFormula(row, col, formula);
    }

    private static void readResult(RecordReader r, Sheet sheet, int row, int col) throws Exception
    {
        int start = r.position;
        r.skip(6);
        if (r.getWord() != 0xFFFF)
        {
            r.position = start;
            sheet.setNumber(row, col, r.getDouble());
            return;
        }
        r.position = start;
        int kind = r.get();
        r.skip(1);
        byte value = r.get();
        if (kind == 0 && r.peekRecord() == STRING)
        {
            r.readRecord();
            sheet.setText(row, col, r.readString());
        }
        else if (kind == 1)
            sheet.setLogical(row, col, value != 0);
        else if (kind == 3)
            sheet.setText(row, col, "");
    }
}
