/*
 * Reads one pivot rule from a record stream. readDataArea checks the current record type, decodes
 * the header flags, and builds one of six rule kinds. It then reads optional partial bounds and a
 * counted run of filter records. Each filter may be followed by an items record, and a cache-based
 * rule ends with a record that gives its extra field index. The reader, record type, cache and
 * pivot range must be set before readDataArea runs. The rule, the current filter and the counts
 * live in fields shared by the private readers.
 */
package pivot;

import com.mirafen.ss.RecordReader;
import com.mirafen.ss.StreamRecordReader;
import com.mirafen.util.CorruptFileException;
import java.io.IOException;

public class PivotViewParser
{
  private RecordReader addFilter;
  /**
   * Holds the record type that readDataArea checks: 14 or 22 are read, and -1 means there is no
   * rule.
   */
  private short addItem;
  private PivotCache addItemIndex;
  private PivotRangeImpl createBlankColumnHeaderRule;
  private PivotRule createDataAreaRule;
  /**
   * The filter whose items are still being read; it is null between filters.
   */
  private ItemFilter createDataItemsRule;
  /**
   * The number of filter records readDataArea expects.
   */
  private int createFieldTitleRule;
  /**
   * The item count of the filter being read.
   */
  private int createPivotRangeRule;

  public PivotViewParser()
  {
  }

  /**
   * The no-argument constructor leaves the reader null, so setAddFilter must be called before any
   * read.
   */
  public PivotViewParser(StreamRecordReader reader)
  {    
    this.addFilter = reader;
  }

  protected final RecordReader getAddFilter()
  {
    return this.addFilter;
  }

  protected final short getAddItem()
  {
    return this.addItem;
  }

  protected final PivotCache getAddItemIndex()
  {
    return this.addItemIndex;
  }

  protected final PivotRangeImpl getCreateBlankColumnHeaderRule()
  {
    return this.createBlankColumnHeaderRule;
  }

  /**
   * The pivot range being read: the range reader's name of the rule range.
   */
  protected final PivotRangeImpl getFieldSet()
  {
    return this.createBlankColumnHeaderRule;
  }

  protected void setAddFilter(RecordReader reader)
  {
    this.addFilter = reader;
  }

  protected void setAddItem(short value)
  {
    this.addItem = value;
  }

  protected void setAddItemIndex(PivotCache cache)
  {
    this.addItemIndex = cache;
  }

  protected void setCreateBlankColumnHeaderRule(PivotRangeImpl range)
  {
    this.createBlankColumnHeaderRule = range;
  }

  /**
   * Reads the next record and reports a corrupt file unless its type equals id.
   */
  protected void expectRecord(int id) throws CorruptFileException, IOException
  {
    getAddFilter().readRecord();

    if (getAddFilter().getRecordType()!= id)
      RecordReader.throwCorruptFile();
  }

  /**
   * Clears the previous rule and filter first, so a failed read leaves no stale rule behind.
   */
  protected PivotRule readDataArea()
    throws CorruptFileException, IOException
  {
    this.createDataAreaRule = null;
    this.createDataItemsRule = null;

    if ((this.addItem != 14) && (this.addItem != 22) && (this.addItem != -1))
      RecordReader.throwCorruptFile();

    if (this.addItem == -1)
      return null;

    // The first byte is read and discarded.
    getAddFilter().get();

    int fieldIndex = getAddFilter().get();

    // values below -2 are taken as unsigned bytes
    if (fieldIndex < -2)
      fieldIndex &= 255;

    // Two more header words follow the discarded byte and the field index. The third word is the
    // filter count.
    int flags = getAddFilter().getWord();

    int options = getAddFilter().getWord();

    this.createFieldTitleRule = getAddFilter().getWord();

    // the rule type sits in bits 4-7 of the flags
    short ruleType = (short)((flags & 0xF0) >> 4);

    // For example, flags 0x0135 gives (0x30 >> 4), which is rule type 3, and bit 0x100 marks it
    // partial.
    boolean partial = (flags & 0x100) != 0;
    boolean noHeader = (flags & 0x200) != 0;
    boolean noData = (flags & 0x400) != 0;
    boolean rowGrandTotal = (flags & 0x800) != 0;
    boolean columnGrandTotal = (flags & 0x1000) != 0;
    boolean cacheBased = (flags & 0x4000) != 0;
    boolean indentedHeading = (options & 0x2) != 0;

    // Only types 1 to 6 build a rule. Any other type is reported as a corrupt file.
    switch (ruleType)
    {
    case 1:
      // A cache-based type 1 rule is built on the cache and stores the raw field index. Otherwise
      // the rule is built on the range.
      if (cacheBased)
      {
        this.createDataAreaRule = PivotRule.createDataItemsRule(this.addItemIndex, partial, cacheBased);

        this.createDataAreaRule.setExtraFieldIndex(fieldIndex);
      }
      else
      {
        this.createDataAreaRule = PivotRule.createDataItemsRule(this.createBlankColumnHeaderRule, partial, false, cacheBased);
      }

      break;
    case 2:
      this.createDataAreaRule = PivotRule.createDataAreaRule(this.createBlankColumnHeaderRule, partial);

      break;
    case 3:
      this.createDataAreaRule = PivotRule.createPivotRangeRule(this.createBlankColumnHeaderRule);

      break;
    case 4:
      this.createDataAreaRule = PivotRule.createTopLeftRule(this.createBlankColumnHeaderRule, partial);

      break;
    case 5:
      PivotFieldBase field;
      // Both -2 and 254 select the data field, because -2 & 255 is 254. Any other value is looked
      // up as a field index.
      if ((fieldIndex & 255) != 254)
        field = this.createBlankColumnHeaderRule.fieldAt(fieldIndex);
      else
        field = this.createBlankColumnHeaderRule.dataField();

      this.createDataAreaRule = PivotRule.createFieldTitleRule(this.createBlankColumnHeaderRule, field);

      break;
    case 6:
      this.createDataAreaRule = PivotRule.createBlankColumnHeaderRule(this.createBlankColumnHeaderRule, partial);

      break;
    default:
      RecordReader.throwCorruptFile();
    }

    // Every case from 1 to 6 assigns the rule before these setters run.
    this.createDataAreaRule.setNoHeader(noHeader);
    this.createDataAreaRule.setNoData(noData);
    this.createDataAreaRule.setRowGrandTotal(rowGrandTotal);
    this.createDataAreaRule.setColumnGrandTotal(columnGrandTotal);
    this.createDataAreaRule.setIndentedHeading(indentedHeading);

    // Four bound values follow the header in this order: first row, last row, first column, last
    // column.
    if (partial)
    {
      this.createDataAreaRule.setPartialRow1(getAddFilter().get());
      this.createDataAreaRule.setPartialRow2(getAddFilter().get());
      this.createDataAreaRule.setPartialCol1(getAddFilter().get());
      this.createDataAreaRule.setPartialCol2(getAddFilter().get());
    }

    // Each filter arrives as its own 242 record, read in stream order.
    for (int i = 0; i < this.createFieldTitleRule; i++)
    {
      expectRecord(242);
      readFilter();
    }

    // Only cache-based rules end with a 259 record.
    if (cacheBased)
    {
      expectRecord(259);
      readItemIndex();
    }

    return this.createDataAreaRule;
  }

