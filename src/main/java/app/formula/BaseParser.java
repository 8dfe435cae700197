package app.formula;

import com.mirafen.ss.Book;
import com.mirafen.ss.Sheet;

/**
 * The place a formula is parsed for: its book, sheet and cell. Relative references are kept as
 * offsets from that cell.
 */
public class BaseParser
{
    protected Book currentBook;
    protected Sheet currentSheet;
    int currentRow;
    int currentCol;

    protected int baseRow()
    {
        return currentRow;
    }

    protected int baseCol()
    {
        return currentCol;
    }

    /**
     * The id with an operand's class bits set to the reference class, as Token.getBaseToken
     * gives it: 0x44 and 0x64 both give 0x24. Ids below 0x20 carry no class.
     */
    protected static short getBaseTokenId(short tokenId)
    {
        return tokenId >= 0x20 && tokenId < 0x80 ? (short) ((tokenId & 0x1F) | 0x20) : tokenId;
    }
}
