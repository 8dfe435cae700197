/*
 * Turns one pivotTableDefinition element into a PivotRangeImpl. read first looks up the cache by
 * cacheId and gives up if there is none. It then applies the options and builds one FieldItems for
 * each pivotField, in document order. That list is the index space the later sections use:
 * rowFields, colFields, pageFields and dataFields name fields by position, so the pivotFields must
 * be read before any area is filled. Areas are addressed by type code: 1 rows, 2 columns, 3 page,
 * 4 data. Location is set after the areas, and registerPivotRange then finishRead close the read.
 */
package O;

import com.mirafen.CellException;
import com.mirafen.ss.StaxWorkbookReader;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.util.CharBuffer;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import pivot.AxisFields;
import pivot.DataFieldArea;
import pivot.FieldItems;
import pivot.ItemRef;
import pivot.PivotArea;
import pivot.PivotCache;
import pivot.PivotRangeImpl;
import pivot.PivotSummary;

/**
 * Reads a pivotTableDefinition part of an xlsx workbook into a pivot range of a sheet: its cache
 * (read before by PivotCacheReader, found by its cacheId), its place on the sheet, its options, and the fields
 * of each area with their items.
 */
public class PivotTableReader
{
    /**
     * The item types of the file, in the order of the item type codes: data, default subtotal,
     * the function subtotals, grand total and blank line.
     */
    private static final String[] ITEM_TYPES = { "data", "default", "sum", "countA", "count", "avg", "max", "min",
            "product", "stdDev", "stdDevP", "var", "varP", "grand", "blank" };

    /**
     * The data field functions, in the order of the summary function codes.
     */
    private static final String[] FUNCTIONS = { "sum", "count", "average", "max", "min", "product", "countNums",
            "stdDev", "stdDevp", "var", "varp" };

    /**
     * The orders of a field's items, in the order of the sort type codes; manual when absent.
     */
    private static final String[] SORT_TYPES = { "manual", "ascending", "descending" };

    private final StaxWorkbookReader director;
    private final Sheet sheet;
    /**
     * Source of caches by cacheId; when null, read returns at once and the range is never
     * registered.
     */
    private final PivotCacheReader caches;

    public PivotTableReader(StaxWorkbookReader director, Sheet sheet, PivotCacheReader caches)
    {
        this.director = director;
        this.sheet = sheet;
        this.caches = caches;
    }

    /**
     * Builds range from definition and adds it to the sheet. A definition whose cache was not
     * read leaves the range off the sheet.
     */
    public void read(PivotRangeImpl range, Element definition) throws CellException
    {
        // An absent cacheId asks for -1. A null result returns before anything is set, so the
        // range gets no fields, no location and no registration.
        PivotCache cache = caches != null ? caches.getCache(integer(definition, "cacheId", -1)) : null;
        if (cache == null)
            return;
        range.setCache(cache);
        if (definition.hasAttribute("name"))
            range.setCacheName(definition.getAttribute("name"));

        readOptions(range, definition);

        // A field's index here is its position among the pivotField children, so fld="2" below
        // means the third pivotField read.
        List<FieldItems> fields = new ArrayList<FieldItems>();
        Element pivotFields = PivotCacheReader.child(definition, "pivotFields");
        if (pivotFields != null)
            for (Element pivotField : PivotCacheReader.children(pivotFields, "pivotField"))
                fields.add(readField(range, pivotField));

        // Row fields go in before column fields, and both before page and data fields. Each area
        // is filled in the order its list gives.
        addAxisFields(range, PivotCacheReader.child(definition, "rowFields"), (short) 1, fields);
        addAxisFields(range, PivotCacheReader.child(definition, "colFields"), (short) 2, fields);

        Element pageFields = PivotCacheReader.child(definition, "pageFields");
        if (pageFields != null)
        {
            PivotArea pageArea = range.getArea((short) 3);
            for (Element pageField : PivotCacheReader.children(pageFields, "pageField"))
            {
                // An absent or out-of-range fld gives no field, and that entry is skipped without
                // error.
                FieldItems field = fieldAt(fields, integer(pageField, "fld", -1));
                if (field == null)
                    continue;
                // Each page field is appended after those already in the page area.
                pageArea.addField(null, field, pageArea.getFieldCount());
                int item = integer(pageField, "item", -1);
                // The selected item is set only for an index from 0 to itemCount-1; otherwise the
                // field keeps no selected item.
                if (item >= 0 && item < field.getItemCount())
                    field.setItemInfo(field.getItem(item));
            }
        }

        Element dataFields = PivotCacheReader.child(definition, "dataFields");
        if (dataFields != null)
        {
            // The cast assumes area 4 of the range is a DataFieldArea.
            DataFieldArea dataArea = (DataFieldArea) range.getArea((short) 4);
            for (Element dataField : PivotCacheReader.children(dataFields, "dataField"))
            {
                FieldItems field = fieldAt(fields, integer(dataField, "fld", -1));
                if (field == null)
                    continue;
                PivotSummary summary = dataArea.insertField(null, field, -1, false);
                // An absent or unknown subtotal matches no name, so indexOf gives -1, which is
                // clamped to 0 (sum); "average" gives 2.
                summary.setSubtotalType((short) Math.max(0, indexOf(FUNCTIONS, dataField.getAttribute("subtotal"))));
                if (dataField.hasAttribute("name"))
                    summary.setName(new CharBuffer(dataField.getAttribute("name")));
                // Base field and base item are set only when present, so the summary's own values
                // stay otherwise.
                if (dataField.hasAttribute("baseField"))
                    summary.setBaseField(integer(dataField, "baseField", 0));
                if (dataField.hasAttribute("baseItem"))
                    summary.setBaseItem(integer(dataField, "baseItem", 0));
            }
        }

        Element location = PivotCacheReader.child(definition, "location");
        if (location != null && location.hasAttribute("ref"))
        {
            // The ref text is parsed into an area by PivotCacheReader.area.
            TArea area = PivotCacheReader.area(location.getAttribute("ref"));
            range.setLocation(area);
            range.setFirstHeaderRow(integer(location, "firstHeaderRow", 0));
            range.setRowPageCount(integer(location, "rowPageCount", 0));
            range.setColumnPageCount(integer(location, "colPageCount", 0));
        }

        // Registration comes only after cache, fields, areas and location are all set.
        range.registerPivotRange();
        range.finishRead();
    }

