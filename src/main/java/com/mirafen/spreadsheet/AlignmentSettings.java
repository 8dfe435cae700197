package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.paint.AlignmentFormat;
import com.mirafen.paint.PaletteProvider;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The alignment part of a cell format: the paint alignment, with the merge flag and the indent
 * that a cell adds. Each setter marks its property as defined.
 */
public class AlignmentSettings extends AlignmentFormat implements CellFormatSpec {

	private boolean mergeCells;
	private int indent;

	public AlignmentSettings(PaletteProvider owner) {
		super(owner);
	}

	protected AlignmentSettings(AlignmentSettings source, ComputeContext context) {
		super(source, context);
	}

	@Override
	public void init() {
		super.init();
		mergeCells = false;
		indent = 0;
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new AlignmentSettings(this, context);
	}

	@Override
	public void copy(CopySource source, ComputeContext context) {
		AlignmentSettings other = (AlignmentSettings) source;
		mergeCells = other.mergeCells;
		indent = other.indent;
		super.copy(source, context);
	}

	/**
	 * The cell codes that the paint alignment does not know: 0 General, 4 Fill, 6 Center across
	 * cells; the others as the paint alignment gives them.
	 */
	@Override
	public EHorizontal getEHorizontal(short code) throws CellException {
		switch (code) {
		case 0:
			return eHorizontalGeneral;
		case 4:
			return eHorizontalFill;
		case 6:
			return eHorizontalCenterAcrossCells;
		default:
			return super.getEHorizontal(code);
		}
	}

	public boolean isMergeCells() {
		return mergeCells;
	}

	public void setMergeCells(boolean mergeCells) {
		this.mergeCells = mergeCells;
		setDefineProp(eMergeCells, true);
	}

	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
		setDefineProp(eIndent, true);
	}
}
