package support;

/**
 * Text read one character at a time, as the sheet imports pasted text: getNextChar gives the next
 * character, or '\0' past the end, and restart goes back to the first.
 */
public interface CharReader
{
    char getNextChar();

    void restart();
}
