/*
 * Turns a double into decimal text. doubleToDigits rounds the value and splits it into integer,
 * fraction and exponent digit buffers, append writes the sign, digits, separator and exponent into
 * a CharBuffer, and the appendDoubleToBuf methods run both in that order with fixed settings. The
 * buffers and sign flags are shared instance state, so an instance formats one number at a time
 * and append must follow doubleToDigits. computeFraction instead reduces a value to an integer
 * part and a numerator over a denominator.
 */
package com.mirafen.util;

import numeric.NumberComparator;

public class DoubleTextFormatter {
	boolean isNegative; // & fraction
	boolean expNegative;
	CharBuffer intDigits = new CharBuffer();
	CharBuffer fracDigits = new CharBuffer();
	CharBuffer expDigits = new CharBuffer();
	double intPart;
	double fracNumerator;
	double fracDenominator;

	void appendExponent(CharBuffer result) {
		if (expDigits.length() != 0) {
			result.append('E');
			result.append(expNegative ? '-' : '+');
			// The exponent is padded to at least two digits, so expDigits "5" with expNegative set
			// gives E-05.
			if (expDigits.length() == 1)
				result.append('0');
			result.append(expDigits);
		}

	}

	public void append(CharBuffer result, CharacterInfo defaultLocale) {
		append(result, defaultLocale.m_ch);
	}

	public void append(CharBuffer result, char decimalSep) {
		if (isNegative)
			result.append('-');
		if (intDigits.length() == 0)
			result.append('0');
		else
			result.append(intDigits);
		if (fracDigits.length() != 0) {
			result.append(decimalSep);
			result.append(fracDigits);
		}
		appendExponent(result);
	}

	/**
	 * Uses precision as the digit count and keeps 14 significant digits, switching to exponent
	 * form at a decimal exponent of 21 or above, or -20 or below.
	 */
	public void appendDoubleToBuf(double d, int precision, CharBuffer buf, CharacterInfo symbols) {
		doubleToDigits(d, precision, 21, 14, true, 0);
		append(buf, symbols);
	}

	public void appendDoubleToBuf(double d, CharBuffer buf, CharacterInfo symbols) {
		appendDoubleToBuf(d, buf, symbols.m_ch);
	}

	public void appendDoubleToBuf(double d, CharBuffer buf, char decimal) {
		doubleToDigits(d, 15, 21, 14, true, 0);
		append(buf, decimal);
	}

	public void appendDoubleToBuf(double d, CharBuffer buf, char decimal, int sigDigits) {
		doubleToDigits(d, 17, 21, sigDigits, true, 0);
		append(buf, decimal);
	}

