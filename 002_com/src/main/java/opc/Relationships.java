package opc;

/** The relationships a writer collects for one part. */
public class Relationships extends PackageRelationships
{
    public Relationships()
    {
    }
}
