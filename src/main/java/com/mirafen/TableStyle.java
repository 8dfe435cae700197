/*
 * Lists the built-in table style names: medium 28 down to 1, light 21 down to 1, and dark 11 down
 * to 1. Callers can check whether a string names one of them.
 */
package com.mirafen;

public enum TableStyle {

	TableStyleMedium28,
	TableStyleMedium27,
	TableStyleMedium26,
	TableStyleMedium25,
	TableStyleMedium24,
	TableStyleMedium23,
	TableStyleMedium22,

	TableStyleMedium21,
	TableStyleMedium20,
	TableStyleMedium19,
	TableStyleMedium18,
	TableStyleMedium17,
	TableStyleMedium16,
	TableStyleMedium15,
	TableStyleMedium14,
	TableStyleMedium13,
	TableStyleMedium12,
	TableStyleMedium11,
	TableStyleMedium10,
	TableStyleMedium9,
	TableStyleMedium8,
	TableStyleMedium7,
	TableStyleMedium6,
	TableStyleMedium5,
	TableStyleMedium4,
	TableStyleMedium3,
	TableStyleMedium2,
	TableStyleMedium1,
	TableStyleLight21,
	TableStyleLight20,
	TableStyleLight19,
	TableStyleLight18,
	TableStyleLight17,
	TableStyleLight16,
	TableStyleLight15,
	TableStyleLight14,
	TableStyleLight13,
	TableStyleLight12,
	TableStyleLight11,
	TableStyleLight10,
	TableStyleLight9,
	TableStyleLight8,
	TableStyleLight7,
	TableStyleLight6,
	TableStyleLight5,
	TableStyleLight4,
	TableStyleLight3,
	TableStyleLight2,
	TableStyleLight1,
	TableStyleDark11,
	TableStyleDark10,

	TableStyleDark9,
	TableStyleDark8,
	TableStyleDark7,
	TableStyleDark6,
	TableStyleDark5,
	TableStyleDark4,
	TableStyleDark3,
	TableStyleDark2,
	TableStyleDark1;

	/**
	 * Scans values() and compares each name exactly and case-sensitively. "TableStyleLight9" gives
	 * true, "tablestylelight9" gives false, and null gives false because equals(null) is false.
	 */
	public static boolean contains(String test) {

		for (TableStyle c : TableStyle.values()) {
			if (c.name().equals(test)) {
				return true;
			}
		}

		return false;
	}

}
