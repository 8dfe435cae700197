package formula;

/**
 * A reference fixup: cells in the moved area of the sheets that sheetIndex names move by the row
 * and column offsets, as when cells are inserted, deleted or dragged. Reference tokens hand
 * themselves to visit.
 */
public class PdfOptions {
    public PdfOptions(short sheetIndex, int row1, int col1, int row2, int col2, int rowOffset, int colOffset) {
        this.sheetIndex = sheetIndex;
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
        this.rowOffset = rowOffset;
        this.colOffset = colOffset;
    }

    /**
     * Moves the referenced cell when it lies in the moved area on a sheet of the token.
     */
    public void visit(ExternalCellRefToken token) {
        ExternSheet sheet = token.getExternSheet();
        if (sheet.firstSheet > sheetIndex || sheet.lastSheet < sheetIndex)
            return;
        int row = token.m_iRow;
        int col = token.m_iCol;
        if (row < row1 || row > row2 || col < col1 || col > col2)
            return;
        token.setRowIndex(row + rowOffset);
        token.setColumnIndex(col + colOffset);
        changed = true;
    }

    /**
     * Moves a reference on the formula's own sheet when sheetIndex names that sheet; relative
     * references keep their offsets, as the formula moves with its cell.
     */
    public void visit(ReferenceToken token) {
        if (ownSheet != sheetIndex || token.m_bRowRelative || token.m_bColRelative)
            return;
        if (token.m_iRow < row1 || token.m_iRow > row2 || token.m_iCol < col1 || token.m_iCol > col2)
            return;
        token.m_iRow += rowOffset;
        token.m_iCol += colOffset;
        changed = true;
    }

    /**
     * The index of the sheet that holds the formulas being fixed up.
     */
    public void setOwnSheet(short ownSheet) {
        this.ownSheet = ownSheet;
    }

    /**
     * Whether a visit moved a reference.
     */
    public boolean isChanged() {
        return changed;
    }

    private final short sheetIndex;
    private final int row1;
    private final int col1;
    private final int row2;
    private final int col2;
    private final int rowOffset;
    private final int colOffset;
    private boolean changed;
    private short ownSheet = -1;
}
