/*
 * Layout settings for one pivot range. The layout mode picks a PivotStyle strategy; classic and
 * the compact, outline and tabular groups are derived from the mode. It also holds flags for blank
 * lines, destination copy and print titles, plus a layout name. newInstance() binds a copy to the
 * destination copy of the pivot range, and copy() then transfers the values. Styles and item
 * builders each receive this object.
 */
package pivot;

import P.DefaultLayoutStyle;
import P.LabelItems;
import P.Mode10LayoutStyle;
import P.Mode11LayoutStyle;
import P.Mode12LayoutStyle;
import P.Mode13LayoutStyle;
import P.Mode14LayoutStyle;
import P.Mode15LayoutStyle;
import P.Mode16LayoutStyle;
import P.Mode17LayoutStyle;
import P.Mode18LayoutStyle;
import P.Mode19LayoutStyle;
import P.Mode1LayoutStyle;
import P.Mode20LayoutStyle;
import P.Mode21LayoutStyle;
import P.Mode2LayoutStyle;
import P.Mode3LayoutStyle;
import P.Mode4LayoutStyle;
import P.Mode5LayoutStyle;
import P.Mode6LayoutStyle;
import P.Mode7LayoutStyle;
import P.Mode8LayoutStyle;
import P.Mode9LayoutStyle;
import P.SimpleItems;

import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

public class PivotSettings extends ArrayUtil
{
  /**
   * Assigned by setLayoutMode, which the constructor reaches through resetLayout; every mode maps
   * to a style, including the default.
   */
  private PivotStyle strategy;
  private boolean optionFlag;
  private boolean blankLines;
  private boolean dstCopy;
  private short layoutMode;
  private boolean classic;
  private String layoutName;
  private boolean fieldPrintTitles;
  private boolean itemPrintTitles;
  private final PivotRangeImpl pivotRangeField;

  /**
   * Defaults: blank lines off, destination copy on, no name, mode 0 (classic with the default
   * style). Both print-title flags start false.
   */
  PivotSettings(PivotRangeImpl pivotRangeField)
  {
    this.pivotRangeField = pivotRangeField;

    optionFlag = false;
    blankLines = false;
    dstCopy = true;
    layoutName = null;

    resetLayout();
  }

  /**
   * The copy refers to the copied pivot range, not the source one.
   */
  public Copyable newInstance(ComputeContext ctrl)
  {
    return new PivotSettings((PivotRangeImpl)pivotRangeField.getDstCopy(ctrl));
  }

  public void copy(CopySource source, ComputeContext ctrl)
  {
    final PivotSettings field = (PivotSettings)source;

    optionFlag = field.optionFlag;
    blankLines = field.blankLines;
    dstCopy = field.dstCopy;
    // Going through setLayoutMode builds new style objects bound to this copy instead of sharing
    // the source's strategy; classic then gets the same value it derives.
    setLayoutMode(field.layoutMode);
    classic = field.classic;
    layoutName= field.layoutName;
    fieldPrintTitles = field.fieldPrintTitles;
    itemPrintTitles = field.itemPrintTitles;

    super.copy(source, ctrl);
  }

  public PivotRangeImpl getPivotRange()
  {
    return pivotRangeField;
  }

  public int getFieldCount()
  {
    return pivotRangeField.fieldCount();
  }

  public FieldItems getField(int index)
  {
    return pivotRangeField.fieldAt(index);
  }

  public boolean wantAutoShowForField(int index)
  {
    return pivotRangeField.fieldAt(index).wantAutoShow();
  }

  /**
   * These read the current strategy, so they change whenever the layout mode changes.
   */
  protected boolean isIndented2()
  {
    return strategy.isIndented();
  }

  protected boolean wantTopSubtotals2()
  {
    return strategy.wantTopSubtotals();
  }

  protected PivotStyle.EBlankLines getBlankLinesMode()
  {
    return strategy.getBlankLines();
  }

  protected void setBlankLines(boolean value)
  {
    blankLines = value;
  }

  protected void setDstCopy(boolean value)
  {
    dstCopy = value;
  }

  protected boolean blankLinesEnabled()
  {
    return blankLines;
  }

  protected boolean dstCopyEnabled()
  {
    return dstCopy;
  }

  /**
   * Modes 1 to 21 each map to their own style; 0 and any other value get the default style. Only
   * mode 0 counts as classic, so a value such as 22 gets the default style with classic false.
   * Each call builds a new strategy, even for the current mode.
   */
  protected void setLayoutMode(short mode)
  {
    layoutMode = mode;
    classic = layoutMode == 0;
    switch(layoutMode)
    {
      case 1:
        strategy = createMode1Style();
        break;

      case 2:
        strategy = createMode2Style();
        break;

      case 3:
        strategy = createMode3Style();
        break;

      case 4:
        strategy = createMode4Style();
        break;

      case 5:
        strategy = createMode5Style();
        break;

      case 6:
        strategy = createMode6Style();
        break;

      case 7:
        strategy = createMode7Style();
        break;

      case 8:
        strategy = createMode8Style();
        break;

      case 9:
        strategy = createMode9Style();
        break;

      case 10:
        strategy = createMode10Style();
        break;

      case 11:
        strategy = createMode11Style();
        break;

      case 12:
        strategy = createMode12Style();
        break;

      case 13:
        strategy = createMode13Style();
        break;

      case 14:
        strategy = createMode14Style();
        break;

      case 15:
        strategy = createMode15Style();
        break;

      case 16:
        strategy = createMode16Style();
        break;

      case 17:
        strategy = createMode17Style();
        break;

      case 18:
        strategy = createMode18Style();
        break;

      case 19:
        strategy = createMode19Style();
        break;

      case 20:
        strategy = createMode20Style();
        break;

      case 21:
        strategy = createMode21Style();
        break;

      default:
        strategy = defaultStrategy();
        break;
    }
  }

