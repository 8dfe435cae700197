package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.paint.PaletteHolder;
import com.mirafen.paint.PaletteProvider;
import com.mirafen.ss.Book;
import com.mirafen.ss.CellFormat;
import com.mirafen.ss.Formula;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.LocaleInfo;

/**
 * The data validation part of a cell format: the rule formula, relative to the cell (row, col)
 * it was entered for, and the message text. The rule is parsed and shown through the calc engine
 * of the owning cell format's book, in the file locale or, for the Local forms, the user's.
 */
public class ValidationSettings extends PaletteHolder implements ValidationProperty {

	private Formula ruleFormula;
	private int row;
	private int col;
	private String text;
	/** The title of the error box; defined with the message text (eText). */
	private String title;

	public ValidationSettings(PaletteProvider owner) {
		super(owner);
	}

	protected ValidationSettings(ValidationSettings source, ComputeContext context) {
		super(source, context);
	}

	@Override
	public void init() {
		super.init();
		ruleFormula = null;
		row = 0;
		col = 0;
		text = null;
		title = null;
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new ValidationSettings(this, context);
	}

	@Override
	public void copy(CopySource source, ComputeContext context) {
		ValidationSettings other = (ValidationSettings) source;
		ruleFormula = other.ruleFormula;
		row = other.row;
		col = other.col;
		text = other.text;
		title = other.title;
		super.copy(source, context);
	}

	private Book getBook() {
		return ((CellFormat) paletteSource).getBook();
	}

	public Formula getRuleFormula() {
		return ruleFormula;
	}

	/** The rule in the file locale, as the cell (row, col) it was set for sees it; null if none. */
	public String getRule() {
		Book book = getBook();
		return unparse(book, book.getGroup().getBasicLocaleInfo(536870912));
	}

	public String getRuleLocal() {
		Book book = getBook();
		return unparse(book, book.getGroup().getBasicLocaleInfo());
	}

	private String unparse(Book book, LocaleInfo localeInfo) {
		if (ruleFormula == null)
			return null;
		return book.getCalcEngine().unparse(ruleFormula, book, null, row, col, localeInfo).toString();
	}

	public String getText() {
		return text;
	}

	public void setRule(Formula formula, int row, int col) {
		ruleFormula = formula;
		this.row = row;
		this.col = col;
		setDefineProp(eRule, true);
	}

	public void setRule(String rule, int row, int col) throws CellException {
		Book book = getBook();
		setRule(parse(book, rule, row, col, book.getGroup().getBasicLocaleInfo(536870912)), row, col);
	}

	public void setRuleLocal(String rule, int row, int col) throws CellException {
		Book book = getBook();
		setRule(parse(book, rule, row, col, book.getGroup().getBasicLocaleInfo()), row, col);
	}

	private static Formula parse(Book book, String rule, int row, int col, LocaleInfo localeInfo)
			throws CellException {
		if (rule == null)
			return null;
		book.getLock();
		try {
			return book.getCalcEngine().parse(rule, book, null, row, col, 12288, null, localeInfo);
		} finally {
			book.releaseLock();
		}
	}

	public void setText(String text) {
		this.text = text;
		setDefineProp(eText, true);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		setDefineProp(eText, true);
	}

	/** Takes the properties that the other validation defines. */
	public void combine(ValidationSettings other) {
		if (other.isDefined(eRule))
			setRule(other.ruleFormula, other.row, other.col);
		if (other.isDefined(eText)) {
			setText(other.text);
			setTitle(other.title);
		}
	}
}
