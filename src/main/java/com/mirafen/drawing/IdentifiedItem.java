/*
 * Holds an integer ID and a name on top of SharedObject's copy support. A copy made through
 * sharedNewInstance takes the source's ID in its constructor, and sharedCopy then fills in the
 * name.
 */
package com.mirafen.drawing;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.SharedObject;

public class IdentifiedItem extends SharedObject
{
    /**
     * Carried into a copy by the copy constructor, while the name is carried only by sharedCopy.
     */
    private int drawingId;
    private String name;

    public IdentifiedItem(int id)
    {
        drawingId = id;
    }
    
    protected IdentifiedItem(IdentifiedItem src, ComputeContext ji)
    {
        super(src, ji);
        drawingId = src.drawingId;
    }

    @Override
    protected IdentifiedItem sharedNewInstance(ComputeContext ji)
    {
        return new IdentifiedItem(this, ji);
    }

    @Override
    protected void sharedCopy(CopySource source, ComputeContext ji)
    {
        IdentifiedItem src = (IdentifiedItem)source;
        name = src.name;
        super.sharedCopy(src, ji);
    }

    public void setID(int value) {
        drawingId = value;
    }

    public int getID() {
        return drawingId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
