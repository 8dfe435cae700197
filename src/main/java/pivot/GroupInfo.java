package pivot;

/**
 * How a cache field is grouped. A grouped field takes its items from the values of its base
 * field; the fields made by one grouping (for instance months, quarters and years of one date
 * field) are chained as members, and the base fields of a field as bases.
 */
public interface GroupInfo
{
    CacheField getFirstBase();

    CacheField getNextBase();

    CacheField getNextMember();

    /**
     * True when the items are ranges of the base values, false for groups of named items.
     */
    boolean isRangeGrouping();
}
