package com.mirafen.ss;

import com.mirafen.util.ComputeContext;

/**
 * The view settings of a workbook in one view: the active and the selected sheets, the sheet
 * tabs, the edit bar and the window rectangle. Every view of a book has one, kept in the book's
 * list under its id; id 0 is the book's headless view info, the settings read from and written
 * to files. Each sheet keeps its own SheetViewInfo for each of these (Sheet.createSheetViewInfo).
 */
public class BookViewInfo implements WorkbookView
{
    private final Book book;

    /** The view's listener: told of view changes and asked about failed validations. */
    private final FormulaContext listener;

    private int id;

    /** False once the view that used this info is gone (detach). */
    private boolean used = true;

    private Sheet activeSheet;

    private short showTabs;

    private double sheetTabRatio;

    private int firstShownSheetTab;

    private boolean showEditBar;

    private boolean showEditBarCellRef;

    private boolean showTypeMarkers;

    private boolean allowShortcutMenus;

    /** Whether the designer may be toggled from the keyboard (F3). */
    private boolean allowDesigner;

    private boolean border;

    private boolean scrollToLastRC;

    private boolean minimized;

    /** The edit bar: its rows when open, the row of its split, whether it is down to one row, and the width of its cell reference box in pixels. */
    private int editBarRows;

    private int editBarSplitRow;

    private boolean editBarMinimized;

    private int editBarPositionWidth;

    /** The window rectangle in twips. */
    private int viewLeft, viewTop, viewRight, viewBottom;

    public BookViewInfo(Book book)
    {
        this(book, null);
    }

    public BookViewInfo(Book book, FormulaContext listener)
    {
        this.book = book;
        this.listener = listener;
        init();
    }

    /**
     * Sets the defaults: the first sheet active, tabs shown, the edit bar shown.
     */
    public void init()
    {
        activeSheet = null;
        showTabs = 1;
        sheetTabRatio = 0.6;
        firstShownSheetTab = 0;
        showEditBar = true;
        showEditBarCellRef = true;
        showTypeMarkers = false;
        allowShortcutMenus = true;
        allowDesigner = true;
        border = true;
        scrollToLastRC = false;
        minimized = false;
        viewLeft = viewTop = viewRight = viewBottom = 0;
        editBarRows = 4;
        editBarSplitRow = 1;
        editBarMinimized = true;
        editBarPositionWidth = 0;
    }

    /**
     * Sets the settings of a file's window record: the window rectangle in twips, the border
     * style, the first shown sheet tab, the share of the width that the tabs take, the minimized
     * state and whether the tabs show.
     */
    public void init(int left, int top, int right, int bottom, int borderStyle, int firstSheet, double tabRatio,
            boolean hidden, boolean minimized, short showTabs)
    {
        setViewRect(left, top, right, bottom);
        border = borderStyle != 0;
        firstShownSheetTab = firstSheet;
        sheetTabRatio = tabRatio;
        this.minimized = minimized;
        this.showTabs = showTabs;
    }

    /**
     * Drops the active sheet; the next call that needs it takes the first sheet.
     */
    public void clear()
    {
        activeSheet = null;
        firstShownSheetTab = 0;
    }

    /**
     * Takes over the settings of another view info, the selected sheets included.
     */
    public void copy(BookViewInfo info)
    {
        copy(info, null);
    }

    public void copy(BookViewInfo info, ComputeContext context)
    {
        showTabs = info.showTabs;
        sheetTabRatio = info.sheetTabRatio;
        firstShownSheetTab = info.firstShownSheetTab;
        showEditBar = info.showEditBar;
        showEditBarCellRef = info.showEditBarCellRef;
        showTypeMarkers = info.showTypeMarkers;
        allowShortcutMenus = info.allowShortcutMenus;
        allowDesigner = info.allowDesigner;
        border = info.border;
        scrollToLastRC = info.scrollToLastRC;
        minimized = info.minimized;
        viewLeft = info.viewLeft;
        viewTop = info.viewTop;
        viewRight = info.viewRight;
        viewBottom = info.viewBottom;
        editBarRows = info.editBarRows;
        editBarSplitRow = info.editBarSplitRow;
        editBarMinimized = info.editBarMinimized;
        editBarPositionWidth = info.editBarPositionWidth;
        copyViewState(info, context);
    }

    /**
     * Takes over the active sheet and which sheets are selected; a sheet of another book is
     * matched by its index.
     */
    public void copyViewState(BookViewInfo info, ComputeContext context)
    {
        int count = Math.min(getSheetCount(), info.getSheetCount());
        for (int i = 0; i < count; i++)
            getSheetView(i).setCloneState(info.getSheetView(i).isSelected(), false);
        int active = info.getActiveSheetIndex();
        activeSheet = active < getSheetCount() ? book.getSheetImpl(active) : null;
    }

    /**
     * The copy of this view info that the context made, else this one.
     */
    public BookViewInfo getDstCopy(ComputeContext context)
    {
        Object copy = context != null ? context.getDstCopy(this) : null;
        return copy instanceof BookViewInfo ? (BookViewInfo) copy : this;
    }

