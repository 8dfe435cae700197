package opc;

/**
 * One relationship of a package part: its id, the type URI, the target (relative to the part's
 * folder, or an outside URI when the target mode is External).
 */
public class PackageRelationship
{
    public PackageRelationship(final String target, final String type)
    {
        this(target, type, null, false);
    }

    public PackageRelationship(final String target, final String type, final String id, final boolean external)
    {
        this.target = target;
        this.type = type;
        this.id = id;
        this.external = external;
    }

    public String getTarget()
    {
        return target;
    }

    public String getType()
    {
        return type;
    }

    public String getID()
    {
        return id;
    }

    public boolean IsExternal()
    {
        return external;
    }

    private final String target;
    private final String type;
    private final String id;
    private final boolean external;
}
