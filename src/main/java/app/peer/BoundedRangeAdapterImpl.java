package app.peer;

import javax.swing.DefaultBoundedRangeModel;

import ui.BoundedRangeAdapter;
import ui.UIEventSource;

/**
 * A Swing range model that belongs to a UI event source.
 */
public class BoundedRangeAdapterImpl extends DefaultBoundedRangeModel implements BoundedRangeAdapter
{
	public static final long serialVersionUID = 1L;

	private final UIEventSource source;

	public BoundedRangeAdapterImpl( UIEventSource source )
	{
		this.source = source;
	}

	public UIEventSource getSource()
	{
		return source;
	}
}
