package pivot;

import com.mirafen.CellException;
import com.mirafen.util.ShapeOperationException;
import com.mirafen.util.NoSuchItemException;

/**
 * This is the PivotField API object.
 * Fields are atomic items within a PivotTable which are divided into
 * Row Fields, Column Fields, Page Fields, Filter Fields and Data Fields.
 * The PivotField API object allows the user to read and manipulate
 * most aspects of the fields.
 * 
 */

public interface PivotFieldApi
{

	/**
	 * This method adds a calculated item using Formula
	 *
	 * @param strName java.lang.String
	 * @param formula String Formula
	 * @return PivotItemApi
	 * @exception PivotTableException
	 * @exception InvalidNameException
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract PivotItemApi addCalculatedItem(String strName,
												   String formula) throws
		PivotTableException, InvalidNameException, PivotRangeException,
		CellException;

	/**
	 * This method adds a calculated item using a localised formula
	 *
	 * @param strName java.lang.String
	 * @param strFormulaLocal formula - localised
	 * @return PivotItemApi
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract PivotItemApi addCalculatedItemLocal(String strName,
		String strFormulaLocal) throws PivotRangeException, CellException;

	/**
	 * This method copies a field group definition
	 *
	 * @param groupdef FieldGroupDefAPI
	 * @exception PivotFieldException
	 * @exception PivotTableException
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void applyFieldGroupDef(FieldGroupDefAPI groupdef) throws
		PivotRangeException, PivotTableException, PivotFieldException, CellException;

	/**
	 * This method returns true if field can be added to given area
	 *
	 * @param area AreaAPI
	 * @return boolean
	 */
	public abstract boolean canAddToArea(AreaAPI area);

	/**
	 * This method throws an exception if a calculated item cannot be added
	 *
	 * @exception PivotTableException
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void checkCanAddCalculatedItem() throws PivotTableException,
		PivotRangeException, CellException;

	/**
	 * This method throws an exception if the date group dialog cannot be shown
	 *
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void checkCanShowDateGroupDialog() throws PivotRangeException,
		CellException;

	/**
	 * This method throws an exception if the field settings dialog cannot be shown
	 *
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void checkCanShowFieldSettings() throws PivotRangeException,
		CellException;

	/**
	 * This method throws an exception if the field filter dialog cannot be shown
	 *
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void checkCanShowItemFilterDlg() throws PivotRangeException,
		CellException;

	/**
	 * This method throws an exception if the numeric group dialog cannot be shown
	 *
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void checkCanShowNumericGroupDialog() throws
		PivotRangeException, CellException;

	/**
	 * This method creates and returns a field group definition
	 *
	 * @return FieldGroupDefAPI
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract FieldGroupDefAPI createFieldGroupDef() throws
		PivotRangeException, CellException;

	/**
	 * This method deletes a calculated item by name
	 *
	 * @param strName java.lang.String
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void deleteCalculatedItem(String strName) throws
		PivotRangeException, CellException;

	/**
	 * This method returns a calculated item by index
	 *
	 * @param nIndex int
	 * @return PivotItemApi
	 */
	public abstract PivotItemApi getCalculatedItem(int nIndex);

	/**
	 * This method returns the number of calculated items in the field
	 *
	 * @return int
	 */
	public abstract int getCalculatedItemCount();

	/**
	 * This method returns true if the field has a calculated item
	 *
	 * @return boolean
	 */
	public abstract boolean hasCalculatedItem();

	/**
	 * This method gets a data field settings
	 *
	 * @return dfsDataFieldSettings
	 */
	public abstract PivotItems getDataFieldSettings();

	/**
	 * This method returns and fills a field group def for the current field
	 *
	 * @return FieldGroupDefAPI
	 */
	public abstract FieldGroupDefAPI getFieldGroupDef();

	/**
	 * This method queries the field settings
	 *
	 * @return fsFieldSettings
	 */
	public abstract FieldSettings getFieldSettings();

	/**
	 * This method returns the formula for a formula field
	 *
	 * @return java.lang.String
	 */
	public abstract String getFormula();

	/**
	 * This method returns the localised formula for a formula field
	 *
	 * @return java.lang.String
	 */
	public abstract String getFormulaLocal();

	/**
	 * This method returns a specified item
	 *
	 * @param i int
	 * @exception com.mirafen.util.NoSuchItemException
	 * @exception com.mirafen.CellException
	 */
	public abstract PivotItemApi getItem(int i) throws NoSuchItemException, CellException;

	/**
	 * This method returns an item by name
	 *
	 * @param strItem java.lang.String
	 */
	public abstract PivotItemApi getItem(String strItem);

	/**
	 * This method returns the number of items in the field
	 *
	 */
	public abstract int getItemCount();

	/**
	 * This method queries the name of a field
	 *
	 * @return java.lang.String
	 */
	public abstract String getName();

	/**
	 * This method returns the field orientation
	 *
	 * @return EArea
	 */
	public abstract PivotRangeSource.EArea getOrientation();

	/**
	 * This method returns the field page item
	 *
	 * @return PivotItemApi
	 * @exception PivotTableException
	 * @exception com.mirafen.CellException
	 */
	public abstract PivotItemApi getPage() throws PivotTableException,
		CellException;

	/**
	 * This method returns page items that apply to the field.
	 *
	 * @return PivotItemApi array
	 * @exception PivotTableException
	 * @exception com.mirafen.CellException
	 */
	public abstract PivotItemApi[] getPageItems() throws PivotTableException,
		CellException;

