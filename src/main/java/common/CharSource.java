package common;

/**
 * Characters read one at a time, as text is pasted or read into a sheet. '\0' marks the end.
 */
public interface CharSource
{
    /** Starts again from the first character. */
    void restart() throws Exception;

    /** The next character, or '\0' at the end. */
    char getNextChar() throws Exception;
}
