package app.peer;

/**
 * Marks a component that only builds the cached picture of a view part: mouse events over it
 * belong to the UI component it lies in, not to itself.
 */
public interface CacheBuilder
{
}
