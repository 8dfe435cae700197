package app.filter;

import filter.AutoFilterRange;

/**
 * The public face of a sheet's autofilter (DataFilter.getAPI): its columns, its range, and
 * stopping it; the model hands it on as an AutoFilterRange.
 */
public interface FilterApi extends AutoFilterRange
{
}
