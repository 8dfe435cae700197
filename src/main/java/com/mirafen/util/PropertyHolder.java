package com.mirafen.util;

import com.mirafen.CellException;

/**
 * An object made of properties. Each property is an EProperty constant; validateProperty tells
 * whether the holder accepts a property.
 */
public interface PropertyHolder
{
    /**
     * Refuses a property that the holder does not have or that it cannot take now.
     */
    void validateProperty(EProperty property) throws CellException;

    /**
     * A property key. Each key class numbers its keys through getNextPosition; a key made with a
     * value keeps that value as position.
     */
    abstract class EProperty
    {
        private int position = -1;

        protected EProperty()
        {
        }

        protected EProperty(short value)
        {
            position = value;
        }

        /**
         * The next position of this key class's sequence.
         */
        public abstract int getNextPosition();

        /**
         * The position of this key among those of its class, taken from the sequence on first use.
         */
        public synchronized int getPosition()
        {
            if (position < 0)
                position = getNextPosition();
            return position;
        }

        /**
         * The key's number: the value it was made with (its position), as the slot of the key's
         * setting in the holder's tables.
         */
        public int getValue()
        {
            return getPosition();
        }
    }
}
