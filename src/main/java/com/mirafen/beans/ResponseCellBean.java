/*
 * Holds a cell's formatted display text and its formula as two independent properties, each null
 * until set.
 */
package com.mirafen.beans;

public class ResponseCellBean {
	private String formattedText;
	private String formula;
	
	public String getFormattedText() {
		return formattedText;
	}
	public void setFormattedText(String formattedText) {
		this.formattedText = formattedText;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	
	
}
