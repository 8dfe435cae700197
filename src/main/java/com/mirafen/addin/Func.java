package com.mirafen.addin;

import app.formula.EvalState;
import app.formula.FuncToken;

/**
 * Implementation class should extend Func class and pass the
 * function's name and argument counts to the super() class constructor.
 */

public abstract class Func extends FuncToken {
	protected Func(String name, int minArgs, int maxArgs) {
		super(name, -1, true, 255, minArgs, maxArgs, (short) -1);
		// Every call recalculates until setDeterminant clears this flag.
		m_bAlwaysCalc = true;// recalculated every time until
							 // setDeterminant() is called

	}
	protected abstract void evaluate(FuncContext context) throws Throwable;

	public void setDeterminant() {
		this.m_bAlwaysCalc = false;
	}

	public void setReferenceArgument(int argument) {
		// The argument index is shifted up by one before it is passed on.
		this.setRefArg(argument+1);
	}
	@Override
	public void evaluate(EvalState evalState, int argumentCount) {
		try {
			// pass the argument count to the context
			evalState.m_iArgumentCount = argumentCount;
			evaluate((FuncContext)evalState);
		} catch (Throwable e) {
			evalState.m_val.setError((short) 7);
		}
	}
}
