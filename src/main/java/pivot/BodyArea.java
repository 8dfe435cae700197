package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.AreaAnchor;
import com.mirafen.ss.CellAnchor;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;

import java.util.ArrayList;

/**
 * The page area of a pivot range: the fields that filter the whole range by one item each. Its
 * fields stand above the table, each as a name cell followed by the cell showing the item chosen
 * or "(All)", laid out over then down or down then over in blocks of the range's page count.
 */
public class BodyArea extends PivotArea
{
    /**
     * The name cell of each page field, by field position, after the last layout: each an anchor
     * of the sheet, so that other ranges and edits find the page cells.
     */
    private final ArrayList<TArea> pages = new ArrayList<TArea>();

    /**
     * The anchor of a page field's cells on the sheet.
     */
    public class Anchor extends AreaAnchor
    {
        Anchor(int row, int col)
        {
            super(getRange().getSheet(), row, col, row, col, CellAnchor.ePivotRangePage, 255);
        }

        public PivotRangeImpl getPivotRange()
        {
            return getRange();
        }
    }

    public BodyArea(PivotRangeImpl range)
    {
        super(range, (short) 3);
    }

    public int indexOf(FieldItems field)
    {
        return super.indexOf(field);
    }

    public FieldItems getItems(int pageIndex)
    {
        return (FieldItems) getField(pageIndex);
    }

    /**
     * A page field that shows one item lets through only the records of that item.
     */
    public boolean includes(FieldItems field, ItemRef item)
    {
        ItemRef selected = field.getSelectedItem();
        return selected == null ? !item.isHidden() : selected == item;
    }

    public void removeField(FieldItems field, boolean update) throws CellException
    {
        detachField(field);
        if (update)
            getRange().update();
    }

    public void resetPages()
    {
        removePages();
    }

    /**
     * Puts the drop-down button of the field, that lists its items, on the cell of the item it
     * shows, in place of the one it had.
     */
    private void placeButton(PivotFieldBase field, int row, int col)
    {
        field.release();
        try
        {
            field.addShapeToSheet(getRange().getSheet(), row, col, row + 1, col + 1, false);
        }
        catch (CellException e)
        {
            // the page shows no button
        }
    }

    /**
     * A field that leaves the page area takes its button off the sheet.
     */
    protected void onFieldRemoved(PivotFieldBase field)
    {
        field.release();
    }

    /**
     * Takes the page anchors off the sheet and forgets them.
     */
    private void removePages()
    {
        Sheet sheet = getRange().getSheet();
        for (int i = 0; i < pages.size(); i++)
            if (pages.get(i) instanceof Anchor)
                ((Anchor) pages.get(i)).deleteAnchor(sheet, false);
        pages.clear();
    }

    public void clearPages() throws CellException
    {
        Sheet sheet = getRange().getSheet();
        for (int i = 0; i < pages.size(); i++)
        {
            TArea page = pages.get(i);
            sheet.clearRange(page.getRow1(), page.getCol1(), page.getRow2(), page.getCol2() + 1, (short) 7);
        }
    }

    public void releaseAll()
    {
        for (int i = 0; i < getFieldCount(); i++)
            getField(i).release();
        removePages();
    }

    /**
     * The name cell of a page field, or null before the first layout.
     */
    public TArea getLayoutInfo(int pageIndex)
    {
        return pageIndex < pages.size() ? pages.get(pageIndex) : null;
    }

    public Region getPageRegion()
    {
        Region region = new Region();
        for (int i = 0; i < pages.size(); i++)
            region.add(pages.get(i));
        return region;
    }

    public Region getRegion()
    {
        return getPageRegion();
    }

    /**
     * Places the page fields above the table: page rows end one row above the table, and each
     * page takes a name and an item column, with a spacer column between pages.
     */
    public void layout()
    {
        removePages();
        PivotRangeImpl range = getRange();
        int count = getFieldCount();
        if (count == 0)
        {
            selectionArea.set(-1, -1, -1, -1);
            return;
        }
        int pageRows = Math.max(1, range.getRowPageCount());
        int pageColumns = Math.max(1, range.getColumnPageCount());
        int top = range.getBounds().getRow1() - 1 - pageRows;
        int left = range.getBounds().getCol1();
        for (int i = 0; i < count; i++)
        {
            int r, c;
            if (range.isNameSourceFlag())
            {
                r = i / pageColumns;
                c = i % pageColumns;
            }
            else
            {
                c = i / pageRows;
                r = i % pageRows;
            }
            int row = Math.max(0, top + r);
            int col = left + c * 3;
            Anchor page = new Anchor(row, col);
            page.insertAnchor(range.getSheet(), false);
            pages.add(page);
            placeButton(getField(i), row, col + 1);
        }
        TArea first = pages.get(0);
        selectionArea.set(first.getRow1(), first.getCol1(), first.getRow1(), first.getCol1() + 1);
        for (int i = 1; i < pages.size(); i++)
        {
            TArea page = pages.get(i);
            selectionArea.set(Math.min(selectionArea.getRow1(), page.getRow1()), Math.min(selectionArea.getCol1(), page.getCol1()),
                    Math.max(selectionArea.getRow2(), page.getRow2()), Math.max(selectionArea.getCol2(), page.getCol2() + 1));
        }
    }

