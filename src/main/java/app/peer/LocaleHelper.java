package app.peer;

/**
 * The locale side of an adapter: it belongs to one adapter and lets go of it when the adapter is
 * destroyed.
 */
class LocaleHelper
{
	private BaseControlAdapter adapter;

	LocaleHelper( BaseControlAdapter adapter )
	{
		this.adapter = adapter;
	}

	void destroy()
	{
		adapter = null;
	}
}
