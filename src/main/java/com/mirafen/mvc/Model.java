package com.mirafen.mvc;

import com.mirafen.util.CellGroup;

/**
 * The data that views show. Views and model share the lock of the model's group.
 */
public interface Model {

	CellGroup getGroup();

	void getLock();

	void releaseLock();
}
