/*
 * Shared form-control type constants. The field-button type uses Short.MAX_VALUE as its code.
 */
package com.mirafen.spreadsheet;

public interface FormControlTypes {

	FormControlType eControlChart =
	  new FormControlType((short) 5);

	FormControlType eControlComboBox =
	  new FormControlType((short) 20);
	
	FormControlType eControlFieldButton = new FormControlType(
	  Short.MAX_VALUE);
}
