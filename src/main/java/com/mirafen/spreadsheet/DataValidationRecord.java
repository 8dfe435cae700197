package com.mirafen.spreadsheet;

import com.mirafen.util.RecordParseException;

import java.io.IOException;

/**
 * Data validation settings record (record type 434): option flags,
 * prompt box position and data validation number.
 */
public class DataValidationRecord
{
	private boolean flagBit;	/* option flag 0x04 */
	private boolean showErrorAlert;	/* option flag 0x02 */
	private boolean promptBoxVisible;	/* option flag 0x01 */
	private int promptBoxHPos;	/* the X coordinate of the prompt box */
	private int promptBoxVPos;	/* the Y coordinate of the prompt box */
	private int dvNumber;	/* number of the data validation */
	/**
	 * Written as -1 unless ParseStructure has read a value.
	 */
	private int sequence = -1;
	private short options;;

	
	
	/**
	 * Writes the internal data of this class to a BinaryWriter-instance.
	 * 
	 * @param bh
	 * 			target of the data
	 */
	public void InfillInternalData(BinaryWriter bh) throws Exception
	{
			// Layout: a 2-byte option word, then four 4-byte ints in this order. ParseStructure
			// reads the same order, so both must change together.
			bh.start(434);
			
	    	// The flags are ORed into options on top of any value from setOptions or parsing.
	    	if(promptBoxVisible)
	    		options |= 0x01;
	    	
	    	if(showErrorAlert)
	    		options |= 0x02;
	    	
	    	if(flagBit)
	    		options |= 0x04;
	    	
			bh.putShort(options);
			bh.putInt(promptBoxHPos);
			bh.putInt(promptBoxVPos);
			bh.putInt(sequence);
			bh.putInt(dvNumber);
			
			
			bh.write();
	}
	
	
	
	/**
	 * Parses the data of a DataValidation-Record.
	 * 
	 * @param bh 
	 */
	public void ParseStructure(BinaryReader bh) throws IOException, RecordParseException
	{
		options = bh.getShort();
		
		promptBoxVisible = (options & 0x01) != 0;
		showErrorAlert = (options & 0x02) != 0;
		flagBit = (options & 0x04) != 0;

		promptBoxHPos = bh.getInt();
		promptBoxVPos = bh.getInt();
		sequence = bh.getInt();
		dvNumber = bh.getInt();

	}
	
	
	/**
	 * changes the visibility of the prompt box
	 * 
	 * <li>true - visible</li><br>
	 * <li>false - invisible</li>
	 * 
	 * @param promtBoxVisible - visibility of messagebox
	 */
	public void setPromtBoxVisible(boolean promtBoxVisible)
	{
		this.promptBoxVisible = promtBoxVisible;
		if(!promtBoxVisible)
			options &= ~0x01;
	}
	
	
	
	/**
	 * defines the X-position of the messagebox
	 * 
	 * @param promtBoxHPos - X-Pos of messagebox
	 */
	public void setPromtBoxHPos(int promtBoxHPos)
	{
		this.promptBoxHPos = promtBoxHPos;
	}
	
	/**
	 * defines the Y-position of the messagebox
	 * 
	 * @param promtBoxVPos - Y-Pos of messagebox
	 */
	public void setPromtBoxVPos(int promtBoxVPos)
	{
		this.promptBoxVPos = promtBoxVPos;
	}


	/**
	 * defines the data validation number
	 * 
	 * @param number
	 */
	public void setDVNumber(int number)
	{
		this.dvNumber = number;
	}

	/**
	 * method to provide an option to set up all options at once
	 * 
	 * @param hopefullyValidFlag
	 */
	public void setOptions(short hopefullyValidFlag)
	{
		// Stores the raw word. Writing then ORs the boolean flags into it.
		this.options = hopefullyValidFlag;
	}

}