	// scientificBefore - if less than 0, disables exponents and leaves a zero value empty,
	// if 0 forces exp, else uses exp once the decimal exponent reaches this limit
	// scientificAfter - precision used when rounding the scaled value
	// climZero - digits kept before the decimal point in exponent format
	public void doubleToDigits(double d, int digits, int scientificBefore, int scientificAfter, boolean reduceZeros, int climZero) {
		int decimalExpCorrect = 0;
		boolean noCommas = scientificBefore < 0;

		expNegative = false;
		intDigits.clear();
		fracDigits.clear();
		expDigits.clear();

		if (isNegative = d < -0.)
			d = -d;
		if (d <= 0.)
			;
		else {
			// Infinity is clamped to the largest finite double so that the scaling below works on
			// a finite value.
			if (d >= Double.POSITIVE_INFINITY)
				d = Double.MAX_VALUE;
			double divisor = d;
			// With exponents disabled, the value is first scaled by digits decimal places; if that
			// stays below 1e15 the last digits digits count as fraction, otherwise the
			// significant-digit path runs with digits forced to 15.
			if (noCommas && ((divisor = NumberComparator.pow10(d, digits)) < 1e15)) {
				decimalExpCorrect = -digits;
				// leave divisor
			} else {
				if (noCommas)
					digits = 15;
				int shift = digits - NumberComparator.firstDigit(d);
				decimalExpCorrect -= shift;
				if (shift > 308) {
					d = NumberComparator.pow10(d, shift - 308);
					shift = 308;
				}
				divisor = NumberComparator.pow10(d, shift);
			}
			int sigFigShift = scientificAfter - (int) NumberComparator.log10(divisor);
			double shiftedFrac = NumberComparator.pow10(divisor, sigFigShift);
			long sig6digits = (long) (shiftedFrac + 0.5);
			d = NumberComparator.pow10(sig6digits, -sigFigShift);
			intDigits.append((long) (d + 0.5));
		}

		// A zero value leaves intDigits empty; without noCommas it becomes "0", with noCommas it
		// stays empty, and the sign flag is cleared either way.
		switch (intDigits.length()) {
			case 0:
				isNegative = false;
				if (noCommas)
					break;
				intDigits.append('0');
				break;
			case 1:
				if (noCommas && intDigits.charAt(0) == '0') {
					intDigits.clear();
					isNegative = false;
				}
				break;
			default:
				break;
		}

		boolean useScientific = scientificBefore == 0;
		if (!useScientific && scientificBefore > 0) {
			// exp is the decimal exponent of the first digit; with scientificBefore 21, intDigits
			// "12345" and decimalExpCorrect -3 give exp 1, which stays in plain form.
			int exp = intDigits.length() + decimalExpCorrect - 1;
			if (exp >= scientificBefore || exp <= -(scientificBefore - 1))
				useScientific = true;
		}
		if (!useScientific) {
			if (decimalExpCorrect > 0)
				intDigits.repeatChar('0', decimalExpCorrect);
			else if (decimalExpCorrect < 0) {
				int pad0s = -decimalExpCorrect;
				int cutCount = pad0s > intDigits.length() ? intDigits.length() : pad0s;
				fracDigits.cut(intDigits, intDigits.length() - cutCount, 0, cutCount);
				if (cutCount < pad0s)
					fracDigits.repeatChar('0', 0, pad0s - cutCount);
			}
		} else {
			// Example: intDigits "12000" with decimalExpCorrect -2 strips to "12" and -1, then
			// climZero 1 moves "2" into fracDigits for exponent 0... giving the text 1.2E+02.
			while (intDigits.length() > 1 && intDigits.charAt(intDigits.length() - 1) == '0') {
				intDigits.truncate(intDigits.length() - 1);
				decimalExpCorrect++;
			}
			if (climZero < 1)
				climZero = 1;
			if (intDigits.length() > climZero) {
				decimalExpCorrect += intDigits.length() - climZero;
				fracDigits.cut(intDigits, climZero, 0, intDigits.length() - climZero);
			}
			if (expNegative = decimalExpCorrect < 0)
				decimalExpCorrect = -decimalExpCorrect;
			expDigits.append(decimalExpCorrect);
			fracDigits.truncate(digits);
		}
		if (reduceZeros) {
			while (fracDigits.length() > 0 && fracDigits.charAt(fracDigits.length() - 1) == '0')
				fracDigits.truncate(fracDigits.length() - 1);
		}
	}

	void computeFraction(double d, int splitInt, int maxPrecision, int denominatorStart) {
		boolean fixedDenominator = denominatorStart != 0;
		intPart = 0.;
		fracDenominator = fixedDenominator ? denominatorStart : 1.;
		if (isNegative = d < 0.)
			d = -d;
		double maxDenom = fixedDenominator ? fracDenominator : NumberComparator.pow10(maxPrecision);
		// The added term is 1/(2(maxDenom-1)); with maxDenom 11 it is 0.05, so 2.96 yields intpart
		// 3 and a zero fraction.
		double intpart = NumberComparator.floor(d + (1. - (maxDenom - 2) / (maxDenom - 1)) / 2);
		if (d < intpart)
			d = intpart;
		double fracpart = d - intpart;
		if (splitInt != 0) {
			intPart = intpart;
			d = fracpart;
		}
		if (fixedDenominator) {
			fracNumerator = NumberComparator.floor(d * fracDenominator + 0.5);
		} else {
			if (fracpart != 0.) {
				// search for the denominator that approximates the fraction best
				double minError = Double.MAX_VALUE;
				// The search keeps the denominator with the smallest rounding error and stops
				// below 1e-14; for fracpart 0.5 it tries 1 (error 0.5), then 2 (error 0) and
				// stops.
				double tryDenominator = NumberComparator.floor(1. / fracpart) - 1.;
				if (tryDenominator < 1)
					tryDenominator = 1.;
				for (; tryDenominator < maxDenom; tryDenominator++) {
					double tryFracpart = NumberComparator.floor(fracpart * tryDenominator + 0.5) / tryDenominator;
					double err = Math.abs(tryFracpart - fracpart);
					if (err >= minError)
						continue;
					minError = err;
					fracDenominator = tryDenominator;
					if (err < 1e-14)
						break;
				}
			}
			fracNumerator = NumberComparator.floor(d * fracDenominator + 0.5);
		}
		if (fracNumerator == 0.)
			fracDenominator = 1.;
	}

}
