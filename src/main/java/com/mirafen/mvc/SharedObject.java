package com.mirafen.mvc;

import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.GroupMember;

/**
 * A model that the views of a group share, such as the model of a control on a sheet: it belongs
 * to a group, whose lock guards it. The name that the control models give the shared object of
 * com.mirafen.util, with the group of a model.
 */
public abstract class SharedObject extends com.mirafen.util.SharedObject implements BaseModel, GroupMember {

	private CellGroup group;

	protected SharedObject() {
	}

	protected SharedObject(SharedObject source, ComputeContext context) {
		super(source, context);
		group = source.group;
	}

	public CellGroup getGroup() {
		return group;
	}

	/** Called by the group as the model joins (the group) or leaves (null) it. */
	public void setGroup(CellGroup group) {
		this.group = group;
	}

	public void getLock() {
		if (group != null) {
			group.getLock();
		}
	}

	public void releaseLock() {
		if (group != null) {
			group.releaseLock();
		}
	}
}
