package com.mirafen.spreadsheet;


import com.mirafen.ss.TArea;
import com.mirafen.ss.Region;
import com.mirafen.ss.Book;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Formula;
import com.mirafen.ss.Sheet;
import app.formula.BookReference;
import app.formula.RefToken;
import app.formula.Token;
import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellFileException;
import com.mirafen.util.ClassUtil;

import java.io.IOException;

/**
 * The DVRecord class allows you to validate data as it is entered into a cell.
 */
public class DVRecord extends ObjectBase {

  /** Specifies any value can be entered into the validation. */
  public static int eAny = 0;
  /** Specifies only integers can be entered into the validation. */
  public static int eInteger = 1;
  /** Specifies only doubles may be entered into the validation. */
  public static int eDecimal = 2;
  /** Specifies only items from a list may be entered into the validation. */
  public static int eUser = 3;
  /** Specifies only dates may be entered into the validation. */
  public static int eDate = 4;
  /** Specifies only times may be entered into the validation. */
  public static int eTime = 5;
  /** Specifies only strings with a given length may be entered into the validation. */
  public static int eTextLength = 6;
  /** Specifies only values that satify a formula may be entered into the validation. */
  public static int eFormula = 7;

  /** Indicates that invalid values cause the Enter to be disregarded completely. */
  public static int eStop = 0;
  /**
   * Indicates that invalid values cause a warning to be issued. The user can decide to ignore the warning, or to reenter a
   * value that does not violate validation rules.
   */
  public static int eWarning = 1;
  /** Indicates that invalid values cause an informational alert to be issued. This alert is less intrusive than a warning or stop alert. */
  public static int eInfo = 2;

  /** Condition is valid if the value lies between a range. */
  public static int eBetween = 0;
  /** Condition is valid if the value does not lie between a range. */
  public static int eNotBetween = 1;
  /** Condition is valid if the value is equal to the given value. */
  public static int eEqual = 2;
  /** Condition is valid if the value is not equal to the given value. */
  public static int eNotEqual = 3;
  /** Condition is valid if the value is greater than the given value. */
  public static int eGreater = 4;
  /** Condition is valid if the value is less than the given value. */
  public static int eLess = 5;
  /** Condition is valid if the value is greater than or equal to the given value. */
  public static int eGreaterOrEqual = 6;
  /** Condition is valid if the value is less than or equal to the given value. */
  public static int eLessOrEqual = 7;

  /** Mask and start bit of the error style within the flags. */
  public int ErrorStyleBitMask = 112;
  public int ErrorStyleStartBit = 4;

  private Region areas = new Region();

  private String promptBoxTitle;
  private String errorBoxTitle;
  private String promptBoxText;
  private String errorBoxText;

  private int type;
  private int operator;
  private int errorStyle;

  public Formula m_FirstFormula;
  public Formula m_SecondFormula;
  public String StringEmpty = "\0";

  private int flags;
  private Sheet sheet;

  /**
   * Construct a new instance.
   */
  public DVRecord() {
    promptBoxTitle = "";
    errorBoxTitle = "";
    promptBoxText = "";
    errorBoxText = "";
  }

  /**
   * Constructs a new instance.
   */
  public DVRecord(Sheet sheet) {
    this();
    this.sheet = sheet;
  }

  /**
   * Returns a new instance of this object. Used for undo framework.
   */
  public CopyableNode newInstance(UndoContext si) {
    CopyInfo ci = CopyContext.getCopyInfo(si, null);

    // only undo or cut and paste between sheets can change sheet
    Sheet dstSheet = (ci.isUndo() || ci.isCopyBetweenSheets()) ? ci.getDstSheet() : getSheet();

    return new DVRecord(dstSheet);
  }

  /**
   * Returns the sheet this record belongs to.
   */
  public Sheet getSheet() {
    return sheet;
  }

  /**
   * Copies an object. Used by undo framework.
   */
  public void copy(ArrayValue b, UndoContext si) {
    super.copy(b, si);

    DVRecord source = (DVRecord) b;

    CopyInfo ci = CopyContext.getCopyInfo(si, null);

    this.flags = source.flags;
    this.type = source.type;
    this.operator = source.operator;
    this.errorStyle = source.errorStyle;

    this.errorBoxText = source.errorBoxText;
    this.errorBoxTitle = source.errorBoxTitle;

    this.promptBoxText = source.promptBoxText;
    this.promptBoxTitle = source.promptBoxTitle;

    // Formulas are cloned through the copy context so the copy never shares a formula object with
    // the source; the strings are immutable and can be shared.
    this.m_FirstFormula = source.m_FirstFormula == null ? null : source.m_FirstFormula.clone(ci);

    this.m_SecondFormula = source.m_SecondFormula == null ? null : source.m_SecondFormula.clone(ci);

    areas.copy(source.areas, si);
  }

