package com.mirafen.ss;

import app.formula.BookReference;
import app.formula.Token;

import com.mirafen.CellException;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

/**
 * A data validation rule of a sheet (the model's form of the record that
 * com.mirafen.spreadsheet keeps as DVRecord; its Array loads this class by name): the kind of value
 * allowed, the comparison and its one or two formulas, the error and prompt boxes, and the areas
 * of the sheet it covers.
 */
public class DVRecord extends ArrayUtil {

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
  /** Specifies only values that satisfy a formula may be entered into the validation. */
  public static int eFormula = 7;

  /** Invalid values are refused. */
  public static int eStop = 0;
  /** Invalid values raise a warning that the user may override. */
  public static int eWarning = 1;
  /** Invalid values raise an information message. */
  public static int eInfo = 2;

  public static int eBetween = 0;
  public static int eNotBetween = 1;
  public static int eEqual = 2;
  public static int eNotEqual = 3;
  public static int eGreater = 4;
  public static int eLess = 5;
  public static int eGreaterOrEqual = 6;
  public static int eLessOrEqual = 7;

  /** Token id of a string constant in a parsed formula. */
  private static final short STRING_TOKEN = 23;

  private final Region areas = new Region();

  private String promptBoxTitle = "";
  private String errorBoxTitle = "";
  private String promptBoxText = "";
  private String errorBoxText;

  private int type;
  private int operator;
  private int errorStyle;

  public Formula m_FirstFormula;
  public Formula m_SecondFormula;

  private final Sheet sheet;

  public DVRecord(Sheet sheet) {
    this.sheet = sheet;
  }

  public Copyable newInstance(ComputeContext context) {
    CopyInfo info = CopyInfo.getCopyInfo(context, null);
    // only undo or cut and paste between sheets moves the record to another sheet
    Sheet dst = (info.isUndo() || info.isCopyBetweenSheets()) ? info.getDstSheet() : sheet;
    return new DVRecord(dst);
  }

  public void copy(CopySource src, ComputeContext context) {
    DVRecord source = (DVRecord) src;
    CopyInfo info = CopyInfo.getCopyInfo(context, null);
    type = source.type;
    operator = source.operator;
    errorStyle = source.errorStyle;
    errorBoxText = source.errorBoxText;
    errorBoxTitle = source.errorBoxTitle;
    promptBoxText = source.promptBoxText;
    promptBoxTitle = source.promptBoxTitle;
    m_FirstFormula = source.m_FirstFormula == null ? null : source.m_FirstFormula.clone(info);
    m_SecondFormula = source.m_SecondFormula == null ? null : source.m_SecondFormula.clone(info);
    areas.clear();
    for (int i = 0; i < source.areas.getAreaCount(); i++) {
      areas.add(source.areas.getAreaConst(i));
    }
  }

  public Sheet getSheet() {
    return sheet;
  }

  /** Marks the formulas as used, so that a compaction keeps what they refer to. */
  public void setUsed() {
    if (m_FirstFormula != null) {
      m_FirstFormula.setUsed();
    }
    if (m_SecondFormula != null) {
      m_SecondFormula.setUsed();
    }
  }

  /** Whether the first formula begins with a string constant (a list written out in the rule). */
  public boolean isStringToken() {
    // The engine's formulas chain their tokens from m_firstToken; others keep them in an array.
    if (m_FirstFormula instanceof BookReference) {
      Token first = ((BookReference) m_FirstFormula).m_firstToken;
      return first != null && first.m_eToken == STRING_TOKEN;
    }
    if (m_FirstFormula == null || m_FirstFormula.getTokens() == null || m_FirstFormula.getTokens().length == 0) {
      return false;
    }
    Object first = m_FirstFormula.getTokens()[0];
    return first instanceof Token && ((Token) first).m_eToken == STRING_TOKEN;
  }

  // ------------------------------------------------------------------ formulas

  private String unparse(Formula formula, int row, int col) {
    if (formula == null) {
      return null;
    }
    Book book = sheet.getBook();
    book.getLock();
    try {
      return book.getCalcEngine().unparse(formula, book, null, row, col,
          book.getGroup().getBasicLocaleInfo()).toString();
    } finally {
      book.releaseLock();
    }
  }

  protected Formula parseFormula(String formula, int row, int col) throws CellException {
    if (formula == null) {
      return null;
    }
    Book book = sheet.getBook();
    book.getLock();
    try {
      return book.getCalcEngine().parse(formula, book, null, row, col, -12288, null,
          book.getGroup().getBasicLocaleInfo());
    } finally {
      book.releaseLock();
    }
  }

  /** The first formula as text, relative to the given cell. */
  public String getFormula1(int row, int col) {
    return unparse(m_FirstFormula, row, col);
  }

