package com.mirafen.paint;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellGroupData;
import com.mirafen.util.CellGroupLocal;

/**
 * Stores the screen resolution for a cell group.
 */
public class ScreenPreferences extends CellGroupData
{
	/**
	 * Defaults to 96 dots per inch on both axes until set.
	 */
	private int resolutionX = 96;
	private int resolutionY = 96;
	private boolean resolutionSet = false;
	
	/**
	 * One instance per cell group, created on the first request for that group.
	 */
	private static CellGroupLocal instances = new CellGroupLocal()
    {
        @Override
        protected Object initialValue(CellGroup cellGroup) 
        {
            return new ScreenPreferences(cellGroup);
        }
    };
    
	private ScreenPreferences(CellGroup cellGroup) 
	{
		super(cellGroup);
	}
	
	public static ScreenPreferences getPreferences(CellGroup cellGroup) 
	{
		return (ScreenPreferences) instances.get(cellGroup);
	}
	
	public int getScreenResolutionX()
	{	
		return resolutionX;		
	}	
	
	public int getScreenResolutionY()
	{	
		return resolutionY;		
	}	
	
	public void setScreenResolution(int x, int y)
	{	
		resolutionX = x;
		resolutionY = y;
		// Lets callers tell an explicit setting from the defaults, even when the value equals 96.
		this.resolutionSet = true;
	}	
	
	/**
	 * Returns true once the screen resolution has been set.
	 * @return true if setScreenResolution has been called
	 */
	public boolean hasBeenSet () {
	    return resolutionSet;
	}
}