    /**
     * The options of the definition element; an absent attribute keeps the range's default.
     */
    private static void readOptions(PivotRangeImpl range, Element e)
    {
        // These two are set only when present. A -2 entry in rowFields or colFields, handled
        // later, overwrites both.
        if (e.hasAttribute("dataOnRows"))
            range.setIsDataOnRows(bool(e, "dataOnRows", false));
        if (e.hasAttribute("dataPosition"))
            range.setDataPosition(integer(e, "dataPosition", 0));
        // From here on each option is always set, taking the given default when its attribute is
        // absent.
        range.setWantRowGrandTotals(bool(e, "rowGrandTotals", true));
        range.setWantColumnGrandTotals(bool(e, "colGrandTotals", true));
        range.setUseErrorCaption(bool(e, "showError", false));
        range.setUseMissingCaption(bool(e, "showMissing", true));
        range.setShowItems(bool(e, "showItems", true));
        range.setShowDrill(bool(e, "showDrill", true));
        range.setShowHeaders(bool(e, "showHeaders", true));
        range.setUseAutoFormatting(bool(e, "useAutoFormatting", false));
        range.setPageOverThenDown(bool(e, "pageOverThenDown", false));
        range.setSubtotalHiddenItems(bool(e, "subtotalHiddenItems", false));
        range.setWantFieldPrintTitles(bool(e, "fieldPrintTitles", false));
        range.setWantItemPrintTitles(bool(e, "itemPrintTitles", false));
        range.setWantMergedItems(bool(e, "mergeItem", false));
        range.setShowDropZones(bool(e, "showDropZones", true));
        range.setShowEmptyRow(bool(e, "showEmptyRow", false));
        range.setShowEmptyColumn(bool(e, "showEmptyCol", false));
        range.setWantCompact(bool(e, "compact", true));
        range.setWantOutline(bool(e, "outline", false));
        range.setWantOutlineData(bool(e, "outlineData", false));
        range.setWantCompactData(bool(e, "compactData", true));
        // An absent indent gives level 1.
        range.setIndentLevel(integer(e, "indent", 1));
        if (e.hasAttribute("dataCaption"))
            range.setDataCaption(e.getAttribute("dataCaption"));
        if (e.hasAttribute("grandTotalCaption"))
            range.setGrandTotalCaption(e.getAttribute("grandTotalCaption"));
        if (e.hasAttribute("errorCaption"))
            range.setErrorCaption(e.getAttribute("errorCaption"));
        if (e.hasAttribute("missingCaption"))
            range.setMissingCaption(e.getAttribute("missingCaption"));
        if (e.hasAttribute("tag"))
            range.setTag(e.getAttribute("tag"));
        if (e.hasAttribute("updatedVersion"))
            range.setUpdatedVersion(integer(e, "updatedVersion", 0));
        if (e.hasAttribute("minRefreshableVersion"))
            range.setMinRefreshableVersion(integer(e, "minRefreshableVersion", 0));
        if (e.hasAttribute("createdVersion"))
            range.setCreatedVersion(integer(e, "createdVersion", 0));
    }

