package com.mirafen.util;

/**
 * A format made of properties, such as the number format of a cell or its borders. Each property
 * is an EProperty constant of the format's own interface.
 */
public interface Formula {

    /**
     * A property key of a format. A key made without a value takes the next position of its
     * class's sequence (getNextPosition); a key made with one keeps that value.
     */
    abstract class EProperty extends PropertySet.EProperty {
        private final int position;

        protected EProperty() {
            this.position = getNextPosition();
        }

        protected EProperty(short value) {
            super(value);
            this.position = value;
        }

        /**
         * The next position of this class's sequence of properties.
         */
        public abstract int getNextPosition();

        public int getPosition() {
            return position;
        }
    }
}
