package com.mirafen.spreadsheet;

import com.mirafen.paint.RegionRect;
import com.mirafen.ss.ClientTextbox;
import com.mirafen.ss.SSView;
import com.mirafen.ss.SSViewFactory;

import ui.TextAreaHost;
import ui.UIComponent;

/**
 * Edits the text of one textbox of the sheet at a time, in a text area that the view's adapter
 * makes and that lies over the textbox: the edit starts with the textbox's text, and ends by
 * writing the text back (commit) or dropping it.
 */
class TextboxEditorManager
{
	private final Controller controller;
	private ClientTextbox textbox;
	private TextAreaHost textArea;

	TextboxEditorManager(Controller controller)
	{
		this.controller = controller;
	}

	/** Starts editing the textbox in the bounds, ending an edit of another textbox first. */
	void startEdit(ClientTextbox box, RegionRect bounds)
	{
		if (textbox != null)
			endEdit(true);
		SSView view = controller.getSSView();
		TextAreaHost area = ((SSViewFactory) view.getAdapter()).createInCellTextArea(view, null, 0, false);
		if (area == null)
			return;
		textbox = box;
		textArea = area;
		// The text area lies over the view, like the in-cell editor of a cell.
		view.add(textArea.getNativeComponent(), true, 3);
		textArea.set(box.getMFText());
		textArea.addListener(controller);
		setEditorBounds(bounds);
		textArea.requestFocus();
	}

	/** Ends the edit; with commit the edited text and its fonts become the textbox's. */
	void endEdit(boolean commit)
	{
		if (textbox == null)
			return;
		if (commit)
			textArea.get(textbox.getMFText());
		textArea.removeListener(controller);
		boolean focused = textArea.isFocus();
		controller.getSSView().remove(textArea.getNativeComponent(), true);
		textArea.destroy();
		if (focused)
			controller.getSSView().requestFocus();
		textArea = null;
		textbox = null;
	}

	/** The text area of the edit; none while no textbox is edited. */
	TextAreaHost getMFTextArea()
	{
		return textArea;
	}

	boolean isEditing(ClientTextbox box)
	{
		return textbox != null && textbox == box;
	}

	/** Whether the component is the text area of the edit. */
	boolean isEditing(UIComponent component)
	{
		return textArea != null && textArea.getNativeComponent() == component;
	}

	void setEditorBounds(RegionRect bounds)
	{
		if (textArea != null && bounds != null)
			textArea.setBounds(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
	}
}
