/*
 * Declares the operations of a pivot range as an interface, with two fixed value sets, EArea and
 * EAutoFormat, that wrap the short codes used for areas and automatic formats. Each set has a
 * private constructor, so its constants are its only instances and can be compared with ==. EArea
 * can be looked up from its code through fromType; EAutoFormat has no such lookup.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.Sheet;

/**
 * The public face of a pivot range: its fields, areas, calculated fields and formulas, layout and
 * definition. Every changing call takes the range's lock and records undo.
 */
public interface PivotRangeSource
{
  void getLock();

  void releaseLock();

  PivotFieldApi addCalculatedField(String name, String formula) throws CellException;

  PivotFieldApi addCalculatedFieldLocal(String name, String formula) throws CellException;

  /**
   * Declared void with a throws clause, so a failed check comes back as a PivotRangeException, not
   * as a return value.
   */
  void checkCanAddCalculatedField() throws PivotRangeException;

  /**
   * Also returns nothing and reports an invalid range only by throwing.
   */
  void checkIsValidPivotRange() throws PivotRangeException;

  void deleteCalculatedField(String name) throws CellException;

  AreaAPI getArea(EArea area);

  Book getBook();

  com.mirafen.ss.SelectionRange getBounds();

  int getCalculatedFieldCount();

  PivotFieldApi getCalculatedField(int index);

  int getFieldCount();

  PivotFieldApi getDataField();

  PivotFieldApi getField(int index);

  PivotFieldApi getField(String name);

  String getName();

  boolean isDrillDownEnabled();

  void refresh() throws CellException;

  /**
   * Unlike getFormulaLocal, this declares PivotException, so callers of this form must handle it.
   */
  String getFormula(int index) throws PivotException;

  String getFormulaLocal(int index);

  int getFormulaCount();

  String getFormulaName(int number);

  /**
   * The overloads of deleteFormula and moveFormula with attachUndo take the undo choice as an
   * argument; the shorter overloads leave it out.
   */
  void deleteFormula(int index, boolean attachUndo) throws CellException;

  void deleteFormula(int index) throws CellException;

  void moveFormula(int from, int to, boolean attachUndo) throws CellException;

  void moveFormula(int from, int to) throws CellException;

  Sheet listFormulas() throws CellException;

  EAutoFormat getAutoFormat();

  void setAutoFormat(EAutoFormat value) throws CellException;

  PivotRangeSource applyDefinition(Definition definition) throws CellException;

  Definition getDefinition();

  /**
   * The area a field stands in; the value is the area type of the range (0 for none).
   */
  public static final class EArea
  {
    public static final EArea eNone = new EArea((short) 0);
    public static final EArea eRow = new EArea((short) 1);
    public static final EArea eColumn = new EArea((short) 2);
    public static final EArea ePage = new EArea((short) 3);
    public static final EArea eData = new EArea((short) 4);

    /**
     * Each constant sits at the index equal to its code, e.g. byType[3] is ePage with value 3;
     * fromType depends on this order.
     */
    private static final EArea[] byType = { eNone, eRow, eColumn, ePage, eData };

    private final short value;

    /**
     * Private, so the five constants above are the only EArea instances.
     */
    private EArea(short value)
    {
      this.value = value;
    }

    public short getValue()
    {
      return value;
    }

    public static EArea fromType(short type)
    {
      // A code outside 0 to 4, such as -1 or 5, throws IllegalArgumentException before the array
      // is indexed.
      if (type < 0 || type >= byType.length)
        throw new IllegalArgumentException();
      return byType[type];
    }

    /**
     * Gives the numeric code, e.g. "4" for eData, not the constant's name.
     */
    public String toString()
    {
      return String.valueOf(value);
    }
  }

  /**
   * The automatic formats; the value is the layout mode of the range's settings: 0 classic, 1 to
   * 10 report formats, 11 to 20 table formats and 21 none.
   */
  public static final class EAutoFormat
  {
    /**
     * The codes run from 0 to 21 with no gaps.
     */
    public static final EAutoFormat eClassic = new EAutoFormat((short) 0);
    public static final EAutoFormat eReport1 = new EAutoFormat((short) 1);
    public static final EAutoFormat eReport2 = new EAutoFormat((short) 2);
    public static final EAutoFormat eReport3 = new EAutoFormat((short) 3);
    public static final EAutoFormat eReport4 = new EAutoFormat((short) 4);
    public static final EAutoFormat eReport5 = new EAutoFormat((short) 5);
    public static final EAutoFormat eReport6 = new EAutoFormat((short) 6);
    public static final EAutoFormat eReport7 = new EAutoFormat((short) 7);
    public static final EAutoFormat eReport8 = new EAutoFormat((short) 8);
    public static final EAutoFormat eReport9 = new EAutoFormat((short) 9);
    public static final EAutoFormat eReport10 = new EAutoFormat((short) 10);
    public static final EAutoFormat eTable1 = new EAutoFormat((short) 11);
    public static final EAutoFormat eTable2 = new EAutoFormat((short) 12);
    public static final EAutoFormat eTable3 = new EAutoFormat((short) 13);
    public static final EAutoFormat eTable4 = new EAutoFormat((short) 14);
    public static final EAutoFormat eTable5 = new EAutoFormat((short) 15);
    public static final EAutoFormat eTable6 = new EAutoFormat((short) 16);
    public static final EAutoFormat eTable7 = new EAutoFormat((short) 17);
    public static final EAutoFormat eTable8 = new EAutoFormat((short) 18);
    public static final EAutoFormat eTable9 = new EAutoFormat((short) 19);
    public static final EAutoFormat eTable10 = new EAutoFormat((short) 20);
    public static final EAutoFormat eNone = new EAutoFormat((short) 21);

    private final short value;

    /**
     * Private, so these 22 constants are the only instances.
     */
    private EAutoFormat(short value)
    {
      this.value = value;
    }

    public short getValue()
    {
      return value;
    }

    /**
     * Gives the numeric code, e.g. "21" for eNone.
     */
    public String toString()
    {
      return String.valueOf(value);
    }
  }
}
