package chart;

import app.chart.SelectionInfo;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LZ;
import com.mirafen.util.CharBuffer;

/**
 * One area of the field buttons of a pivot chart, as chart.LegendItemsHolder keeps them
 * (0 the series fields by the legend, 1 the category fields under the plot, 2 the page fields
 * at the top, 3 the data fields under them): a button with the area's caption, sized to its
 * text in the chart's font (refresh), placed on the chart (layout) and drawn as a filled,
 * framed box. An area without a caption takes no room.
 */
public class FontSize extends LZ
{
	/** The captions of the areas: the series, page and data field resources; none for categories. */
	private static final int[] CAPTIONS = { 1073741868, 0, 1073741867, 1073741866 };

	private final ChartObject owner;
	private final CharBuffer text = new CharBuffer();

	FontSize(ChartObject owner)
	{
		this.owner = owner;
	}

	/** The place of this area among the holder's four. */
	private int getArea()
	{
		LegendItemsHolder holder = owner.getPivotFieldsArea();
		return holder == null ? -1 : holder.getItems().find(this);
	}

	/** Takes the area's caption and sizes the button to it, with a margin round the text. */
	void refresh(DeviceContextBase dc)
	{
		int area = getArea();
		text.clear();
		if (area >= 0 && CAPTIONS[area] != 0)
			text.append(owner.getRscString(CAPTIONS[area]));
		if (text.getLength() == 0)
		{
			setSize(0, 0);
			return;
		}
		owner.setLabelFont(dc, owner.getLabel());
		setSize(owner.width, owner.height);
		dc.drawText(text, this, DeviceContextBase.CALCRECT | DeviceContextBase.CALCWIDTH | DeviceContextBase.SINGLELINE);
		setSize(width + 2 * owner.m_iX72, height + 2 * owner.m_iY72);
	}

	/**
	 * Places the button: the page and data buttons at the top left of the chart, one under the
	 * other; the series button over the legend; the category button at the bottom left.
	 */
	void layout(DeviceContextBase dc, SelectionInfo opts)
	{
		int area = getArea();
		int left = owner.x + owner.m_iX72;
		switch (area)
		{
			case 0:
				Legend legend = owner.getLegend();
				setLocation(legend.x, Math.max(owner.y, legend.y - height));
				break;
			case 1:
				setLocation(left, owner.bottom() - height - owner.m_iY72);
				break;
			case 2:
				setLocation(left, owner.y + owner.m_iY72);
				break;
			case 3:
				FontSize page = owner.getPivotFieldsArea().getItem(2);
				setLocation(left, page.bottom() + owner.m_iY72);
				break;
		}
	}

	/** Draws the button with its caption. */
	void paint(DeviceContextBase dc)
	{
		if (width <= 0 || height <= 0)
			return;
		dc.setFill(2);
		dc.setPen(0);
		dc.rectangle(this);
		owner.setLabelFont(dc, owner.getLabel());
		dc.drawText(text, this, DeviceContextBase.CENTER | DeviceContextBase.VCENTER | DeviceContextBase.SINGLELINE);
	}
}
