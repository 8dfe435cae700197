package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;

/**
 * The definition of a pivot range: the sheet and cell it stands at, the sheet range it is built
 * from and its settings. Applied to an existing range it changes that range; applied to none it
 * makes a new range over a new cache of the source.
 */
public class PivotDefinition implements Definition
{
    private final Sheet rangeContainer;
    private final CellPos location;
    private final Sheet sourceSheet;
    private final TArea sourceRange;
    private PivotRangeImpl source;
    private PivotRangeSettings settings;

    public PivotDefinition(Sheet rangeContainer, CellPos location, Sheet sourceSheet, TArea sourceRange)
    {
        this.rangeContainer = rangeContainer;
        this.location = location;
        this.sourceSheet = sourceSheet;
        this.sourceRange = sourceRange;
    }

    /**
     * The sheet the range stands on.
     */
    public Sheet getRangeContainer()
    {
        return rangeContainer;
    }

    public Book getWorkbookContext()
    {
        return rangeContainer.getBook();
    }

    public CellPos getLocation()
    {
        return location;
    }

    public Sheet getSourceSheet()
    {
        return sourceSheet;
    }

    public TArea getSourceRange()
    {
        return sourceRange;
    }

    /**
     * Takes the settings of an existing range.
     */
    public void setSource(PivotRangeImpl range)
    {
        source = range;
        getSettings();
        settings.loadFrom(range);
    }

    public PivotTableSettings getSettings()
    {
        if (settings == null)
            settings = new PivotRangeSettings(this);
        return settings;
    }

    /**
     * Applies the definition to range, or, when range is null, to a new range built from the
     * source. Returns the range the definition now describes.
     */
    public PivotRangeImpl applyTo(PivotRangeImpl range) throws CellException
    {
        PivotRangeImpl target = range != null ? range : source;
        if (target == null)
        {
            Book book = getWorkbookContext();
            PivotCache cache = book.makePivotCache();
            cache.setSheetSource(sourceSheet.getName(), sourceRange);
            target = new PivotRangeImpl(book, rangeContainer, cache);
            target.setLocation(new TArea(location.getRow(), location.getCol(), location.getRow(), location.getCol()));
            target.registerPivotRange();
            target.insertAnchor();
            // A new range that its source or its place refuses is taken away again.
            try
            {
                target.refreshData();
                target.validate();
            }
            catch (CellException e)
            {
                target.die(false);
                throw e;
            }
        }
        if (settings != null)
            settings.saveTo(target);
        target.markAllPending();
        return target;
    }
}