    public Book getBook()
    {
        return book;
    }

    public FormulaContext getBookListener()
    {
        return listener;
    }

    public int getId()
    {
        return id;
    }

    void setIndex(int index)
    {
        id = index;
    }

    public int getSerialNumber()
    {
        return id;
    }

    boolean isUsed()
    {
        return used;
    }

    /**
     * The view is gone: the book drops this info, and the sheets their view infos for it, the
     * next time it tidies its list.
     */
    public void detach()
    {
        if (this != book.headlessViewInfo)
            used = false;
    }

    /**
     * Drops the sheets' view infos that belong to this view.
     */
    void release()
    {
        for (int i = 0; i < getSheetCount(); i++)
            book.getSheetImpl(i).applyBookView(this);
    }

    /**
     * Brings the active sheet back within the book after sheets were inserted, deleted or
     * moved, and makes sure it is selected.
     */
    public void refresh()
    {
        int count = getSheetCount();
        if (count == 0)
        {
            activeSheet = null;
            return;
        }
        Sheet active = getActiveSheet();
        if (!sheetView(active).isSelected())
            sheetView(active).setCloneState(true, false);
        if (firstShownSheetTab >= count)
            firstShownSheetTab = count - 1;
    }

    public void refreshActiveSheet()
    {
        notifyModified();
    }

    /**
     * A sheet was deselected: the active sheet stays selected whatever happens.
     */
    public void sheetDeselected()
    {
        Sheet active = getActiveSheet();
        if (active != null)
            getSheetView(active.getSheetNumber()).setCloneState(true, false);
        notifyModified();
    }

    private void notifyModified()
    {
        if (listener != null && book.isInited())
            listener.modified(8, 0, 0, 0, 0, 0x3fff, 0xfffff, 0x3fff);
    }

    private int getSheetCount()
    {
        return book.getSheetCount();
    }

    // ---- sheets

    /**
     * The sheet's view info in this view; made from the sheet's headless one when it has none
     * yet.
     */
    @Override
    public SheetViewInfo getSheetView(int index)
    {
        return sheetView(book.getSheetImpl(index));
    }

    private SheetViewInfo sheetView(Sheet sheet)
    {
        SheetViewInfo info = sheet.getSheetViewInfo(this);
        return info != null ? info : sheet.createSheetViewInfo(this);
    }

    @Override
    public SheetView getSheetView(Sheet sheet) throws FormulaParseException
    {
        return sheetView(sheet).getAPI();
    }

    public SheetViewInfo getActiveSheetViewInfo()
    {
        Sheet active = getActiveSheet();
        return active != null ? sheetView(active) : null;
    }

    @Override
    public SheetView getActiveSheetView()
    {
        SheetViewInfo info = getActiveSheetViewInfo();
        return info != null ? info.getAPI() : null;
    }

    /**
     * The active sheet; the first sheet when none was set or the one set has left the book. The
     * sheet is looked for in the book, as its number is renumbered only after an insert or a move.
     */
    @Override
    public Sheet getActiveSheet()
    {
        for (int i = 0; activeSheet != null && activeSheet.m_book == book && i < getSheetCount(); i++)
            if (book.getSheetImpl(i) == activeSheet)
                return activeSheet;
        return getSheetCount() > 0 ? book.getSheetImpl(0) : null;
    }

    public int getActiveSheetIndex()
    {
        Sheet active = getActiveSheet();
        return active != null ? active.getSheetNumber() : 0;
    }

    /**
     * Makes the sheet active. A sheet outside the selected group becomes the only selected
     * sheet.
     */
    public void setActiveSheet(int index)
    {
        if (index < 0 || index >= getSheetCount())
            return;
        if (!isSheetSelected(index))
        {
            for (int i = 0; i < getSheetCount(); i++)
                getSheetView(i).setCloneState(i == index, false);
        }
        activeSheet = book.getSheetImpl(index);
        notifyModified();
    }

    public boolean isSheetSelected(int index)
    {
        return index >= 0 && index < getSheetCount() && getSheetView(index).isSelected();
    }

    public void setSheetSelected(int index, boolean selected)
    {
        setSheetSelected(index, selected, true);
    }

    /**
     * Selects or deselects a sheet; the active sheet stays selected. notify tells the view.
     */
    public void setSheetSelected(int index, boolean selected, boolean notify)
    {
        if (index < 0 || index >= getSheetCount())
            return;
        if (!selected && book.getSheetImpl(index) == getActiveSheet() && countSelectedSheets() > 0
                && notify)
            return;
        getSheetView(index).setCloneState(selected, false);
        if (notify)
            notifyModified();
    }

    public int countSelectedSheets()
    {
        int count = 0;
        for (int i = 0; i < getSheetCount(); i++)
            if (getSheetView(i).isSelected())
                count++;
        return count;
    }

