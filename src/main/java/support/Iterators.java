package support;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterators over the elements of another iterator that a Selector picks.
 */
public final class Iterators
{
    /**
     * Says which elements an iteration keeps.
     */
    public interface Selector
    {
        boolean select(Object object);
    }

    private Iterators()
    {
    }

    /**
     * The elements of source that selector picks, in their order. They are picked now, so the
     * collection behind source may change while the result is walked (its callers remove the
     * elements they are handed).
     */
    public static Iterator select(Iterator source, Selector selector)
    {
        ArrayList picked = new ArrayList();
        while (source.hasNext()) {
            Object o = source.next();
            if (selector.select(o))
                picked.add(o);
        }
        return picked.iterator();
    }
}