  public String getFormula1() {
    return getFormula1(0, 0);
  }

  public void setFormula1(String formula, int row, int col) throws CellException {
    m_FirstFormula = parseFormula(formula, row, col);
  }

  public void setFormula1(String formula) throws CellException {
    setFormula1(formula, 0, 0);
  }

  public String getFormula2(int row, int col) {
    return unparse(m_SecondFormula, row, col);
  }

  public String getFormula2() {
    return getFormula2(0, 0);
  }

  public void setFormula2(String formula, int row, int col) throws CellException {
    m_SecondFormula = parseFormula(formula, row, col);
  }

  public void setFormula2(String formula) throws CellException {
    setFormula2(formula, 0, 0);
  }

  /**
   * The rule as one formula on the given cell that is true for a valid value, such as
   * AND(B2>=1,B2<=10); null for any value and for a list.
   */
  public String getValidationFormula1(int firstRow, int firstCol) {
    // the formulas are relative to the top left cell of the rule's first area
    TAreaConst origin = areas.getAreaConst(0);
    String f1 = getFormula1(firstRow - origin.getRow1(), firstCol - origin.getCol1());
    String f2 = getFormula2(firstRow - origin.getRow1(), firstCol - origin.getCol1());
    CharBuffer cb = new CharBuffer();
    Helpers.formatRCNr(firstRow, firstCol, false, false, cb);
    String id = cb.toString();
    if (type == eInteger || type == eDecimal || type == eDate || type == eTime) {
      return compareFormula(id, f1, f2);
    } else if (type == eTextLength) {
      return compareFormula("LEN(" + id + ")", f1, f2);
    } else if (type == eFormula) {
      return f1;
    }
    return null;
  }

  private String compareFormula(String id, String f1, String f2) {
    if (operator == eBetween) {
      return "AND(" + id + ">=" + f1 + "," + id + "<=" + f2 + ")";
    } else if (operator == eNotBetween) {
      return "OR(" + id + "<" + f1 + "," + id + ">" + f2 + ")";
    } else if (operator == eEqual) {
      return id + "=" + f1;
    } else if (operator == eNotEqual) {
      return id + "<>" + f1;
    } else if (operator == eGreater) {
      return id + ">" + f1;
    } else if (operator == eLess) {
      return id + "<" + f1;
    } else if (operator == eGreaterOrEqual) {
      return id + ">=" + f1;
    } else if (operator == eLessOrEqual) {
      return id + "<=" + f1;
    }
    return null;
  }

  // ------------------------------------------------------------------ areas

  public boolean contains(int row, int col) {
    return areas.contains(row, col);
  }

  public boolean contains(TAreaConst area) {
    return areas.contains(area);
  }

  public boolean intersects(int row1, int col1, int row2, int col2) {
    return areas.intersects(row1, col1, row2, col2);
  }

  /** Takes the given area out of the areas the rule covers. */
  public void remove(int row1, int col1, int row2, int col2) {
    areas.subtract(new TArea(row1, col1, row2, col2));
  }

  /** The rule covers no cell any more. */
  public void remove() {
    areas.clear();
  }

  public int getAreaCount() {
    return areas.getAreaCount();
  }

  public TArea getArea(int index) {
    return areas.getArea(index);
  }

  public void add(Region region) {
    for (int i = 0; i < region.getAreaCount(); i++) {
      areas.add(region.getAreaConst(i));
    }
  }

  // ------------------------------------------------------------------ settings

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getOperator() {
    return operator;
  }

  public void setOperator(int operator) {
    this.operator = operator;
  }

  public int getErrorStyle() {
    return errorStyle;
  }

  public void setErrorStyle(int errorStyle) {
    this.errorStyle = errorStyle;
  }

  public String getErrorBoxText() {
    return errorBoxText;
  }

  public void setErrorBoxText(String text) {
    errorBoxText = text;
  }

  public String getErrorBoxTitle() {
    return errorBoxTitle;
  }

  public void setErrorBoxTitle(String text) {
    errorBoxTitle = text;
  }

  public String getPromtBoxText() {
    return promptBoxText;
  }

  public void setPromtBoxText(String text) {
    promptBoxText = text;
  }

  public String getPromtBoxTitle() {
    return promptBoxTitle;
  }

  public void setPromtBoxTitle(String title) {
    promptBoxTitle = title;
  }

  /** The records of a sheet. */
  public static class Array extends com.mirafen.util.Array {
    private DVRecord[] records;

    public Copyable newInstance(ComputeContext context) {
      return new Array();
    }

    protected void setObjects(Object[] objects) {
      super.setObjects(objects);
      records = (DVRecord[]) objects;
    }

    public DVRecord get(int index) {
      return records[index];
    }

    public Array() {
      super(DVRecord.class);
    }
  }
}
