/*
 * A pivot context whose rules drive a sheet Selection. The select methods take control, set the
 * pivot range, replace all rules with one new PivotRule carrying ItemFilters, then call
 * invalidateSSRange(). The toggle methods edit rule 0 in place, so they need an earlier selection.
 * updateSSRange() rebuilds the Selection's areas and extra range from the current rules. Each
 * entry point calls validate() first.
 */
package pivot;

import com.mirafen.ss.Selection;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyTarget;
import com.mirafen.util.Copyable;

/** 
 *  Pivot context that builds the sheet selection.
 */
public class PivotSelection extends PivotContext
{
  private final Selection selectionRef;

  public PivotSelection(Selection selectionRef)
  {
    super(selectionRef);
    this.selectionRef = selectionRef;
  }

  /**
   * When the destination copy of the selection is a Selection, the copy wraps it; otherwise the
   * superclass decides.
   */
  public Copyable sharedNewInstance(ComputeContext computeContext)
  {
    CopyTarget sel = selectionRef.getDstCopy(computeContext);

    if (sel instanceof Selection)
      return new PivotSelection((Selection)sel);

    return super.sharedNewInstance(computeContext);
  }  

  public void sharedCopy(CopySource ctx, ComputeContext computeContext)
  {
    super.sharedCopy(ctx, computeContext);
  }  

  /**
   * Clears the areas and the extra range before adding each rule's areas in rule order, so areas
   * from earlier rules never survive. The hooks are checked and the helper finished only after all
   * rules are added.
   */
  public final void updateSSRange()
  {
    final PivotRangeRuleHelper ruleHelper = this.getRuleHelper();
    Selection sel = selectionRef;

    sel.clearAreas();
    sel.getExtraRange().clear();
    
    for(int i=0; i < getRuleCount(); i++)
      ruleHelper.addRuleAreas(getRule(i), sel, sel.getExtraRange());

    sel.checkHooks();
    
    ruleHelper.finish();
  }  

  void selectPivotRange(PivotRangeImpl pivotRange)
  {
    validate();

    setControlling(true);
    setPivotRange(pivotRange);

    // When the only rule has type 3, selecting the range again switches to a top-left rule with
    // flags (true, false). Any other state selects the whole range with (true, true).
    if (getRuleCount() == 1 && getRule(0).getType() == 3)
    {
      clearRulesAndAdd(PivotRule.createTopLeftRule(pivotRange, false));
      setSelectionFlags(true, false);
    }
    else
    {
      clearRulesAndAdd(PivotRule.createPivotRangeRule(pivotRange));
      setSelectionFlags(true, true);
    }
    
    invalidateSSRange();
  }

  void selectBlankColumnHeader(PivotRangeImpl pivotRange)
  {
    validate();

    setControlling(true);
    setPivotRange(pivotRange);
    
    clearRulesAndAdd(PivotRule.createBlankColumnHeaderRule(pivotRange, false));
    setSelectionFlags(true, false);
    
    invalidateSSRange();
  }
  
  boolean isFieldSelectedOnly(PivotFieldBase field)
  {
    validate();

    // True only with control held, one item rule, exactly one filter, and that filter an
    // ItemFilter on this field with no items and hit flags 1.
    if (isControlling() && getRuleCount() == 1)
    {
      final PivotRule rule = getRule(0);

      if (rule.isItemRule())
      {
        if (rule.getFilterCount() == 1)
        {
          PivotFilter filter = rule.getFilter(0);

          if (filter instanceof ItemFilter)
          {
            final ItemFilter help = (ItemFilter)filter;

            return help.getAbstractField() == field
                   && help.getItemCount() == 0
                   && help.getHitFlags() == 1;
          }
        }
      }
    }

    return false;
  }
  
  /**
   * True when this context controls the selection with a single rule on item lines, as
   * selectLineItem makes; Ctrl then adds items to it.
   */
  boolean isLineItemSelection()
  {
    validate();

    return isControlling() && getRuleCount() == 1 && getRule(0).isLineItemType();
  }

  void selectField(PivotFieldBase field)
  {
    validate();

    setControlling(true);
    setPivotRange(field.getTable());

    // A field that is already the only selection, or whose area has type 3, gets its title rule.
    // Otherwise it gets a data-items rule with one ItemFilter on the field, flag 0 and no items.
    if (isFieldSelectedOnly(field) || field.getArea2().getType() == 3)
    {
      clearRulesAndAdd(PivotRule.createFieldTitleRule(field.getTable(), field));
    }
    else
    {
      final PivotRule rule = PivotRule.createDataItemsRule(field.getTable(), false, false, false);
      final ItemFilter help = new ItemFilter(rule, field, true);

      help.setFlag((short) 0, true);

      rule.addFilter(help);

      clearRulesAndAdd(rule);
    }
    
    invalidateSSRange();
  }

  /**
   * Pins the current item of every body field except sel. Passing null pins all of them. Fields
   * without a current item are skipped, and filters are added from the last field to the first.
   */
  private void addLineItemFilters(PivotRule rule, FieldItems sel)
  {
    BodyArea area = getPivotRange().bodyAreaGetter();

    for(int i=area.getFieldCount(); --i>=0; )
    {
      final FieldItems helper = (FieldItems) area.getField(i);
      
      if (helper != sel && helper.getCurrentItem() != null)
      {
        final ItemFilter filter = new ItemFilter(rule, helper, false);

        filter.setFlag((short) 0, true);
        filter.addItem(helper.getCurrentItem());

        rule.addFilter(filter);
      }
    }
  }

