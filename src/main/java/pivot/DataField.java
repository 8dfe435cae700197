/*
 * Keeps the settings of one pivot data field and moves them into and out of a PivotSummary record.
 * readEntry loads the name, function, calculation, base field, base item, candidate base fields
 * and a fresh number format from a summary. The setters then edit that state, and writeEntry
 * checks that the name is unique in the table before storing everything back. The base item is one
 * of three exclusive states: a previous marker, a next marker, or a concrete item reference.
 * Unlike the public accessors, readEntry and writeEntry take no lock themselves.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.InvalidArgumentException;
import com.mirafen.util.InvalidStateException;
import com.mirafen.util.LegendStyle;
import com.mirafen.util.CellGroup;
import com.mirafen.util.NullValueException;
import com.mirafen.util.NumberFormatInfo;
import com.mirafen.util.NumberFormatImpl;
import com.mirafen.util.NumberFormatSettings;
import com.mirafen.util.ResourceException;
import com.mirafen.util.ValueFormat;

/**
 * A data field of a pivot table. It holds the name, summary function, calculation, base field,
 * base item and number format, and copies them to and from a PivotSummary. Every accessor locks the
 * owning group, so all members of one group share a single lock.
 */
public class DataField implements CalculatedField, LegendStyle
{
  //--------------------------------------------------------------------------------------------------------------------
  DataField(CellGroup group)
  {
    m_group = group;
    // Loads the localized labels for the previous and next pseudo-items; setCurrentBaseItem
    // matches against them and getBaseItem lists them at indexes 0 and 1. m_calculation stays null
    // until setCalculation or readEntry runs.
    m_previous = PivotResources.getResources(getGroup()).getString(1073741887);
    m_next = PivotResources.getResources(getGroup()).getString(1073741888);
    m_function = EFunctionType.eSum;
  }


  //--------------------------------------------------------------------------------------------------------------------
  public void getLock()
  {
    m_group.getLock();
  }


  //--------------------------------------------------------------------------------------------------------------------
  public void releaseLock()
  {
    m_group.releaseLock();
  }


  //--------------------------------------------------------------------------------------------------------------------
  public CellGroup getGroup()
  {
    return m_group;
  }


