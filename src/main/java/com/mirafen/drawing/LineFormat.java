/*
 * Holds a shape's line properties and exposes them through getters, with the color computed on
 * demand. set binds the owning view and loads every field from fixed property ids, while copy
 * duplicates another instance field for field, sharing its view and cached client reference.
 * getColor combines the stored color value, resolved through the view's drawing group client, with
 * an alpha byte taken from opacity.
 */
package com.mirafen.drawing;

import com.mirafen.paint.AbstractColor;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * Line format for a shape.
 */
public class LineFormat extends AbstractColor implements LineStyle {

    /**
     * The color value for the line.
     */
    private int colorValue;

    /**
     * Line width in EMUs.
     */
    private int width;

    private int colorRef;

    /**
     * Line flags.
     */
    private int flags;

    int dashing;

    int endCapStyle;

    int joinStyle;

    /**
     * Line opacity, 0.0 to 1.0, stored in the alpha byte of the color.
     */
    private double opacity;

    /**
     * Does this line property exist?
     */
    private boolean present;

    private int startArrowhead;
    private int startArrowWidth;
    private int startArrowLength;

    private int endArrowhead;
    private int endArrowWidth;
    private int endArrowLength;

    /**
     * The owning drawing view.
     */
    DrawingView view;

    ClientStore cachedClient;


    @Override
    public int getColor() {
        // Nothing is cached, so each call resolves the color again and reflects the current
        // opacity.
        return computeColor();
    }

    @Override
    public boolean isNull() {
        return !present;
    }

    @Override
    public void copy(CopySource get, ComputeContext context) {
        // The cast throws ClassCastException when the source is not a LineFormat.
        copy((LineFormat) get);
    }

    @Override
    public Copyable newInstance(ComputeContext context) {
        return new LineFormat();
    }

    /**
     * Copies the state.
     */
    public void copy(LineFormat get) {
        // The view and cached client are shared by reference, so both instances resolve colors
        // through the same client.
        view = get.view;
        cachedClient = get.cachedClient;
        colorValue = get.colorValue;
        opacity = get.opacity;
        width = get.width;
        colorRef = get.colorRef;
        flags = get.flags;
        dashing = get.dashing;
        endCapStyle = get.endCapStyle;
        joinStyle = get.joinStyle;
        present = get.present;
        startArrowhead = get.startArrowhead;
        startArrowWidth = get.startArrowWidth;
        startArrowLength = get.startArrowLength;
        endArrowhead = get.endArrowhead;
        endArrowWidth = get.endArrowWidth;
        endArrowLength = get.endArrowLength;
    }

    public int getEndCapStyle() {
        return endCapStyle;
    }

    public int getDashing() {
        return dashing;
    }

    public int getJoinStyle() {
        return joinStyle;
    }

    public int getStyle() {
        return 0;
    }

    /**
     * Integer division truncates, so a width of 12700 EMUs gives 20 twips and anything below 635
     * gives 0.
     */
    public int getWidthTwips() {
        // 635 EMUs per twip
        return width / 635;
    }

    public int getEndArrowhead() {
        return endArrowhead;
    }

    public int getEndArrowWidth() {
        return endArrowWidth;
    }

    public int getEndArrowLength() {
        return endArrowLength;
    }

    public int getStartArrowhead() {
        return startArrowhead;
    }

    public int getStartArrowWidth() {
        return startArrowWidth;
    }

    public int getStartArrowLength() {
        return startArrowLength;
    }

    /**
     * @return true if the line has a start or an end arrowhead, false otherwise.
     */
    public boolean isArrowheads() {
        return startArrowhead != 0 ||
                endArrowhead != 0;
    }

    /**
     * Computes the color value.
     */
    private final int computeColor() {

        int c = ShapeUtils.getRGB(getClientStore(), colorValue, 16777215);

        // For example, opacity 0.5 gives (int) 127.5 = 127 in the top byte; opacity 1.0 puts 255
        // there, which makes the int negative.
        return (c | (((int) (opacity * 255.0)) << 24));
    }

    /**
     * @param view
     * @param src
     */
    public void set(DrawingView view, PropertySet src) {
        this.view = view;
        // Clearing the cache forces the next color lookup to read the client of the newly bound
        // view.
        cachedClient = null;
        copy(src);
    }

    /**
     * @param get
     */
    private void copy(PropertySet get) {
        colorValue = get.getInt((short) 448);
        width = get.getInt((short) 459);
        colorRef = get.getInt((short) 452);
        flags = get.getInt((short) 461);
        dashing = get.getInt((short) 462);
        endCapStyle = get.getInt((short) 471);
        joinStyle = get.getInt((short) 470);
        // Opacity is read as a double, unlike the other properties, which are all integers apart
        // from the present flag.
        opacity = get.getDouble((short) 449);
        present = get.getBool((short) 508);
        startArrowhead = get.getInt((short) 464);
        startArrowWidth = get.getInt((short) 466);
        startArrowLength = get.getInt((short) 467);
        endArrowhead = get.getInt((short) 465);
        endArrowWidth = get.getInt((short) 468);
        endArrowLength = get.getInt((short) 469);
    }

    private final ClientStore getClientStore() {
        if (cachedClient != null)
            return cachedClient;

        // The view must be set before the first color request, and the client found then is reused
        // until set runs again.
        return cachedClient = view.drawingGroup.m_client;
    }
}
