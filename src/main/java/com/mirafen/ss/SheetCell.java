/*
 * Holds one spreadsheet cell: its value (through the superclass), a shared format, a 16-bit flag
 * word and two 16-bit change counters. Flags in m_nBits record formula, shared-formula,
 * busy/circular, hyperlink and rich-text state. setEntry, setTextRuns and setMFCharBuffer set
 * HAS_RUNS whenever they put a RichCharBuffer in m_text. Copying branches on the ComputeContext:
 * undo copies take every flag and map the format to its destination copy, while ordinary copies go
 * through copyFields and copyFormatAndRuns inside beginCopy/endCopy. Font and keep-flag changes
 * never edit the shared format in place; they clone it and install what the book's newFormat
 * returns.
 */
package com.mirafen.ss;

import com.mirafen.paint.Font;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.RichCharBuffer;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.ValueFormat;

public class SheetCell extends com.mirafen.util.DS {

    /**
     * Owning sheet; the undo copy constructor points it at the mapped destination sheet instead of
     * the source's.
     */
    public final transient Sheet m_sheet;

    public com.mirafen.ss.SharedCellFormat m_format;

    /**
     * Flag word: bits 0-1 hold the formula cell list number, 0x80 is the bit tested by isMatrix,
     * and the named constants below take higher bits.
     */
    public short m_nBits;

    /**
     * The sign bit; the cast turns 32768 into the short -32768 so it fits the flag word.
     */
    private static final short BUSY = (short) 32768;

    private static final short CIRCULAR = 16384;

    private static final short FORMULA_CELL = 8192;

    private static final short HAS_RUNS = 2048;

    private static final short HYPERLINK_FOLLOWED = 1024;

    private static final short NEEDS_ATTENTION = 512;

    /**
     * FORMULA_CELL plus the 0x1000 bit, compared against FORMULA_CELL in isNonMacroFormula.
     */
    private static final short NON_MACRO_FORMULA_CELL = 12288;

    private static final short SHARED_FORMULA = 256;

    public char m_iLastChangeCount;

    /**
     * Sentinel for a change count that was never checked; counts are chars, so 0 to 65534 remain
     * usable counts.
     */
    private static final char UNDEFINED_COUNT = '\uffff';

    public char m_iLastChangeCountChecked;

    public SheetCell(Sheet sheet, SharedCellFormat format) {

        this.m_sheet = sheet;
        this.m_format = format;
        // A new cell starts with no checked change count.
        m_iLastChangeCountChecked = UNDEFINED_COUNT;
    }

    protected SheetCell(SheetCell copySource, ComputeContext ji) {

        super(copySource, ji);
        // When cloning into another sheet the cell must refer to the mapped sheet, not the
        // source's.
        m_sheet = (Sheet) Helpers.getDstCopy(copySource.m_sheet, ji);

        if (copySource.m_iLastChangeCountChecked == UNDEFINED_COUNT)
            m_iLastChangeCountChecked = copySource.m_iLastChangeCountChecked;
    }

    public void clearValue() {

        // HAS_RUNS is dropped along with the text, since m_text no longer holds a RichCharBuffer.
        m_text = null;
        m_eType = 0;
        m_nNumber = 0;
        m_nBits &= ~HAS_RUNS;
    }

    public final int getFormulaCellList() {

        // The list number lives in the two low bits, so it is always 0 to 3.
        return m_nBits & 3;
    }

    public final void setFormulaCellList(int list) {

        // list must lie in 0 to 3, or its higher bits are ORed into other flags. Example: flags
        // 0x2002 with list 1 become 0x2001.
        m_nBits = (short) (m_nBits & ~3 | list);
    }

    public final int getLastChangeCount() {

        return m_iLastChangeCount;
    }

    public final void setLastChangeCount(int count) {

        // The cast keeps only the low 16 bits, so a count of 65537 is stored as 1.
        m_iLastChangeCount = (char) count;
    }

