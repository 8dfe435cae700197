/*
 * Declares the number-format side of a cell format as an interface: typed constants for the format
 * type, the negative-number style and the fraction style, property keys, and the getters and
 * setters that read or change these. EFormat constants carry fixed values. ENegative and EFraction
 * constants are numbered by ErrorTypeBase's per-class counter in the order they are created.
 * EProperty keys take positions from one static counter. The interface's static fields are
 * initialised in textual order, so the declaration order below fixes each counted number.
 */
package com.mirafen.util;

import com.mirafen.CellException;

import java.util.Locale;

/**
 * The number format side of a cell format: the format type, fraction and negative styles, the
 * preset formats and the custom format text, with their property keys. The CellNumberFormat class
 * implements it. Fields declared in an interface are implicitly public static final, so every
 * constant below is visible to all callers without modifiers.
 */
public interface FormatSpec extends Formula {
	/**
	 * Takes its value explicitly through ErrorTypeBase(short), so making these constants never
	 * advances the per-class counter.
	 */
	static final class EFormat extends ErrorTypeBase {
	    public EFormat(short param1)
	    {
	        super(param1);
	    }
	}
	
	/**
	 * Made with no value, so each instance takes the next number of ErrorTypeBase's counter for
	 * this class, starting at 0.
	 */
	static final class ENegative extends ErrorTypeBase
	{
	}

    /**
     * The no-argument constructor of Formula.EProperty calls getNextPosition, so each key made
     * here draws the next position from positionCounter. That counter is static and shared by
     * every FormatSpec key.
     */
    static final class EProperty extends Formula.EProperty
    {
        private static int positionCounter;

        public int getNextPosition()
        {
            // Post-increment returns the current position and then advances the counter, so the
            // first key gets 0 and the second gets 1.
            return EProperty.positionCounter++;
        }
    }

	static final class EFraction extends ErrorTypeBase
	{
	}

	/**
	 * Created in this order, eFormat gets position 0 and eType gets position 1.
	 */
	static final FormatSpec.EProperty eFormat = new FormatSpec.EProperty();
	static final FormatSpec.EProperty eType = new FormatSpec.EProperty();
	/**
	 * The values run from 0 for eGeneral to 11 for eCustom, one per format type.
	 */
	static final FormatSpec.EFormat eGeneral = new FormatSpec.EFormat((short)0);
	static final FormatSpec.EFormat eNumber = new FormatSpec.EFormat((short)1);
	static final FormatSpec.EFormat eCurrency = new FormatSpec.EFormat((short)2);
	static final FormatSpec.EFormat eDate = new FormatSpec.EFormat((short)3);
	static final FormatSpec.EFormat eTime = new FormatSpec.EFormat((short)4);
	static final FormatSpec.EFormat ePercentage = new FormatSpec.EFormat((short)5);
	static final FormatSpec.EFormat eFraction = new FormatSpec.EFormat((short)6);
	static final FormatSpec.EFormat eScientific = new FormatSpec.EFormat((short)7);
	static final FormatSpec.EFormat eText = new FormatSpec.EFormat((short)8);
	static final FormatSpec.EFormat eAccounting = new FormatSpec.EFormat((short)9);
	static final FormatSpec.EFormat eSpecial = new FormatSpec.EFormat((short)10);
	static final FormatSpec.EFormat eCustom = new FormatSpec.EFormat((short)11);
	/**
	 * As the first ENegative instances made, these are numbered in declaration order:
	 * eNegativeMinus is 0 and eNegativeRedParentheses is 3.
	 */
	static final FormatSpec.ENegative eNegativeMinus = new FormatSpec.ENegative();
	static final FormatSpec.ENegative eNegativeRed = new FormatSpec.ENegative();
	static final FormatSpec.ENegative eNegativeParentheses = new FormatSpec.ENegative();
	static final FormatSpec.ENegative eNegativeRedParentheses = new FormatSpec.ENegative();
	/**
	 * Numbered in the same way, eFractionOneDigit is 0 and eFractionHundredths is 8. Inserting a
	 * constant shifts the number of every constant after it.
	 */
	static final FormatSpec.EFraction eFractionOneDigit = new FormatSpec.EFraction();
	static final FormatSpec.EFraction eFractionTwoDigits = new FormatSpec.EFraction();
	static final FormatSpec.EFraction eFractionThreeDigits = new FormatSpec.EFraction();
	static final FormatSpec.EFraction eFractionHalves = new FormatSpec.EFraction();
	static final FormatSpec.EFraction eFractionQuarters = new FormatSpec.EFraction();
	static final FormatSpec.EFraction eFractionEighths = new FormatSpec.EFraction();
	static final FormatSpec.EFraction eFractionSixteenths = new FormatSpec.EFraction();
	static final FormatSpec.EFraction eFractionTenths = new FormatSpec.EFraction();
	static final FormatSpec.EFraction eFractionHundredths = new FormatSpec.EFraction();

	void setFractionFormat(FormatSpec.EFraction fraction);

	FormatSpec.EFraction getFractionFormat();

	FormatSpec.EFormat getFormatType() throws CellException;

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

	void setCustomFormat(String arg0) throws CellException;

	void setCustomFormatLocal(String arg0) throws CellException;

	/**
	 * The style is an ErrorTypeBase constant, so callers compare the result by identity with the
	 * four ENegative constants above.
	 */
	ENegative getNegativeStyle();

	void setFixedFormat(int arg0, ENegative arg1, boolean arg2);

	int getDecimalPlaces();

	void setScientificFormat(int arg0);

	void setPercentFormat(int arg0);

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
