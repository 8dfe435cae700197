/*
 * Gives an add-in function its arguments, argument count and sheet, and lets it set a boolean,
 * number, short or string result.
 */
package com.mirafen.addin;

import com.mirafen.ss.Sheet;

/**
 * Current context of the evaluation.
 */
public interface FuncContext {
	public Value	getArgument(int index);
	public void	setReturnValue(boolean value);
	public void	setReturnValue(double value);
	public void	setReturnValue(short value);
	public void	setReturnValue(String str);
	public void	setReturnValue(StringBuffer sb);
	public Sheet	getSheet();
	public int		getArgumentCount();
}
