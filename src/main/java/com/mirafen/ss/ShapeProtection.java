package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.PaletteProvider;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PropertyGroup;
import com.mirafen.util.PropertySet;
import com.mirafen.spreadsheet.ShapeFormatImpl;

/**
 * The lock aspect of a <code>Shape</code>.
 * <p>The aspect that determines if a shape can be locked or unlocked.
 * </p>
 * 
 */
public class ShapeProtection
extends PropertyGroup
implements ProtectionProperties
{
	private boolean hidden; 
	private boolean locked;
	private boolean lockText;

	/**
	 * Decides which flag may be set: hidden only without a client textbox, lockText only with one.
	 */
	private boolean hasClientTextbox;

	/** The format this protection belongs to. */
	private PaletteProvider owner;

	protected ShapeProtection(ShapeProtection source, ComputeContext context)
	{
		super(source, context);
		owner = source.owner;
	}

	public ShapeProtection(PaletteProvider paletteProvider, boolean hasClientTextbox)
	{
		super(paletteProvider);
		owner = paletteProvider;
		this.hasClientTextbox = hasClientTextbox;
	}
	
	
	public void init()
	{
		super.init();
	}

	public Copyable newInstance(ComputeContext context)
	{
		return new ShapeProtection(this, context);
	}

	/**
	 * Returns if the shape is hidden.
	 * @return <code>true</code> if shape is hidden, <code>false</code> otherwise.
	 */
	public boolean isHidden()
	{
		return hidden;
	}

	/**
	 * Returns if the shape is locked.
	 * @return <code>true</code> if shape is locked, <code>false</code> otherwise.
	 */
	public boolean isLocked()
	{
		return locked;
	}

	/**
	 * Returns if the text of the shape is locked.
	 * @return <code>true</code> if the text is locked, <code>false</code> otherwise.
	 */
	public boolean isLockText()
	{
		return lockText;
	}



	/**
	 * Set whether a shape is hidden or not.
	 * @param hidden <code>true</code> if the shape is to be hidden, <code>false</code> otherwise.	 
	 */
	public void setHidden(boolean hidden)
	throws MissingImageMapException
	{
		if (this.hasClientTextbox)
			throw new MissingImageMapException();

		this.hidden = hidden;
		setDefineProp(eHidden, true);
	}

	/**
	 * Set whether a shape is locked or not.
	 * @param locked <code>true</code> if the shape is to be locked, <code>false</code> otherwise.
	 */
	public void setLocked(boolean locked)
	{
		this.locked = locked;
		setDefineProp(eLocked, true);
	}

	/**
	 * Set whether the text of the shape is locked or not.
	 * @param lockText <code>true</code> if the text is to be locked, <code>false</code> otherwise.
	 */
	public void setLockText(boolean lockText)
	throws MissingImageMapException
	{
		if (!this.hasClientTextbox)
			throw new MissingImageMapException();

		this.lockText = lockText;
		setDefineProp(eLockText, true);
	}

	public String toString()
	{
		return super.toString();
	}

	/**
	 * Rejects any property that is not a ProtectionProperties property.
	 */
	public void validateProperty(PropertySet.EProperty eProp)
	throws MissingImageMapException
	{
		if (!(eProp instanceof ProtectionProperties.EProperty))
			throw new MissingImageMapException();
	}

	Sheet getSheet()
	{
		return getFormatImpl().sheet;
	}

	/**
	 * owner must be a ShapeFormatImpl, or this cast throws ClassCastException.
	 */
	ShapeFormatImpl getFormatImpl()
	{
		return (ShapeFormatImpl) owner;
	}

	boolean isSheetProtected()
	{
		return getSheet().isProtected();
	}

	/**
	 * Writes only properties marked defined, and nothing while the sheet is protected. lockText
	 * also needs a textbox on the shape. hidden is never written.
	 */
	public void get(ShapeImpl shape)
	{
		if (!isSheetProtected())
		{
			if (isDefineProp(eLocked))
				shape.m_cd.locked   = locked;

			if (isDefineProp(eLockText) && shape.hasClientTextbox())
				shape.m_ct.locked = lockText;
		}
	}

	/**
	 * Reverse of get: reads the shape's flags and marks them defined. It is skipped on a protected
	 * sheet.
	 */
	public void put(ShapeImpl shape)
	{
		if (!isSheetProtected())
		{
			setDefineProp(eLocked, true);
			locked = shape.m_cd.locked;

			if (shape.hasClientTextbox())
			{
				setDefineProp(eLockText, true);
				lockText = shape.m_ct.locked;
			}
		}
	}

	/**
	 * Once a property is undefined, later shapes cannot make it defined again here.
	 */
	public void add(ShapeImpl shape)
	{
		/*
		A defined property stays defined only while the shape's state matches.
		*/
		if (!isSheetProtected())
		{
			if (isDefineProp(eLocked))
				setDefineProp(eLocked, locked == shape.m_cd.locked);

			if (shape.hasClientTextbox() && isDefineProp(eLockText))
				setDefineProp(eLockText, lockText == shape.m_ct.locked);
		}
	}

	/**
	 * hasClientTextbox is copied too, so the copy keeps the same setter restrictions.
	 */
	public void copy(CopySource source, ComputeContext context)
	{
		ShapeProtection prop = (ShapeProtection) source;

		hidden = prop.hidden;
		locked = prop.locked;
		lockText = prop.lockText;
		hasClientTextbox = prop.hasClientTextbox;
		super.copy(source, context);
	}

	/**
	 * Goes through the setters. A defined hidden with a textbox, or a defined lockText without
	 * one, throws MissingImageMapException.
	 */
	public void combine(ShapeProtection prop)
	throws CellException
	{
		if (prop.isDefined())
		{
			if (prop.isDefined(eLocked))
				setLocked(prop.locked);

			if (prop.isDefined(eHidden))
				setHidden(prop.hidden);

			if (prop.isDefined(eLockText))
				setLockText(prop.lockText);
		}
	}

	/**
	 * Tests equality only. Any difference gives 1 and never -1, so there is no ordering.
	 */
	public int compare(CopySource  a, ComputeContext context)
	{
		int iStatus = super.compare(a, context);
		if (iStatus != 0)
			return iStatus;

		ShapeProtection prop = (ShapeProtection) a;

		if (locked == prop.locked 		
			&& hidden == prop.hidden
			&& lockText == prop.lockText
			&& hasClientTextbox == prop.hasClientTextbox)
			return 0;
		return 1;
	}

}
