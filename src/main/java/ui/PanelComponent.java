package ui;

import com.mirafen.mvc.ViewBase;

/**
 * A window system panel that shows one part of a view (the edit bar) through an adapter of its
 * own; the part's layout wraps that adapter.
 */
public interface PanelComponent extends UIComponent {

    ViewBase getAdapter();
}
