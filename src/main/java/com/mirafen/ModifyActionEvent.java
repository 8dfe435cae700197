/*
 * Records one ModifyAction with the start, end, anchor and target cells and the row and column
 * counts of an edit, all taken from the constructor; the view goes to ModifiedEvent's constructor.
 */
package com.mirafen;

public class ModifyActionEvent extends ModifiedEvent{
	
	private static final long serialVersionUID = -6450684601033132743L;

	public enum ModifyAction{
		CTRL_V,
		CTRL_X_CTRL_V,
		KEYEVENT_DELETE,
		FILL_HANDLE,
		DRAG_AND_DROP,
		CTRL_DRAG_AND_DROP,
		UNDO,
		REDO,
		RECALC,	
		OTHER
	}
	private ModifyAction action;
	
	/**
	 * The -1 defaults are overwritten by the only constructor, which stores every argument as
	 * given, without range checks.
	 */
	private int startRow = -1;
	private int startCol = -1;
	private int endRow = -1;
	private int endCol = -1;
	private int anchorRow = -1;
	private int anchorCol = -1;
	private int targetRow = -1;
	private int targetCol = -1;
	private int rowCount = -1;
	private int colCount = -1;
	private boolean canceled;
	
	public ModifyActionEvent(View view, ModifyAction action, int startRow, int startCol, int endRow, int endCol, 
			int anchorRow, int anchorCol, int targetRow, int targetCol, int rowCount, int colCount) 
	{
		super(view);
		this.action = action;
		this.startRow = startRow;
		this.startCol = startCol;
		this.endRow = endRow;
		this.endCol = endCol;
		this.anchorRow = anchorRow;
		this.anchorCol = anchorCol;
		this.targetRow = targetRow;
		this.targetCol = targetCol;
		this.rowCount = rowCount;
		this.colCount = colCount;
	}
	
	public boolean isCanceled() {
		return canceled;
	}

}