  //--------------------------------------------------------------------------------------------------------------------
  public String getName()
  {
    getLock();
    String name = m_name;
    releaseLock();
    return name;
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  private void verifyUniqueName(PivotFieldBase entry)
    throws InvalidNameException
  {
    // Looks the name up through the reused m_nameBuffer. A hit on this same entry is its own name,
    // so only a different field with that name counts as a duplicate.
    PivotFieldBase other = entry.getTable().findField(m_nameBuffer.init(m_name));
    if (other == null || other == entry)
      return;

    throw new InvalidNameException(InvalidNameException.eDuplicateFieldName);
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  public void setName(String name)
    throws PivotNameException
  {
    getLock();
    // The lock is released before each throw so a rejected name never leaves the group locked.
    // Uniqueness is not checked here; writeEntry checks it.
    if (name == null || name.length() == 0)
    {
      releaseLock();
      throw new PivotNameException(PivotNameException.eInvalidFieldName);
    }

    m_name = name;
    releaseLock();
  }
 

  //--------------------------------------------------------------------------------------------------------------------
  public EFunctionType getFunction()
  {
    getLock();
    EFunctionType function = m_function;
    releaseLock();
    return function;
  }
  

  //--------------------------------------------------------------------------------------------------------------------
  public void setFunction(EFunctionType function)
    throws InvalidArgumentException
  {
    getLock();
    // Stored as given; readEntry instead takes the value from the summary's subtotal type through
    // s_functions.
    m_function = function;
    releaseLock();
  }
  

  //--------------------------------------------------------------------------------------------------------------------
  public ECalculationType getCalculation()
  {
    getLock();
    ECalculationType calculation = m_calculation;
    releaseLock();
    return calculation;
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  private static boolean isPercentType(int calcType)
  {
    // Values 2, 3, 5, 6 and 7 are ePercentOf, ePercentDifferenceFrom, ePercentOfRow,
    // ePercentOfColumn and ePercentOfTotal.
    switch(calcType)
    {
      case 5: // Percent of Row
      case 6: // Percent of Column
      case 7: // Percent of Total
      case 3: // Percent Difference From
      case 2: // Percent Of
        return true;
    }
    
    return false;
  }
  

  //--------------------------------------------------------------------------------------------------------------------
  public void setCalculation(ECalculationType calculation)
    throws ResourceException, InvalidArgumentException
  {
    getLock();
    // The number format changes only when the calculation crosses between percent and non-percent
    // kinds, and only if a format exists. Example: eNormal to ePercentOfRow sets 0.00%, a later
    // ePercentOfTotal keeps it, and eIndex then resets it to General. A first call with no earlier
    // calculation counts as coming from a non-percent kind.
    if (isPercentType(calculation.getValue()))
    {
      if (m_numberFormat != null && (m_calculation == null || !isPercentType(m_calculation.getValue())))
        m_numberFormat.setCustomFormat("0.00%");
    }
    else if (m_numberFormat != null && m_calculation != null && isPercentType(m_calculation.getValue()))
    {
      m_numberFormat.setCustomFormat("General");
    }

    m_calculation = calculation;
    releaseLock();
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  public boolean allowBaseFields()
  {
    getLock();
    // Codes 1 to 4 (difference from, percent of, percent difference from, running total in) fall
    // through to true; readEntry loads a base field for the same codes.
    switch(m_calculation.getValue())
    {
      case 0:  // normal
      case 5:  // percent of row
      case 6:  // percent of col
      case 7:  // percent of tot
      case 8:  // index
      {
        releaseLock();
        return false;
      }
    }

    releaseLock();
    return true;
  }

  
  //--------------------------------------------------------------------------------------------------------------------
  public String getCurrentBaseField()
  {
    getLock();
    // Null when no base field is chosen.
    String name = (m_baseField != null) ? m_baseField.getName().toString() : null;
    releaseLock();
    return name;
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  public String getBaseField(int index)
    throws InvalidArgumentException
  {
    getLock();
    // getBaseFieldCount takes the group lock again while this method already holds it.
    int n = getBaseFieldCount();
    if (index >= 0 && index < n)
    { 
      String name = m_baseFields.get(index).getName().toString();
      releaseLock();
      return name;
    }
    
    releaseLock();
    throw new InvalidArgumentException();
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  public int getBaseFieldCount()
  {
    getLock();
    // m_baseFields holds every field of the table from the last readEntry, and is empty before
    // one.
    int size = m_baseFields.getSize();
    releaseLock();
    return size;
  }
  

  //--------------------------------------------------------------------------------------------------------------------
  public void setCurrentBaseField(String name)
  {
    getLock();
    // A name not in m_baseFields clears the base field. Choosing no field or another one also
    // clears the base item and the previous/next choice, so no stale item outlives its field.
    int index = m_baseFields.indexOf(m_nameBuffer.init(name));
    FieldItems field = (index != -1) ? (FieldItems)m_baseFields.get(index) : null;
    if (field == null || field != m_baseField)
    {
      m_derivedTypeNext = false;
      m_derivedTypePrev = false;
      m_baseItem = null;
    }
    m_baseField = field;
    
    releaseLock();
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  public boolean allowBaseItems()
  {
    getLock();
    // Always answers false, whatever the calculation or base field.
    releaseLock();
    return false;
  }
  

  //--------------------------------------------------------------------------------------------------------------------
  public String getCurrentBaseItem()
  {
    // The previous flag is checked first, then next, then the item; at most one of them is set at
    // any time.
    getLock();
    // Null when neither previous, next nor an item is chosen.
    String prev = m_derivedTypePrev ? m_previous : m_derivedTypeNext ? m_next
        : (m_baseItem != null) ? m_baseItem.getName().toString() : null;
    releaseLock();
    return prev;
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  public String getBaseItem(int index)
    throws InvalidArgumentException
  {
    getLock();
    // getBaseItemCount reads m_baseField, so a base field must be chosen before calling this.
    int n = getBaseItemCount();
    if (index >= 0 && index < n)
    { 
      // Index 0 is "previous", 1 is "next" and the rest are the visible items of the base field in
      // their order.
      String prev = (index == 0) ? m_previous : m_next;
      // Counts visible items starting from 2 and stops once the count reaches index. Example:
      // items A (hidden), B and C give a count of 4; index 3 skips A, counts B as 2 and C as 3,
      // and returns C. Indexes 0 and 1 never enter the loop.
      for (int i = 0, visible = 1; visible < index; i++)
        if (!m_baseField.getItem(i).isHidden() && ++visible == index)
          prev = m_baseField.getItem(i).getName().toString();
      releaseLock();
      return prev;
    }
    
    releaseLock();
    throw new InvalidArgumentException();
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  public int getBaseItemCount()
  {
    getLock();
    // prepare() runs first so the item and hidden counts are current. Example: 5 items with 2
    // hidden give 2 + 5 - 2 = 5 entries, the first two being previous and next.
    m_baseField.prepare();
    int n = 2 + m_baseField.getItemCount() - m_baseField.getHiddenItemCount();
    releaseLock();
    return n;
  }
  

  //--------------------------------------------------------------------------------------------------------------------
  public void setCurrentBaseItem(String itemName)
    throws PivotItemException, InvalidStateException
  {
    getLock();
    if (itemName == null)
    {
      releaseLock();
      throw new PivotItemException(PivotItemException.eGeneric);
    }
    else if (m_baseField == null)
    {
      releaseLock();
      throw new InvalidStateException();
    }

    // A real item is looked up first, so an item whose name equals the previous or next label is
    // chosen as that item, not as the marker.
    int index = m_baseField.indexOfItem(new CharBuffer(itemName));
    if (index == -1)
    {
      // The labels are compared without case through the group's rules. Each branch leaves exactly
      // one of the three base item states set.
      if (getGroup().equalsIgnoreCase(itemName, m_previous))
      {
        m_derivedTypePrev = true;
        m_derivedTypeNext = false;
        m_baseItem = null;
      }
      else if (getGroup().equalsIgnoreCase(itemName, m_next))
      {
        m_derivedTypePrev = false;
        m_derivedTypeNext = true;
        m_baseItem = null;
      }
      else
      {
        releaseLock();
        throw new PivotItemException(PivotItemException.eGeneric);
      }
    }
    else
    {
      m_derivedTypePrev = false;
      m_derivedTypeNext = false;
      m_baseItem = m_baseField.getItem(index);
    }
    
    releaseLock();
  }

 
  //--------------------------------------------------------------------------------------------------------------------
  public void setNumberFormat(NumberFormatInfo format)
    throws NullValueException
  {
    getLock();
    // A null format throws before anything changes, and the lock is released first.
    if (format == null)
    {
      releaseLock();
      throw new NullValueException();
    }
    
    try
    {
      // The passed object itself is kept. A format that is not a NumberFormatImpl throws
      // ClassCastException, and the finally block still releases the lock.
      m_numberFormat = (NumberFormatImpl)format;
    }
    finally
    {
      releaseLock();
    }
  }


  //--------------------------------------------------------------------------------------------------------------------
  public NumberFormatSettings getNumberFormat()
  {
    getLock();
    // Null until readEntry or setNumberFormat has run.
    NumberFormatImpl fmt = m_numberFormat;
    releaseLock();
    return fmt;
  }

  
  //--------------------------------------------------------------------------------------------------------------------
  protected void writeEntry(PivotSummary entry)
    throws CellException
  { 
    // Runs without the group lock. The name check comes first, so a duplicate name throws
    // InvalidNameException before the summary is changed. m_calculation and m_numberFormat must
    // already be set, since both are dereferenced below.
    PivotRangeImpl fields = entry.getTable();
    verifyUniqueName(entry);
    
    entry.setName(new CharBuffer(m_name));
    entry.setSubtotalType(m_function.getValue());
    entry.setCalculationType(m_calculation.getValue());
    // The book builds a new value format from the field's format object, and the summary holds
    // that new format.
    entry.setValueFormat(fields.getBook().newValueFormat(m_numberFormat.getValueFormatObject()));
    entry.setBaseFieldRef(m_baseField);
    
    // base item index -1 stands for the previous item, -2 for the next item
    if (m_derivedTypePrev)
      entry.setBaseItemIndex(-1);
    else if (m_derivedTypeNext)
      entry.setBaseItemIndex(-2);
    else
      entry.setBaseItemRef(m_baseItem);
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  private static ECalculationType calculationOf(int version7CalculationType)
  {
    switch(version7CalculationType)
    {
      case 0: return ECalculationType.eNormal;
      case 1: return ECalculationType.eDifferenceFrom;
      case 2: return ECalculationType.ePercentOf;
      case 3: return ECalculationType.ePercentDifferenceFrom;
      case 4: return ECalculationType.eRunningTotalIn;
      case 5: return ECalculationType.ePercentOfRow;
      case 6: return ECalculationType.ePercentOfColumn;
      case 7: return ECalculationType.ePercentOfTotal;
      case 8: return ECalculationType.eIndex;
    }
    
    // Any code outside 0 to 8 reads as eNormal.
    return ECalculationType.eNormal;
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  private static EFunctionType functionOf(int version7CalculationType)
  {
    // s_functions is ordered by value, so code 3 gives eMax; a code outside 0 to 10 throws
    // ArrayIndexOutOfBoundsException.
    return s_functions[version7CalculationType];
  }

  
  //--------------------------------------------------------------------------------------------------------------------
  protected void readEntry(PivotSummary entry)
  { 
    // Runs without the group lock and replaces every setting; the summary builds the name with
    // buildName(true).
    PivotRangeImpl fields = entry.getTable();
    m_name = entry.buildName(true).toString();
    m_function = functionOf(entry.getSubtotalType());
    m_calculation = calculationOf(entry.getCalculationType());
    switch(m_calculation.getValue())
    {
      // Codes 1 to 4 take a base field, found in the table by the legacy new index of the field
      // the summary refers to; every other kind clears it.
      case 1:    
      case 3:
      case 2:
      case 4:
        m_baseField = fields.fieldAt(entry.getBaseFieldRef().getField().getLegacyNewIndex());
        break;
      default:
        m_baseField = null;
    }
    
    switch(m_calculation.getValue())
    {
      // Only difference from, percent of and percent difference from keep a base item; running
      // total in (4) keeps its base field but no item. Index -2 means next and -1 means previous,
      // matching the codes writeEntry writes.
      case 1:
      case 3:
      case 2:
      {
        m_derivedTypePrev = false;
        m_derivedTypeNext = false;
        m_baseItem = null;
        
        if (entry.getBaseItemIndex() == -2)
        {
          m_derivedTypeNext = true;
        }
        else if (entry.getBaseItemIndex() == -1)
        {
          m_derivedTypePrev = true;
        }
        else
        {
          m_baseItem = entry.getBaseItemRef();
        }
        break;
      }
        
      default:
      {
        m_derivedTypePrev = false;
        m_derivedTypeNext = false;
        m_baseItem = null;
      }
    }
    
    final int fieldCount = fields.getFieldCount();
    // Cleared first so a repeated read does not duplicate fields; afterwards every table field, in
    // table order, is a base field candidate.
    m_baseFields.clear();

    for (int i = 0; i < fieldCount; i++)
    {
      FieldItems field = fields.fieldAt(i);
      m_baseFields.add(field);
    }
    
    Book book = fields.getBook();
    // A new NumberFormatImpl is bound to this field and holds a clone of the summary's value
    // format, so edits made here act on the clone.
    m_numberFormat = new NumberFormatImpl(this);
    ValueFormat valueFormat = (ValueFormat)entry.getValueFormat2().clone(book.getNullCopyInfo());
    m_numberFormat.setValueFormatObject(valueFormat);
  }

  
  //--------------------------------------------------------------------------------------------------------------------
  private final CellGroup m_group;
  /**
   * Fields offered as base fields, filled by readEntry.
   */
  private final PivotFieldBase.Array m_baseFields = new PivotFieldBase.Array();
  private final String m_previous;
  private final String m_next;
  /**
   * Reused as the lookup key by verifyUniqueName and setCurrentBaseField instead of building a new
   * buffer for each lookup.
   */
  private final CharBuffer m_nameBuffer = new CharBuffer();
  private String m_name;
  private EFunctionType m_function;
  /**
   * At most one of m_derivedTypeNext and m_derivedTypePrev is true, and m_baseItem is null
   * whenever either of them is.
   */
  private boolean m_derivedTypeNext;
  private boolean m_derivedTypePrev;
  private ECalculationType m_calculation;
  private FieldItems m_baseField;
  private ItemRef m_baseItem;
  private NumberFormatImpl m_numberFormat;
}