    public final int getLastChangeCountChecked() {

        return m_iLastChangeCountChecked;
    }

    public final void setLastChangeCountChecked(int count) {

        m_iLastChangeCountChecked = (char) count;
    }

    public void setUsed() {

        // Marks the format and, for rich text, every font of its runs as used; fonts are walked
        // from the last index down to 0.
        m_format.setUsed();

        if ((m_nBits & HAS_RUNS) != 0) {

            FontRunList runs = ((RichCharBuffer) m_text).getTextRuns();

            if (runs != null) {

                int nFonts = runs.getNumFonts();

                while (nFonts-- > 0) {

                    runs.getFont(nFonts).setUsed();
                }
            }
        }
    }

    @Override
    protected final CopySource createCopy(ComputeContext ji) {

        // Undo snapshots use the superclass copy; other copies build a fresh cell and fill it
        // through copyTo.
        if (ji.isUndo())
            return super.createCopy(ji);

        else
            return copyTo((SheetCell) newInstance(ji), ji);
    }

    protected SheetCell copyTo(SheetCell dstC, ComputeContext ji) {

        dstC.copy(this, ji);

        return dstC;
    }

    @Override
    public Copyable newInstance(ComputeContext ji) {

        // Without an undo context a blank cell with a null format is made on the destination
        // sheet, or on this cell's sheet when ji is null; copy fills in the format afterwards.
        // Undo uses the copy constructor.
        if (ji == null || !ji.isUndo())
            return new SheetCell(ji == null ? m_sheet : ((CopyInfo) ji).getDstSheet(), null);

        else
            return new com.mirafen.ss.SheetCell(this, ji);
    }

    @Override
    public void copy(CopySource copySource, ComputeContext ji) {

        // Non-undo copies, including clones with ji == null, go through the private overload.
        if (ji == null || !ji.isUndo())
            copy((SheetCell) copySource, ji);

        else {

            // undo/redo only

            SheetCell src = (SheetCell) copySource;
            // Undo takes the whole flag word, busy and circular bits included, so the restored
            // cell matches the snapshot.
            m_nBits = src.m_nBits;

            super.copy(copySource, ji);

            // The format is mapped to its copy in the destination context rather than shared.
            m_format = (SharedCellFormat) Helpers.getDstCopy(src.m_format, ji);

            // Forward undo/redo stops here; only a rollback stamps the cell with a new change
            // count from the book's related books.
            if (ji == null || !ji.isUndoRollback())
                // forward undo/redo
                return;

            // rollback
            setLastChangeCount(((m_sheet.m_book.m_relatedBooks
                    .getNewChangeCount())));
        }
    }

    private void copy(SheetCell copySource, ComputeContext ji) {

        CopyInfo copyInfo = (CopyInfo) ji;

        // A CopyInfo brackets the field copy with beginCopy/endCopy; a null context is a plain
        // clone with no bracketing.
        if (copyInfo != null) {
            // copy

            copyInfo.beginCopy(this, copySource);

            copyFields(copySource, copyInfo);

            copyInfo.endCopy();

        } else {
            // clone

            copyFields(copySource, copyInfo);
        }
    }

    protected void copyFields(SheetCell copySource, CopyInfo copyInfo) {

        super.copy(copySource);

        // Keeps only the FORMULA_CELL, 0x1000 and 0x80 bits of the source; busy, circular,
        // attention, shared-formula, hyperlink, runs and list bits are dropped. Example: source
        // 0xA901 gives 0x2000.
        m_nBits = (short) (copySource.m_nBits & 0x3080);

        if (copyInfo != null && copyInfo.isUndoRollback())
            setLastChangeCount((m_sheet.m_book.m_relatedBooks
                    .getNewChangeCount()));

        // Runs and the hyperlink bit are handled after the mask, so they are restored from the
        // source there.
        copyFormatAndRuns(copySource, copyInfo);
    }

