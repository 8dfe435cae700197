package listener;

import com.mirafen.CellException;

/**
 * A reader of a part of a book that is told when the whole book has been read, so it can resolve
 * what refers to records that came after its own.
 */
public interface BookFinishListener
{
    void onBookFinished() throws CellException;
}
