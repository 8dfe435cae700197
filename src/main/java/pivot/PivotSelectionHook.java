/*
 * Connects a spreadsheet range selection to the pivot ranges on its sheet and carries out pivot
 * commands on whatever the selection covers. checkSSRange finds the pivot range that fully holds
 * the selection. onValidate has that range, or every pivot range on the sheet, add PivotRule
 * entries to this hook through the RuleOwner methods, and updateSSRange turns those rules back
 * into selection areas. The private operations (move, hide, group, ungroup, expand, collapse, show
 * detail) each call validate() and then walk the selected lines with a PivotLineIterator that must
 * be started before it is read. The inner API class is the public entry point: each method holds
 * the selection lock, and the changing ones wrap their work in a PivotUpdateScope that is begun,
 * ended and committed, while SSAPI answers cell-editing calls without changing anything.
 */
package pivot;

import app.filter.FilterApi;

import com.mirafen.CellException;
import com.mirafen.ss.CellFormat;
import com.mirafen.spreadsheet.RangeApi;
import com.mirafen.ss.Formula;
import com.mirafen.ss.Region;
import com.mirafen.spreadsheet.RangeSelection;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TAreaConst;
import com.mirafen.spreadsheet.RangeHook;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ShapeOperationException;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CopyableSourceNode;
import com.mirafen.util.ObjectFactory;
import com.mirafen.util.NodeCopyContext;
import com.mirafen.util.UndoContext;
import com.mirafen.util.NodeCopySource;
import com.mirafen.util.ShareableNode;

import java.util.Arrays;

/**
 * Keeps the rules describing the selection in pivot terms as a growable list, where only the first
 * ruleCount slots of rules are live. pivotRange caches the range found by the last checkSSRange
 * call and is cleared at the start of every check.
 */
public class PivotSelectionHook extends RangeHook implements RuleOwner {

    /**
     * Created on first use by getRuleSet; updateSSRange resets it after each pass, so it carries
     * no state between passes.
     */
    private PivotRangeRuleHelper ruleSet;
    /**
     * Shared result buffer for getSelectedItems: every call clears and refills this same array, so
     * a caller must finish with the returned array before the next call. Being transient, it is
     * left out of serialization.
     */
    private final transient PivotItem.Array selectedItems = new PivotItem.Array();//scratch collection
    /**
     * Created lazily by getSSRangeAPI and bound to the selection owned at that moment.
     */
    private SSAPI ssRangeApi;
    /**
     * Created lazily by getAPI; fillFrom maps the source's instance onto this hook's instance
     * during a copy.
     */
    private API api;
    /**
     * Starts with room for four rules; growRules doubles the capacity whenever setRule pushes
     * ruleCount past the array length.
     */
    private PivotRule[] rules = new PivotRule[4];
    private int ruleCount = 0;
    /**
     * Set only when checkSSRange finds the whole selection inside one pivot range, through
     * setPivotRange, or by fillFrom; otherwise null.
     */
    private PivotRangeImpl pivotRange = null;

    public PivotSelectionHook(RangeSelection se) {
        super(se);
    }

    /**
     * Creates the copy bound to the destination copy of this hook's selection; fillFrom then
     * copies the rules and the pivot range link into it.
     */
    public CopyableSourceNode newCopy(NodeCopyContext si) {
        return new PivotSelectionHook((RangeSelection) ObjectFactory.getDstCopy(getSSRange(), si));
    }

    /**
     * Fills this copy from the source hook; the rules are cloned one by one into the copy context,
     * not shared with the source.
     */
    public void fillFrom(NodeCopySource source, NodeCopyContext si) {
        PivotSelectionHook other = (PivotSelectionHook) source;
        // The API object exists only if getAPI was called on the source, so the destination API is
        // created and mapped only in that case.
        if (other.api != null) {
            other.api.setDstCopy(getAPI(), si);
        }
        this.ruleCount = other.ruleCount;
        // Allocates the same capacity as the source; only the first ruleCount slots are cloned and
        // the rest stay null, keeping the live-prefix rule.
        this.rules = new PivotRule[other.rules.length];
        for (int i = 0; i < this.ruleCount; i++) {
            this.rules[i] = (PivotRule) other.rules[i].clone(si);
        }

        super.fillFrom(source, si);

        // Runs after super.fillFrom, so the base hook state is already copied when the pivot range
        // is mapped to its destination copy.
        this.pivotRange = (PivotRangeImpl) com.mirafen.util.PivotCopyHelper.getDstCopy(other.pivotRange, si);
    }

    /**
     * Returning true means showDetailAt and hideSelected take their area-based branches in this
     * class.
     */
    protected boolean isAreaBased() {
        return true;
    }

