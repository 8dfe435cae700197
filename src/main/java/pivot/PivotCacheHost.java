package pivot;

import com.mirafen.util.ComputeContext;

/**
 * What holds the fields a pivot rule names: a pivot cache, for rules on cache fields, or a pivot
 * range, for rules on its own fields.
 */
public interface PivotCacheHost
{
    /**
     * The position of a field among the host's fields, or -1.
     */
    int findFieldIndex(PivotField field);

    /**
     * The copy of this host made in the copy the context carries out.
     */
    Object getDstCopy(ComputeContext context);
}