  void selectLineItem(FieldItems helper)
  {
    validate();

    setControlling(true);
    setPivotRange(helper.getTable());

    PivotRule rule = PivotRule.createLineItemRule(getPivotRange());
    final ItemFilter filter = new ItemFilter(rule, helper, true);

    filter.setFlag((short) 0, true);

    // Without a current item the filter carries only flag 0.
    if (helper.getCurrentItem() != null)
      filter.addItem(helper.getCurrentItem());

    rule.addFilter(filter);

    addLineItemFilters(rule, helper);

    clearRulesAndAdd(rule);
    
    invalidateSSRange();
  }

  /**
   * Adds a filter to rule 0 for fields when none exists; an existing filter is left unchanged.
   * Expects at least one rule, as selectLineItem leaves.
   */
  void toggleLineItemFilter(FieldItems fields)
  {
    validate();

    PivotRule rule = getRule(0);
    final ItemFilter filter = (ItemFilter)rule.findFilter(fields);

    if (filter == null)
    {
      final ItemFilter addFilter = new ItemFilter(rule, fields, false);

      addFilter.setFlag((short) 0, true);

      if (fields.getCurrentItem() != null)
        addFilter.addItem(fields.getCurrentItem());

      rule.addFilter(addFilter);
    }

    invalidateSSRange();
  }

  void selectLineItemValue(AxisFields helper, int lineItemIndex, int fieldIndex)
  {
    validate();

    setControlling(true);
    setPivotRange(helper.getPivotRange());

    PivotRule rule = PivotRule.createLineItemRule(getPivotRange());

    final PivotLine lineItem = helper.getLineItem(lineItemIndex);

    // Lines with item type 13 or cache item type 0 take the grand-total branch below.
    if (!(lineItem.getItemType() == 13
          || lineItem.getCacheItemType() == 0))
    {
      ItemFilter filter = new ItemFilter(rule, helper.getField(fieldIndex), true);

      // Example: maxViewIndex 3 and item type 5. fieldIndex 2 gets flag 5 with no item, while
      // fieldIndex 1 gets flag 0 and the line's item 1. The flags computed next give the same
      // choice.
      if (fieldIndex == lineItem.getMaxViewIndex() - 1 && lineItem.getItemType() != 0)
        filter.setFlag(lineItem.getItemType(), true);
      else
      {
        filter.setFlag((short) 0, true);
        filter.addItem(lineItem.getItem(fieldIndex));
      }

      short flags = fieldIndex != lineItem.getMaxViewIndex() - 1 ?
                  (short) 0 :
                  lineItem.getItemType();

      filter.setFlag(flags, true);

      rule.addFilter(filter);
    }
    else
    {
      // Axis type 1 marks the row grand total; any other type marks the column grand total.
      if (helper.getType() == 1)
        rule.setRowGrandTotal(true);
      else
        rule.setColumnGrandTotal(true);

      final int top = helper.getDataFieldIndex();

      // A negative index means the axis has no data field, so no data item is pinned.
      if ( top >= 0 )
      {
        ItemFilter filter = new ItemFilter(rule, helper.getField(top), false);

        filter.setFlag((short) 0, true);
        filter.addItem(lineItem.getItem(top));

        rule.addFilter(filter);
      }
    }

    // Null pins the current items of all body fields.
    addLineItemFilters(rule, null);

    clearRulesAndAdd(rule);
    
    invalidateSSRange();
  }

  void toggleLineItemValue(AxisFields helper, int lineItemIndex, int fieldIndex)
  {
    validate();

    PivotRule rule = getRule(0);

    final PivotLine lineItem = helper.getLineItem(lineItemIndex);

    if (!(lineItem.getItemType() == 13
          || lineItem.getCacheItemType() == 0))
    {
      PivotFieldBase field = helper.getField(fieldIndex);

      // On the last view index the subtotal flag is toggled only when the rule has exactly one
      // filter and it belongs to this field.
      if (fieldIndex == lineItem.getMaxViewIndex() - 1 && lineItem.getItemType() != 0)
      {
        if (rule.getFilterCount() == 1)
        {
          final ItemFilter filter = (ItemFilter)rule.getFilter(0);

          if (filter.getAbstractField() == field)
            filter.toggleFlag(lineItem.getItemType());
        }
      }
      else
      {
        final PivotItem item = lineItem.getItem(fieldIndex);
        // Toggles the item in the field's existing filter; without one, a new filter holding just
        // this item is added.
        ItemFilter filter = (ItemFilter)rule.findFilter(field);

        if (filter == null)
        {
          final ItemFilter addFilter = new ItemFilter(rule, field, false);

          addFilter.setFlag((short) 0, true);
          addFilter.addItem(item);

          rule.addFilter(addFilter);
        }
        else
          filter.toggleItem(item);
      }
    }
    else
    {
      if (helper.getType() == 1)
        rule.toggleRowGrandTotal();
      else
        rule.toggleColumnGrandTotal();
    }

    invalidateSSRange();
  }
}
