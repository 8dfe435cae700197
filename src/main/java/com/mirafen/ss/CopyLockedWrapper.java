/*
 * Binds an EditBar to a panel controller by passing it to the superclass and also keeping it in a
 * final field of its own.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.EditBar;
import com.mirafen.util.StrategyCopyContext;

public class CopyLockedWrapper extends com.mirafen.mvc.PanelController
{
    /**
     * Being transient, this field is skipped by Java serialization.
     */
    final transient EditBar owner;

    public CopyLockedWrapper(EditBar owner)
    {
        super(owner);
        this.owner = owner;
    }

    /**
     * Copying is not supported, and both copy hooks throw.
     */
    protected com.mirafen.util.StrategyCopyable sharedNewInstance(StrategyCopyContext context)
    {
        throw new UnsupportedOperationException();
    }

    protected void sharedCopy(com.mirafen.util.CopyItem obj, StrategyCopyContext context)
    {
        throw new UnsupportedOperationException();
    }

}
