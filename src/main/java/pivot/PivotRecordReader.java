/*
 * Parses a pivot area rule from a binary record stream into a PivotRule with its item filters.
 * readDataArea reads the rule header from the current record and builds the rule for the encoded
 * rule type, against either the cache field list or the pivot range. It then pulls filterTotal
 * filter records through addFilter, each optionally followed by an item record that addItem
 * consumes. Last comes an extra field index record when separate row and column headings are
 * flagged. The reader, area kind, cache and range must be set before readDataArea, and currentRule
 * and currentItems carry state between these private steps.
 */
package pivot;

import java.io.IOException;
import com.mirafen.spreadsheet.BinaryReader;
import com.mirafen.spreadsheet.RecordReader;
import com.mirafen.util.CorruptFileException;

public class PivotRecordReader {
  private RecordReader reader;
  /**
   * Checked by readDataArea: only 14, 22 or -1 pass, and -1 means no rule is read at all.
   */
  private short areaKind;
  private PivotCache fieldList;
  private PivotRule currentRule;
  private int itemCount;     //# values in filter
  private int filterTotal;     // total #filters in pivot area rule
  /**
   * Filter waiting for its item list; addFilter sets it and addItem clears it, so an item record
   * with no filter before it fails the null check.
   */
  private ItemFilter currentItems;
  private PivotRangeImpl fieldSet;

  /**
   * Leaves the reader null, so setReader must be called before any read.
   */
  public PivotRecordReader() {
  }

  public PivotRecordReader(BinaryReader binaryReader) {
    this.reader = binaryReader;
  }

  protected final RecordReader getReader() {
    return this.reader;
  }

  protected final short getAreaKind() {
    return this.areaKind;
  }

  protected final PivotCache getFieldList() {
    return this.fieldList;
  }

  protected final PivotRangeImpl getFieldSet() {
    return this.fieldSet;
  }

  protected void setReader(RecordReader recordReader) {
    this.reader = recordReader;
  }

  protected void setAreaKind(short kind) {
    this.areaKind = kind;
  }

  protected void setFieldList(PivotCache fieldList) {
    this.fieldList = fieldList;
  }

  protected void setFieldSet(PivotRangeImpl pivotFieldSet) {
    this.fieldSet = pivotFieldSet;
  }

  /**
   * Advances to the next record and routes to throwCorruptFile when its type differs, so callers
   * can read that record's fields right after.
   */
  protected void expectRecord(int recordType) throws CorruptFileException, IOException {
    this.getReader().readRecord();
    if (this.getReader().getRecordType() != recordType) {
      RecordReader.throwCorruptFile();
    }
  }

  protected PivotRule readDataArea() throws CorruptFileException, IOException {
    // Reset so state from a previous rule does not carry into the filters read for this one.
    this.currentRule = null;
    this.currentItems = null;
    if (this.areaKind != 14 && this.areaKind != 22 && this.areaKind != -1) {
      RecordReader.throwCorruptFile();
    }
    if (this.areaKind == -1) {
      return null;
    }
    else {
      // The first byte of the header is read and discarded.
      this.getReader().get();
      int sXVDTypeNo = this.getReader().get();
      // Values below -2 are masked into 0..255, so -3 becomes 253, while -1 and -2 keep their
      // meaning; -2 selects the data field in case 5.
      if (sXVDTypeNo < -2)
        sXVDTypeNo = sXVDTypeNo & 255;
      int attr1 = this.getReader().getWord();
      int attr2 = this.getReader().getWord();
      this.filterTotal = this.getReader().getWord();
      // The rule type sits in bits 4 to 7 of attr1: attr1 = 0x0130 gives type 3, with hasBlanks
      // set by bit 8.
      short ruleType = (short) ( (attr1 & 240) >> 4);
      boolean hasBlanks = (attr1 & 256) != 0;
      boolean headersInvisible = (attr1 & 512) != 0;
      boolean ignoreUndefinedValues = (attr1 & 1024) != 0;
      boolean rowGrandTotal = (attr1 & 2048) != 0;
      boolean columnGrandTotal = (attr1 & 4096) != 0;
      boolean separateRowColHeadings = (attr1 & 0x4000) != 0;
      boolean indented = (attr2 & 2) != 0;
      switch (ruleType) {
        case 1:
        {
          // With separate headings the rule is built from the cache field list, and the extra
          // field index set here is replaced by the one read from the trailing record below.
          if (separateRowColHeadings) {
            this.currentRule = PivotRule.createDataItemsRule(this
                .fieldList, hasBlanks, separateRowColHeadings);
            this.currentRule.setExtraFieldIndex(sXVDTypeNo);
          }
          else this.currentRule = PivotRule.createDataItemsRule(
              this.fieldSet, hasBlanks, false, separateRowColHeadings);
          break;
        }
        case 2:
        {
          this.currentRule = PivotRule.createDataAreaRule(
              this.fieldSet, hasBlanks);
          break;
        }
        case 3:
        {
          this.currentRule = PivotRule.createPivotRangeRule(
              this.fieldSet);
          break;
        }
        case 4:
        {
          this.currentRule = PivotRule.createTopLeftRule(this.
              fieldSet, hasBlanks);
          break;
        }
        case 5:
        {
          PivotFieldBase column_Item = sXVDTypeNo == -2 ?
              this.fieldSet.getDataField()
              : this.fieldSet.getField(sXVDTypeNo);
          this.currentRule = PivotRule.createFieldTitleRule(
              this.fieldSet, column_Item);
          break;
        }
        case 6:
        {
          this.currentRule = PivotRule.createBlankColumnHeaderRule(
              this.fieldSet, hasBlanks);
          break;
        }
        default:
        {
          RecordReader.throwCorruptFile();
        }
      }
      this.currentRule.setNoHeader(headersInvisible);
      this.currentRule.setNoData(ignoreUndefinedValues);
      this.currentRule.setRowGrandTotal(rowGrandTotal);
      this.currentRule.setColumnGrandTotal(columnGrandTotal);
      this.currentRule.setIndentedHeading(indented);
      // These four bytes follow the header directly, so they must be read before the filter
      // records that come next.
      if (hasBlanks) {
        this.currentRule.setPartialRow1(this.getReader().get());
        this.currentRule.setPartialRow2(this.getReader().get());
        this.currentRule.setPartialCol1(this.getReader().get());
        this.currentRule.setPartialCol2(this.getReader().get());
      }
      // Each filter arrives as its own record, and addFilter rejects any beyond filterTotal.
      for (int index = 0; index < this.filterTotal; ++index) {
        this.expectRecord('\u00f2');
        this.addFilter();
      }
      if (separateRowColHeadings) {
        this.expectRecord('\u0103');
        this.addItemIndex();
      }
      return this.currentRule;
    }
  }

