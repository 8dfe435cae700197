package com.mirafen.ss;

/**
 * Interface for accessing hyperlink information.
 */
public interface Hyperlink 
{
	/**
	 * The type is a raw int code, not an enum.
	 */
	public int getType();
	
	public String getLinkString();
	
	public String getToolTipString();
	
	public String getRange();
}
