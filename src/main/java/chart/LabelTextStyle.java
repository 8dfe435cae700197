/*
 * Holds a data label's type bits, position, separator and custom text for a series owner, and
 * derives a default position from the series type. A null text means automatic text, and setting
 * custom text on type 0 makes it type 4. getText formats the chart model's data label value unless
 * the owner hides text. copy and init(original) transfer the same four style fields.
 */
package chart;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

/**
 * Text style for chart label item
 * 
 */
public class LabelTextStyle extends ObjectBase {

	public LabelTextStyle(SeriesOwner chart) {
		this.chart = chart;
	}

	protected LabelTextStyle(LabelTextStyle original, UndoContext context) {
		super(original, context);
	}

	public CopyableNode newInstance(UndoContext context) {
		return new LabelTextStyle(this, context);
	}

	public void copy(ArrayValue base, UndoContext context) {
		LabelTextStyle original = (LabelTextStyle) base;
		m_sType = original.m_sType;
		m_sPosition = original.m_sPosition;
		m_separator = original.m_separator;
		m_strText = original.m_strText;
		super.copy(base, context);
		chart = (SeriesOwner) ChartLimits.getDstCopy(original.chart, context);
	}

	public boolean equals(LabelTextStyle style) {
		// Overloads rather than overrides Object.equals. The strings match when both are null or
		// both are equal.
		return m_sPosition == style.m_sPosition && m_sType == style.m_sType && equalsSeparator(style.m_separator) && equalsText(style.m_strText);
	}

	public boolean equalsSeparator(String separator) {
		return m_separator == null || separator == null ? m_separator == separator : m_separator.equals(separator);
	}

	public boolean equalsText(String text) {
		return m_strText == null || text == null ? m_strText == text : m_strText.equals(text);
	}

	public short getDefaultPosition() {
		// Types 0 and 4 give 1 when unstacked and 3 when stacked, and type 13 gives -1.
		switch (chart.getSeriesType()) {
		case 0:
		case 4:
			return !chart.getPlotGroup().doStack() ? (short) 1 : (short) 3;

		case 2:
		case 3:
		case 7:
		case 11:
		case 12:
			return 3;

		case 6:
		case 10:
			return 9;

		case 13:
			return -1;

		default:
			return 8;
		}
	}

	public void init() {
		m_sPosition = 0;
		m_sType = 0;
		m_separator = null;
		m_strText = null;
	}

	public void init(LabelTextStyle original) {
		m_sType = original.m_sType;
		m_sPosition = original.m_sPosition;
		m_separator = original.m_separator;
		m_strText = original.m_strText;
	}

	public short getPosition() {
		return m_sPosition;
	}

	public String getText() {
		return chart.isTextHidden() ? null : chart.valueToBuffer(getStyleOwner().getDataLabelValue()).toString();
	}

	public void setText(String text, boolean mode) {
		setTextDirect(text, mode);
		// If the style now matches the series data label's style, the owner's style is cleared.
		// The label is invalidated either way.
		if (equals(chart.getSeries().m_dataLabel.getStyleImpl())) {
			chart.clearStyle();
		}
		clearStyle();
	}

	public void setTextDirect(String text, boolean mode) {
		// mode true discards the text, which makes the label automatic.
		m_strText = mode ? null : text;
		if (m_strText != null && m_sType == 0) {
			m_sType = 4;
		}
	}

	public boolean isAutoText() {
		return m_strText == null;
	}

	public void setType(short type) {
		m_sType = type;
	}

	ChartModel getStyleOwner() {
		return chart.getChartModel();
	}

	void clearStyle() {
		chart.invalidateLabel();
	}

	void adjustType(short i, short j, boolean flag) {
		// Value 0x10 becomes 4 when the model uses no size values, and 8 becomes 4 when it uses
		// axes. For example, 0x18 becomes 0x0C and then 0x04.
		if ((m_sType & 0x10) != 0 && !getStyleOwner().usesSizeValues()) {
			m_sType &= 0xffef;
			m_sType |= 4;
		}
		if (hasAxisDependency()) {
			m_sType &= 0xfff7;
			m_sType |= 4;
		}
	}

	boolean hasAxisDependency() {
		return (m_sType & 8) != 0 && getStyleOwner().usesAxes();
	}

	/**
	 * Owner consulted for series type, text hiding, formatting and invalidation.
	 */
	SeriesOwner chart;
	public short m_sType;
	public short m_sPosition;
	public String m_separator;
	public String m_strText;
}
