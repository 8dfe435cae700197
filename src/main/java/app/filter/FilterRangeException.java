package app.filter;

import com.mirafen.ss.UiResources;
import com.mirafen.util.ExtractRangeException;

/**
 * Thrown when the copy-to range of an advanced filter cannot take the result: it lies on another
 * sheet than the filtered one, or its header row does not fit the database's.
 */
public class FilterRangeException extends ExtractRangeException
{
    /** The extract range must lie on the sheet being filtered (rscIllegalRange, index 29 of UiResources). */
    public final static EType eOnlyCopyToActiveSheet = new EType(UiResources.class, 1073741853);

    public FilterRangeException()
    {
        this(eBadExtractRange);
    }

    public FilterRangeException(EType type)
    {
        super(type);
    }
}