    private void copyFormatAndRuns(SheetCell copySource, CopyInfo copyInfo) {

        // Across books or in undo the format and runs are mapped or cloned through copyInfo
        // instead of shared.
        if (copyInfo != null && (copyInfo.isCopyBetweenBooks() || copyInfo.isUndo())) {

            m_format = (SharedCellFormat) copySource.getFormat()
                    .getDstCopy(copyInfo);

            // HAS_RUNS was masked off in copyFields, so this in effect tests the source's bit; the
            // cell's runs are cleared before the source's are cloned in.
            if (((m_nBits | copySource.m_nBits) & HAS_RUNS) != 0) {

                setTextRuns(null);

                FontRunList runs = copySource.getTextRuns();

                if (runs != null)
                    copyTextRuns(runs, copyInfo);
            }

        } else {

            // same book copy

            m_format = copySource.m_format;

            // Within one book the format object and the run list are shared with the source.
            if (((m_nBits | copySource.m_nBits) & HAS_RUNS) != 0) {

                setTextRuns(copySource.getTextRuns());
            }
        }

        // The followed bit is set or cleared explicitly because copyFields dropped it.
        setHyperlinkFollowed((copySource.m_nBits & HYPERLINK_FOLLOWED) != 0);
    }

    public void copyTextRuns(FontRunList textRuns, CopyInfo copyInfo) {

        // Installs the runs' clone made with copyInfo, going through setTextRuns so the buffer and
        // flags follow the run count.
        setTextRuns((FontRunList) textRuns.clone(copyInfo));
    }

    public void copyValue(CellValue copySource) {

        super.copy(copySource);

        if ((m_nBits & HAS_RUNS) != 0)
            // drop the text runs of the copied rich text
            ((RichCharBuffer) m_text).setTextRuns(null);
    }

    public int getCol() {

        // -1 means this cell keeps no column of its own.
        return -1;
    }

    /**
     * Writes the cell's number at offset as an 8-byte IEEE double, low byte first.
     */
    private void getBytesFromDouble(byte[] out, int offset) {
        long bits = Double.doubleToLongBits(m_nNumber);
        for (int k = 0; k < 8; k++) {
            out[offset + k] = (byte) (bits >>> (8 * k));
        }
    }

    public void getExcelValue(byte[] lpCell, int nOffset) {

        // Numbers become the 8-byte double; every other value gets an 8-byte record with bytes 6
        // and 7 set to -1, byte 0 a type tag and byte 2 the payload. Example: logical true writes
        // 1,0,1,0,0,0,-1,-1; text leaves tag and payload 0.
        if (isNumber()) {

            getBytesFromDouble(lpCell, nOffset);

        } else {

            ArrayUtil.memset(lpCell, nOffset, 6, (byte) 0);
            lpCell[nOffset + 7] = -1;
            lpCell[nOffset + 6] = -1;

            if (!isText()) {

                if (isLogical()) {

                    lpCell[nOffset] = 1;
                    // Any non-zero number counts as true.
                    lpCell[nOffset + 2] = (byte) (m_nNumber == 0 ? 0 : 1);

                } else if (isError()) {

                    lpCell[nOffset] = 2;
                    lpCell[nOffset + 2] = getExcelError();
                }
            }
        }
    }

    public final SharedCellFormat getFormat() {

        return m_format;
    }

    public Formula getFormula() {

        return null;
    }

    public int getRow() {

        return -1;
    }
    

    @Override
    public final ValueFormat getValueFormat() {

        return m_format.m_valueFormat;
    }

    @Override
    public final boolean isLogicalShownAsNumeric() {

        // Read from the sheet's flag, so every cell of a sheet gives the same answer.
        return m_sheet.m_bLotusEvaluation;
    }

    public boolean hasSubtotal() {

        return false;
    }

    public boolean isAlwaysCalc() {

        return false;
    }

