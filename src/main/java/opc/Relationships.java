package opc;

/** The relationships a writer collects for one part. */
public class Relationships extends PackageRelationships
{
    public Relationships()
    {
    }

    /** An id that no relationship of this set has yet: rId and the first free number past the count. */
    public String GenerateRelationId()
    {
        int n = getCount() + 1;
        while (getRelation("rId" + n) != null)
            n++;
        return "rId" + n;
    }
}