  private void readFilter()
    throws CorruptFileException, IOException
  {
    // Reports a corrupt file if no rule is being built, or if the rule already holds as many
    // filters as the header declared.
    if ((this.createDataAreaRule == null) || (this.createDataAreaRule.getFilterCount() >= this.createFieldTitleRule))
      RecordReader.throwCorruptFile();

    getAddFilter().getWord();

    int fieldFlags = getAddFilter().getWord();

    int hitFlags = getAddFilter().getWord();

    this.createPivotRangeRule = getAddFilter().getWord();

    boolean flag = (fieldFlags & 0x400) != 0;
    // the field index is a signed 10-bit value
    int fieldIndex = RecordReader.fixupSigned(fieldFlags & 0x3FF, 10);

    // Cache-based filters keep no field object, only the raw index stored as their legacy index.
    Object obj = null;

    // For example, fieldFlags 0x3FE decodes to -2 and selects the data field, while 0x005 looks up
    // field 5.
    if (!this.createDataAreaRule.isCacheBased())
      if (fieldIndex == -2)
        obj = this.createBlankColumnHeaderRule.dataField();
      else
        obj = this.createBlankColumnHeaderRule.fieldAt(fieldIndex);

    this.createDataItemsRule = new ItemFilter(this.createDataAreaRule, (PivotField)obj, flag);

    if (this.createDataAreaRule.isCacheBased())
      this.createDataItemsRule.setLegacyIndex(fieldIndex);

    this.createDataAreaRule.addFilter(this.createDataItemsRule);
    this.createDataItemsRule.setHitFlags(hitFlags);

    // The items record is optional only when the item count is zero; a positive count with no 245
    // record next is corrupt.
    if (getAddFilter().peekRecord() == 245)
    {
      expectRecord(245);
      readItems();
    }
    else if (this.createPivotRangeRule > 0)
    {
      RecordReader.throwCorruptFile();
    }
  }

  private void readItems()
    throws CorruptFileException, IOException
  {
    if (this.createDataItemsRule == null)
      RecordReader.throwCorruptFile();

    // Cache-based items are stored as raw word indexes. Otherwise each stream value is resolved to
    // an item of the filter's field.
    if (this.createDataAreaRule.isCacheBased())
    {
      this.createDataItemsRule.preallocateItemIndexes(this.createPivotRangeRule);

      for (int i = 0; i < this.createPivotRangeRule; i++)
      {
        int index = getAddFilter().getWord();

        this.createDataItemsRule.addItemIndex(index);
      }
    }
    else
    {
      this.createDataItemsRule.preallocateItems(this.createPivotRangeRule);

      PivotField field = this.createDataItemsRule.resolveField(this.createBlankColumnHeaderRule);

      for (int i = 0; i < this.createPivotRangeRule; i++)
      {
        PivotItem item = field.getAbstractItem(getAddFilter().readExcelShortOrSXIntWithMinMaxValues());

        this.createDataItemsRule.addItem(item);
      }
    }

    // Clearing the current filter means a second items record without a new filter is reported as
    // corrupt.
    this.createDataItemsRule = null;
  }

  private void readItemIndex()
    throws CorruptFileException, IOException
  {
    if (this.createDataAreaRule == null)
      RecordReader.throwCorruptFile();

    // Two bytes are skipped, and the short that follows becomes the rule's extra field index.
    getAddFilter().skip(2);

    this.createDataAreaRule.setExtraFieldIndex(getAddFilter().getShort());
  }
}