    /**
     * The number of selected sheets; the active sheet counts as selected.
     */
    @Override
    public int getSelectedSheetCount()
    {
        int count = countSelectedSheets();
        return count > 0 ? count : (getSheetCount() > 0 ? 1 : 0);
    }

    public boolean[] getSheetsSelected()
    {
        boolean[] selected = new boolean[getSheetCount()];
        for (int i = 0; i < selected.length; i++)
            selected[i] = getSheetView(i).isSelected();
        if (selected.length > 0 && countSelectedSheets() == 0)
            selected[getActiveSheetIndex()] = true;
        return selected;
    }

    /**
     * Selects the sheets whose flag is set, as getSheetsSelected gave them.
     */
    public void setSheetsSelected(boolean[] selected)
    {
        for (int i = 0; i < getSheetCount() && i < selected.length; i++)
            getSheetView(i).setCloneState(selected[i], false);
        notifyModified();
    }

    /**
     * True when the selected sheets stand next to each other.
     */
    public boolean isSelectionAdjacent()
    {
        boolean[] selected = getSheetsSelected();
        int first = -1;
        int last = -1;
        for (int i = 0; i < selected.length; i++)
        {
            if (selected[i])
            {
                if (first < 0)
                    first = i;
                last = i;
            }
        }
        for (int i = first; i >= 0 && i <= last; i++)
            if (!selected[i])
                return false;
        return true;
    }

    @Override
    public void selectAllSheets()
    {
        for (int i = 0; i < getSheetCount(); i++)
            getSheetView(i).setCloneState(book.getSheetImpl(i).getHiddenState() == 0, false);
        notifyModified();
    }

    @Override
    public void ungroupSheets()
    {
        int active = getActiveSheetIndex();
        for (int i = 0; i < getSheetCount(); i++)
            getSheetView(i).setCloneState(i == active, false);
        notifyModified();
    }

    // ---- API

    public WorkbookView getAPI()
    {
        return this;
    }

    public static BookViewInfo fromAPI(WorkbookView view)
    {
        return (BookViewInfo) view;
    }

    // ---- settings

    public short getShowTabs()
    {
        return showTabs;
    }

    public void setShowTabs(short showTabs)
    {
        this.showTabs = showTabs;
        notifyModified();
    }

    public double getSheetTabRatio()
    {
        return sheetTabRatio;
    }

    public void setSheetTabRatio(double ratio)
    {
        sheetTabRatio = ratio;
        notifyModified();
    }

    public int getFirstShownSheetTab()
    {
        return firstShownSheetTab;
    }

    public void setFirstShownSheetTab(int index)
    {
        firstShownSheetTab = index;
        notifyModified();
    }

    public boolean isShowEditBar()
    {
        return showEditBar;
    }

    public void setShowEditBar(boolean show)
    {
        showEditBar = show;
        notifyModified();
    }

    public boolean isShowEditBarCellRef()
    {
        return showEditBarCellRef;
    }

    public void setShowEditBarCellRef(boolean show)
    {
        showEditBarCellRef = show;
        notifyModified();
    }

    public boolean isShowTypeMarkers()
    {
        return showTypeMarkers;
    }

    public void setShowTypeMarkers(boolean show)
    {
        showTypeMarkers = show;
        notifyModified();
    }

    public boolean isEditBarMinimized()
    {
        return editBarMinimized;
    }

    public void setEditBarMinimized(boolean minimized)
    {
        editBarMinimized = minimized;
        notifyModified();
    }

    public int getEditBarRows()
    {
        return editBarRows;
    }

    public int getEditBarSplitRow()
    {
        return editBarSplitRow;
    }

    /**
     * Sets the rows of the open edit bar, the row of its split and whether it is minimized.
     */
    public void setEditBarSizes(int rows, int splitRow, boolean minimized)
    {
        editBarRows = rows;
        editBarSplitRow = splitRow;
        editBarMinimized = minimized;
        notifyModified();
    }

    public int getEditBarPositionWidth()
    {
        return editBarPositionWidth;
    }

    public void setEditBarPositionWidth(int width)
    {
        editBarPositionWidth = width;
        notifyModified();
    }

    public boolean isAllowShortcutMenus()
    {
        return allowShortcutMenus;
    }

    public void setAllowShortcutMenus(boolean allow)
    {
        allowShortcutMenus = allow;
    }

    public boolean isAllowDesigner()
    {
        return allowDesigner;
    }

    public boolean isBorder()
    {
        return border;
    }

    public void setBorder(boolean border)
    {
        this.border = border;
        notifyModified();
    }

    public boolean isScrollToLastRC()
    {
        return scrollToLastRC;
    }

    public void setScrollToLastRC(boolean scroll)
    {
        scrollToLastRC = scroll;
    }

    /**
     * Sets the window rectangle, in twips.
     */
    public void setViewRect(int left, int top, int right, int bottom)
    {
        viewLeft = left;
        viewTop = top;
        viewRight = right;
        viewBottom = bottom;
    }
}