	/**
	 * This method returns the position in a row or column group.
	 *
	 * @return int
	 */
	public abstract int getPosition();

	/**
	 * This method queries the source name of a field
	 *
	 * @return java.lang.String
	 */
	public abstract String getSourceName();

	/**
	 * This method returns a specific summary field.
	 *
	 * @return PivotFieldApi
	 * @exception PivotTableException
	 * @exception com.mirafen.util.NoSuchItemException
	 * @exception com.mirafen.CellException
	 */
	public abstract PivotFieldApi getSummary(int nIndex) throws
		PivotTableException, NoSuchItemException, CellException;

	/**
	 * This method returns the number of summary fields
	 *
	 * @return int
	 */
	public abstract int getSummaryCount();

	/**
	 * This method queries the summary settings
	 *
	 */
	public abstract CalculatedField getSummaryFieldSettings();

	/**
	 * This method hides a field from the current view.
	 *
	 * @exception com.mirafen.util.ShapeOperationException
	 * @exception PivotRangeException
	 * @exception PivotFieldException
	 * @exception com.mirafen.CellException
	 */
	public abstract void hide() throws ShapeOperationException, PivotRangeException,
			PivotFieldException, CellException;

	/**
	 *
	 * @return PivotFieldBase
	 */
	public abstract PivotFieldBase getField();

	/**
	 * This method returns true if a field is calculated
	 */
	public abstract boolean isCalculated();

	/**
	 * This method returns true if the field is a data field.
	 *
	 */
	public abstract boolean isDataField();

	/**
	 * This method returns true if the field has been deleted.
	 * 
	 * 
	 */
	public abstract boolean isDeleted();

	/**
	 * This method returns true if the field is grouped.
	 *
	 */
	public abstract boolean isGrouped();

	/**
	 * This method returns true if the field is an inner field.
	 *
	 */
	public abstract boolean isInner();

	/**
	 * This method returns true if the field is a numeric field.
	 *
	 * @return boolean
	 */
	public abstract boolean isNumeric();

	/**
	 * This method returns true if the field is a summary field.
	 * 
	 * 
	 */
	public abstract boolean isSummary();

	/**
	 * This method sets the data field settings
	 *
	 * @param dfsDataFieldSettings PivotItems
	 * @exception PivotTableException
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void setDataFieldSettings(PivotItems dfsDataFieldSettings) throws
		PivotTableException, PivotRangeException, CellException;

	/**
	 * This method sets field settings
	 *
	 * @param fsFieldSettings FieldSettings
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void setFieldSettings(FieldSettings fsFieldSettings) throws
		PivotRangeException, CellException;

	/**
	 * This method sets the formula of the field
	 *
	 * @param strFormulaR1C1 formula
	 * @exception com.mirafen.util.ShapeOperationException
	 * @exception PivotTableException
	 * @exception InvalidNameException
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void setFormula(String strFormulaR1C1) throws ShapeOperationException,
		PivotTableException, InvalidNameException, PivotRangeException,
		CellException;

	/**
	 * This method sets the formula of the field using a localised formula
	 *
	 * @param strFormulaLocal formula - localised
	 * @exception com.mirafen.util.ShapeOperationException
	 * @exception PivotTableException
	 * @exception InvalidNameException
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void setFormulaLocal(String strFormulaLocal) throws
		ShapeOperationException, PivotTableException, InvalidNameException,
		PivotRangeException, CellException;

	/**
	 * This method sets the name of a field.
	 *
	 * @param strName java.lang.String
	 * @exception PivotRangeException
	 * @exception PivotNameException
	 * @exception InvalidNameException
	 * @exception com.mirafen.CellException
	 */
	public abstract void setName(String strName) throws PivotRangeException,
		PivotNameException, InvalidNameException, CellException;

	/**
	 * This method sets the page field
	 *
	 * @param strItem java.lang.String
	 * @exception PivotRangeException
	 * @exception PivotTableException
	 * @exception com.mirafen.CellException
	 */
	public abstract void setPage(String strItem) throws PivotRangeException,
		PivotTableException, CellException;

	/**
	 * This method sets the page field
	 *
	 * @param pi PivotItemApi
	 * @exception PivotRangeException
	 * @exception PivotTableException
	 * @exception com.mirafen.CellException
	 */
	public abstract void setPage(PivotItemApi pi) throws PivotRangeException,
		PivotTableException, CellException;

	/**
	 * This method sets the row or column field position
	 *
	 * @param nPosition int
	 * @exception com.mirafen.util.ShapeOperationException
	 * @exception PivotRangeException
	 * @exception PivotTableException
	 * @exception PivotFieldException
	 * @exception com.mirafen.CellException
	 */
	public abstract void setPosition(int nPosition) throws ShapeOperationException,
		PivotRangeException, PivotTableException, PivotFieldException, CellException;

	/**
	 * This method sets summary field settings
	 *
	 * @param sfsSummaryFieldSettings CalculatedField
	 * @exception PivotRangeException
	 * @exception com.mirafen.CellException
	 */
	public abstract void setSummaryFieldSettings(CalculatedField sfsSummaryFieldSettings) throws
		PivotRangeException, CellException;

	/**
	 * This method ungroups a grouped field.
	 *
	 * @exception com.mirafen.CellException
	 */
	public abstract void ungroup() throws CellException;
}
