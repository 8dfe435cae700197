package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.paint.Alignment;
import com.mirafen.paint.Alignment.EHorizontal;
import com.mirafen.paint.AlignmentFormat;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PropertyBag;

/***************************************************************
 * Stores up the Format Cell|Alignment Tab settings. <p>
 * These methods include <br>
 * <br>
 *<UL>
 *<LI>{@link #isShrinkToFit} <LI>{@link #setShrinkToFit}
 *<LI>{@link #isMergeCells} <LI>{@link #setMergeCells}
 *<LI>{@link #getIndent} <LI>{@link #setIndent}
 *<LI>{@link #setHorizontalAlignment}
 *</UL>
 *
 ******************************************************************/
public class CellAlignment extends AlignmentFormat implements CellFormatting {
	private boolean mergeCells;

	private boolean shrinkToFit;

	private int indent;

	protected CellAlignment(CellAlignment cellAlignment,
			ComputeContext computeContext) {
		super(cellAlignment, computeContext);
	}

	public CellAlignment(com.mirafen.paint.PaletteProvider paletteProvider) {
		super(paletteProvider);
	}

	/**
	 * Initiates a new default format
	 */
	public void init() {
		// New formats start with general horizontal alignment.
		super.init();
		horizontalAlignment = eHorizontalGeneral;
	}

	/**
	 * Clones this format
	 * 
	 * @param computeContext
	 *            the context used by the new format.
	 */
	public Copyable newInstance(ComputeContext computeContext) {
		return new CellAlignment(this, computeContext);
	}

	/**
	 * Used internally to copy this format
	 */
	public void copy(CopySource copySource, ComputeContext destValid) {

		// copySource must be a CellAlignment, or this cast throws ClassCastException. The merge,
		// shrink and indent fields are copied before the parent copies its own state.
		CellAlignment source = (CellAlignment) copySource;
		mergeCells = source.mergeCells;
		shrinkToFit = source.shrinkToFit;
		indent = source.indent;

		super.copy(copySource, destValid);
	}

	// ////////////////////////////////////////////////////////////////////
	// Alignment
	// ////////////////////////////////////////////////////////////////////

	/**
	 * Gets whether text should be shrunk to fit in cell
	 * 
	 * @return true or false
	 */
	public boolean isShrinkToFit() {
		return shrinkToFit;
	}

	/**
	 * Set whether text should be shrunk to fit in cell
	 * 
	 * @param shrinkToFit
	 *            The shrinkToFit to set
	 */
	public void setShrinkToFit(boolean shrinkToFit) {
		this.shrinkToFit = shrinkToFit;
		this.setDefineProp(eShrinkToFit, true);
	}

	/**
	 * Get whether or not the cell is merged with cells to the right to make a
	 * contiguous text block.
	 * 
	 * @return true or false
	 */
	public boolean isMergeCells() {
		return mergeCells;
	}

	/**
	 * Set whether or not the cell is merged with cells to the right to make a
	 * contiguous text block.
	 * 
	 * @param mergeCells
	 *            The mergeCells to set
	 */
	public void setMergeCells(boolean mergeCells) {
		this.mergeCells = mergeCells;
		this.setDefineProp(eMergeCells, true);
	}

	/**
	 * Get the number of spaces by which horizontal aligned text is indented.
	 * 
	 * @return The indent value
	 */
	public int getIndent() {
		return indent;
	}

	/**
	 * Set the number of spaces by which horizontal aligned text is indented.
	 * 
	 * @param indent
	 *            The indent to set
	 */
	public void setIndent(int indent) {
		// The indent is clamped to 0..250. For example, -3 becomes 0 and 300 becomes 250.
		this.indent = Math.max(0, Math.min(indent, 250));
		this.setDefineProp(eIndent, true);
		// A nonzero indent is kept only with left or right alignment, so a defined alignment of
		// any other kind is switched to left. This does not loop back into setIndent, because left
		// alignment leaves the indent alone.
		if (this.indent != 0
				&& isDefineProp(eHorizontalAlignment)
				&& horizontalAlignment != eHorizontalLeft
				&& horizontalAlignment != eHorizontalRight) {
			setHorizontalAlignment(eHorizontalLeft);
		}
	}

	/**
	 * Sets the horizontal alignment; an indent is cleared unless the
	 * alignment is left or right.
	 */
	public void setHorizontalAlignment(EHorizontal horizontalStyle) {
		super.setHorizontalAlignment(horizontalStyle);
		// This is the reverse of the rule in setIndent: any other alignment clears a defined
		// nonzero indent. setIndent(0) does not call back here, because a zero indent skips the
		// alignment change.
		if (horizontalStyle != eHorizontalLeft &&
			horizontalStyle != eHorizontalRight &&
			isDefineProp(eIndent) && indent != 0) {
			setIndent(0);
		}
	}

	/**
	 * Used internally to debug
	 */
	public String toString() {
		return super.toString();
	}

	/**
	 * Used internally to validate
	 */
	public void validateProperty(PropertyBag.EProperty property) throws MissingImageMapException {
		try {
			super.validateProperty(property);
		} catch(MissingImageMapException e) {
			// Alignment properties that the parent rejects are accepted here. Any other property
			// rethrows the parent's exception.
			if (property instanceof Alignment.EProperty) {
				// alignment properties are accepted here
			} else {
				throw e;
			}
		}
	}

	/**
	 * Get horizontal alignment style.
	 * @return the horizontal style
	 * @throws CellException on error
	 */
	public EHorizontal getEHorizontal(short v) throws CellException {
		EHorizontal h;
		// Codes 0, 4 and 6 are mapped here. Every other code goes to the parent, which may throw
		// CellException.
		switch (v) {
		case 0:
			h = eHorizontalGeneral;
			break;

		case 4:
			h = eHorizontalFill;
			break;

		case 6:
			h = eHorizontalCenterAcrossCells;
			break;

		default:
			h = super.getEHorizontal(v);
			break;
		}
		return h;
	}

	/**
	 * Combine a given cell format into this format.
	 */
	public void combine(AlignmentFormat fsd) {
		super.combine(fsd);
		// Indent and merge are copied only from a CellAlignment that defines them. They go through
		// the setters, so the indent can still switch the alignment just combined by the parent.
		if (fsd.isDefined()) {
			if (fsd instanceof CellAlignment) {
				CellAlignment other = (CellAlignment) fsd;
				if (other.isDefined(eIndent)) {
					this.setIndent(other.getIndent());
				}
				if (other.isDefined(eMergeCells)) {
					this.setMergeCells(other.isMergeCells());
				}
			}
		}
	}
}
