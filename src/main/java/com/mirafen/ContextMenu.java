package com.mirafen;

import com.mirafen.dialog.DeleteDlg;
import com.mirafen.dialog.FormatCellsDlg;
import com.mirafen.dialog.InsertDlg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;

/**
 * The context menu of the cells of a view: cut, copy and paste, insert and delete cells, clear
 * their contents, and format them. Each item acts on the view's selection.
 */
public class ContextMenu implements ActionListener
{
	private static final String CUT = "Cut";
	private static final String COPY = "Copy";
	private static final String PASTE = "Paste";
	private static final String INSERT = "Insert...";
	private static final String DELETE = "Delete...";
	private static final String CLEAR = "Clear Contents";
	private static final String FORMAT = "Format Cells...";

	private final View view;
	private JPopupMenu popupMenu;

	public ContextMenu(View view)
	{
		this.view = view;
	}

	private JMenuItem createItem(String text)
	{
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(this);
		return item;
	}

	private void buildPopupMenu()
	{
		popupMenu = new JPopupMenu();
		popupMenu.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		popupMenu.add(createItem(CUT));
		popupMenu.add(createItem(COPY));
		popupMenu.add(createItem(PASTE));
		popupMenu.addSeparator();
		popupMenu.add(createItem(INSERT));
		popupMenu.add(createItem(DELETE));
		popupMenu.add(createItem(CLEAR));
		popupMenu.addSeparator();
		popupMenu.add(createItem(FORMAT));
	}

	/** Shows the menu at the point of the view, unless the view has context menus turned off. */
	public void showPopupMenu(int x, int y)
	{
		if (!view.isShowContextMenus())
			return;
		if (popupMenu == null)
			buildPopupMenu();
		popupMenu.show(view, x, y);
	}

	/** Commands are matched on the item texts of buildPopupMenu. */
	public void actionPerformed(ActionEvent evt)
	{
		String command = evt.getActionCommand();
		try
		{
			if (CUT.equals(command))
				view.editCut();
			else if (COPY.equals(command))
				view.editCopy();
			else if (PASTE.equals(command))
				view.editPaste();
			else if (INSERT.equals(command))
				new InsertDlg(view).show();
			else if (DELETE.equals(command))
				new DeleteDlg(view).show();
			else if (CLEAR.equals(command))
				view.editClear(View.ClearCellValues);
			else if (FORMAT.equals(command))
				new FormatCellsDlg(view, 31).show(); // every page: number, alignment, protection, font, fill
		}
		catch (Exception e)
		{
			view.messageBox(e.getMessage(), "Error", (short) 0);
		}
	}
}
