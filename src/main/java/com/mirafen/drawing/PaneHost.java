package com.mirafen.drawing;

/**
 * The kinds of shape, by the codes that ShapeUtils.getEShape maps.
 */
public interface PaneHost
{
    public static final ShapeFlagValue eAutoShape = new ShapeFlagValue((short) 1);
    public static final ShapeFlagValue eFormControl = new ShapeFlagValue((short) 2);
    public static final ShapeFlagValue ePicture = new ShapeFlagValue((short) 3);
    public static final ShapeFlagValue eGroup = new ShapeFlagValue((short) 4);
}
