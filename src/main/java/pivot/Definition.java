package pivot;

/**
 * The definition of a pivot range, as a dialog edits it before the range is made or changed: its
 * settings, where it stands and what it is built from.
 */
public interface Definition
{
    PivotTableSettings getSettings();
}
