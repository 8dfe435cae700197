package pivot;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.SharedFormatBase;

/**
 * A reference from a field of a range to another field of it, such as from a grouped field to
 * the field whose values it groups.
 */
public class FieldRef extends SharedFormatBase
{
    private final FieldItems owner;

    public FieldRef(FieldItems owner)
    {
        this.owner = owner;
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new FieldRef((FieldItems) owner.getDstCopy(context));
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        super.sharedCopy(source, context);
    }

    public FieldItems getOwner()
    {
        return owner;
    }

    public static class Array extends com.mirafen.util.Array
    {
        public Array()
        {
            super(FieldRef.class);
        }

        public FieldRef getRef(int index)
        {
            return (FieldRef) getObject(index);
        }
    }
}
