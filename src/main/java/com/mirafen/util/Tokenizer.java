package com.mirafen.util;

/**
 * A StringParser that splits leading tokens off a text; getString gives what is left.
 */
public class Tokenizer extends StringParser
{
    public Tokenizer(CellGroup group)
    {
        super(group);
    }

    /**
     * The text from the cursor to the end.
     */
    public String getString()
    {
        return new String(m_chars, m_nNext, m_nLength - m_nNext);
    }
}
