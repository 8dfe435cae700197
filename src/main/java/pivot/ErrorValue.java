/*
 * Wraps a spreadsheet error code as a pivot cache value: it turns the code into display text,
 * writes it into a cell value, and supplies both an ordering against other items and a sort
 * priority.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

public class ErrorValue extends CacheValue {
	private final int errorCode;

	/**
	 * When fromExcel is set, the code is narrowed to short and converted; otherwise it is stored
	 * as given.
	 */
	ErrorValue(int errorCode, boolean fromExcel) {
		this.errorCode = fromExcel?com.mirafen.spreadsheet.ErrorCodeConverter.cvtFromExcelError((short)errorCode):errorCode;
	}

	public Copyable sharedNewInstance(ComputeContext undoCtx) {
		return new ErrorValue(this.errorCode, false);
	}

	protected Object getKey() {
		return new Integer(this.errorCode);
	}

	public int compare(CopySource item) {
		int returnVal;
		if(item instanceof ErrorValue) {
			ErrorValue other = (ErrorValue)item;
			// Error values order by code, before date values and after any other item.
			returnVal = this.errorCode - other.errorCode;
		} else if(item instanceof DateTimeValue) {
			returnVal = -1;
		} else {
			returnVal = 1;
		}

		return returnVal;
	}

	protected CharBuffer getValueAsCharBuffer(CellGroup info) {
		CharBuffer buf = new CharBuffer();
		buf.init(CellValue.getValueErrorToken((short)this.errorCode, info));
		return buf;
	}

	protected int getErrorCode() {
		return this.errorCode;
	}

	protected void getValueInValue(CellValue value) {
		value.setError(this.errorCode);
	}

	protected int getSortingPriority() {
		return 4;
	}

	/**
	 * Returns 1 when this code is lower, -1 when higher and 0 when equal, so codes 3 and 7 give 1
	 * and the lower code ranks after; item must be an ErrorValue or the cast fails.
	 */
	protected int compare(CellGroup info, CacheValue item, boolean isAscending, boolean caseSensitive) {
		ErrorValue other = (ErrorValue)item;
		return this.errorCode != other.errorCode?(this.errorCode <= other.errorCode?1:-1):0;
	}
}
