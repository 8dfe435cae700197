package com.mirafen.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the focus through a fixed list of components; after the last comes the first again, and
 * before the first the last. Components that cannot take the focus now are passed over.
 */
public class LastFirstFocusTraversalPolicy extends FocusTraversalPolicy
{
    private final List order;

    public LastFirstFocusTraversalPolicy(List components)
    {
        order = new ArrayList(components);
    }

    private static boolean canFocus(Component c)
    {
        return c != null && c.isVisible() && c.isEnabled() && c.isFocusable() && c.isDisplayable();
    }

    private Component step(Component from, int direction)
    {
        int n = order.size();
        int start = order.indexOf(from);
        for (int k = 1; k <= n; k++) {
            int i = start < 0 ? (direction > 0 ? k - 1 : n - k) : Math.floorMod(start + direction * k, n);
            Component c = (Component) order.get(i);
            if (canFocus(c))
                return c;
        }
        return null;
    }

    public Component getComponentAfter(Container root, Component component)
    {
        return step(component, 1);
    }

    public Component getComponentBefore(Container root, Component component)
    {
        return step(component, -1);
    }

    public Component getFirstComponent(Container root)
    {
        return step(null, 1);
    }

    public Component getLastComponent(Container root)
    {
        return step(null, -1);
    }

    public Component getDefaultComponent(Container root)
    {
        return getFirstComponent(root);
    }
}