    /**
     * Classifies the selection against the pivot ranges of its sheet; selections that span more
     * than one sheet always give 0. The scan stops at the first pivot range that yields a nonzero
     * status.
     */
    public short checkSSRange() {
        pivotRange = null;
        // 2: the selection lies inside a pivot range, 1: the selection overlaps one
        int status = 0;
        RangeSelection ssRange = this.getSSRange();
        if (ssRange.getSheetCount() == 1) {
            int row1 = ssRange.getRow1();
            int col1 = ssRange.getCol1();
            int row2 = ssRange.getRow2();
            int col2 = ssRange.getCol2();

            Sheet sheet = ssRange.getSheet(0);
            for (int i1 = 0; i1 < sheet.getPivotRangeCount() && (status == 0); i1++) {
                PivotRangeImpl pivotRangeImpl = sheet.getPivotRangeImpl(i1);
                if (pivotRangeImpl != null) {
                    Region region = pivotRangeImpl.getRegionArea();
                    for (int i2 = 0; i2 < region.getAreaCount(); i2++) {
                        TAreaConst areaConst = region.getAreaConst(i2);
                        // The selection counts as inside only when both corners of its bounding
                        // box lie in the same area of the pivot region; only this case records
                        // pivotRange.
                        if (areaConst.contains(row1, col1) && areaConst.contains(row2, col2)) {
                            pivotRange = pivotRangeImpl;
                            status = 2;
                        } else if (areaConst.intersects(row1, col1, row2, col2)) {
                            for (int i3 = 0; i3 < ssRange.getAreaCount() && status == 0; i3++) {
                                if (areaConst.intersects(ssRange.getAreaConst(i3))) {
                                    status = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return (short) status;
    }

    /**
     * Rebuilds the rule list from scratch. Each pivot range asked adds its rules for each
     * selection area through this hook's setRule/addRule.
     */
    public void onValidate() {
        clearRules();
        RangeSelection ssRange = this.getSSRange();
        // When checkSSRange found a containing range, only that range supplies rules; otherwise
        // every pivot range on a single-sheet selection is asked, for every area.
        if (pivotRange != null) {
            for (int i = 0; i < ssRange.getAreaCount(); i++) {
                pivotRange.getRules(this, ssRange.getAreaConst(i));
            }
        } else if (ssRange.getSheetCount() == 1) {
            Sheet sheet = ssRange.getSheet(0);
            for (int i = 0; i < sheet.getPivotRangeCount(); i++) {
                PivotRangeImpl pivotRangeImpl = sheet.getPivotRangeImpl(i);
                for (int i1 = 0; i1 < ssRange.getAreaCount(); i1++) {
                    pivotRangeImpl.getRules(this, ssRange.getAreaConst(i1));
                }
            }
        }
    }

    PivotRangeRuleHelper getRuleSet() {
        if (ruleSet == null) {
            ruleSet = new PivotRangeRuleHelper();
        }
        return ruleSet;
    }

    /**
     * Replaces the selection's areas with the areas the rules describe. The old areas are cleared
     * first so nothing outside the rules survives; checkHooks runs after all rules are collected,
     * and the helper is reset last so the next pass starts empty.
     */
    public void updateSSRange() {
        PivotRangeRuleHelper set = getRuleSet();
        RangeSelection ssRange = this.getSSRange();
        ssRange.clearAreas();
        for (int i = 0; i < getRuleCount(); i++) {
            set.collect(getRule(i), ssRange);
        }
        ssRange.checkHooks();
        set.reset();
    }

    public void checkLegal() {
    }

    /**
     * Every caller must call start() on the returned iterator before it reads titles, fields or
     * lines.
     */
    protected PivotLineIterator createEnumerator() {
        return PivotLineIterator.obtain(getSSRange().getGroup(), this);
    }

    /**
     * Returns last minus first selected field index when field titles are selected, else 0.
     * Example: titles of fields 2 and 3 give 1 and are accepted by callers; fields 2 to 4 give 2
     * and are rejected, since callers refuse spans above 1.
     */
    private int getSelectedFieldSpan(PivotLineIterator ed) {
        if (ed.isFieldTitles()) {
            return ed.getLastSelectedFieldIndex() - ed.getFirstSelectedFieldIndex();
        }
        return 0;
    }

    /**
     * A summary field is looked up through the pivot range's data field. Anything other than
     * exactly one distinct selected item, including none, raises eCannotReorder.
     */
    private PivotItem getSingleSelectedItem(PivotFieldBase df) throws PivotException {
        PivotItem.Array array = getSelectedItems(df.isSummary() ? getPivotRange().getDataField() : df);
        if (array != null && array.getSize() == 1) {
            return array.get(0);//only one item can be reordered at a time
        }
        throw new PivotException(PivotException.eCannotReorder);
    }

    /**
     * True when the started iterator reports that field titles are selected.
     */
    private boolean selectionContainsFieldTitle() {
        validate();
        PivotLineIterator ed = createEnumerator();
        ed.start();
        return ed.isFieldTitles();
    }

    /**
     * True when titles are not selected and the iterator yields at least one line.
     */
    private boolean selectionContainsDataLine() {
        validate();
        PivotLineIterator ed = createEnumerator();
        ed.start();
        return !ed.isFieldTitles() && ed.next();

    }

    /**
     * Walks the selected lines and reports whether any has item type 14; with field titles
     * selected the answer is always false.
     */
    private boolean selectionContainsBlankLine() {
        validate();
        PivotLineIterator ed = createEnumerator();
        ed.start();
        if (ed.isFieldTitles()) {
            return false;
        }
        while (ed.next()) {
            if (ed.getItemType() == 14) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same walk as selectionContainsBlankLine, looking for item type 13.
     */
    private boolean selectionContainsGrandTotal() {
        validate();
        PivotLineIterator ed = createEnumerator();
        ed.start();
        if (ed.isFieldTitles()) {
            return false;
        }
        while (ed.next()) {
            if (ed.getItemType() == 13) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any selected line has an item type other than 0, 13 or 14; always false when field
     * titles are selected.
     */
    private boolean selectionContainsSubtotal() {
        validate();
        PivotLineIterator ed = createEnumerator();
        ed.start();
        if (ed.isFieldTitles()) {
            return false;
        }
        while (ed.next()) {
            if (ed.getItemType() != 0 && ed.getItemType() != 14 && ed.getItemType() != 13) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the axis line at the selection's top-left cell and asks the field's axis for the last
     * item relative to that line. The cast assumes the field sits on an AxisFields area; the
     * result is null when the axis reports none.
     */
    private PivotItem getLastItem(PivotFieldBase df) {

        AxisFields axis = (AxisFields) df.getArea2();
        RangeSelection ssRange = this.getSSRange();
        PivotLine line = axis.getLineItemAt(ssRange.getRow1(), ssRange.getCol1());
        ItemRef valueItem = axis.getLastItem(df, line);
        if (valueItem != null) {
            return valueItem;
        }
        return null;
    }

    /**
     * Like getLastItem, but asks the axis for the item after the line at the selection's top-left
     * cell; null when there is none.
     */
    private PivotItem getNextItem(PivotFieldBase df) {

        AxisFields axis = (AxisFields) df.getArea2();
        RangeSelection ssRange = this.getSSRange();
        PivotLine line = axis.getLineItemAt(ssRange.getRow1(), ssRange.getCol1());
        ItemRef valueItem = axis.getNextItem(df, line);
        if (valueItem != null) {
            return valueItem;
        }
        return null;
    }

    /**
     * Like getLastItem, but asks the axis for the item before the line at the selection's top-left
     * cell; null when there is none.
     */
    private PivotItem getPreviousItem(PivotFieldBase df) {

        AxisFields axis = (AxisFields) df.getArea2();
        RangeSelection ssRange = this.getSSRange();
        PivotLine line = axis.getLineItemAt(ssRange.getRow1(), ssRange.getCol1());

        ItemRef valueItem = axis.getPreviousItem(df, line);
        if (valueItem != null) {
            return valueItem;
        }
        return null;
    }

    /**
     * With field titles selected, the whole field moves; otherwise the one selected item goes to
     * position 0, and a selection of several items fails in getSingleSelectedItem.
     */
    private void moveToBeginning(PivotFieldBase df) throws ShapeOperationException, PivotEditException, PivotException, CellException {
        if (selectionContainsFieldTitle()) {
            df.moveToBeginning();
            return;
        }
        PivotItem item = getSingleSelectedItem(df);
        item.setPosition(0);

    }

    /**
     * Summary items move themselves. Other items take the position of the axis's last item, and
     * nothing changes when the axis reports none.
     */
    private void moveToEnd(PivotFieldBase df) throws ShapeOperationException, PivotEditException, PivotException, CellException {
        if (selectionContainsFieldTitle()) {
            df.moveToEnd();
            return;
        }
        PivotItem item = getSingleSelectedItem(df);
        if (item.isSummary()) {
            ((PivotSummary) item).moveToEnd();
            return;
        }
        PivotItem target = getLastItem(df);
        if (target != null) {
            item.setPosition(target.getPosition());
        }

    }

    /**
     * Field titles move the field; a summary item moves itself; any other item takes the position
     * of the next item, and stays put when there is no next item.
     */
    private void moveToNext(PivotFieldBase df) throws ShapeOperationException, PivotEditException, PivotException, CellException {
        if (selectionContainsFieldTitle()) {
            df.moveNext();
            return;
        }
        PivotItem item = getSingleSelectedItem(df);
        if (item.isSummary()) {
            ((PivotSummary) item).moveNext();
            return;
        }
        PivotItem target = getNextItem(df);
        if (target != null) {
            item.setPosition(target.getPosition());
        }

    }

    /**
     * Mirror of moveToNext using the previous item.
     */
    private void moveToPrevious(PivotFieldBase df) throws ShapeOperationException, PivotEditException, PivotException, CellException {
        if (selectionContainsFieldTitle()) {
            df.movePrevious();
            return;
        }
        PivotItem item = getSingleSelectedItem(df);
        if (item.isSummary()) {
            ((PivotSummary) item).movePrevious();
            return;
        }
        PivotItem target = getPreviousItem(df);
        if (target != null) {
            item.setPosition(target.getPosition());
        }

    }

    /**
     * Fills the shared selectedItems buffer with the distinct items that the selected lines hold
     * for df, in first-seen order. It throws eFieldRequired when df is not among the iterator's
     * fields or field titles are selected.
     */
    private PivotItem.Array getSelectedItems(PivotFieldBase df) throws PivotException {

        //get PivotItems and copy them to a temporary collection
        validate();
        selectedItems.clear();
        PivotLineIterator ed = createEnumerator();
        ed.start();

        int fieldIndex = ed.getFieldIndex(df);

        if (fieldIndex < 0 || ed.isFieldTitles()) {
            throw new PivotException(PivotException.eFieldRequired);
        }
        while (ed.next()) {
            PivotItem item = ed.getItem(fieldIndex);
            // Several lines can share the same item of an outer field, so duplicates are skipped.
            if (selectedItems.find(item) == -1) {
                selectedItems.add(item);
            }
        }

        return selectedItems;
    }

    /**
     * Hides detail for the selected items of a field and refreshes the pivot range. Summary fields
     * are rejected outright.
     */
    private void collapse(PivotFieldBase df) throws PivotException {
        validate();
        if (df.isSummary()) {
            throw new PivotException(PivotException.eCannotShowHideDetail);
        }

        // For an inner field the outer neighbour is collapsed instead. Example: an inner field at
        // position 2 collapses the field at position 1. The call silently does nothing when the
        // field or that neighbour is the data field, or the field is at position 0.
        if (df.isInnerField()) {
            if (df.isDataField()) {
                return;
            }
            int position = df.getPosition();
            if (position == 0) {
                return;
            }
            df = ((FieldItems) df).getArea().getField(position - 1);
            if (df.isDataField()) {
                return;
            }
        }

        //collapse selections
        PivotLineIterator ed = createEnumerator();
        ed.start();
        // Selected titles collapse every item of the field, provided the titles span no more than
        // two adjacent fields.
        if (ed.isFieldTitles()) {
            if (getSelectedFieldSpan(ed) > 1) {
                throw new PivotException(PivotException.eCannotShowHideDetail);
            }
            FieldItems subtotalField = (FieldItems) df;
            for (int i = 0, count = subtotalField.getItemCount(); i < count; i++) {
                subtotalField.getItem(i).setShowDetail(false);
            }
        } else {
            int fieldIndex = ed.getFieldIndex(df);
            // A line selection is refused when the field is not in the selection or any line has
            // item type 13, 14 or another non-zero type; otherwise each line's item loses detail
            // and the line itself is marked collapsed.
            if (fieldIndex < 0 || selectionContainsBlankLine() || this.selectionContainsSubtotal() || this.selectionContainsGrandTotal()) {
                throw new PivotException(PivotException.eCannotShowHideDetail);
            }
            while (ed.next()) {
                ed.getItem(fieldIndex).setShowDetail(false);
                ed.getLineItem().setCollapsed(true);
            }
        }

        this.getPivotRange().refresh();

    }

    /**
     * Reverse of collapse: data and summary fields are refused, titles expand every item of the
     * field, and a line selection expands each selected line's item and un-collapses the line.
     * Unlike collapse, line types are not checked here, and there is no redirect to an outer
     * field.
     */
    private void expand(PivotFieldBase df) throws PivotException {
        validate();

        if (df.isDataField() || df.isSummary()) {
            throw new PivotException(PivotException.eCannotShowHideDetail);
        }

        //expand selections
        PivotLineIterator ed = createEnumerator();
        ed.start();
        if (ed.isFieldTitles()) {
            if (getSelectedFieldSpan(ed) > 1) {
                throw new PivotException(PivotException.eCannotShowHideDetail);
            }
            FieldItems subtotalField = (FieldItems) df;
            for (int i = 0, count = subtotalField.getItemCount(); i < count; i++) {
                subtotalField.getItem(i).setShowDetail(true);
            }
        } else {
            int fieldIndex = ed.getFieldIndex(df);
            if (fieldIndex < 0) {
                throw new PivotException(PivotException.eCannotShowHideDetail);
            }
            while (ed.next()) {
                ((ItemRef) ed.getItem(fieldIndex)).setShowDetail(true);
                ed.getLineItem().setCollapsed(false);
            }

        }

        this.getPivotRange().refresh();
    }

    /**
     * Only when the data field sits on an axis does this check whether the cell falls inside the
     * area of the data field area's layout info for 1; a missing layout info counts as outside.
     */
    private boolean isInDataLayout(int row, int col) {
        PivotRangeImpl pivotRange = getPivotRange();
        if (pivotRange.isDataFieldOnAxis()) {
            PivotArea.LayoutInfo layoutInfo = pivotRange.getDataFieldArea().getLayoutInfo(1);
            return layoutInfo != null && layoutInfo.getArea().contains(row, col);
        }
        return false;
    }

    /**
     * Detail can be toggled only for a cell inside the selection, with no line of item type 13, 14
     * or other non-zero types selected, and outside the data field layout.
     */
    private boolean canToggleDetail(int row, int col) {
        return getSSRange().contains(row, col) && !selectionContainsBlankLine() && !selectionContainsSubtotal() && !selectionContainsGrandTotal() && !isInDataLayout(row, col);
    }

    /**
     * Shows detail for the cell. A cell in the data area returns the sheet that the pivot range
     * gives for that cell and changes nothing; any other area expands the field under the cell and
     * returns the pivot range's own sheet.
     */
    private Sheet showDetailAt(int row, int col) throws PivotException, CellException {
        validate();

        if (!canToggleDetail(row, col)) {
            throw new PivotException(PivotException.eCannotShowHideDetail);
        }
        PivotRangeImpl pivotRange = this.getPivotRange();
        if (isAreaBased()) {
            PivotArea area = pivotRange.findAreaAt(row, col);
            // A cell that lies in no pivot area cannot be toggled.
            if (area == null) {
                throw new PivotException(PivotException.eCannotShowHideDetail);
            }

            if (area.isDataArea()) {
                return pivotRange.getSheetAt(row, col);
            }
            expand(area.getFieldAt(row, col));
            return pivotRange.getSheet();
        }
        // Reached only when isAreaBased returns false: the first selected field of the iterator is
        // expanded.
        PivotLineIterator ed = createEnumerator();
        ed.start();
        PivotFieldBase field = ed.getField(ed.getFirstSelectedFieldIndex());
        expand(field);
        return pivotRange.getSheet();

    }

    /**
     * Collapses every item of df, then re-expands the selected ones through expand, then asks df's
     * area to move inner (passing inner's current area and -1) and refreshes. The collapse must
     * come first so only the selected items keep their detail. expand already refreshes once, so
     * the range is refreshed twice.
     */
    private void expandInner(PivotFieldBase df, PivotFieldBase inner) throws ShapeOperationException, PivotEditException, PivotException, CellException {
        validate();

        //collapse selections
        for (int i = 0, count = df.getItemCount2(); i < count; i++) {
            df.getAbstractItem(i).setShowDetail(false);
        }

        //expand selections
        expand(df);

        //move the field
        PivotArea area = df.getArea2();
        if (area != null) {
            area.moveField(inner.getArea2(), inner, -1);
        }

        this.getPivotRange().refresh();
    }

    private void appendAll(PivotItem.Array array, PivotItem.Array target) {
        for (int i = 0, size = array.getSize(); i < size; i++) {
            target.add(array.get(i));
        }
    }

    /**
     * Decides whether the collected items may be hidden. Summary items count as belonging to the
     * data field; as soon as two different fields appear, the answer is true without further
     * checks.
     */
    private boolean canHideItems(PivotItem.Array array) {

        DataFieldArea.DataField dataField = getPivotRange().getDataField();
        PivotFieldBase df = null;
        int size = array.getSize();
        for (int i = 0; i < size; i++) {
            PivotItem item = array.get(i);
            if (item.isSummary()) {
                if (df == null) {
                    df = dataField;
                } else if (df != dataField) {
                    return true;
                }
            } else {
                ItemRef valueItem = (ItemRef) item;
                if (df == null) {
                    df = valueItem.getField();
                } else if (df != valueItem.getField()) {
                    return true;
                }
            }
        }
        // all items of one field may not be hidden together
        if (df != null && df != dataField) {
            PivotFieldBase subtotalField = df;
            try {
                return subtotalField.getItemCount2() != size;
            } catch (PivotTableException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Summary items are removed from the data field area; all other items are marked hidden in
     * place.
     */
    private void hideItems(PivotItem.Array array) throws ShapeOperationException, CellException {
        DataFieldArea dataArea = getPivotRange().getDataFieldArea();
        for (int i = 0, size = array.getSize(); i < size; i++) {
            PivotItem item = array.get(i);
            if (item.isSummary()) {
                dataArea.removeField((PivotSummary) item);
            } else {
                ((ItemRef) item).setIsHidden(true);
            }
        }
    }

    /**
     * Turns off the totals behind each collected total line. For subtotal lines, automatic
     * subtotals are switched to none; otherwise only that line's function is removed, and the type
     * drops to none once no function remains. Field totals are switched off per field, and grand
     * totals for the row or column side according to the axis.
     */
    private void hideTotals(PivotLine.Array array, AxisFields axis) throws CellException {

        PivotRangeImpl pivotRange = getPivotRange();
        for (int i = 0, size = array.getSize(); i < size; i++) {
            PivotLine line = array.getItem(i);
            if (line.isSubtotal() || line.isCustomSubtotal()) {
                FieldItems subtotalField = (FieldItems) axis.getField(line.getFieldIndex());
                if (subtotalField.getSubtotalType() == FieldSettings.ESubtotalType.eAutomatic) {
                    subtotalField.setSubtotalType(FieldSettings.ESubtotalType.eNone);
                } else {
                    subtotalField.setSubtotal(line.getSubtotalFunction(), false);
                    if (subtotalField.getSubtotalCount() == 0) {
                        subtotalField.setSubtotalType(FieldSettings.ESubtotalType.eNone);
                    }
                }
            } else if (line.isFieldTotal()) {
                ((FieldItems) axis.getField(line.getFieldIndex())).setShowTotals(false);
            } else if (line.isGrandTotal()) {
                if (axis.isRowAxis()) {
                    pivotRange.setRowGrandTotals(false);
                } else {
                    pivotRange.setColumnGrandTotals(false);
                }
            }
        }

    }

    /**
     * Hides what a line selection on a row or column axis covers: item lines become hidden items
     * and total lines switch off their totals. It needs exactly one sheet and one area, refuses
     * the data area or no area, and does nothing for the page area.
     */
    private void hideSelection(PivotLineIterator ed) throws ShapeOperationException, PivotException, CellException {

        RangeSelection ssRange = this.getSSRange();

        if (ssRange.getSheetCount() == 0) {
            throw new PivotException(PivotException.eGeneric);
        }
        if (ssRange.getSheetCount() > 1) {
            throw new PivotException(PivotException.eNoMultipleSheets);
        }
        if (ssRange.getAreaCount() > 1) {
            throw new PivotException(PivotException.eOnlyOneArea);
        }

        ed.start();
        PivotRangeImpl pivotRange = getPivotRange();
        PivotArea pivotArea = ed.getPivotArea();
        DataFieldArea dataArea = pivotRange.getDataFieldArea();
        if (pivotArea == null || pivotArea == dataArea) {
            throw new PivotException(PivotException.eCannotHide);
        }
        if (pivotArea == pivotRange.getPageArea()) {
            return;
        }
        AxisFields axis = (AxisFields) pivotArea;
        PivotItem item;
        PivotItem pending;

        ItemRef valueItem;
        PivotLine itemLine = null;

        // lastSelectedFieldIndex is the innermost selected field; items at that index are the ones
        // collected from each item line.
        int lastSelectedFieldIndex = ed.getLastSelectedFieldIndex();
        int previousFieldIndex = lastSelectedFieldIndex;

        int fieldIndex;
        int lineItemIndex = -1;
        int firstFieldIndex = -1;
        int lineItemCount;
        // totalLines gathers selected non-item lines for hideTotals. pendingItems holds the items
        // of the run being collected, and they are moved to hiddenItems when the run closes.
        PivotLine.Array totalLines = new PivotLine.Array();
        PivotItem.Array hiddenItems = new PivotItem.Array();
        PivotItem.Array pendingItems = new PivotItem.Array();

        // collecting is 0 between runs and 1 while a run opened by itemLine is being collected;
        // first lets the very first line open a run even when its field index is deeper than the
        // innermost selected field.
        int collecting = 0;
        boolean first = true;

        // collect the items to hide and the total lines whose totals are switched off
        while (ed.next()) {
            PivotLine lineItem = ed.getLineItem();
            lineItemIndex = ed.getLineItemIndex();
            item = lineItem.getItem(lastSelectedFieldIndex);
            boolean take = (collecting == 0);
            if (collecting != 0) {
                int lineFieldIndex = lineItem.getFieldIndex();
                // A line at an outer field that differs from the previous line's field closes part
                // of the run. Pending items are dropped from the end until one of that outer field
                // is found (all are dropped if none is), and the line's item for the outer field
                // is added.
                if (lineFieldIndex < lastSelectedFieldIndex && lineFieldIndex != previousFieldIndex) {

                    PivotFieldBase df = pivotArea.getField(lineFieldIndex);
                    for (int size = pendingItems.getSize(); size-- > 0;) {
                        pending = pendingItems.get(size);
                        if (pending.isSummary()) {
                            if (df == pivotRange.getDataField()) {
                                break;
                            }
                        } else {
                            valueItem = (ItemRef) pending;
                            if (df == valueItem.getField()) {
                                break;
                            }
                        }
                        pendingItems.delete(size, 1);
                    }
                    pendingItems.add(lineItem.getItem(lineFieldIndex));
                    // Once the outer field is at or outside the field of the line that opened the
                    // run, the run is complete: its pending items go to hiddenItems, and the same
                    // line may open a new run if it is an item line.
                    if (lineFieldIndex <= itemLine.getFieldIndex()) {
                        collecting = 0;
                        appendAll(pendingItems, hiddenItems);
                        pendingItems.clear();
                        take = lineItem.isItemLine();
                    }

                } else if (lineItem.isItemLine() && lastSelectedFieldIndex >= lineItem.getFieldIndex() && lastSelectedFieldIndex >= firstFieldIndex) {
                    pendingItems.add(item);
                }
            } else {
                firstFieldIndex = lineItem.getFieldIndex();
            }
            // Outside a run, a line at or outside the innermost field, or the first line, is
            // taken: item lines open a run and total lines are queued for hideTotals.
            if (take && (lastSelectedFieldIndex >= lineItem.getFieldIndex() || first)) {
                if (lineItem.isItemLine()) {
                    collecting = 1;
                    itemLine = lineItem;
                    pendingItems.add(item);
                } else {
                    totalLines.add(lineItem);
                }
            }
            previousFieldIndex = lineItem.getFieldIndex();
            first = false;
        }

        // A run still open after the last selected line is closed by looking at the axis lines
        // that follow. The field index of the first following line is taken, then lowered by later
        // lines while each is smaller and not before firstFieldIndex; the search stops at the
        // first line that does not lower it, or on reaching the innermost field.
        if (collecting != 0) {
            int nextFieldIndex = -1;
            if ((lineItemCount = axis.getLineCount()) != (lineItemIndex + 1)) {
                for (int index = lineItemIndex + 1; index < lineItemCount; index++) {
                    int lineFieldIndex = axis.getLineItem(index).getFieldIndex();
                    if (nextFieldIndex < 0) {
                        nextFieldIndex = lineFieldIndex;
                    } else if (lineFieldIndex < nextFieldIndex && lineFieldIndex >= firstFieldIndex) {
                        nextFieldIndex = lineFieldIndex;
                    } else {
                        break;
                    }
                    if (nextFieldIndex == lastSelectedFieldIndex) {
                        break;
                    }
                }
            } else {
                nextFieldIndex = 0;
            }

            // If the next field found is outside the innermost selected field and not before
            // firstFieldIndex, pending is trimmed to that field as in the loop, and the last
            // selected line's item for that field is added.
            if ((fieldIndex = nextFieldIndex) < lastSelectedFieldIndex && fieldIndex >= firstFieldIndex) {
                PivotFieldBase df = pivotArea.getField(fieldIndex);
                for (int size = pendingItems.getSize(); size-- > 0;) {
                    pending = pendingItems.get(size);
                    if (pending.isSummary()) {
                        if (df == pivotRange.getDataField()) {
                            break;
                        }
                    } else {
                        valueItem = (ItemRef) pending;
                        if (df == valueItem.getField()) {
                            break;
                        }
                    }
                    pendingItems.delete(size, 1);
                }
                itemLine = axis.getLineItem(lineItemIndex);
                pendingItems.add(itemLine.getItem(fieldIndex));
            }
            appendAll(pendingItems, hiddenItems);
        }
        // The check covers every collected item before anything changes, so a refused selection
        // leaves the pivot untouched. Items are hidden before totals are switched off.
        if (!canHideItems(hiddenItems)) {
            throw new PivotException(PivotException.eCannotHide);
        }
        hideItems(hiddenItems);
        hideTotals(totalLines, axis);

    }

    /**
     * Hides what the selection covers and then refreshes the pivot range; the refresh also runs
     * when hideSelection returns early for the page area.
     */
    private void hideSelected() throws ShapeOperationException, PivotException, CellException {
        validate();
        PivotLineIterator ed = createEnumerator();
        ed.start();
        if (ed.isFieldTitles()) {
            // With titles selected, every field from the first to the last selected index,
            // inclusive, is hidden.
            for (int i = ed.getFirstSelectedFieldIndex(), lastSelectedFieldIndex = ed.getLastSelectedFieldIndex(); i <= lastSelectedFieldIndex; i++) {
                ed.getField(i).hideField();
            }
        } else if (isAreaBased()) {
            hideSelection(ed);
        } else {
            int firstSelectedFieldIndex = ed.getFirstSelectedFieldIndex();
            while (ed.next()) {
                PivotItem item = ed.getItem(firstSelectedFieldIndex);
                if (item.isSummary()) {
                    ((PivotSummary) item).hideField();
                } else {
                    item.setVisibility(false);
                }
            }
        }
        getPivotRange().refresh();
    }

    /**
     * Answers whether moveField would act, without changing anything. When the data field area
     * holds only one data field, summary items cannot move.
     */
    private boolean canMoveField(PivotSelectionActions.EMoveType type, PivotFieldBase df) {
        validate();
        PivotLineIterator ed = createEnumerator();
        PivotRangeImpl pivotRange = getPivotRange();
        ed.start();
        PivotArea pivotArea = ed.getPivotArea();
        if (pivotArea == null) {
            return false;
        }
        if (df.isSummary() && pivotRange.getDataFieldArea().getDataFieldCount() == 1) {
            return false;
        }
        // Summary items are located by the iterator's data field index when the data field is on
        // an axis, and by their index in the data field area otherwise; other fields by their
        // iterator field index.
        int i = df.isSummary() ? pivotRange.isDataFieldOnAxis() ? ed.getDataFieldIndex() : pivotRange.getDataFieldArea().indexOf(df) : ed.getFieldIndex(df);
        // Field titles can move only when the titles span at most two adjacent fields and the
        // first selected title is this field; the field itself then decides.
        if (ed.isFieldTitles()) {
            if (getSelectedFieldSpan(ed) > 1) {
                return false;
            }
            if (i != ed.getFirstSelectedFieldIndex()) {
                return false;
            }
            return df.canMove(type);
        } else {
            // A line selection must be on an area of type 1 or 2 and consist of exactly one line
            // of item type 0; a second line refuses the move.
            if (pivotArea.getType() != 1 && pivotArea.getType() != 2) {
                return false;
            }
            if (!ed.next()) {
                return false;
            }
            PivotItem item = ed.getItem(i);
            if (ed.getItemType() != 0) {
                return false;
            }

            if (ed.next()) {
                //cannot move if more than one item
                return false;
            }
            if (item.isSummary()) {
                return ((PivotSummary) item).canMove(type);
            }
            // Moving to the beginning or previous needs a previous item to exist, and moving to
            // the end or next needs a next item; other move types give false.
            if (type == PivotSelectionActions.EMoveType.eToBeginning || type == PivotSelectionActions.EMoveType.eToPrevious) {
                return getPreviousItem(df) != null;
            }
            if (type == PivotSelectionActions.EMoveType.eToEnd || type == PivotSelectionActions.EMoveType.eToNext) {
                return getNextItem(df) != null;
            }
        }
        return false;
    }

    /**
     * Dispatches on the move type and refreshes afterwards; an unmatched type only refreshes.
     */
    private void moveField(PivotSelectionActions.EMoveType type, PivotFieldBase df) throws ShapeOperationException, PivotEditException, PivotException, CellException {
        validate();
        if (type == PivotSelectionActions.EMoveType.eToBeginning) {
            moveToBeginning(df);
        } else if (type == PivotSelectionActions.EMoveType.eToEnd) {
            moveToEnd(df);
        } else if (type == PivotSelectionActions.EMoveType.eToPrevious) {
            moveToPrevious(df);
        } else if (type == PivotSelectionActions.EMoveType.eToNext) {
            moveToNext(df);
        }
        getPivotRange().refresh();

    }

    /**
     * Consumes the rest of a started iterator and returns the distinct cache values of each line's
     * item at index i, in first-seen order. The cast assumes every such item is an ItemRef.
     */
    private CacheValue.Array collectDerivedItems(PivotLineIterator ed, int i) {

        CacheValue.Array array = new CacheValue.Array();
        while (ed.next()) {
            CacheValue derivedItem = ((ItemRef) ed.getItem(i)).getValue();
            if (array.find(derivedItem) == -1) {
                array.add(derivedItem);
            }
        }
        return array;

    }

    /**
     * Groups the distinct values selected for a field in its cache field. Fields that are already
     * grouped, the data field, summaries and page-area fields are refused, as are selected titles
     * and a field outside the selection.
     */
    private void groupField(PivotFieldBase df) throws PivotException, CellException {
        validate();

        if (df.getGroupBase() != null || df.isDataField() || df.isSummary() || df.getArea2() == getPivotRange().getPageArea()) {
            throw new PivotException(PivotException.eCannotGroup);
        }
        PivotLineIterator ed = createEnumerator();
        ed.start();
        if (ed.isFieldTitles()) {
            throw new PivotException(PivotException.eCannotGroup);
        }

        int fieldIndex = ed.getFieldIndex(df);
        if (fieldIndex < 0) {
            throw new PivotException(PivotException.eCannotGroup);
        }

        CacheValue.Array derivedItems = collectDerivedItems(ed, fieldIndex);
        // At least two distinct values are needed. Example: lines with values A, A, B give 2 and
        // are grouped; A, A give 1 and are refused.
        if (derivedItems.getSize() <= 1) {
            throw new PivotException(PivotException.eCannotGroup);
        }
        ((FieldItems) df).getCacheField().group(derivedItems);

    }

    /**
     * Removes grouping from a field. A field with a group base loses its grouping whatever is
     * selected; otherwise the selection decides what is ungrouped.
     */
    private void ungroupField(PivotFieldBase df) throws PivotException, CellException {
        validate();

        if (df.isDataField() || df.isSummary()) {
            throw new PivotException(PivotException.eCannotUngroup);
        }

        FieldItems subtotalField = (FieldItems) df;
        if (df.getGroupBase() != null) {
            subtotalField.removeGrouping();
        } else {
            PivotLineIterator ed = createEnumerator();
            ed.start();

            int fieldIndex = ed.getFieldIndex(df);
            if (fieldIndex < 0) {
                throw new PivotException(PivotException.eCannotUngroup);
            }

            // With titles selected, a span above 1 returns silently without changes; otherwise the
            // field's grouping is removed.
            if (ed.isFieldTitles()) {
                if (getSelectedFieldSpan(ed) > 1) {
                    return;
                }
                subtotalField.removeGrouping();
            } else {

                // With lines selected, the distinct selected values are ungrouped in the cache
                // field, and an empty selection is refused.
                CacheValue.Array derivedItems = collectDerivedItems(ed, fieldIndex);
                if (derivedItems.getSize() < 1) {
                    throw new PivotException(PivotException.eCannotUngroup);
                }

                ((FieldItems) df).getCacheField().ungroup(derivedItems);

            }
        }

    }

    /**
     * Reads rule 0, so it relies on onValidate having added at least one rule while the hook is
     * controlling.
     */
    boolean isFirstRuleActive() {
        return isControlling() && getRule(0).isActive();
    }

    /**
     * True when controlling and rule 0 is not flagged as having no data.
     */
    boolean hasDataSelection() {
        validate();
        return isControlling() && !getRule(0).isNoData();
    }

    /**
     * True when controlling and rule 0 is not flagged as having no header.
     */
    boolean hasLabelSelection() {
        validate();
        return isControlling() && !getRule(0).isNoHeader();
    }

    /**
     * Rules of type 5 or 6, and a hook that is not controlling, accept only showLabels and
     * showData both false; every other rule type needs at least one of them true. Example: (true,
     * false) on a type 5 rule gives false, on any other type true.
     */
    boolean canSetSelectionType(boolean showLabels, boolean showData) {
        validate();
        if (isControlling()) {
            switch (getRule(0).getType()) {
                case 5:
                case 6:
                    return !(showLabels | showData);
                default:
                    return showLabels | showData;
            }
        }
        return !(showLabels | showData);
    }

    /**
     * For rules other than type 5 or 6, stores the inverted flags on rule 0 and invalidates the
     * selection range, so it is rebuilt from the changed rule.
     */
    void setSelectionType(boolean showLabels, boolean showData) {
        validate();
        if (isControlling()) {
            PivotRule rule = getRule(0);
            switch (rule.getType()) {
                case 5:
                case 6:
                    break;

                default:

                    rule.setNoHeader(!showLabels);
                    rule.setNoData(!showData);

                    invalidateSSRange();
                    break;

            }
        }
    }

    /**
     * No check against ruleCount is made; slots at or past the count hold null after clearRules.
     */
    public PivotRule getRule(int i) {
        return this.rules[i];
    }

    public int getRuleCount() {
        return this.ruleCount;
    }

    /**
     * Writing at or past the count raises ruleCount by one and grows the array when the count
     * exceeds its length. Example: capacity 4 and count 4, then addRule gives count 5, the array
     * grows to 8, and the rule lands in slot 4.
     */
    public void setRule(int i, PivotRule cs) {
        if (i >= ruleCount) {
            if (++ruleCount > rules.length) {
                growRules();
            }
        }
        rules[i] = cs;
    }

    public void addRule(PivotRule cs) {
        setRule(ruleCount, cs);
    }

    /**
     * Also forgets the cached pivot range, so nothing from the old selection survives.
     */
    public void clear() {
        super.clear();
        clearRules();
        pivotRange = null;
    }

    /**
     * Nulls every slot, not just the live ones, so cleared rules are not held in the array.
     */
    public void clearRules() {
        Arrays.fill(rules, null);
        ruleCount = 0;
    }

    public void clearRulesAndAdd(PivotRule cs) {
        clearRules();
        addRule(cs);
    }

    protected void growRules() {
        PivotRule[] grown = new PivotRule[rules.length * 2];
        System.arraycopy(rules, 0, grown, 0, rules.length);
        rules = grown;
    }

    /**
     * Validates before returning the cached range, which is null unless the selection was found
     * inside one pivot range or the range was set directly.
     */
    public final PivotRangeImpl getPivotRange() {
        validate();
        return pivotRange;
    }

    public final void setPivotRange(PivotRangeImpl pivotRange) {
        this.pivotRange = pivotRange;
    }

    /**
     * Returns the one field that all rules share, null when there are no rules, and throws
     * eNoMultipleFields as soon as two rules name different fields.
     */
    public PivotFieldBase getField() throws PivotException, PivotFieldException {
        validate();

        PivotFieldBase df = null;
        for (int i = 0, ruleCount = this.getRuleCount(); i < ruleCount; i++) {
            if (df == null) {
                df = (PivotFieldBase) this.getRule(i).getField();
            } else if (df != (PivotFieldBase) getRule(i).getField()) {
                throw new PivotException(PivotException.eNoMultipleFields);
            }
        }

        return df;
    }

    public RangeApi getSSRangeAPI() {
        if (ssRangeApi == null) {
            ssRangeApi = new SSAPI(getSSRange());
        }
        return ssRangeApi;
    }

    public API getAPI() {
        if (api == null) {
            api = new API();
        }
        return api;
    }

    /**
     * Range API for the selection, in which the filter, format and entry calls change nothing and
     * return null or 0.
     */
    protected class SSAPI extends RangeSelection.HookAPIImpl {

        /**
         * The copy is created on the destination copy of the hook and bound to the destination
         * copy of the owning selection.
         */
        protected CopyableNode createCopy(UndoContext si) {
            return ((PivotSelectionHook) getDstCopy(si)).new SSAPI((RangeSelection) ObjectFactory.getDstCopy(owner, si));
        }

        protected void copyFrom(com.mirafen.util.ArrayValue source, UndoContext si) {
            super.copyFrom(source, si);
        }

        public void advancedFilter(Formula criteria, boolean unique, boolean copy, Formula destination) {
        }

        public FilterApi autoFilter() {
            return null;
        }

        public CellFormat getCellFormat() {
            return null;
        }

        public CellFormat getCellFormat(int row, int col) {
            return null;
        }

        public String getEntry() {
            return null;
        }

        public void setCellFormat(CellFormat format) {
        }

        public int setEntry(CharBuffer buffer) {
            return 0;
        }

        public int setEntry(CharBuffer buffer, com.mirafen.paint.FontRuns runs) throws PivotException, CellException {
            return 0;
        }

        protected SSAPI(RangeSelection se) {
            super(se);
        }
    }

    /**
     * Public pivot control for the selection. Every method takes the selection lock first and
     * releases it at the end; the changing methods also check that the pivot range is valid and
     * run their operation inside a PivotUpdateScope that is begun, ended and then committed.
     */
    protected class API extends ShareableNode implements PivotControl {

        protected CopyableSourceNode newCopy(NodeCopyContext si) {
            // The copy belongs to the destination copy of the enclosing hook, so its outer field
            // points at that hook.
            return ((PivotSelectionHook) getDstCopy(si)).new API();
        }

        protected void fillFrom(NodeCopySource source, NodeCopyContext si) {
            super.fillFrom(source, si);
        }

        public void getLock() {
            outer.getSSRange().getLock();
        }

        public void releaseLock() {
            outer.getSSRange().releaseLock();
        }

        public boolean containsBlankLine() {
            getLock();
            boolean result = outer.selectionContainsBlankLine();
            releaseLock();
            return result;
        }

        public boolean containsDataLine() {
            getLock();
            boolean result = outer.selectionContainsDataLine();
            releaseLock();
            return result;
        }

        public boolean containsFieldTitle() {
            getLock();
            boolean result = outer.selectionContainsFieldTitle();
            releaseLock();
            return result;
        }

        public boolean containsGrandTotal() {
            getLock();
            boolean result = outer.selectionContainsGrandTotal();
            releaseLock();
            return result;
        }

        public boolean containsSubtotal() {
            getLock();
            boolean result = outer.selectionContainsSubtotal();
            releaseLock();
            return result;
        }

        public PivotFieldApi getField() throws PivotException, PivotFieldException {
            getLock();
            PivotFieldBase field = outer.getField();
            // The lookup happens under the lock, and a missing field gives null rather than an
            // error.
            PivotFieldApi fieldAPI = field != null ? field.getFieldAPI() : null;
            releaseLock();
            return fieldAPI;
        }

        public PivotItemApi[] getItems(PivotFieldApi tc) throws PivotException {
            getLock();
            PivotItemApi[] items;
            try {
                // The shared scratch array is converted while the lock is still held, since the
                // next getSelectedItems call would overwrite it.
                items = ItemRef.toItemApis(outer.getSelectedItems(PivotFieldBase.fromAPI(tc)));
            } finally {
                releaseLock();
            }
            return items;
        }

        public void group(PivotFieldApi tc) throws PivotRangeException, PivotException, CellException {
            getLock();
            try {
                if (outer.getPivotRange().isInvalid()) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                }
                if (tc == null) {
                    throw new PivotException(PivotException.eFieldRequired);
                }
                PivotRangeImpl pivotRange = outer.getPivotRange();
                // The scope is opened over the pivot cache set and book rather than the range,
                // since grouping changes the cache field. end runs in the finally block even when
                // grouping throws, and commit is reached only when grouping succeeded.
                PivotUpdateScope undo = PivotUpdateScope.begin(pivotRange.getPivotCacheSet(), pivotRange.getBook());
                try {
                    outer.groupField(PivotFieldBase.fromAPI(tc));
                } finally {
                    undo.end();
                }
                undo.commit();
            } finally {
                releaseLock();
            }
        }

        public void ungroup(PivotFieldApi tc) throws PivotRangeException, PivotException, CellException {
            getLock();
            try {
                if (outer.getPivotRange().isInvalid()) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                }
                if (tc == null) {
                    throw new PivotException(PivotException.eFieldRequired);
                }
                PivotRangeImpl pivotRange = outer.getPivotRange();
                // The scope is opened over the cache set, since ungrouping changes the cache
                // field. end and commit are both reached only when ungroupField returns normally.
                PivotUpdateScope undo = PivotUpdateScope.begin(pivotRange.getPivotCacheSet(), pivotRange.getBook());
                outer.ungroupField(PivotFieldBase.fromAPI(tc));
                undo.end();
                undo.commit();
            } finally {
                releaseLock();
            }
        }

        public boolean canShowHideDetail(int row, int col) {
            getLock();
            boolean result = outer.canToggleDetail(row, col);
            releaseLock();
            return result;
        }

        public void hideDetail(PivotFieldApi tc) throws PivotRangeException, PivotException, CellException {
            getLock();
            try {
                if (outer.getPivotRange().isInvalid()) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                }
                if (tc == null) {
                    throw new PivotException(PivotException.eFieldRequired);
                }
                PivotRangeImpl pivotRange = outer.getPivotRange();
                // The scope is opened over the pivot range itself, since collapsing changes item
                // detail and line state and then refreshes the range.
                PivotUpdateScope undo = PivotUpdateScope.begin(pivotRange, pivotRange.getBook());
                outer.collapse(PivotFieldBase.fromAPI(tc));
                undo.end();
                undo.commit();
            } finally {
                releaseLock();
            }
        }

        public void showDetail(PivotFieldApi tc) throws PivotRangeException, PivotException, CellException {
            getLock();
            try {
                if (outer.getPivotRange().isInvalid()) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                }
                if (tc == null) {
                    throw new PivotException(PivotException.eFieldRequired);
                }
                PivotRangeImpl pivotRange = outer.getPivotRange();
                PivotUpdateScope undo = PivotUpdateScope.begin(pivotRange, pivotRange.getBook());
                outer.expand(PivotFieldBase.fromAPI(tc));
                undo.end();
                undo.commit();
            } finally {
                releaseLock();
            }
        }

        public Sheet showDetail(int row, int col) throws PivotRangeException, PivotException, CellException {
            getLock();
            try {
                if (outer.getPivotRange().isInvalid()) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                }
                PivotRangeImpl pivotRange = outer.getPivotRange();
                // The sheet from showDetailAt is returned only after the scope is ended and
                // committed; a failure skips both and the lock is still released.
                PivotUpdateScope undo = PivotUpdateScope.begin(pivotRange, pivotRange.getBook());
                Sheet sheet = outer.showDetailAt(row, col);
                undo.end();
                Sheet sheet1 = sheet;
                undo.commit();
                return sheet1;
            } finally {
                releaseLock();
            }
        }

        public void showInnerDetail(PivotFieldApi tc, PivotFieldApi inner) throws ShapeOperationException, PivotEditException, PivotRangeException, PivotException, CellException {
            getLock();
            try {
                if (outer.getPivotRange().isInvalid()) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                }
                // Both the field and the inner field are required, and a calculated inner field is
                // refused before any change is made.
                if (tc == null || inner == null) {
                    throw new PivotException(PivotException.eFieldRequired);
                }
                if (inner.isCalculated()) {
                    throw new PivotEditException(PivotEditException.eGeneric);
                }
                PivotRangeImpl pivotRange = outer.getPivotRange();
                PivotUpdateScope undo = PivotUpdateScope.begin(pivotRange, pivotRange.getBook());
                outer.expandInner(PivotFieldBase.fromAPI(tc), PivotFieldBase.fromAPI(inner));
                undo.end();
                undo.commit();
            } finally {
                releaseLock();
            }
        }

        public boolean canMove(PivotSelectionActions.EMoveType type, PivotFieldApi tc) throws PivotRangeException {
            getLock();
            boolean result;
            try {
                // A null field is reported here as an invalid pivot range, not as a missing field;
                // the check itself changes nothing, so no update scope is opened.
                if (tc == null) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                }
                result = outer.canMoveField(type, PivotFieldBase.fromAPI(tc));
            } finally {
                releaseLock();
            }
            return result;
        }

        public void move(PivotSelectionActions.EMoveType type, PivotFieldApi tc) throws ShapeOperationException, PivotEditException, PivotRangeException, PivotException, CellException {
            getLock();
            try {
                if (outer.getPivotRange().isInvalid()) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                }
                if (tc == null) {
                    throw new PivotException(PivotException.eFieldRequired);
                }
                PivotRangeImpl pivotRange = outer.getPivotRange();
                PivotUpdateScope undo = PivotUpdateScope.begin(pivotRange, pivotRange.getBook());
                outer.moveField(type, PivotFieldBase.fromAPI(tc));
                undo.end();
                undo.commit();
            } finally {
                releaseLock();
            }
        }

        public void hide() throws ShapeOperationException, PivotRangeException, PivotException, CellException {
            getLock();
            try {
                if (outer.getPivotRange().isInvalid()) {
                    throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
                }
                PivotRangeImpl pivotRange = outer.getPivotRange();
                // end runs in the finally block even when hiding throws, while commit happens only
                // after hideSelected succeeds.
                PivotUpdateScope undo = PivotUpdateScope.begin(pivotRange, pivotRange.getBook());
                try {
                    outer.hideSelected();
                } finally {
                    undo.end();
                }
                undo.commit();
            } finally {
                releaseLock();
            }
        }

        public boolean isPivotDataSelection() {
            getLock();
            boolean hasDataSelection = outer.hasDataSelection();
            releaseLock();
            return hasDataSelection;
        }

        public boolean isPivotLabelSelection() {
            getLock();
            boolean hasLabelSelection = outer.hasLabelSelection();
            releaseLock();
            return hasLabelSelection;
        }

        public boolean isPivotSelection() {
            getLock();
            boolean controlling = outer.isControlling();
            releaseLock();
            return controlling;
        }

        public void setPivotSelectionType(boolean showLabels, boolean showData) throws PivotException {
            getLock();
            try {
                // An unsupported combination of flags raises eGeneric before anything is changed.
                if (!outer.canSetSelectionType(showLabels, showData)) {
                    throw new PivotException(PivotException.eGeneric);
                }
                outer.setSelectionType(showLabels, showData);
            } finally {
                releaseLock();
            }
        }
        /**
         * Explicit handle to the enclosing hook, so every API method delegates to the hook that
         * created or copied this object.
         */
        private final PivotSelectionHook outer = PivotSelectionHook.this;

        protected API() {
        }
    }
}
