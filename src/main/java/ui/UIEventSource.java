package ui;

/**
 * An object whose user actions its UI listeners hear, such as a view's adapter.
 */
public interface UIEventSource {

	void addUIListener(UIListener listener);

	void removeUIListener(UIListener listener);
}
