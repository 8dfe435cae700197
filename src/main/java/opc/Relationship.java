package opc;

/** A relationship created for writing, before the writer gives it its id. */
public class Relationship extends PackageRelationship
{
    public Relationship(final String target, final String type)
    {
        super(target, type);
    }
}
