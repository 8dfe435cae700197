package com.mirafen.util;

/**
 * The number format property of a format: the value format used to show numbers.
 */
public interface NumberProperty extends PropertyHolder
{
    /** The value format. */
    EProperty eFormat = new EProperty();

    ValueFormat getValueFormatObject();

    void setValueFormatObject(ValueFormat valueFormat);

    final class EProperty extends PropertyHolder.EProperty
    {
        private static int positionCounter;

        public int getNextPosition()
        {
            synchronized (EProperty.class) {
                return positionCounter++;
            }
        }
    }
}