  /**
   * Fill structure with internal data. Used for save file.
   */
  public void InfillInternalData(BinaryWriter ch) throws Exception {

    // default flags depend on whether the first formula is a string
    if (flags == 0) {
      if (isStringToken()) {
        this.flags = 0xC0180;
      } else {
        this.flags = 0xC0100;
      }
    }

    // Type goes in bits 0-3, error style in bits 4-6 and operator in bits 20-23, matching the masks used in ParseStructure.
    this.flags &= ~(0x000F | ErrorStyleBitMask | 0xF00000);
    this.flags |= type & 0x000F;
    this.flags |= ((errorStyle << ErrorStyleStartBit) & ErrorStyleBitMask);
    this.flags |= ((operator & 0x000F) << 20);
    // A count above 32767 wraps negative in the short cast, and then nothing is written.
    short numareas = (short) areas.getAreaCount();

    // A record with no areas is not written at all.
    if (numareas < 1) {
      return;
    }

    ch.start(446); // 0x01be

    ch.putInt(this.flags);

    // Empty texts are written as a single null character; ParseStructure turns that back into an
    // empty string.
    ch.writeString(ensureNonEmpty(this.promptBoxTitle));
    ch.writeString(ensureNonEmpty(this.errorBoxTitle));
    ch.writeString(ensureNonEmpty(this.promptBoxText));
    ch.writeString(ensureNonEmpty(this.errorBoxText));

    // Each formula is preceded by its length and a zero short, the layout ParseStructure reads
    // back.
    ch.putShort((short) ch.prepareFormula(m_FirstFormula, 0, 0, 0));
    ch.putShort((short) 0x0000);

    ch.writeFormula();

    ch.putShort((short) ch.prepareFormula(m_SecondFormula, 0, 0, 0));
    ch.putShort((short) 0x0000);

    ch.writeFormula();

    ch.putShort(numareas);

    // Each area is written as row1, row2, col1, col2, the order readArea expects.
    for (int i = 0; i < numareas; i++) {
      TArea ar = areas.getArea(i);
      ch.writeRow(ar.getRow1());
      ch.writeRow(ar.getRow2());
      ch.writeCol(ar.getCol1());
      ch.writeCol(ar.getCol2());
    }

    ch.write();

  }

  /**
   * Is first formula string token
   */
  public boolean isStringToken() {
    // Only the first token is checked, so a string anywhere else in the formula does not count.
    if (null != m_FirstFormula) {
      Token firstToken = ((BookReference) m_FirstFormula).m_firstToken;
      if (firstToken != null && firstToken.getBaseToken() == 0x17) {
        return true;
      }
    }
    return false;
  }

  /**
   * Empty strings are written as a single null character.
   */
  private String ensureNonEmpty(String orig) {
    if (orig == null || orig.length() == 0) {
      orig = "\0";
    }
    return orig;
  }

  /**
   * A single null character is converted into empty string.
   */
  private String clearNullString(String orig) {
    if ((orig != null) && (orig.equalsIgnoreCase("\0"))) {
      orig = "";
    }

    return orig;
  }

  /** Used to parse from files. */
  public void ParseStructure(BinaryReader reader) throws Exception, CellException {

    // Fields are read in the same order InfillInternalData writes them.
    flags = reader.getInt();

    promptBoxTitle = clearNullString(reader.readString());
    errorBoxTitle = clearNullString(reader.readString());
    promptBoxText = clearNullString(reader.readString());
    errorBoxText = clearNullString(reader.readString());

    this.type = this.flags & 0xF;
    // Bits 4-6 hold the error style, the same mask as ErrorStyleBitMask (112 = 0x70) and start bit
    // ErrorStyleStartBit.
    this.errorStyle = (this.flags & 0x70) >> 4;
    this.operator = (this.flags & 0xF00000) >> 20;

    short first = reader.getShort();
    // The short after each formula length is read and dropped.
    reader.getShort();

    this.m_FirstFormula = reader.readFormula(sheet, 0, 0, reader.position, first, first, 0);
    // The formula is read at the current position, and the position is then moved past its bytes
    // by their length.
    reader.position += first;

    first = reader.getShort();
    reader.getShort();

    this.m_SecondFormula = reader.readFormula(sheet, 0, 0, reader.position, first, first, 0);
    reader.position += first;

    // One area of four shorts follows for each count.
    short ref_length = reader.getShort();
    for (int i = 0; i < ref_length; ++i) {

      areas.add(readArea(reader));
    }
  }

