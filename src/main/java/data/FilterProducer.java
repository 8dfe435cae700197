package data;

/**
 * What a calculation engine's createFilterProducer hands out: the producer of the rows that a
 * data filter runs over. An engine without one returns null.
 */
public interface FilterProducer
{
}