    public boolean isArrayFormula() {

        return false;
    }

    public final boolean isBusy() {

        return (m_nBits & BUSY) != 0;
    }

    public final boolean isBusyOrCircular() {

        return (m_nBits & (CIRCULAR | BUSY)) != 0;
    }

    public final boolean isCircular() {

        return (m_nBits & CIRCULAR) != 0;
    }

    public final boolean isFormula() {

        return (m_nBits & FORMULA_CELL) != 0;
    }

    public final boolean isHyperlinkFollowed() {

        return (m_nBits & HYPERLINK_FOLLOWED) != 0;
    }

    public final boolean isMatrix() {

        return (m_nBits & 0x80) != 0;
    }

    public final boolean isExtendedCell() {

        // True for a formula cell or one with the 0x80 bit; the factory treats every other cell as
        // plain.
        return (m_nBits & 0x2080) != 0;
    }

    public final boolean isNonMacroFormula() {

        // Needs FORMULA_CELL set and the 0x1000 bit clear: 0x2000 passes, 0x3000 does not.
        return (m_nBits & NON_MACRO_FORMULA_CELL) == FORMULA_CELL;
    }

    public final boolean isSharedFormula() {

        return (m_nBits & SHARED_FORMULA) != 0;
    }

    public final boolean isUnsharedFormula() {

        // A formula cell without the shared bit: 0x2000 passes, 0x2100 does not.
        return (m_nBits & (SHARED_FORMULA | FORMULA_CELL)) == FORMULA_CELL;
    }

    public final boolean needsAttention() {

        return (m_nBits & NEEDS_ATTENTION) != 0;
    }

    public final void resetBusy() {

        m_nBits &= ~BUSY;
    }

    public final void resetBusyAndCircular() {

        m_nBits &= ~(CIRCULAR | BUSY);
    }

    public final void setBusy() {

        m_nBits |= BUSY;
    }

    public final void setCircular() {

        m_nBits |= CIRCULAR;
    }

    public void setFormula(Formula formula) {
    }

    public final void setSharedFormula() {

        m_nBits |= SHARED_FORMULA;
    }

    public void visitFormula(boolean beingVisited, boolean bRepair) {

        // Repair drops the shared-formula mark; beingVisited is not used at this level.
        if (bRepair)
            m_nBits &= ~SHARED_FORMULA;
    }

    public final void setHyperlinkFollowed(boolean followed) {

        // Clearing uses x & (x ^ flag), which removes only that bit: 0x0480 becomes 0x0080.
        if (followed)
            m_nBits |= HYPERLINK_FOLLOWED;
        else
            m_nBits &= (short) (m_nBits ^ HYPERLINK_FOLLOWED);
    }

    public final void setNeedsAttention(boolean attention) {

        if (attention)
            m_nBits |= NEEDS_ATTENTION;
        else
            m_nBits &= (short) (m_nBits ^ NEEDS_ATTENTION);
    }

    public final boolean hasValidationFormula() {

        // The format must carry a validation rule, since its formula field is read directly.
        return m_format.getValidationRule().m_formula != null;
    }

    public final void setFormat(SharedCellFormat newFormat) {

        m_format = newFormat;
    }

    public int set123Prefix(boolean bKeepFlag) {

        // Acts only when the keep flag would change: the shared format is cloned, the clone edited
        // and the book's newFormat result installed. Returns 32 on change, 0 otherwise.
        if (is123Prefix() != bKeepFlag) {

            SharedCellFormat newFormat = (SharedCellFormat) m_format
                    .clone(m_sheet.m_book.getNullCopyInfo());
            newFormat.setKeepFlag(bKeepFlag);
            m_format = m_sheet.m_book.newFormat(newFormat);

            return 32;
        }

        return 0;
    }

    public boolean is123Prefix() {

        return m_format.isKeepFlag();
    }

