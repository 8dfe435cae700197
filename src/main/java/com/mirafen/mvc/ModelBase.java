package com.mirafen.mvc;

import com.mirafen.CellException;
import com.mirafen.util.BadArgumentException;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyStrategy;
import com.mirafen.util.Copyable;

/**
 * Base of the models: a model belongs to a group, whose lock guards it, and is copied in passes
 * that a copy strategy selects. newInstanceEx makes the empty copy and copyEx fills it, once per
 * pass.
 */
public abstract class ModelBase extends SharedObject {

	protected ModelBase() {
	}

	protected ModelBase(ModelBase source, ComputeContext context) {
		super(source, context);
	}

	/** Makes the model a member of the group, which then sets itself as the model's group. */
	public void joinGroup(CellGroup group) {
		(group != null ? group : new CellGroup()).add(this);
	}

	/** Takes the model out of its group. */
	public void quitGroup() {
		if (getGroup() != null) {
			getGroup().remove(this);
		}
	}

	protected void throwSXException(short errorCode) throws CellException {
		throw new CellException(errorCode);
	}

	protected void throwBadArgument() throws CellException {
		throw new BadArgumentException();
	}

	/** Makes the empty copy of this model that copyEx then fills. */
	protected abstract Copyable newInstanceEx(ComputeContext context);

	/**
	 * The base part of each copy pass: a copy takes the group of its source, unless it has its
	 * own.
	 */
	protected void copyEx(CopySource source, ComputeContext context, CopyStrategy strategy) {
		if (strategy.isCopy() && getGroup() == null) {
			setGroup(((ModelBase) source).getGroup());
		}
	}

	@Override
	protected Copyable sharedNewInstance(ComputeContext context) {
		ModelBase copy = (ModelBase) newInstanceEx(context);
		copy.copyEx(this, context, CopyStrategy.getNewInstanceMethodStrategy());
		return copy;
	}

	@Override
	protected void sharedCopy(CopySource source, ComputeContext context) {
		super.sharedCopy(source, context);
		copyEx(source, context, CopyStrategy.getCopyMethodStrategy());
	}

	/**
	 * Gives back memory that the model holds beyond its contents; the base holds none.
	 */
	public void shrink() {
	}
}
