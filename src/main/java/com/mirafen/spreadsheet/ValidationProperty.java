package com.mirafen.spreadsheet;

import com.mirafen.util.PropertyHolder;

/**
 * The data validation of a cell format: the rule formula and the message text, each a property
 * key that the format defines when it sets them.
 */
public interface ValidationProperty
{
    final class EProperty extends PropertyHolder.EProperty
    {
        private static int counter = 0;

        public int getNextPosition()
        {
            synchronized (EProperty.class)
            {
                return counter++;
            }
        }
    }

    EProperty eRule = new EProperty();
    EProperty eText = new EProperty();

    String getRule();

    String getText();
}
