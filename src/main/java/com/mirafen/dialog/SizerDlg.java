package com.mirafen.dialog;

import com.mirafen.View;

import java.text.NumberFormat;

/**
 * Shared value and unit conversion support for sizing dialogs.
 *  @exclude
 */
abstract class SizerDlg extends BaseDialog {

	/**
	 * Stores a value.
	 */
	private double convertValue;

	/**
	 * Unit type of the stored value.
	 */
	private int doubleValue;
	
	/**
	 * Set by the last twips conversion: true for centimeters, false for inches.
	 */
	static boolean metric = true;

	/**
	 * Initializes the sizerDlg and delegates the rest of the work
	 * to the parent.
	 */
	SizerDlg(View view, String str, boolean flag) {
		super(view, str, flag);
	}

	/**
	 * Returns the stored value formatted in its own unit.
	 */
	String formatValue() {
		double value = convertToUnit(doubleValue);
		return NumberFormat.getInstance().format(value);
	}

	/**
	 * Returns the unit type of the stored value.
	 */
	int getDoubleValue() {
		return doubleValue;
	}
	
	/**
	 * Converts the stored value to the given unit type.
	 * 
	 *  @param l - Type
	 *  @return double converted value  
	 */
	private double convertToUnit(int l)
	{
		return convertValue(convertValue, (short)doubleValue, (short)l);
	}

	/**
	 * Converts a value from one unit type to another
	 * (1 centimeters, 2 inches, 3 twips, 4 points).
	 */
	public double convertValue(double d, short oldType, short newType) {
		if (oldType == newType)
			return convertValue(d);
		switch (newType) {
		case 1: // centimeters
			switch (oldType) {
			case 2:
				return convertValue(d * 2.54D);
			case 4:
				return convertValue(d / 72D * 2.54D);
			case 3:
				return convertValue(d / 1440D * 2.54D);
			}
			break;

		case 2: // inches
			switch (oldType) {
			case 1:
				return convertValue(d / 2.54D);
			case 4:
				return convertValue(d / 72D);
			case 3:
				return convertValue(d / 1440D);
			}
			break;

		case 4: // points
			switch (oldType) {
			case 1:
				return convertValue(d / 2.54D * 72D);
			case 2:
				return convertValue(d * 72D);
			case 3:
				// A point is 20 twips (1440 / 72), so 40 twips gives 2 points.
				return convertValue(d / 20D);
			}
			break;

		case 3: // twips
			switch (oldType) {
			case 1:
				// Only conversions into twips add half a twip, so 1 inch gives 1440.5.
				return convertValue((d / 2.54D * 1440D) + 0.5D);
			case 2:
				return convertValue((d * 1440D) + 0.5D);
			case 4:
				return convertValue((d * 20D) + 0.5D);
			}
			break;
		}
		// Unknown unit pairs return the value unchanged.
		return convertValue(d);
	}

	/**
	 * Returns the given value.
	 */
	private double convertValue(double d) {
		return d;
	}

	/**
	 *  Sets parameters
	 *  
	 *	@param value
	 *  @param intValue
	 */
	void setValues(double value, int intValue) {
		convertValue = value;
		doubleValue  = intValue;
	}

	/**
	 * Parses the entered value and stores it with the given unit type.
	 * 
	 * @param entryValue
	 * @param type The unit type
	 * @throws Exception Occurs when an improper value is entered by the
	 * user.
	 */
	void parseAndSet(String entryValue, int type) throws Exception {

		try {
			// Any parse failure, including null, becomes one fixed message and leaves the stored
			// values untouched.
			double value = (new Double(entryValue)).doubleValue();
			setValues(value, type);
		} catch (Throwable e1) {
			throw new Exception("You have entered an invalid value.");
		}
	}

	/**
	 * Returns the stored value scaled by 256 for unit type 0,
	 * otherwise converted to twips.
	 */
	double getWidthUnits(int l) {
		double value = convertToUnit(l);
		if (l == 0) {
			// Unit 0 has no case in convertValue, so the stored value is scaled as is: 8 gives
			// 2048.5.
			value = value * 256.0D + 0.5D;
		} else {
			// For non-zero units the conversion above is discarded, because toTwips converts the
			// stored value again.
			value = toTwips(l);
		}

		return value;
	}
	/**
	 * Converts the given value to Twips and returns 
	 * the found value.
	 */
	double toTwips(int l) {
		double value = convertToUnit(l);
		if (l == 1) {
			// metric is static, so the last dialog to convert decides it for all dialogs.
			metric = true;
			value = value / 2.54D * 1440D + 0.5D;
		} else if (l == 2) {
			metric = false;
			value = value * 1440D + 0.5D;
		} else {
			// Only centimeters and inches reach twips; any other unit yields 0 and leaves metric
			// unchanged.
			value = 0;
		}
		return value;
	}
	
	/**
	 * Returns the stored value converted to the given unit, formatted.
	 * 
	 * @param intUnit unit type to convert to
	 * @return String 
	 */
	String formatValueIn(int intUnit) {
		double value = convertToUnit(intUnit);
		return NumberFormat.getInstance().format(value);
	}
	
}
