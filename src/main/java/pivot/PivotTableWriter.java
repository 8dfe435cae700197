package pivot;

import com.mirafen.ss.TArea;

import xml.XmlUtil;

/**
 * Writes a pivot range as the pivotTableDefinition part of an xlsx package, in the form the xlsx
 * reader reads back (O.PivotTableReader): its name and cache, its place on the sheet, its fields with their
 * items, and the fields of each area.
 */
public class PivotTableWriter
{
    /** The item types of the file, in the order of the item type codes. */
    private static final String[] ITEM_TYPES = { "data", "default", "sum", "countA", "count", "avg", "max", "min",
            "product", "stdDev", "stdDevP", "var", "varP", "grand", "blank" };

    /** The orders of a field's items, in the order of the sort type codes. */
    private static final String[] SORT_TYPES = { "manual", "ascending", "descending" };

    /** The data field functions, in the order of the summary function codes. */
    private static final String[] FUNCTIONS = { "sum", "count", "average", "max", "min", "product", "countNums",
            "stdDev", "stdDevp", "var", "varp" };

    /**
     * The part for range, whose cache the workbook lists under cacheId.
     */
    public String write(PivotRangeImpl range, int cacheId)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        xml.append("<pivotTableDefinition xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");
        attribute(xml, "name", range.getName());
        attribute(xml, "cacheId", cacheId);
        attribute(xml, "dataCaption", range.getDataCaption());
        // the data fields' place, when they stand on an axis
        PivotArea dataAxis = range.dataField().getArea2();
        if (dataAxis == range.rowAreaGetter())
            attribute(xml, "dataOnRows", 1);
        if (dataAxis == range.rowAreaGetter() || dataAxis == range.columnAreaGetter())
            attribute(xml, "dataPosition", dataAxis.indexOf(range.dataField()));
        attribute(xml, "rowGrandTotals", range.wantRowGrandTotals() ? 1 : 0);
        attribute(xml, "colGrandTotals", range.wantColumnGrandTotals() ? 1 : 0);
        xml.append('>');

        TArea bounds = range.getBounds();
        xml.append("<location");
        attribute(xml, "ref", cell(bounds.getRow1(), bounds.getCol1()) + ":" + cell(bounds.getRow2(), bounds.getCol2()));
        attribute(xml, "firstHeaderRow", range.getFirstHeaderRow());
        attribute(xml, "rowPageCount", range.getRowPageCount());
        attribute(xml, "colPageCount", range.getColumnPageCount());
        xml.append("/>");

        DataFieldArea data = range.dataFieldAreaGetter();
        xml.append("<pivotFields count=\"").append(range.fieldCount()).append("\">");
        for (int i = 0; i < range.fieldCount(); i++)
            writeField(xml, range.fieldAt(i), data);
        xml.append("</pivotFields>");

        writeAxis(xml, "rowFields", range, range.rowAreaGetter());
        writeAxis(xml, "colFields", range, range.columnAreaGetter());

        BodyArea page = range.bodyAreaGetter();
        if (page.getFieldCount() > 0)
        {
            xml.append("<pageFields count=\"").append(page.getFieldCount()).append("\">");
            for (int i = 0; i < page.getFieldCount(); i++)
            {
                FieldItems field = (FieldItems) page.getField(i);
                xml.append("<pageField");
                attribute(xml, "fld", field.getIndex());
                ItemRef current = field.getSelectedItem();
                for (int j = 0; current != null && j < field.getItemCount(); j++)
                    if (field.getItem(j) == current)
                        attribute(xml, "item", j);
                xml.append("/>");
            }
            xml.append("</pageFields>");
        }

        if (data.getDataFieldCount() > 0)
        {
            xml.append("<dataFields count=\"").append(data.getDataFieldCount()).append("\">");
            for (int i = 0; i < data.getDataFieldCount(); i++)
            {
                PivotSummary summary = data.getDataField(i);
                xml.append("<dataField");
                attribute(xml, "name", summary.getName());
                attribute(xml, "fld", summary.getSourceField().getIndex());
                int function = summary.getSubtotalType();
                if (function >= 0 && function < FUNCTIONS.length)
                    attribute(xml, "subtotal", FUNCTIONS[function]);
                attribute(xml, "baseField", summary.getBaseField());
                attribute(xml, "baseItem", summary.getBaseItem());
                xml.append("/>");
            }
            xml.append("</dataFields>");
        }
        return xml.append("</pivotTableDefinition>").toString();
    }

    /**
     * A pivotField: its options and its items, each data item by its index among the shared items
     * of its cache field.
     */
    private static void writeField(StringBuilder xml, FieldItems field, DataFieldArea data)
    {
        xml.append("<pivotField");
        attribute(xml, "name", field.getName());
        if (data.indexOf(field) >= 0)
            attribute(xml, "dataField", 1);
        attribute(xml, "showAll", field.wantAllItemsShown() ? 1 : 0);
        // items the user placed keep their order
        attribute(xml, "sortType", SORT_TYPES[field.wantDataSourceOrder() ? 0 : field.getSortType()]);
        if (field.getSubtotalType() != FieldSettings.ESubtotalType.eAutomatic)
            attribute(xml, "defaultSubtotal", 0);
        xml.append('>');
        CacheField cacheField = field.getCacheField();
        xml.append("<items count=\"").append(field.getItemCount()).append("\">");
        for (int i = 0; i < field.getItemCount(); i++)
        {
            ItemRef item = field.getItem(i);
            xml.append("<item");
            if (item.getType() != ItemRef.eData && item.getType() < ITEM_TYPES.length)
                attribute(xml, "t", ITEM_TYPES[item.getType()]);
            else
                for (int x = 0; x < cacheField.getItemCount(); x++)
                    if (cacheField.getItem(x) == item.getCacheValue())
                        attribute(xml, "x", x);
            if (item.isHidden())
                attribute(xml, "h", 1);
            if (!item.isShowingDetail())
                attribute(xml, "sd", 0);
            if (item.getSourceName() != null && !item.getName().toString().equals(item.getSourceName().toString()))
                attribute(xml, "n", item.getName());
            xml.append("/>");
        }
        xml.append("</items></pivotField>");
    }

    /**
     * The fields of a row or column area by their index; -2 stands for the data fields.
     */
    private static void writeAxis(StringBuilder xml, String element, PivotRangeImpl range, AxisFields axis)
    {
        if (axis.getFieldCount() == 0)
            return;
        xml.append('<').append(element).append(" count=\"").append(axis.getFieldCount()).append("\">");
        for (int i = 0; i < axis.getFieldCount(); i++)
        {
            PivotFieldBase field = axis.getField(i);
            xml.append("<field");
            attribute(xml, "x", field == range.dataField() ? -2 : field.getIndex());
            xml.append("/>");
        }
        xml.append("</").append(element).append('>');
    }

    private static void attribute(StringBuilder xml, String name, Object value)
    {
        xml.append(' ').append(name).append("=\"").append(XmlUtil.encodeXML(String.valueOf(value))).append('"');
    }

    /** A cell reference such as F1, from 0-based row and column. */
    private static String cell(int row, int col)
    {
        StringBuilder letters = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        return letters.toString() + (row + 1);
    }
}
