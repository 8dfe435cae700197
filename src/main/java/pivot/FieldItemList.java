/*
 * For one cell of a pivot table, gathers the name of the data field it summarizes and the field
 * names and item values of the row and column items that lead to it, ordered by each field's
 * legacy new index. init clears and refills all state for a cell, so the getters reflect only the
 * last call. A cell outside the data area leaves everything empty, and a line that cannot be
 * resolved to items sets badRef. Fields, names, values and date flags are kept as parallel lists,
 * index by index.
 */
package pivot;

import com.mirafen.util.Array;
import com.mirafen.util.CharBuffer;

/**
 * Collects the data field names and item values behind a cell of a pivot table.
 * 
 */
public class FieldItemList extends com.mirafen.util.ObjectBase
  implements BuilderNameSource {
  private PivotRangeImpl source;
  private CharBuffer summaryName;
  private Array names;
  private FieldItems.Array fields;
  private Array itemValues;
  /**
   * Parallel to itemValues, marking values whose cache value is a DateTimeValue; it has 50 slots,
   * and isDateTime returns false past them.
   */
  private boolean[] dateTimeFlags;
  private boolean badRef;

  /**
   * Construct a FieldItemList for the given PivotRangeImpl.
   * 
   * @param fieldSet PivotRangeImpl
   */
  public FieldItemList(PivotRangeImpl fieldSet) {
    source = fieldSet;
    // Element classes are loaded once and cached in the static fields at the end of the class.
    names = new Array(charBufferClass == null ? (charBufferClass = loadClass("com.mirafen.util.CharBuffer"))
                                               : charBufferClass);
    itemValues = new Array(valueClass == null ? (valueClass = loadClass("com.mirafen.util.DS"))
                                               : valueClass);
    fields = new FieldItems.Array();
  }

  /**
   * Initialize the list for the given row and column
   * 
   * @param row int
   * @param column int
   */
  public void init(int row, int column) {
    names.clear();
    itemValues.clear();
    fields.clear();
    // Each call starts from empty lists, fresh flags, no summary name and badRef false.
    dateTimeFlags = new boolean[50];
    summaryName=null;
    badRef = false;

    DataFieldArea cache = source.dataFieldAreaGetter();
    AxisFields rowFields = source.rowAreaGetter();
    AxisFields columnFields = source.columnAreaGetter();
    if ((row >= source.getDataRow() && column >= source.getDataColumn() && cache.contains(row, column)) && 
        cache.getFieldCount() > 0) {
      // Row and column become zero-based offsets into the data area before the axis lines are
      // read.
      row -= source.getDataRow();
      column -= source.getDataColumn();
      PivotLine rowRecord = rowFields.getLine(row);
      PivotLine columnRecord = columnFields.getLine(column);
      if (rowRecord.hasLabel()) {
        return;
      }
      // The summary name comes from the row line's data field index if the row axis holds the data
      // field, else from the column line's, else from the source field of the first data field.
      if (rowFields.containsDataField()) {
          summaryName = cache.getDataField(rowRecord.readDataFieldIndex()).getName();
      }
      else if (columnFields.containsDataField()) {
          summaryName = cache.getDataField(columnRecord.readDataFieldIndex()).getName();
      }
      else {
          summaryName = cache.getDataField(0).getSourceField().getName();
      }
      // badRef is set when either line is null-based, or is detail-only while the last field on it
      // has other than one subtotal or a custom subtotal.
      if (rowRecord.isNullBased() || rowRecord.isDetailOnly() &&
          (((FieldItems) rowFields.getFieldAt(rowRecord.getDataCount() - 1)).getSubtotalCount() != 1 ||
          ((FieldItems) rowFields.getFieldAt(rowRecord.getDataCount() - 1)).getSubtotalType() == FieldSettings.ESubtotalType.eCustom) ||
          columnRecord.isNullBased() || columnRecord.isDetailOnly() &&
          (((FieldItems) columnFields.getFieldAt(columnRecord.getDataCount() - 1)).getSubtotalCount() != 1 ||
          ((FieldItems) columnFields.getFieldAt(columnRecord.getDataCount() - 1)).getSubtotalType() == FieldSettings.ESubtotalType.eCustom)) {
        badRef = true;
        return;
      }
      // Collect the value items of the row record first, then of the column record.
      PivotLine record = rowRecord;
      AxisFields axisFields = rowFields;
      for (int axis = 0; axis < 2; axis++) {
        // Total lines add nothing; only non-null ItemRef items add a field, a name and a value.
        if (!axisFields.isTotalLine(record)) {
          for (int i = 0; i < record.getDataCount(); i++) {
            PivotItem item = record.getItem(i);
            if (item instanceof ItemRef && !item.isNullItem()) {
              ItemRef valueItem = (ItemRef) item;
              FieldItems subtotal = (FieldItems) axisFields.getFieldAt(i);
              fields.add(subtotal);
              names.add(subtotal.getName());
              com.mirafen.util.DS cs = new com.mirafen.util.DS();
              valueItem.fillValue(cs);
              if (valueItem.getCacheValue() != null && valueItem.getCacheValue() instanceof DateTimeValue) {
                // The flag goes at the index the value is about to take, keeping both lists
                // aligned.
                dateTimeFlags[itemValues.getSize()] = true;
              }
              itemValues.add(cs);
            }
          }
        }
        record = columnRecord;
        axisFields = columnFields;
      }
      // resetLegacyIndexes runs before the sort reads getLegacyNewIndex.
      source.resetLegacyIndexes();

      // See if any are out of order
      int size = fields.getSize();
      boolean flag = false;
      // Bubble sort on legacy new index, swapping all four parallel lists together; only strictly
      // smaller indexes swap, so equal ones keep their order, and passes repeat until none swaps.
      do {
        flag = false;
        for (int i = 1; i < size; i++) {
          if ((fields.itemAt(i)).getLegacyNewIndex() < (fields.itemAt(i -1)).getLegacyNewIndex()) {
            // Swap the entry with the previous one
            Object object = fields.getObject(i);
            fields.setObject(i,fields.getObject(i-1));
            fields.setObject(i-1, object);
            object = names.getObject(i);
            names.setObject(i,names.getObject(i-1));
            names.setObject(i-1,object);
            object = itemValues.getObject(i);
            itemValues.setObject(i, itemValues.getObject(i-1));
            itemValues.setObject(i-1,object);
            // flag briefly holds the swapped date flag, then is set true to ask for another pass.
            flag = dateTimeFlags[i];
            dateTimeFlags[i] = dateTimeFlags[i-1];
            dateTimeFlags[i-1] = flag;
            flag = true;
          }
        }
      } while (flag);
    }
  }

  public CharBuffer getSummaryName() {
    return summaryName;
  }

  public int getNameCount() {
    return names.getSize();
  }

  public CharBuffer getFieldName(int index) {
    return (CharBuffer) names.getObject(index);
  }

  public com.mirafen.util.DS getItemValue(int index) {
    return (com.mirafen.util.DS) itemValues.getObject(index);
  }

  public boolean isDateTime(int index) {
    return index >=0 && index < 50 ? dateTimeFlags[index] : false;
  }

  public boolean isBadRef() {
    return badRef;
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  static Class charBufferClass;
  static Class valueClass;
}