  /**
   * Read area
   */
  protected TArea readArea(BinaryReader reader) throws IOException, CellFileException {
    TArea a = new TArea();

    a.setRow1(reader.getShort());
    a.setRow2(reader.getShort());
    a.setCol1(reader.getShort());
    a.setCol2(reader.getShort());

    return a;

  }

  /**
   * Returns formola of cell that is same as if it was unparsed. Formula is different from value for example if its date.
   */
  public String getFormula1(int row, int col) {
    // Needs a sheet; a record built with the no-argument constructor has none, and the call then
    // fails.
    Book book = sheet.getBook();

    book.getLock();

    try {
      // Returns null when no first formula is set.
      return (m_FirstFormula == null) ? null : book.getCalcEngine().unparse(m_FirstFormula, book, null, row, col,
          book.getGroup().getBasicLocaleInfo()).toString();
    } finally {
      book.releaseLock();
    }

  }

  /**
   * Set formala of given cell.
   */
  public void setFormula1(String formula, int row, int col) throws CellException {
    Book book = sheet.getBook();

    book.getLock();

    try {
      m_FirstFormula = parseFormula(formula, row, col);
    } finally {
      book.releaseLock();
    }
  }

  /**
   * Returns formula of cell that is same as if it was unparsed. Formula is different from value for example if its date.
   */
  public String getFormula2(int row, int col) {

    Book book = sheet.getBook();

    book.getLock();

    try {
      return (m_SecondFormula == null) ? null : book.getCalcEngine().unparse(m_SecondFormula, book, null, row, col,
          book.getGroup().getBasicLocaleInfo()).toString();
    } finally {
      book.releaseLock();
    }

  }

  /**
   * Set formula of cell.
   */
  public void setFormula2(String formula, int row, int col) throws CellException {

    Book book = sheet.getBook();

    book.getLock();

    try {
      m_SecondFormula = parseFormula(formula, row, col);
    } finally {
      book.releaseLock();
    }
  }

  /**
   * Parses a formula.
   */
  protected BookReference parseFormula(String formula, int row, int col) throws CellException {

    Book book = sheet.getBook();

    book.getLock();

    BookReference newFormula;
    try {
      // A null formula clears the stored formula instead of parsing.
      newFormula = formula == null ? null : (BookReference) book.getCalcEngine().parse(formula,
          book, null, row, col, -12288, null, book.getGroup().getBasicLocaleInfo());
    } finally {
      book.releaseLock();
    }

    // a leading reference token gets a special token type
    if (newFormula != null) {
      Token firstToken = newFormula.m_firstToken;
      if (firstToken != null && firstToken instanceof RefToken) {
        firstToken.m_eToken = 37;
      }
    }

    return newFormula;
  }

  /**
   * Returns true if region contains given cell.
   */
  protected final boolean contains(int row, int col) {
    return areas.contains(row, col);
  }

  /**
   * Returns true if region intersects given area
   */
  protected final boolean intersects(int row1, int col1, int row2, int col2) {
    return areas.intersects(row1, col1, row2, col2);
  }

  /**
   * Remove given area from this dv record.
   */
  public void remove(int row1, int col1, int row2, int col2) {
    // Only the overlap with the given area is removed; the rest of the record's areas stay.
    areas.subtract(new TArea(row1, col1, row2, col2));
  }

  /**
   * Returns number of areas.
   */
  public final int getAreaCount() {
    return areas.getAreaCount();
  }

  /**
   * Returns given area.
   */
  protected final TArea getArea(int index) {
    return areas.getArea(index);
  }

  /**
   * Add area.
   */
  protected void add(Region area) {
    for (int i = 0; i < area.getAreaCount(); i++) {
      areas.add(area.getAreaConst(i));
    }
  }

  /**
   * Returns type of dv (number, string etc).
   */
  public int getType() {
    return type;
  }

  /**
   * Set given type for given dv.
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Returns error message for invalid dv.
   */
  public String getErrorBoxText() {
    return errorBoxText;
  }

  /**
   * Sets display error message for given dv.
   */
  public void setErrorBoxText(String text) {
    errorBoxText = text;
  }

  /**
   * Return title that is displayed for invalid dv.
   */
  public String getErrorBoxTitle() {
    return errorBoxTitle;
  }

  /**
   * Sets title that is displayed for invalid dv.
   */
  public void setErrorBoxTitle(String text) {
    errorBoxTitle = text;
  }

  /**
   * Returns text that popup appears when user selects cell.
   */
  public String getPromtBoxText() {
    return promptBoxText;
  }

  /**
   * Sets text that popup appears when user selects cell.
   */
  public void setPromtBoxText(String text) {
    promptBoxText = text;
  }

  /**
   * Returns title that appears in popup.
   */
  public String getPromtBoxTitle() {
    return promptBoxTitle;
  }

