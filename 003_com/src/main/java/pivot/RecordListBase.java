package pivot;

import com.mirafen.util.KB;
import com.mirafen.util.SI;
import com.mirafen.util.ZJ;

abstract class RecordListBase extends ZJ {
	/**
	 * Returns null, so no new instance is created through this type.
	 */
	public KB D(SI ctx) {
		return null;
	}

	protected abstract void preAllocate(int size);

	protected abstract void add();

	protected abstract DerivedItem getItemFromRecord(int index);

	protected abstract boolean makeItemList(PivotCacheField field, boolean flag);

	protected abstract void setFlags(PivotCacheField field);

	protected abstract void releaseItem();

	protected abstract int getSize();
}
