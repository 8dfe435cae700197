package chart;

import com.mirafen.paint.DeviceContextBase;

/**
 * The label delegate of an axis layout (the site): how the labels of an axis of items
 * (categories, series) are fitted: every item labelled, or, while they overlap, every second,
 * third... item. AxisLabelLayout fits the labels of a value axis by choosing its divisions.
 */
public class AxisLabelDelegate
{
	AxisBase site;

	public AxisLabelDelegate(AxisBase site)
	{
		this.site = site;
	}

	AxisScale getScale()
	{
		return site.m_scale;
	}

	ChartObject getChartObject()
	{
		return site.m_painter;
	}

	/** Lays out the labels of the site for its current scale. */
	void layoutLabels(DeviceContextBase dc)
	{
		site.layoutLabels(dc, true);
	}

	/**
	 * The room the labels need past the ends of an upright axis: none, as labels of items lie
	 * between the ends.
	 */
	int adjustInsetsForVertical(int iInset)
	{
		return 0;
	}

	/**
	 * Labels every item, or while the labels overlap and the scale lets the layout choose,
	 * every second, third... item.
	 */
	void scaleForLayout(DeviceContextBase dc)
	{
		AxisScale scale = getScale();
		scale.updateValues();
		int divisions = scale.getMajorDivisionsForLayout();
		int frequency = 1;
		while (true)
		{
			scale.scaleLinear(frequency);
			layoutLabels(dc);
			if (!scale.isScaledForLayout() || frequency >= divisions
					|| site.getMainAxisLabelLevelInfo().getSpacing() >= 0)
				break;
			frequency++;
		}
	}

	/** Labels of items wrap in their boxes; the text is fitted across the axis first. */
	void initTextStyleInfo(TextFormat format)
	{
		format.getStyle().setWordWrap(true);
		format.setFlags(site.m_bVerticalForTickLabels ? DeviceContextBase.CALCWIDTHTHENHEIGHT : DeviceContextBase.CALCHEIGHTTHENWIDTH, false);
	}

	String getSelectedTip()
	{
		return getChartObject().getRscString(1073741846);
	}
}