    /**
     * The next field of the range, over the cache field at the same position, with its items.
     */
    private static FieldItems readField(PivotRangeImpl range, Element e) throws CellException
    {
        // Each call makes the range's next field. The order of readField calls therefore fixes
        // each field's index.
        FieldItems field = range.makeField();
        if (e.hasAttribute("name"))
            field.setName(new CharBuffer(e.getAttribute("name")));
        field.setWantAllItemsShown(bool(e, "showAll", true));
        // An absent or unknown sortType matches no name, so -1 is clamped to 0 (manual);
        // "descending" gives 2.
        field.setSortType((short) Math.max(0, indexOf(SORT_TYPES, e.getAttribute("sortType"))));
        field.setWantDefaultSubtotal(bool(e, "defaultSubtotal", true));
        field.setWantSumSubtotal(bool(e, "sumSubtotal", false));
        field.setWantCountASubtotal(bool(e, "countASubtotal", false));
        field.setWantAverageSubtotal(bool(e, "avgSubtotal", false));
        field.setWantMaxSubtotal(bool(e, "maxSubtotal", false));
        field.setWantMinSubtotal(bool(e, "minSubtotal", false));
        field.setWantProductSubtotal(bool(e, "productSubtotal", false));
        field.setWantCountSubtotal(bool(e, "countSubtotal", false));
        field.setWantStdDevSubtotal(bool(e, "stdDevSubtotal", false));
        field.setWantStdDevPSubtotal(bool(e, "stdDevPSubtotal", false));
        field.setWantVarSubtotal(bool(e, "varSubtotal", false));
        field.setWantVarPSubtotal(bool(e, "varPSubtotal", false));
        field.setWantTopSubtotals(bool(e, "subtotalTop", true));
        field.setWantCompact(bool(e, "compact", true));
        field.setWantOutline(bool(e, "outline", true));
        field.setInsertPageBreak(bool(e, "insertPageBreak", false));
        field.setIsInDataArea(bool(e, "dataField", false));
        if (e.hasAttribute("numFmtId"))
            field.setNumFmtId(integer(e, "numFmtId", 0));
        if (e.hasAttribute("subtotalCaption"))
            field.setSubtotalCaption(e.getAttribute("subtotalCaption"));

        Element items = PivotCacheReader.child(e, "items");
        if (items != null)
            for (Element item : PivotCacheReader.children(items, "item"))
            {
                // A missing t means a data item (0). An unknown t gives -1, clamped to 0 in the
                // next line; "grand" gives 13.
                int type = item.hasAttribute("t") ? indexOf(ITEM_TYPES, item.getAttribute("t")) : 0;
                // x is the item's index, 0 when absent.
                ItemRef ref = field.makeItem((short) Math.max(0, type), integer(item, "x", 0));
                ref.setIsHidden(bool(item, "h", false));
                ref.setShowDetail(bool(item, "sd", true));
                // The OR keeps a missing flag that makeItem already set; the m attribute can only
                // add it, never clear it.
                ref.setIsMissing(ref.isMissing() || bool(item, "m", false));
                if (item.hasAttribute("n"))
                    ref.setUserCaption(item.getAttribute("n"));
            }
        return field;
    }

    /**
     * Adds the fields of a rowFields or colFields element to the area of type areaType; the
     * index -2 places the data fields there.
     */
    private static void addAxisFields(PivotRangeImpl range, Element list, short areaType, List<FieldItems> fields)
        throws CellException
    {
        // A section absent from the definition adds nothing.
        if (list == null)
            return;
        PivotArea area = range.getArea(areaType);
        for (Element f : PivotCacheReader.children(list, "field"))
        {
            // An absent x gives -1, which fieldAt turns into null, so the entry is skipped.
            int x = integer(f, "x", -1);
            if (x == -2)
            {
                // x=-2 places the data fields here. Data goes on rows only for the row area. The
                // position is the field count before adding, so after two row fields it is 2.
                range.setIsDataOnRows(areaType == 1);
                range.setDataPosition(area.getFieldCount());
                ((AxisFields) area).addField(null, range.getDataField(), area.getFieldCount());
                continue;
            }
            FieldItems field = fieldAt(fields, x);
            if (field != null)
                area.addField(null, field, area.getFieldCount());
        }
    }

    private static FieldItems fieldAt(List<FieldItems> fields, int index)
    {
        // Negative or too large indexes give null rather than an exception.
        return index >= 0 && index < fields.size() ? fields.get(index) : null;
    }

    private static int indexOf(String[] names, String name)
    {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name))
                return i;
        // -1 for no match; callers clamp it with Math.max to the first name.
        return -1;
    }

    private static int integer(Element e, String name, int absent)
    {
        // Integer.parseInt throws NumberFormatException on text that is not a decimal int, and
        // that exception leaves read uncaught.
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : absent;
    }

    private static boolean bool(Element e, String name, boolean absent)
    {
        if (!e.hasAttribute(name))
            return absent;
        String v = e.getAttribute(name);
        // Only "1" and "true" count as true; "0", "false", "TRUE" or any other text give false.
        return "1".equals(v) || "true".equals(v);
    }
}