    /**
     * Moves the laid-out pages by rows and columns.
     */
    public void offsetPages(int rows, int cols)
    {
        for (int i = 0; i < pages.size(); i++)
        {
            TArea page = pages.get(i);
            page.set(page.getRow1() + rows, page.getCol1() + cols, page.getRow2() + rows, page.getCol2() + cols);
        }
        if (selectionArea.getRow1() >= 0)
            selectionArea.set(selectionArea.getRow1() + rows, selectionArea.getCol1() + cols,
                    selectionArea.getRow2() + rows, selectionArea.getCol2() + cols);
    }

    /**
     * Whether the cell holds the name of the page field, as populateCells writes it.
     */
    public boolean isFieldTitleAt(PivotFieldBase field, int row, int col)
    {
        int f = indexOf(field);
        return f >= 0 && f < pages.size() && pages.get(f).getRow1() == row && pages.get(f).getCol1() == col;
    }

    /**
     * Writes each page field's name and the item it shows.
     */
    public void populateCells()
    {
        PivotRangeImpl range = getRange();
        Sheet sheet = range.getSheet();
        AnchorHelper formats = range.deleteAnchorHelperGet();
        String all = PivotResources.getResources(range.getBook().getGroup()).getString(1073741884);
        for (int i = 0; i < pages.size() && i < getFieldCount(); i++)
        {
            FieldItems field = getItems(i);
            TArea page = pages.get(i);
            int row = page.getRow1(), col = page.getCol1();
            sheet.setTextAndFormat(row, col, field.getName(), formats.getCellFormat(row, col), false);
            ItemRef selected = field.getSelectedItem();
            if (selected != null)
                sheet.setTextAndFormat(row, col + 1, selected.getName(), formats.getCellFormat(row, col + 1), false);
            else
                sheet.setTextAndFormat(row, col + 1, new com.mirafen.util.CharBuffer(all), formats.getCellFormat(row, col + 1), false);
        }
    }

    /**
     * Adds a field title rule for each page the range covers.
     */
    public void getRules(RuleOwner list, TAreaConst range)
    {
        for (int i = 0; i < pages.size() && i < getFieldCount(); i++)
        {
            TArea page = pages.get(i);
            if (range.getRow1() <= page.getRow2() && range.getRow2() >= page.getRow1()
                    && range.getCol1() <= page.getCol2() + 1 && range.getCol2() >= page.getCol1())
                list.addRule(PivotRule.createFieldTitleRule(getRange(), getField(i)));
        }
    }

    /**
     * True when the pages let through the named items: a page field named among fields must show
     * all its items or the item named with it.
     */
    public boolean matchesPages(PivotField.Array fields, ItemRef.Array items)
    {
        for (int i = 0; i < getFieldCount(); i++)
        {
            FieldItems page = getItems(i);
            int named = fields.find(page);
            if (named >= 0 && page.getSelectedItem() != null && page.getSelectedItem() != items.get(named))
                return false;
        }
        return true;
    }

    public void finishPages()
    {
        for (int i = 0; i < getFieldCount(); i++)
            getItems(i).prepare();
    }

    /**
     * The page fields have no lines to walk (PivotLineIterator walks an axis).
     */
    public boolean canIterate(TAreaConst area)
    {
        return false;
    }

    /**
     * The page field whose cell or drop-down the cell is.
     */
    public PivotFieldBase getFieldAt(int row, int col)
    {
        for (int i = 0; i < pages.size() && i < getFieldCount(); i++)
        {
            TArea page = pages.get(i);
            if (row == page.getRow1() && col >= page.getCol1() && col <= page.getCol2() + 1)
                return getField(i);
        }
        return null;
    }

    public boolean isInArea(int row, int col)
    {
        for (int i = 0; i < pages.size(); i++)
        {
            TArea page = pages.get(i);
            if (row == page.getRow1() && col >= page.getCol1() && col <= page.getCol2() + 1)
                return true;
        }
        return false;
    }

    public boolean ownsCell(int row, int col)
    {
        return isInArea(row, col);
    }

    public boolean intersects(TAreaConst area)
    {
        for (int i = 0; i < pages.size(); i++)
        {
            TArea page = pages.get(i);
            if (area.getRow1() <= page.getRow2() && area.getRow2() >= page.getRow1()
                    && area.getCol1() <= page.getCol2() + 1 && area.getCol2() >= page.getCol1())
                return true;
        }
        return false;
    }
}
