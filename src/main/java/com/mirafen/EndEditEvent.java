package com.mirafen;

import com.mirafen.util.CharBuffer;

import java.util.EventObject;

/**
 * Contains the info for the end edit event.
 * 
 */
public class EndEditEvent extends EventObject {
	
	/**
	 * The buffer is the control's own. setEditString rewrites it in place, which is how the new
	 * text reaches the control.
	 */
	private CharBuffer buffer;
	/**
	 * Holds the canceled flag; it starts false.
	 */
	private boolean init;

	EndEditEvent( View view,CharBuffer buffer){
		super(view);

		init = false;

		this.buffer = buffer;
	}

	/**
	 * Returns the current edit string.
	 *
	 * @return		Current edit string.
	 */
	public String getEditString(){
		return buffer.toString();
	}
	
	/**
	 * If true, the edit was canceled.
	 *
	 * @return		True if edit was canceled.
	 */
	public boolean isCanceled(){
		return init;
	}
	
	/**
	 * Sets the edit canceled state.
	 * 
	 * @param	canceled		If true the edit is canceled.
	 */
	public void setCanceled( boolean canceled){
		this.init = canceled;
	}

	/**
	 * Sets the edit string to the specified value and returns it to the control.
	 *
	 * @param val		String to set in the edit string.
	 */
	public void setEditString( String val){
		buffer.init(val);
	}
}
