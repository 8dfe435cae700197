/*
 * Declares hidden, locked and lock-text protection flags, each with a getter, a setter and an
 * EProperty constant; setting hidden or lock-text may throw.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.ObjectNotFoundException;
import com.mirafen.util.LZ;

public interface ProtectionFlags extends LZ
{
	//---Embedded interfaces and classes---

	public final class EProperty extends LZ.EProperty
	{
		/**
		 * The counter is static, so every EProperty instance shares it: successive getNextPosition
		 * calls return 0, 1, 2 and so on, in call order, whichever instance they are made on.
		 */
		private static int position = 0;

		public int getNextPosition()
		{
			return position++;
		}
	}

	//---Static fields---

	public static final EProperty eHidden = new EProperty();
	public static final EProperty eLocked = new EProperty();
	public static final EProperty eLockText = new EProperty();

	//---Instance methods---

	public boolean isHidden();
	public void setHidden(boolean hidden) throws ObjectNotFoundException, CellException;
	public boolean isLocked();
	public void setLocked(boolean locked);
	public boolean isLockText();
	public void setLockText(boolean lockText) throws ObjectNotFoundException, CellException;
}
