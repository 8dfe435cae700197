package drawingml;

/** The transforms a DrawingML colour element may carry, by their element names. */
public enum ColorTransform
{
    ALPHA("alpha"),
    LUM_MOD("lumMod"),
    LUM_OFF("lumOff"),
    SAT_MOD("satMod"),
    TINT("tint"),
    SHADE("shade");

    ColorTransform(final String tag)
    {
        this.tag = tag;
    }

    /** The local name of the transform element. */
    public String getTag()
    {
        return tag;
    }

    private final String tag;
}
