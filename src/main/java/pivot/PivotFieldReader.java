/*
 * Fills a FieldItems object from a pivot field XML element. readField is the entry point. It first
 * resets the field to fixed defaults and overrides each one whose attribute is present, then
 * builds one item per item child of an optional items element, then reads an optional
 * autoSortScope element. Text-valued attributes such as axis, sortType and an item's t are turned
 * into short codes by case-insensitive lookups that fall back to 0. Content that breaks the item
 * rules raises InvalidContentException, and a declared item count that disagrees with the field's
 * count raises AssertionError.
 */
package pivot;

import xml.XmlUtil;

import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PivotFieldReader
{
	private final PivotContext context;

	public PivotFieldReader(PivotContext context)
	{
		this.context = context;
	}

	/**
	 * Puts every flag the reader can set back to a fixed baseline, so an attribute absent from the
	 * element yields this value rather than whatever the field held before. For example, an
	 * element without outline ends with wantOutline true, and one without itemPageCount ends with
	 * a page count of 10. Name, axis, captions, numFmtId, sortType and rankBy are not touched
	 * here.
	 */
	private void applyDefaults(final FieldItems field)
	{
		field.setIsInDataArea(false);
		field.setShowDropDowns(true);
		field.setHasHiddenLevel(false);
		field.setWantCompact(true);
		field.setAllItemsAreExpanded(false);
		field.setWantOutline(true);
		field.setWantTopSubtotals(true);
		field.setAllowDragToRow(true);
		field.setAllowDragToColumn(true);
		field.setAllowMultipleItemsSelection(false);
		field.setAllowDragToPage(true);
		field.setAllowDragToData(true);
		field.setAllowDragOff(true);
		field.setWantAllItemsShown(true);
		field.setWantBlankRows(false);
		field.setIsServerField(false);
		field.setInsertPageBreak(false);
		field.setAutoShow(false);
		field.setWantTopAutoShow(true);
		field.setWantNewItemsHidden(false);
		field.setHasMeasureFilter(false);
		field.setWantNewItemsInFilter(false);
		field.setItemPageCount(10);
		field.setWantDataSourceOrder(false);
		field.setIsNonAutoSortDefault(false);
		field.setWantDefaultSubtotal(true);
		field.setWantSumSubtotal(false);
		field.setWantCountASubtotal(false);
		field.setWantAverageSubtotal(false);
		field.setWantMaxSubtotal(false);
		field.setWantMinSubtotal(false);
		field.setWantProductSubtotal(false);
		field.setWantCountSubtotal(false);
		field.setWantStdDevSubtotal(false);
		field.setWantStdDevPSubtotal(false);
		field.setWantVarSubtotal(false);
		field.setWantVarPSubtotal(false);
		field.setShowPropertyCell(false);
		field.setShowPropertyTip(false);
	}

	/**
	 * Each block below overrides one default only when its attribute exists on the element.
	 * Boolean and int attributes go through XmlUtil conversions, and axis and sortType go through
	 * the lookups further down.
	 */
	private void readAttributes(final FieldItems field, final Element element) throws com.mirafen.util.InvalidContentException, IOException
	{
		// Must run before the attribute blocks, since calling it afterwards would overwrite the
		// values just parsed.
		applyDefaults(field);

		if (XmlUtil.hasAttribute(element, "name"))
		{
			field.setName(new CharBuffer(XmlUtil.getAttribute(element, "name")));
		}

		int axes = 0;
		if (XmlUtil.hasAttribute(element, "axis"))
		{
			// For example axis="axisCol" stores 2, while an unrecognised axis value stores 0.
			field.setAxis(parseAxis(XmlUtil.getAttribute(element, "axis")));
		}

		if (XmlUtil.hasAttribute(element, "dataField"))
		{
			field.setIsInDataArea(XmlUtil.getAttributeAsBoolean(element, "dataField"));
		}

		if (XmlUtil.hasAttribute(element, "subtotalCaption"))
		{
			field.setSubtotalCaption(XmlUtil.getAttribute(element, "subtotalCaption"));
		}

		if (XmlUtil.hasAttribute(element, "showDropDowns"))
		{
			field.setShowDropDowns(XmlUtil.getAttributeAsBoolean(element, "showDropDowns"));
		}

		if (XmlUtil.hasAttribute(element, "hiddenLevel"))
		{
			field.setHasHiddenLevel(XmlUtil.getAttributeAsBoolean(element, "hiddenLevel"));
		}

		if (XmlUtil.hasAttribute(element, "uniqueMemberProperty"))
		{
			field.setUniqueMemberProperty(XmlUtil.getAttribute(element, "uniqueMemberProperty"));
		}

		if (XmlUtil.hasAttribute(element, "compact"))
		{
			field.setWantCompact(XmlUtil.getAttributeAsBoolean(element, "compact"));
		}

		if (XmlUtil.hasAttribute(element, "allDrilled"))
		{
			field.setAllItemsAreExpanded(XmlUtil.getAttributeAsBoolean(element, "allDrilled"));
		}

		if (XmlUtil.hasAttribute(element, "numFmtId"))
		{
			field.setNumFmtId(XmlUtil.getAttributeAsInt(element, "numFmtId"));
		}

		if (XmlUtil.hasAttribute(element, "outline"))
		{
			field.setWantOutline(XmlUtil.getAttributeAsBoolean(element, "outline"));
		}

		if (XmlUtil.hasAttribute(element, "subtotalTop"))
		{
			field.setWantTopSubtotals(XmlUtil.getAttributeAsBoolean(element, "subtotalTop"));
		}

		if (XmlUtil.hasAttribute(element, "dragToRow"))
		{
			field.setAllowDragToRow(XmlUtil.getAttributeAsBoolean(element, "dragToRow"));
		}

		if (XmlUtil.hasAttribute(element, "dragToCol"))
		{
			field.setAllowDragToColumn(XmlUtil.getAttributeAsBoolean(element, "dragToCol"));
		}

		if (XmlUtil.hasAttribute(element, "multipleItemSelectionAllowed"))
		{
			field.setAllowMultipleItemsSelection(XmlUtil.getAttributeAsBoolean(element, "multipleItemSelectionAllowed"));
		}

		if (XmlUtil.hasAttribute(element, "dragToPage"))
		{
			field.setAllowDragToPage(XmlUtil.getAttributeAsBoolean(element, "dragToPage"));
		}

		if (XmlUtil.hasAttribute(element, "dragToData"))
		{
			field.setAllowDragToData(XmlUtil.getAttributeAsBoolean(element, "dragToData"));
		}

		if (XmlUtil.hasAttribute(element, "dragOff"))
		{
			field.setAllowDragOff(XmlUtil.getAttributeAsBoolean(element, "dragOff"));
		}

		if (XmlUtil.hasAttribute(element, "showAll"))
		{
			field.setWantAllItemsShown(XmlUtil.getAttributeAsBoolean(element, "showAll"));
		}

		if (XmlUtil.hasAttribute(element, "insertBlankRow"))
		{
			field.setWantBlankRows(XmlUtil.getAttributeAsBoolean(element, "insertBlankRow"));
		}

		if (XmlUtil.hasAttribute(element, "serverField"))
		{
			field.setIsServerField(XmlUtil.getAttributeAsBoolean(element, "serverField"));
		}

		if (XmlUtil.hasAttribute(element, "insertPageBreak"))
		{
			field.setInsertPageBreak(XmlUtil.getAttributeAsBoolean(element, "insertPageBreak"));
		}

		if (XmlUtil.hasAttribute(element, "autoShow"))
		{
			field.setAutoShow(XmlUtil.getAttributeAsBoolean(element, "autoShow"));
		}

		if (XmlUtil.hasAttribute(element, "topAutoShow"))
		{
			field.setWantTopAutoShow(XmlUtil.getAttributeAsBoolean(element, "topAutoShow"));
		}

		if (XmlUtil.hasAttribute(element, "hideNewItems"))
		{
			field.setWantNewItemsHidden(XmlUtil.getAttributeAsBoolean(element, "hideNewItems"));
		}

		if (XmlUtil.hasAttribute(element, "measureFilter"))
		{
			field.setHasMeasureFilter(XmlUtil.getAttributeAsBoolean(element, "measureFilter"));
		}

		if (XmlUtil.hasAttribute(element, "includeNewItemsInFilter"))
		{
			field.setWantNewItemsInFilter(XmlUtil.getAttributeAsBoolean(element, "includeNewItemsInFilter"));
		}

		if (XmlUtil.hasAttribute(element, "itemPageCount"))
		{
			// No range check is made here; the parsed integer replaces the default of 10 as given.
			field.setItemPageCount(XmlUtil.getAttributeAsInt(element, "itemPageCount"));
		}

		int sortType = 0;
		if (XmlUtil.hasAttribute(element, "sortType"))
		{
			// For example sortType="Descending" stores 2, since the lookup ignores case.
			field.setSortType(parseSortType(XmlUtil.getAttribute(element, "sortType")));
		}

		if (XmlUtil.hasAttribute(element, "dataSourceSort"))
		{
			field.setWantDataSourceOrder(XmlUtil.getAttributeAsBoolean(element, "dataSourceSort"));
		}

		if (XmlUtil.hasAttribute(element, "nonAutoSortDefault"))
		{
			field.setIsNonAutoSortDefault(XmlUtil.getAttributeAsBoolean(element, "nonAutoSortDefault"));
		}

		if (XmlUtil.hasAttribute(element, "rankBy"))
		{
			field.setAutoShowRankBy(XmlUtil.getAttributeAsInt(element, "rankBy"));
		}

		if (XmlUtil.hasAttribute(element, "defaultSubtotal"))
		{
			field.setWantDefaultSubtotal(XmlUtil.getAttributeAsBoolean(element, "defaultSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "sumSubtotal"))
		{
			field.setWantSumSubtotal(XmlUtil.getAttributeAsBoolean(element, "sumSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "countASubtotal"))
		{
			field.setWantCountASubtotal(XmlUtil.getAttributeAsBoolean(element, "countASubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "avgSubtotal"))
		{
			field.setWantAverageSubtotal(XmlUtil.getAttributeAsBoolean(element, "avgSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "maxSubtotal"))
		{
			field.setWantMaxSubtotal(XmlUtil.getAttributeAsBoolean(element, "maxSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "minSubtotal"))
		{
			field.setWantMinSubtotal(XmlUtil.getAttributeAsBoolean(element, "minSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "productSubtotal"))
		{
			field.setWantProductSubtotal(XmlUtil.getAttributeAsBoolean(element, "productSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "countSubtotal"))
		{
			field.setWantCountSubtotal(XmlUtil.getAttributeAsBoolean(element, "countSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "stdDevSubtotal"))
		{
			field.setWantStdDevSubtotal(XmlUtil.getAttributeAsBoolean(element, "stdDevSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "stdDevPSubtotal"))
		{
			field.setWantStdDevPSubtotal(XmlUtil.getAttributeAsBoolean(element, "stdDevPSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "varSubtotal"))
		{
			field.setWantVarSubtotal(XmlUtil.getAttributeAsBoolean(element, "varSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "varPSubtotal"))
		{
			field.setWantVarPSubtotal(XmlUtil.getAttributeAsBoolean(element, "varPSubtotal"));
		}

		if (XmlUtil.hasAttribute(element, "showPropCell"))
		{
			field.setShowPropertyCell(XmlUtil.getAttributeAsBoolean(element, "showPropCell"));
		}

		if (XmlUtil.hasAttribute(element, "showPropTip"))
		{
			field.setShowPropertyTip(XmlUtil.getAttributeAsBoolean(element, "showPropTip"));
		}
	}

	/**
	 * Returns the same object it was given, after attributes, items and auto-sort scope are read
	 * in that order. The items and autoSortScope children are optional and are skipped when
	 * absent.
	 */
	protected FieldItems readField(final FieldItems field, final Element element) throws CellException, IOException
	{
		readAttributes(field, element);

		final Element items = XmlUtil.getChildNodeByTagName(element, "items");
		if (items != null)
		{
			readItems(field, items);
		}

		final Element autoSortScope = XmlUtil.getChildNodeByTagName(element, "autoSortScope");
		if (autoSortScope != null)
		{
			readAutoSortScope(field, autoSortScope);
		}

		return field;
	}

	/**
	 * Matches case-insensitively and returns 0 for axisNone, 1 for axisRow, 2 for axisCol, 4 for
	 * axisPage and 8 for axisValues. Null or any other text also yields 0, so it cannot be told
	 * apart from axisNone.
	 */
	private short parseAxis(final String s)
	{
		if (s != null)
		{
			if (s.equalsIgnoreCase("axisNone"))
			{
				return 0;
			}
			else if (s.equalsIgnoreCase("axisRow"))
			{
				return 1;
			}
			else if (s.equalsIgnoreCase("axisCol"))
			{
				return 2;
			}
			else if (s.equalsIgnoreCase("axisPage"))
			{
				return 4;
			}
			else if (s.equalsIgnoreCase("axisValues"))
			{
				return 8;
			}
		}

		return 0;
	}

	/**
	 * Maps manual, ascending and descending to 0, 1 and 2, ignoring case. Null or unknown text
	 * returns 0, the same as manual.
	 */
	private short parseSortType(String s)
	{
		if (s != null)
		{
			if (s.equalsIgnoreCase("manual"))
			{
				return 0;
			}
			else if (s.equalsIgnoreCase("ascending"))
			{
				return 1;
			}
			else if (s.equalsIgnoreCase("descending"))
			{
				return 2;
			}
		}

		return 0;
	}

	/**
	 * Requires a non-negative count attribute. It then creates an item for every item child in
	 * document order and copies that child's flags onto it. Finally it checks the declared count
	 * against the field's own item count.
	 */
	private void readItems(final FieldItems field, final Element element) throws com.mirafen.util.InvalidContentException, IOException, PivotTableException
	{
		// Starting at -1 makes a missing count attribute fail the check below in the same way as
		// an explicit negative count.
		int itemCount = -1;
		if (XmlUtil.hasAttribute(element, "count"))
		{
			itemCount = XmlUtil.getAttributeAsInt(element, "count");
		}
		if (itemCount < 0)
		{
			throw new com.mirafen.util.InvalidContentException();
		}

		final NodeList items = XmlUtil.getChildNodesByTagName(element, "item");
		for (int i = 0; i < items.getLength(); i++)
		{
			final Element item = (Element) items.item(i);

			// Declared inside the loop so every item starts from these defaults and nothing
			// carries over from the previous item. sd and e default to true and the others to
			// false; an index of -1 means the x attribute was absent.
			String name = null;
			boolean isHidden = false;
			boolean isString = false;
			boolean isShowingDetail = true;
			boolean isCalculated = false;
			boolean isMissing = false;
			boolean hasChildItems = false;
			int itemIndex = -1;
			boolean isExpanded = false;
			boolean allowsDrilling = true;

			if (XmlUtil.hasAttribute(item, "n"))
			{
				name = XmlUtil.getAttribute(item, "n");
			}

			short type = 0;
			if (XmlUtil.hasAttribute(item, "t"))
			{
				// Without t the item keeps type 0, which the code treats as a data item.
				type = parseSubtotalType(XmlUtil.getAttribute(item, "t"));
			}

			if (XmlUtil.hasAttribute(item, "h"))
			{
				isHidden = XmlUtil.getAttributeAsBoolean(item, "h");
			}

			if (XmlUtil.hasAttribute(item, "s"))
			{
				isString = XmlUtil.getAttributeAsBoolean(item, "s");
			}

			if (XmlUtil.hasAttribute(item, "sd"))
			{
				isShowingDetail = XmlUtil.getAttributeAsBoolean(item, "sd");
			}

			if (XmlUtil.hasAttribute(item, "f"))
			{
				isCalculated = XmlUtil.getAttributeAsBoolean(item, "f");
			}

			if (XmlUtil.hasAttribute(item, "m"))
			{
				isMissing = XmlUtil.getAttributeAsBoolean(item, "m");
			}

			if (XmlUtil.hasAttribute(item, "c"))
			{
				hasChildItems = XmlUtil.getAttributeAsBoolean(item, "c");
			}

			if (XmlUtil.hasAttribute(item, "x"))
			{
				itemIndex = XmlUtil.getAttributeAsInt(item, "x");
			}

			if (XmlUtil.hasAttribute(item, "d"))
			{
				isExpanded = XmlUtil.getAttributeAsBoolean(item, "d");
			}

			if (XmlUtil.hasAttribute(item, "e"))
			{
				allowsDrilling = XmlUtil.getAttributeAsBoolean(item, "e");
			}

			// a data item must reference an index
			if (type == 0 && itemIndex < 0)
			{
				// For example an item with neither t nor x is rejected here, while t="default"
				// without x passes and is created with index -1.
				throw new com.mirafen.util.InvalidContentException();
			}

			// The caption is set only when n was present, so an item without n keeps whatever
			// caption makeItem gave it. The remaining flags are always written, defaults included.
			final ItemRef ref = field.makeItem(type, itemIndex);
			if (name != null)
			{
				ref.setUserCaption(name);
			}
			ref.setIsHidden(isHidden);
			ref.setIsString(isString);
			ref.setIsShowingDetail(isShowingDetail);
			ref.setIsCalculated(isCalculated);
			ref.setIsMissing(isMissing);
			ref.setHasChildItems(hasChildItems);
			ref.setIsExpanded(isExpanded);
			ref.setAllowsDrilling(allowsDrilling);
		}

		// Checked only after the loop, so on a mismatch the items have already been added to the
		// field. For example count="3" where the field then reports two items throws here.
		// AssertionError is an Error, so handlers catching InvalidContentException do not catch
		// it.
		if (itemCount != field.getItemCount())
		{
			throw new AssertionError();
		}
	}

	/**
	 * Case-insensitive lookup that maps data, default, sum, countA, avg, max, min, product, count,
	 * stdDev, stdDevP, var, varP, grand and blank to 0 through 14 in that order; for example "AVG"
	 * gives 4. Null or unknown text gives 0, so such an item is treated as a data item and must
	 * carry an x index.
	 */
	private short parseSubtotalType(String s)
	{
		if (s != null)
		{
			if (s.equalsIgnoreCase("data"))
				return 0;
			else if (s.equalsIgnoreCase("default"))
				return 1;
			else if (s.equalsIgnoreCase("sum"))
				return 2;
			else if (s.equalsIgnoreCase("countA"))
				return 3;
			else if (s.equalsIgnoreCase("avg"))
				return 4;
			else if (s.equalsIgnoreCase("max"))
				return 5;
			else if (s.equalsIgnoreCase("min"))
				return 6;
			else if (s.equalsIgnoreCase("product"))
				return 7;
			else if (s.equalsIgnoreCase("count"))
				return 8;
			else if (s.equalsIgnoreCase("stdDev"))
				return 9;
			else if (s.equalsIgnoreCase("stdDevP"))
				return 10;
			else if (s.equalsIgnoreCase("var"))
				return 11;
			else if (s.equalsIgnoreCase("varP"))
				return 12;
			else if (s.equalsIgnoreCase("grand"))
				return 13;
			else if (s.equalsIgnoreCase("blank"))
				return 14;
		}

		return 0;
	}

	private void readAutoSortScope(final FieldItems field, final Element element) throws com.mirafen.util.InvalidContentException, IOException
	{
		int sortType=0;
		if (XmlUtil.hasAttribute(element, "sortType"))
		{
			// Read as a plain integer, unlike the field-level sortType, which parseSortType
			// converts from text.
			sortType =XmlUtil.getAttributeAsInt(element, "sortType");
		}
	}
}
