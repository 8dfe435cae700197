/*
 * Declares record-list operations for subclasses to implement: preallocating, appending, reading a
 * CacheValue by record index, building item lists and setting flags per CacheField, releasing
 * items and reporting the size.
 */
package pivot;

import com.mirafen.util.CopyableSourceNode;
import com.mirafen.util.NodeCopyContext;
import com.mirafen.util.ShareableNode;

abstract class RecordListBase extends ShareableNode {
	/**
	 * Returns null, so no new instance is created through this type.
	 */
	public CopyableSourceNode newCopy(NodeCopyContext ctx) {
		return null;
	}

	protected abstract void preAllocate(int size);

	protected abstract void add();

	protected abstract CacheValue getItemFromRecord(int index);

	protected abstract boolean makeItemList(CacheField field, boolean flag);

	protected abstract void setFlags(CacheField field);

	protected abstract void releaseItem();

	protected abstract int getSize();
}
