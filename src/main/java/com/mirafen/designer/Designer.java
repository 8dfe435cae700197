package com.mirafen.designer;

import java.awt.Color;

/**
 * Shared look of the designer: the background that its panels, format panes and message boxes
 * take.
 */
public final class Designer {

    /** Background of the designer's panels, option panes and format panes. */
    public static final Color PEARSON_BG_COLOR = new Color(238, 238, 238);

    private Designer() {
    }
}
