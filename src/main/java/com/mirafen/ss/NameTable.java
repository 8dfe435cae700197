/*
 * Keeps the tables it creates in creation order and exposes them by index or as a name list plus a
 * name-to-table map.
 */
package com.mirafen.ss;

import com.mirafen.RangeRef;

import java.util.ArrayList;
import java.util.HashMap;

public class NameTable 
{
	private ArrayList names = new ArrayList();
	
	public Table Create(String name, RangeRef rr)
	{
		// The number given is the current count plus 2, so the first table receives 2.
		Table table = new Table(name, rr, names.size()+2);
		table.setName(name);
		table.setLocation(rr);
		names.add(table);
		return table;
	}
	public int getSize()
	{
		return names.size();
	}
	public Table get(int index)
	{
		return (Table)names.get(index);
	}
	
	public void getNameMaps(ArrayList nonCaseSensitiveToName, HashMap nameToRef)
	{
		for (int i= 0; i < names.size(); i++)
		{
			Table table = (Table)names.get(i);
			String name = table.getName();
			nonCaseSensitiveToName.add(name);
			// With duplicate names the list keeps each entry while the map keeps the last table.
			nameToRef.put(name, table);
		}
	}
}
