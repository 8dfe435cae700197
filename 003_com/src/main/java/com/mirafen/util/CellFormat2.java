/*
 * Declares the formatting contract for a cell on top of Formula. It covers a format category, a
 * negative-number style, a fraction style, decimal places, preset date, time, special and locale
 * choices, and custom pattern strings. The category is one of twelve shared EFormat constants
 * coded 0 to 11. The negative and fraction styles are argument-free instances told apart only by
 * identity. Callers read and change these settings through the methods below, and getFormatType
 * and the custom-format setters can raise CellException.
 */
package com.mirafen.util;

import com.mirafen.CellException;

import java.util.Locale;

public interface CellFormat2 extends Formula {
	/**
	 * Format category that passes its short code to ErrorTypeBase; the constants below use codes 0
	 * through 11.
	 */
	static final class EFormat extends ErrorTypeBase {
	    public EFormat(short param1)
	    {
	        super(param1);
	    }
	}
	
	/**
	 * Holds no state of its own, so each negative-style constant below is recognised only by which
	 * instance it is.
	 */
	static final class ENegative extends ErrorTypeBase
	{
	}

    static final class EProperty extends Formula.EProperty
    {
        /**
         * Static, so one counter is shared by eFormat, eType and every other EProperty instance,
         * and positions are numbered across all of them together, starting at 0.
         */
        private static int positionCounter;

        public int getNextPosition()
        {
            // Post-increment returns the current value and then advances it: the first call on any
            // instance gives 0 and the next call on any instance gives 1.
            return EProperty.positionCounter++;
        }
    }

	/**
	 * Like ENegative, this has no state, so each fraction constant is distinguished only by
	 * reference.
	 */
	static final class EFraction extends ErrorTypeBase
	{
	}

	/**
	 * Two separate property keys that still draw from the single static position counter.
	 */
	static final CellFormat2.EProperty eFormat = new CellFormat2.EProperty();
	static final CellFormat2.EProperty eType = new CellFormat2.EProperty();
	/**
	 * Codes follow declaration order, from eGeneral at 0 to eCustom at 11; interface fields are
	 * implicitly public static final, so these instances are shared by every implementation.
	 */
	static final CellFormat2.EFormat eGeneral = new CellFormat2.EFormat((short)0);
	static final CellFormat2.EFormat eNumber = new CellFormat2.EFormat((short)1);
	static final CellFormat2.EFormat eCurrency = new CellFormat2.EFormat((short)2);
	static final CellFormat2.EFormat eDate = new CellFormat2.EFormat((short)3);
	static final CellFormat2.EFormat eTime = new CellFormat2.EFormat((short)4);
	static final CellFormat2.EFormat ePercentage = new CellFormat2.EFormat((short)5);
	static final CellFormat2.EFormat eFraction = new CellFormat2.EFormat((short)6);
	static final CellFormat2.EFormat eScientific = new CellFormat2.EFormat((short)7);
	static final CellFormat2.EFormat eText = new CellFormat2.EFormat((short)8);
	static final CellFormat2.EFormat eAccounting = new CellFormat2.EFormat((short)9);
	static final CellFormat2.EFormat eSpecial = new CellFormat2.EFormat((short)10);
	static final CellFormat2.EFormat eCustom = new CellFormat2.EFormat((short)11);
	static final CellFormat2.ENegative eNegativeMinus = new CellFormat2.ENegative();
	static final CellFormat2.ENegative eNegativeRed = new CellFormat2.ENegative();
	static final CellFormat2.ENegative eNegativeParentheses = new CellFormat2.ENegative();
	static final CellFormat2.ENegative eNegativeRedParentheses = new CellFormat2.ENegative();
	static final CellFormat2.EFraction eFractionOneDigit = new CellFormat2.EFraction();
	static final CellFormat2.EFraction eFractionTwoDigits = new CellFormat2.EFraction();
	static final CellFormat2.EFraction eFractionThreeDigits = new CellFormat2.EFraction();
	static final CellFormat2.EFraction eFractionHalves = new CellFormat2.EFraction();
	static final CellFormat2.EFraction eFractionQuarters = new CellFormat2.EFraction();
	static final CellFormat2.EFraction eFractionEighths = new CellFormat2.EFraction();
	static final CellFormat2.EFraction eFractionSixteenths = new CellFormat2.EFraction();
	static final CellFormat2.EFraction eFractionTenths = new CellFormat2.EFraction();
	static final CellFormat2.EFraction eFractionHundredths = new CellFormat2.EFraction();

	/**
	 * Takes one of the EFraction constants declared above, such as eFractionQuarters, rather than
	 * a numeric code.
	 */
	void setFractionFormat(CellFormat2.EFraction fraction);

	CellFormat2.EFraction getFractionFormat();

	/**
	 * Callers must handle CellException here, which the plain getters do not declare.
	 */
	CellFormat2.EFormat getFormatType() throws CellException;

	CellValue getValueFormatSampleValue();

	void setValueFormatSampleValue(CellValue arg0);

	String[] getPresetSpecialFormatSamples();

	String[] getPresetSpecialFormatSamples(int arg0);

	int getPresetSpecialFormat();

	void setPresetSpecialFormat(int arg0, int arg1);

	void setPresetSpecialFormat(int arg0);

	String[] getPresetDateFormatSamples();

	String[] getPresetDateFormatSamples(int arg0);

	int getPresetDateFormat();

	void setPresetDateFormat(int arg0, int arg1);

	void setPresetDateFormat(int arg0);

	String[] getPresetTimeFormatSamples();

	String[] getPresetTimeFormatSamples(int arg0);

	int getPresetTimeFormat();

	void setPresetTimeFormat(int arg0, int arg1);

	void setPresetTimeFormat(int arg0);

	String getCustomFormat();

	String getCustomFormatLocal();

	/**
	 * One of only two setters declared to throw CellException, paired with the Local variant
	 * below.
	 */
	void setCustomFormat(String arg0) throws CellException;

	void setCustomFormatLocal(String arg0) throws CellException;

	ENegative getNegativeStyle();

	/**
	 * The negative style is passed as an ENegative constant such as eNegativeRedParentheses, not
	 * as a code.
	 */
	void setFixedFormat(int arg0, ENegative arg1, boolean arg2);

	int getDecimalPlaces();

	void setScientificFormat(int arg0);

	void setPercentFormat(int arg0);

	/**
	 * The three-argument overload adds an int after the negative style; both take the
	 * decimal-style int first.
	 */
	void setCurrencyFormat(int arg0, ENegative arg1);

	void setCurrencyFormat(int arg0, ENegative arg1, int arg2);

	void setAccountingFormat(int arg0, int arg1);

	void setAccountingFormat(int arg0);

	void setGeneralFormat();

	void setTextFormat();

	String[] getPresetLocales();

	int getPresetLocale();

	int getPresetLocaleIndex(Locale arg0);

	String[] getPresetCurrencyLocales();

}
