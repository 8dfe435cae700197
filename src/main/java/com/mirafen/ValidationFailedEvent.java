package com.mirafen;

import com.mirafen.util.CharBuffer;

import java.util.EventObject;

/**
 * Lets a listener inspect a failed cell entry and change the entry, the message and the action to
 * take.
 */
public class ValidationFailedEvent extends EventObject {

    /**
     * Action: fail.
     */
    public static final short eFail=0;

    /**
     * Action: show the error and fail.
     */
    public static final short eShowErrorAndFail=1;

    /**
     * Action: ignore the validation rule.
     */
    public static final short eIgnoreValidationRule=2;

    /**
     * Action: retry.
     */
    public static final short eRetry=3;


    /**
     * Buffers supplied by the caller. setEntry and setMessage refill them with init rather than
     * replacing them, so the caller's buffers carry the change.
     */
    CharBuffer entry;
    int sheet,row,col;
    CharBuffer message;
    /**
     * setAction keeps this in eFail to eRetry, but the constructor stores any value unchecked.
     */
    short action;

    ValidationFailedEvent(View view,CharBuffer entry,int sheet,int row,int col,CharBuffer message,short action) {
        super(view);
        this.entry=entry;
        this.sheet=sheet;
        this.row=row;
        this.col=col;
        this.message=message;
        this.action=action;
    }

    /**
     * Returns the user's proposed entry for the target cell.
     */
    public String getEntry() {
        return entry.toString();
    }

    /**
     * Returns the sheet index of the target cell.
     */
    public int getSheet() {
        return sheet;
    }

    /**
     * Returns the row index of the target cell.
     */
    public int getRow() {
        return row;
    }

    /**
     * Returns the column index of the target cell.
     */
    public int getCol() {
        return col;
    }

    /**
     * Returns the error message.
     */
    public String getMessage() {
        return message.toString();
    }

    /**
     * Returns the action to perform on the cell.
     * @return short One of:
     *  eFail
     *  eShowErrorAndFail
     *  eIgnoreValidationRule
     *  eRetry
     */
    public short getAction() {
        return action;
    }

    /**
     * Sets the entry for the cell.
     */
    public void setEntry(String entry) {
        this.entry.init(entry);
    }

    /**
     * Sets the message explaining the failure.
     */
    public void setMessage(String message) {
        this.message.init(message);
    }

    /**
     * Set the action to perform on the cell.
     * one of:
     * eFail,
     * eShowErrorAndFail,
     * eIgnoreValidationRule and
     * eRetry.
     * If the code is not one of the above codes then throws an error.
     */
    public void setAction(short action) throws CellException {
        // The valid codes form the range 0 to 3, so a single bounds check covers all four. For
        // example, -1 or 4 throws CellException with code 2 and leaves the action unchanged.
        if (action<eFail || action>eRetry) {
            throw new CellException((short) 2);
        }
        this.action=action;
    }

}
