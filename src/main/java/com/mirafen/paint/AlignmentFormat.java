package com.mirafen.paint;

import com.mirafen.CellException;
import com.mirafen.util.BadArgumentException;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PropertyBag;

/**
 * The alignment settings of a format: horizontal and vertical alignment, word wrap and
 * orientation. Every setter also marks its property as defined, and combine takes only the
 * properties that the other format defines.
 */
public class AlignmentFormat extends PaletteHolder implements Alignment {

	protected EHorizontal horizontalAlignment = eHorizontalLeft;
	protected EVertical verticalAlignment = eVerticalBottom;
	protected boolean wordWrap;
	/** The rotation of the text in degrees, from -90 to 90. */
	protected int orientation;

	public AlignmentFormat(PaletteProvider paletteProvider) {
		super(paletteProvider);
	}

	protected AlignmentFormat(AlignmentFormat source, ComputeContext context) {
		super(source, context);
	}

	@Override
	public void init() {
		super.init();
		horizontalAlignment = eHorizontalLeft;
		verticalAlignment = eVerticalBottom;
		wordWrap = false;
		orientation = 0;
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new AlignmentFormat(this, context);
	}

	@Override
	public void copy(CopySource source, ComputeContext context) {
		AlignmentFormat other = (AlignmentFormat) source;
		horizontalAlignment = other.horizontalAlignment;
		verticalAlignment = other.verticalAlignment;
		wordWrap = other.wordWrap;
		orientation = other.orientation;
		super.copy(source, context);
	}

	public EHorizontal getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(EHorizontal alignment) {
		horizontalAlignment = alignment;
		setDefineProp(eHorizontalAlignment, true);
	}

	public EVertical getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(EVertical alignment) {
		verticalAlignment = alignment;
		setDefineProp(eVerticalAlignment, true);
	}

	public boolean isWordWrap() {
		return wordWrap;
	}

	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
		setDefineProp(eWordWrap, true);
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int degrees) {
		orientation = Math.max(-90, Math.min(degrees, 90));
		setDefineProp(eOrientation, true);
	}

	/** Sets the text rotation in degrees: the orientation under the name the cell formats use. */
	public void setRotation(short degrees) {
		setOrientation(degrees);
	}

	/** Sets the horizontal alignment by its cell code. */
	public void setHorizontalAlignment(short code) throws CellException {
		setHorizontalAlignment(getEHorizontal(code));
	}

	/** Sets the vertical alignment by its cell code. */
	public void setVerticalAlignment(short code) throws CellException {
		setVerticalAlignment(getEVertical(code));
	}

	/** The vertical alignment of the cell code: 0 top, 1 center, 2 bottom, 3 justify, 4 distributed. */
	public EVertical getEVertical(short code) throws CellException {
		switch (code) {
		case 0:
			return eVerticalTop;
		case 1:
			return eVerticalCenter;
		case 2:
			return eVerticalBottom;
		case 3:
			return eVerticalJustify;
		case 4:
			return eVerticalDistributed;
		default:
			throw new BadArgumentException();
		}
	}

	/** The horizontal alignment of the cell code; a code without one is a bad argument. */
	public EHorizontal getEHorizontal(short code) throws CellException {
		switch (code) {
		case 1:
			return eHorizontalLeft;
		case 2:
			return eHorizontalCenter;
		case 3:
			return eHorizontalRight;
		case 5:
			return eHorizontalJustify;
		case 7:
			return eHorizontalDistributed;
		default:
			throw new BadArgumentException();
		}
	}

	/** Only alignment properties belong to this set. */
	public void validateProperty(PropertyBag.EProperty property) throws MissingImageMapException {
		if (!(property instanceof PaintAlignment.EProperty)) {
			throw new MissingImageMapException();
		}
	}

	/** Takes the properties that the other format defines. */
	public void combine(AlignmentFormat other) {
		if (other.isDefined()) {
			if (other.isDefined(eHorizontalAlignment)) {
				setHorizontalAlignment(other.horizontalAlignment);
			}
			if (other.isDefined(eVerticalAlignment)) {
				setVerticalAlignment(other.verticalAlignment);
			}
			if (other.isDefined(eWordWrap)) {
				setWordWrap(other.wordWrap);
			}
			if (other.isDefined(eOrientation)) {
				setOrientation(other.orientation);
			}
		}
	}

	/** Writes the defined properties into a text box's layout, in its text object codes. */
	public void get(CellTextFormat style) {
		if (isDefined(eHorizontalAlignment)) {
			style.setHorizontalAlignment(CellTextFormat.unfixHorzAlignment(horizontalAlignment.getValue()));
		}
		if (isDefined(eVerticalAlignment)) {
			style.setVerticalAlignment(CellTextFormat.unfixVertAlignment(verticalAlignment.getValue()));
		}
		if (isDefined(eWordWrap)) {
			style.setWordWrap(wordWrap);
		}
		if (isDefined(eOrientation)) {
			style.setOrientationValue(orientation);
			style.setOrientationAuto(false);
		}
	}

	/** Reads a text box's layout into this format; automatic alignments stay undefined. */
	public void set(CellTextFormat style) {
		if (!style.isHorizontalAlignmentAuto()) {
			setHorizontalAlignment(toHorizontal(CellTextFormat.fixHorzAlignment(style.getHorizontalAlignment())));
		}
		if (!style.isVerticalAlignmentAuto()) {
			setVerticalAlignment(toVertical(CellTextFormat.fixVertAlignment(style.getVerticalAlignment())));
		}
		setWordWrap(style.isWordWrap());
		if (!style.isOrientationAuto()) {
			setOrientation(style.getOrientationValue());
		}
	}

	/** Merges another text box's layout: a property stays defined only while the two agree. */
	public void add(CellTextFormat style) {
		if (isDefined(eHorizontalAlignment) && (style.isHorizontalAlignmentAuto()
				|| toHorizontal(CellTextFormat.fixHorzAlignment(style.getHorizontalAlignment())) != horizontalAlignment)) {
			setDefineProp(eHorizontalAlignment, false);
		}
		if (isDefined(eVerticalAlignment) && (style.isVerticalAlignmentAuto()
				|| toVertical(CellTextFormat.fixVertAlignment(style.getVerticalAlignment())) != verticalAlignment)) {
			setDefineProp(eVerticalAlignment, false);
		}
		if (isDefined(eWordWrap) && style.isWordWrap() != wordWrap) {
			setDefineProp(eWordWrap, false);
		}
		if (isDefined(eOrientation) && (style.isOrientationAuto()
				|| style.getOrientationValue() != orientation)) {
			setDefineProp(eOrientation, false);
		}
	}

	/** The horizontal alignment of a cell code; general and unknown codes give left. */
	private static EHorizontal toHorizontal(int code) {
		switch (code) {
		case 2:
			return eHorizontalCenter;
		case 3:
			return eHorizontalRight;
		case 5:
			return eHorizontalJustify;
		case 7:
			return eHorizontalDistributed;
		default:
			return eHorizontalLeft;
		}
	}

	/** The vertical alignment of a cell code; unknown codes give top. */
	private static EVertical toVertical(int code) {
		switch (code) {
		case 1:
			return eVerticalCenter;
		case 2:
			return eVerticalBottom;
		case 3:
			return eVerticalJustify;
		case 4:
			return eVerticalDistributed;
		default:
			return eVerticalTop;
		}
	}
}