  private void addFilter() throws CorruptFileException, IOException {
    if (this.currentRule == null
        || this.currentRule.getFilterCount() >= this.
        filterTotal) {
      RecordReader.throwCorruptFile();
    }
    this.getReader().getWord();
    int attr1 = this.getReader().getWord();
    int attr2 = this.getReader().getWord();
    this.itemCount = this.getReader().getWord();
    // Bit 10 is the duplicate flag and the low ten bits hold the field number, which is passed to
    // fixupSigned as a 10-bit value.
    boolean isDuplicateField = (attr1 & 1024) != 0;
    int sXVDTypeNo = RecordReader.fixupSigned(attr1 & 1023, 10);
    // Cache-based rules get no field object; they keep the raw number as a legacy index instead.
    PivotFieldBase df = this.currentRule.isCacheBased() ? null : (
        sXVDTypeNo != -2 ? this.fieldSet.getField(sXVDTypeNo) :
        this.fieldSet.getDataField());
    ItemFilter pivotDataItems = this.currentItems = new
        ItemFilter(this.currentRule,
                       (PivotField) df, isDuplicateField);
    if (this.currentRule.isCacheBased()) {
      pivotDataItems.setLegacyIndex(sXVDTypeNo);
    }
    this.currentRule.addFilter(pivotDataItems);
    pivotDataItems.setHitFlags(attr2);
    // The item record is optional, but a filter that announces items without one is treated as
    // corrupt.
    if (this.getReader().peekRecord() == 245) {
      this.expectRecord('õ');
      this.addItem();
    }
    else if (this.itemCount > 0) {
      RecordReader.throwCorruptFile();
    }
  }

  private void addItem() throws CorruptFileException, IOException {
    if (this.currentItems == null) {
      RecordReader.throwCorruptFile();
    }
    // Cache-based filters store raw item indexes; otherwise each value is mapped to a PivotItem of
    // the field the filter resolves.
    if (this.currentRule.isCacheBased()) {
      this.currentItems.preallocateItemIndexes(this.itemCount);
      for (int index = 0; index < this.itemCount; ++index) {
        int itemIndex = this.getReader().getWord();
        this.currentItems.addItemIndex(itemIndex);
      }
    }
    else {
      this.currentItems.preallocateItems(this.itemCount);
      PivotFieldBase df =
          this.currentItems.resolveField(this.
                                                 fieldSet);
      if (df == null) {
        RecordReader.throwCorruptFile();
      }
      for (int index = 0; index < this.itemCount; ++index) {
        int shortValue = this.getReader().
            readExcelShortOrSXIntWithMinMaxValues();
        PivotItem abstractItem = df.getAbstractItem(shortValue);
        this.currentItems.addItem(abstractItem);
      }
    }
    // Cleared so that only one item record can attach to each filter.
    this.currentItems = null;
  }

  private void addItemIndex() throws CorruptFileException, IOException {
    if (this.currentRule == null) {
      RecordReader.throwCorruptFile();
    }
    // Two bytes are skipped before the signed field index.
    this.getReader().skip(2);
    int fieldIndex = this.getReader().getShort();
    this.currentRule.setExtraFieldIndex(fieldIndex);
  }
}