  /**
   * Sets the title that appearing in popup.
   */
  public void setPromtBoxTitle(String promtBoxTitle) {
    this.promptBoxTitle = promtBoxTitle;
  }

  /**
   * Returns the values between a condition is valid.
   */
  public int getOperator() {
    return operator;
  }

  /**
   * Sets the values between a condition is valid.
   */
  public void setOperator(int operator) {
    this.operator = operator;
  }

  /**
   * Returns error style, one of eStop, eWarning or eInfo.
   */
  public int getErrorStyle() {
    return errorStyle;
  }

  /**
   * Sets error style, one of eStop, eWarning or eInfo.
   */
  public void setErrorStyle(int errorStyle) {
    this.errorStyle = errorStyle;
  }

  /**
   * Builds a validation formula for the given cell.
   */
  public String getValidationFormula1(int firstRow, int firstCol) {

    // Both formulas are unparsed relative to row 0, column 0 and placed unchanged into the result.
    String f1 = getFormula1(0, 0);
    String f2 = getFormula2(0, 0);

    String formula = null;

    CharBuffer cb = new CharBuffer();

    Helpers.formatRCNr(firstRow, firstCol, false, false, cb);

    String id = cb.toString();

    // With a cell reference R and bounds 1 and 10, eBetween gives AND(R>=1,R<=10) and eNotBetween
    // gives OR(R<1,R>10). Single-value operators use only the first formula.
    if (type == eInteger || type == eDecimal || type == eDate || type == eTime) {
      if (operator == eBetween) {
        formula = "AND(" + id + ">=" + f1 + "," + id + "<=" + f2 + ")";
      } else if (operator == eNotBetween) {
        formula = "OR(" + id + "<" + f1 + "," + id + ">" + f2 + ")";
      } else if (operator == eEqual) {
        formula = id + "=" + f1;
      } else if (operator == eNotEqual) {
        formula = id + "<>" + f1;
      } else if (operator == eGreater) {
        formula = id + ">" + f1;
      } else if (operator == eLess) {
        formula = id + "<" + f1;
      } else if (operator == eGreaterOrEqual) {
        formula = id + ">=" + f1;
      } else if (operator == eLessOrEqual) {
        formula = id + "<=" + f1;
      }

    } else if (type == eTextLength) {

      if (operator == eBetween) {
        formula = "AND(LEN(" + id + ")>=" + f1 + ",LEN(" + id + ")<=" + f2 + ")";
      } else if (operator == eNotBetween) {
        formula = "OR(LEN(" + id + ")<" + f1 + ",LEN(" + id + ")>" + f2 + ")";
      } else if (operator == eEqual) {
        formula = "LEN(" + id + ")=" + f1;
      } else if (operator == eNotEqual) {
        formula = "LEN(" + id + ")<>" + f1;
      } else if (operator == eGreater) {
        formula = "LEN(" + id + ")>" + f1;
      } else if (operator == eLess) {
        formula = "LEN(" + id + ")<" + f1;
      } else if (operator == eGreaterOrEqual) {
        formula = "LEN(" + id + ")>=" + f1;
      } else if (operator == eLessOrEqual) {
        formula = "LEN(" + id + ")<=" + f1;
      }

    } else if (type == eFormula) {
      formula = f1;
    }

    // Null for eAny, eUser or an operator outside 0-7.
    return formula;
  }

  /**
   * Used by undo to see object has changed. Does not guarantee for formulas but good enough for most purpose.
   */
  public int compare(ArrayValue o) {
    DVRecord r2 = (DVRecord) o;

    if (type == r2.type && operator == r2.operator && errorStyle == r2.errorStyle
        && m_FirstFormula == r2.m_FirstFormula && m_SecondFormula == r2.m_SecondFormula
        && errorBoxText.equals(r2.errorBoxText) && errorBoxTitle.equals(r2.errorBoxTitle)
        && promptBoxText.equals(r2.promptBoxText) && promptBoxTitle.equals(r2.promptBoxTitle)) {
      return 0;
    } else {
      return 1;
    }
  }

  /**
   * Wrap up a collections of validation records.
   */
  public static class Array extends com.mirafen.util.Array {
    private DVRecord[] records;

    public com.mirafen.util.CopyableNode newInstance(UndoContext si) {
      return new Array();
    }

    protected void setObjects(Object[] items) {
      super.setObjects(items);
      // The items must be a DVRecord array, or this cast throws.
      records = (DVRecord[]) items;
    }

    public DVRecord get(int index) {
      return records[index];
    }

    public Array() {
      // The class is looked up by name once and then cached in classRef.
      super(DVRecord.classRef != null ? DVRecord.classRef
          : (DVRecord.classRef = ClassUtil.classForName("com.mirafen.spreadsheet.DVRecord")));
    }
  }

  static Class classRef;

}