    public void setEntry(EntryInfo pEntry) {

        CellValue value = pEntry.m_value;
        FontRunList textRuns_ = pEntry.m_runs;
        CharBuffer charBuffer_ = value.m_text;

        // Runs are cleared first so an entry without several fonts ends up as plain text.
        m_nBits &= ~HAS_RUNS;

        if (textRuns_ != null) {

            int numFonts = textRuns_.getNumFonts();

            // Two or more fonts need a rich buffer; a single font is folded into the cell format,
            // only when it differs; no fonts leaves the format alone.
            if (numFonts > 1) {

                m_nBits |= HAS_RUNS;
                charBuffer_ = new RichCharBuffer(value.m_text, textRuns_);

            } else if (numFonts == 1) {

                Font font = textRuns_.getFont(0);

                if (!m_format.m_font.equals(font))
                    setFont(font);
            }

        }

        // Stores the entry's type and number with the buffer, wrapped when it carries runs.
        super.setValueDirect(value.m_eType, charBuffer_,
                value.m_nNumber);
    }

    public void setMFCharBuffer(RichCharBuffer charBuffer) {

        // Takes a rich buffer directly and marks runs present, without the font-count checks of
        // setEntry.
        m_text = charBuffer;
        m_eType = 2;
        m_nBits |= HAS_RUNS;
    }

    public void setRC(int row, int col) {
    }

    public void setTextRuns(FontRunList textRuns) {

        int numRuns = textRuns != null ? textRuns.getNumFonts() : 0;

        // Several runs: reuse the current rich buffer or wrap the plain text's chars and length in
        // a new one; m_text must be non-null here.
        if (numRuns > 1) {

            if ((m_nBits & HAS_RUNS) != 0 && m_text instanceof RichCharBuffer) {

                // share the existing char buffer

                RichCharBuffer richCharBuffer = (RichCharBuffer) m_text;
                richCharBuffer.setTextRuns(textRuns);

            } else {

                RichCharBuffer richCharBuffer = new RichCharBuffer();
                richCharBuffer.m_chars = m_text.m_chars;
                richCharBuffer.m_nLength = m_text.m_nLength;

                richCharBuffer.m_textRuns = textRuns;
                m_text= (CharBuffer) richCharBuffer;

                m_nBits |= HAS_RUNS;
            }

        } else {

            // With one run or none, runs are removed from a rich buffer, and a single font moves
            // into the format when it differs.
            if (m_text != null && (m_nBits & HAS_RUNS) != 0
                    && m_text instanceof RichCharBuffer)
                ((RichCharBuffer) m_text).setTextRuns(null);

            if (textRuns != null && numRuns == 1) {

                Font font = textRuns.getFont(0);

                if (!m_format.m_font.equals(font)) {

                    setFont(font);
                }
            }
        }
    }

    public void setFont(Font font) {

        try {

            // The shared format is cloned and replaced; any Throwable is swallowed before the
            // assignment, so the old format stays on failure.
            SharedCellFormat newFormat = (SharedCellFormat) m_format.clone(m_sheet.m_book
                    .getNullCopyInfo());
            newFormat.m_font = font;

            m_format = m_sheet.m_book.newFormat(newFormat);

        } catch (Throwable e) {
        }
    }

    public FontRunList getTextRuns() {

        // Null unless the value is text and HAS_RUNS marks a rich buffer.
        return isText() && (m_nBits & HAS_RUNS) != 0 ? ((RichCharBuffer) m_text)
                .getTextRuns() : null;
    }

    
    /**
     * Creates cells for a sheet; create ignores row and column and returns a plain SheetCell.
     */
    public static class Factory {

        public SheetCell create(Sheet sheet, SharedCellFormat format,
                int nRow, int nCol) {

            return new SheetCell(sheet, format);
        }

        public boolean isPlain(SheetCell cell) {

            // Plain means neither FORMULA_CELL nor the 0x80 bit is set.
            return !cell.isExtendedCell();
        }
    }
}
