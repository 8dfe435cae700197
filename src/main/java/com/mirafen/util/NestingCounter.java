package com.mirafen.util;

/**
 * This class enables a subroutine, or indeed a whole sub-system, to be called recursively.
 */
public class NestingCounter {
   private int depth = 0;
    
    /**
     * Method to be called at the start of the sub-system.
     */
    public void begin(){
		depth++;
	}

	/**
	 * Method to be called at the end of the sub-system.
	 */
	public void end() {
	    // With assertions disabled, an unmatched end() drives depth below zero.
	    assert depth > 0;
	    depth--;
	}
	
	/**
	 * Call this method to check if you're in a nested level or not.
	 * @return true while at least one begin() has not been ended
	 */
	public boolean isSet(){
		// This is true while a begin() is still open.
		return depth > 0;
	}
}