  protected short getLayoutMode()
  {
    return layoutMode;
  }

  protected void resetLayout()
  {
    setLayoutMode((short) 0);
  }

  public boolean isClassic()
  {
    return classic;
  }
  
  /**
   * Example: mode 15 is outline, neither compact nor tabular. Mode 0 and out-of-range modes belong
   * to none of the three groups.
   */
  protected boolean isTabularLayout()
  {
    return layoutMode == 21;
  }

  protected boolean isOutlineLayout()
  {
    return layoutMode >= 11 && layoutMode <= 20;
  }

  protected boolean isCompactLayout()
  {
    return layoutMode >= 1 && layoutMode <= 10 ;
  }
  
  protected void setLayoutName(String name)
  {
    this.layoutName = name;
  }

  protected String getLayoutName()
  {
    return layoutName;
  }

  /**
   * The automatic format is the layout mode: 1 to 10 are the report formats, 11 to 20 the table
   * formats, 21 none and 0 classic.
   */
  protected void setFormat(short formatId)
  {
    // Same as setLayoutMode, so the strategy and classic flag follow the format.
    setLayoutMode(formatId);
  }

  protected int getFormatId()
  {
    return layoutMode;
  }

  /**
   * Report style equals the compact range and table style the outline range.
   */
  protected boolean isReportStyle()
  {
    return isCompactLayout();
  }

  protected boolean isTableStyle()
  {
    return isOutlineLayout();
  }

  /**
   * Turning the automatic format off goes back to the classic layout.
   */
  protected void clearFormatState()
  {
    resetLayout();
  }

  /**
   * Whether the fields of the format are indented, and whether their subtotals stand on top.
   */
  protected boolean getFieldLayoutFlag()
  {
    // Same value as isIndented2; getFieldNameFlag matches wantTopSubtotals2.
    return strategy.isIndented();
  }

  protected boolean getFieldNameFlag()
  {
    return strategy.wantTopSubtotals();
  }

  /**
   * The caption of the data: the name given to the layout, or null for the default text.
   */
  protected String getCaption()
  {
    // Same field as getLayoutName.
    return layoutName;
  }

  /**
   * The format rules of the row labels, the column labels and the data, applied in that order.
   */
  protected ArrayItems getRowRules()
  {
    // Each call builds a new item set; none is cached.
    return createLabelItems();
  }

  protected ArrayItems getColumnRules()
  {
    return createSimpleItems();
  }

  protected ArrayItems getDataRules()
  {
    // The data rules are the current strategy object itself, so they change with the layout mode.
    return getStrategy();
  }

  protected boolean wantFieldPrintTitles()
  {
    return fieldPrintTitles;
  }

  protected void setWantFieldPrintTitles(boolean value)
  {
    fieldPrintTitles = value;
  }

  protected boolean wantItemPrintTitles()
  {
    return itemPrintTitles;
  }

  protected void setWantItemPrintTitles(boolean value)
  {
    itemPrintTitles = value;
  }

  protected ArrayItems getStrategy()
  {
    return strategy;
  }

  protected ArrayItems createLabelItems()
  {
    // Built from the row area and whether the pivot range needs row labels.
    return new LabelItems(this, pivotRangeField.rowAreaGetter(), pivotRangeField.needsRowLabels());
  }

  protected ArrayItems createSimpleItems()
  {
    return new SimpleItems(this);
  }

  private PivotStyle defaultStrategy()
  {
    // Every style is built with this settings object.
    return new DefaultLayoutStyle(this);
  }

  private PivotStyle createMode21Style()
  {
    return new Mode21LayoutStyle(this);
  }

  private PivotStyle createMode1Style()
  {
    return new Mode1LayoutStyle(this);
  }

  private PivotStyle createMode2Style()
  {
    return new Mode2LayoutStyle(this);
  }

  private PivotStyle createMode3Style()
  {
    return new Mode3LayoutStyle(this);
  }

  private PivotStyle createMode4Style()
  {
    return new Mode4LayoutStyle(this);
  }

  private PivotStyle createMode5Style()
  {
    return new Mode5LayoutStyle(this);
  }

  private PivotStyle createMode6Style()
  {
    return new Mode6LayoutStyle(this);
  }

  private PivotStyle createMode7Style()
  {
    return new Mode7LayoutStyle(this);
  }

  private PivotStyle createMode8Style()
  {
    return new Mode8LayoutStyle(this);
  }

  private PivotStyle createMode9Style()
  {
    return new Mode9LayoutStyle(this);
  }

  private PivotStyle createMode10Style()
  {
    return new Mode10LayoutStyle(this);
  }

  private PivotStyle createMode11Style()
  {
    return new Mode11LayoutStyle(this);
  }

  private PivotStyle createMode12Style()
  {
    return new Mode12LayoutStyle(this);
  }

  private PivotStyle createMode13Style()
  {
    return new Mode13LayoutStyle(this);
  }

  private PivotStyle createMode14Style()
  {
    return new Mode14LayoutStyle(this);
  }

  private PivotStyle createMode15Style()
  {
    return new Mode15LayoutStyle(this);
  }

  private PivotStyle createMode16Style()
  {
    return new Mode16LayoutStyle(this);
  }

  private PivotStyle createMode17Style()
  {
    return new Mode17LayoutStyle(this);
  }

  private PivotStyle createMode18Style()
  {
    return new Mode18LayoutStyle(this);
  }

  private PivotStyle createMode19Style()
  {
    return new Mode19LayoutStyle(this);
  }

  private PivotStyle createMode20Style()
  {
    return new Mode20LayoutStyle(this);
  }
}
