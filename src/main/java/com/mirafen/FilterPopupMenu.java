/*
 * Builds and handles a right-click menu for one Filter on a View. The menu is built lazily on
 * first show from fixed commands plus one item per unique value. It is dropped when it hides, so
 * the next show rebuilds it from the filter's current values. Each chosen item runs under the
 * view's lock and calls filter methods that apply preset filters, show all, sort or show a single
 * value, printing diagnostics to standard output.
 */
package com.mirafen;

import com.mirafen.util.ArrayUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class FilterPopupMenu extends ArrayUtil
implements PopupMenuListener, ActionListener
{
	private Filter filter;
	private JPopupMenu popupMenu;

	//The owner view component of this popup menu.
	private View view;

	/**
	 * View and filter are stored without checks; destroy clears view, after which showing or
	 * acting on the menu fails.
	 */
	public FilterPopupMenu(View view, Filter filter)
	{
		super();

		this.view = view;
		this.filter = filter;
	}

	public void actionPerformed(ActionEvent evt)
	{
		String command = evt.getActionCommand();

		try
		{
			// The lock is taken before any filter call and released in the finally block, so early
			// returns and CellException failures both release it.
			this.view.getLock();
			// Fixed commands are matched on the menu item text, so these labels must stay identical to
			// those in buildPopupMenu.
			if (command.equals("Filter selected..."))
			{
				//--- temporary code to test setShowItems()
				String fieldName = this.filter.getName();
				
				// Each field name selects a fixed trial filter; a name not listed here leaves the
				// filter unchanged.
				if ( fieldName.equals("Division"))
				{
					int[] showItems = {0};
					this.filter.setShowItems( showItems);
				}
				else if ( fieldName.equals("Name"))
				{
					int[] showItems = {0,1,2,3,4,5,6,7};
					this.filter.setFilter(Filter.Operator.NotEqual, "", Filter.Operator.None, "", false);
				}
				else if ( fieldName.equals("Expenses"))
				{
					int[] showItems = {5,6};
					this.filter.setFilter(Filter.Operator.Equal, 5000.00, Filter.Operator.None, 0.0, false);
				}
				else if ( fieldName.equals("# of new customers"))
				{
					int[] showItems = {5,6};
					this.filter.setFilter(Filter.Operator.Equal, 5, Filter.Operator.None, 0.0, false);
				}
				else if ( fieldName.equals("Week"))
				{
					int[] showItems = {5,6};
					this.filter.setFilterFillColor( 0);
				}
			}
			else if ( command.equals("Filter numbers..."))
			{
				//--- temporary code to test setFilter()
				this.filter.setFilter(Filter.Operator.GreaterThanOrEqual, 5000.00,
								      Filter.Operator.LessThanOrEqual, 11000.00, true);
								  
				// The top-ten call runs after the range filter, and the two conditions read back
				// afterwards are printed.
				this.filter.setTopTen( true, 10, false);				
				
				String condition1 = this.filter.getCondition1();
				String condition2 = this.filter.getCondition2();
				System.out.println("cd1 (" + condition1 + ") cd2 (" + condition2 + ")");
			}
			else if ( command.equals("All"))
			{
				this.filter.showAll();
				System.out.println("showAll!");
				return;
			}
			else if ( command.equals("Sort"))
			{
				this.filter.sort(false);
				System.out.println("Sort!");
				return;
			}
			else if ( command.equals("Display"))
			{
				//--- testing public methods.
				display();
				return;
			}
			else if ( command.startsWith("#value:"))
			{
				// Value items carry the command '#value:' plus their index, so substring(7) drops
				// the seven-character prefix: '#value:3' shows only unique value 3.
				int[] showItems = { Integer.parseInt(command.substring(7)) };
				this.filter.setShowItems( showItems);
			}
		}
		catch (CellException e)
		{
			// Failures are printed and not rethrown.
			e.printStackTrace();
		}
		finally
		{
			this.view.releaseLock();
		}
	}

	public void destroy()
	{
		// removeAll and clearing the invoker drop the menu's links to its items and to the view.
		if (this.popupMenu != null)
		{
			this.popupMenu.removeAll();
			this.popupMenu.setInvoker(null);
			this.popupMenu = null;
		}
		this.view = null;
	}

	private JMenuItem createItem( String text)
	{
		JMenuItem jMenuItem = new JMenuItem( text);
		jMenuItem.addActionListener(this);

		return jMenuItem;
	}

	private void buildPopupMenu()
	{
		this.popupMenu = new JPopupMenu();
		this.popupMenu.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

		this.popupMenu.add( this.createItem("Filter selected..."));
		this.popupMenu.add( this.createItem("Filter numbers..."));
		this.popupMenu.add( this.createItem("All"));
		this.popupMenu.add( this.createItem("Sort"));
		this.popupMenu.add( new JSeparator());

		this.popupMenu.add( this.createItem("Display"));
		this.popupMenu.add( new JSeparator());
		
		// One item is added per unique value, at index 0 to size minus one, the indices
		// setShowItems expects.
		int size = this.filter.getNumUniqueValues();
		for ( int i = 0; i < size; i++){
			String text = this.filter.getUniqueValue(i);
			
			JMenuItem valueItem = this.createItem(text);
			// The explicit action command replaces the item text as the command, so a value that
			// reads like a fixed command such as All is still handled as a value.
			valueItem.setActionCommand("#value:" + i);
			this.popupMenu.add( valueItem);
		}
		
	}

	public void showPopupMenu(int x, int y)
	{
		// Nothing happens when the view has context menus turned off.
		if (!this.view.isShowContextMenus()) return;

        if ( this.popupMenu == null)
			this.buildPopupMenu();

		this.popupMenu.show(view, x, y);
		// The listener is added after show; popupMenuWillBecomeInvisible then calls clearPopup,
		// which removes it and forgets the menu.
		this.popupMenu.addPopupMenuListener(this);
		
		// The filter's state is printed each time the menu is shown.
		display();

	}
	
	private void display(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("--- Display [" +  filter.getName() + "] ---\n");
		int size = filter.getNumUniqueValues();
		
		sb.append( "NumUniqueValues :: " + size + "\n");
		String[] sVal = new String[size];
		sb.append("UniqueValues    :: ");
		for ( int i = 0; i < size; i++){
			String val = filter.getUniqueValue( i);
			
			sVal[i] = val;
		
			sb.append( val + " ");
		}
		sb.append("\n getShowItems    :: ");
		int[] id = filter.getShowItems();
		for (int i = 0; i < id.length; i++) {
			// Every id from getShowItems must be below getNumUniqueValues, or this index throws
			// ArrayIndexOutOfBoundsException.
			String val = sVal[ id[i]];
			sb.append( val + " ");
		}
		
		sb.append("\n fill colors ");
		size = filter.getNumUniqueFillColor();
		for ( int i = 0; i < size; i++){
			int color = filter.getUniqueFillColor(i);
			
			sb.append( color + " ");
		}

		sb.append("\n font colors ");
		size = filter.getNumUniqueFontColor();
		for ( int i = 0; i < size; i++){
			int color = filter.getUniqueFontColor(i);
			
			sb.append( color + " ");
		}

		sb.append("\n getFilterColor :: ");
		int fillColor = filter.getFilterColor();
		sb.append( fillColor + " \n");
		
		sb.append("getFilterType :: ");
		int type = filter.getFilterType();
		sb.append(type + " \n");
		
		sb.append("isFilterNumber : ");
		boolean isFilterNumber = filter.isFilterNumber();
		sb.append(isFilterNumber + " \n");
		
		sb.append("filter Average Value : ");
		double val = filter.getFilterAverageValue();
		sb.append( val + " \n");
		
		System.out.println("display!" + sb.toString());
	}

	public void popupMenuCanceled(PopupMenuEvent evt)
	{
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
	{
		this.clearPopup();
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
	{
	}

	public void clearPopup()
	{
		if (this.popupMenu != null)
		{
			this.popupMenu.removePopupMenuListener(this);
			// Unlike destroy, only the menu reference is cleared, so the view stays set and the
			// next showPopupMenu builds a new menu.
			this.popupMenu = null;
		}
	}

}
