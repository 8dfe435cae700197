package com.mirafen.ss;

import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PropertyHolder;

/**
 * The protection of a cell or a shape: hidden, locked, and for a shape with a text box, locked
 * text. Each flag is a property key that a format defines when it sets the flag.
 */
public interface ProtectionProperties
{
	final class EProperty extends PropertyHolder.EProperty
	{
		private static int counter = 0;

		public int getNextPosition()
		{
			synchronized (EProperty.class)
			{
				return counter++;
			}
		}
	}

	EProperty eHidden = new EProperty();
	EProperty eLocked = new EProperty();
	EProperty eLockText = new EProperty();

	boolean isHidden();

	boolean isLocked();

	boolean isLockText();

	void setHidden(boolean hidden) throws MissingImageMapException;

	void setLocked(boolean locked);

	void setLockText(boolean lockText) throws MissingImageMapException;
}
