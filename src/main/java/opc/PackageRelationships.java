/*
 * Keeps one part's relationships in a Hashtable keyed by id and answers lookups by id or by
 * relationship type. Type lookups walk the table's values, so their order follows the table rather
 * than the order of Add calls.
 */
package opc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/** The relationships of one part, by id. */
public class PackageRelationships
{
    public PackageRelationships()
    {
    }

    public void Add(final String id, final PackageRelationship relationship)
    {
        // Adding an id that is already present replaces its relationship; Hashtable throws
        // NullPointerException for a null id or value.
        relations.put(id, relationship);
    }

    public void Clear()
    {
        relations.clear();
    }

    public int getCount()
    {
        return relations.size();
    }

    public Hashtable getRelations()
    {
        // Returns the live table, so a caller's changes change this set.
        return relations;
    }

    public PackageRelationship getRelation(final String id)
    {
        // A null id yields null rather than the NullPointerException Hashtable.get would throw.
        return id == null ? null : (PackageRelationship)relations.get(id);
    }

    /** The target of the relationship with the id, or null. */
    public String getTarget(final String id)
    {
        final PackageRelationship r = getRelation(id);
        return r == null ? null : r.getTarget();
    }

    /** The target of the first relationship of the type, or null. */
    public String FindRelationByContentType(final String type)
    {
        // With several relationships of one type, which one comes first depends on Hashtable
        // iteration order.
        for (final Iterator it = relations.values().iterator(); it.hasNext();) {
            final PackageRelationship r = (PackageRelationship)it.next();
            // A null type throws NullPointerException here, even when the table is empty.
            if (type.equals(r.getType())) {
                return r.getTarget();
            }
        }
        return null;
    }

    /** The targets of every relationship of the type. */
    public ArrayList<String> FindRelationByContentTypes(final String type)
    {
        final ArrayList<String> targets = new ArrayList<String>();
        for (final PackageRelationship r : FindRelationsByContentTypes(type)) {
            targets.add(r.getTarget());
        }
        return targets;
    }

    /** Every relationship of the type. */
    public ArrayList<PackageRelationship> FindRelationsByContentTypes(final String type)
    {
        final ArrayList<PackageRelationship> found = new ArrayList<PackageRelationship>();
        for (final Iterator it = relations.values().iterator(); it.hasNext();) {
            final PackageRelationship r = (PackageRelationship)it.next();
            if (type.equals(r.getType())) {
                found.add(r);
            }
        }
        return found;
    }

    private final Hashtable relations = new Hashtable();
}
