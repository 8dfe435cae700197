package app.formula;

import com.mirafen.ss.DefinedName;
import com.mirafen.util.CharBuffer;

/**
 * A name of another book, or of an add-in, in a formula (token 0x39): the book's entry, and the
 * name as defined there when the book is open, else the name the formula gave. An add-in name
 * evaluates to its function; a name that can't be found gives #NAME? and a name of a book that
 * is not open #REF!.
 */
public class FieldSettings extends DefinedNameToken
{
    final SupBook supBook;
    final ErrorName externName;

    public FieldSettings(SupBook supBook, DefinedName definedName, ErrorName externName, short token, int attributes)
    {
        super(definedName, token, attributes);
        this.supBook = supBook;
        this.externName = externName;
    }

    private String name()
    {
        return m_definedName != null ? m_definedName.getName() : externName != null ? externName.name : "";
    }

    public void evaluate(EvalState evalState) throws InterruptedException
    {
        if (m_definedName != null)
        {
            super.evaluate(evalState);
            return;
        }
        evalState.m_calcToken = m_next;
        Argument result = evalState.getPreIncVal();
        FuncToken func = supBook != null && supBook.book == null && "".equals(supBook.name)
                ? FuncToken.getAddin(FuncTable.getFuncLists(evalState.m_calcEngine.m_group), name(),
                        evalState.m_calcEngine.m_group)
                : null;
        if (func != null)
            result.setValue(func);
        else
            result.setError(supBook != null && supBook.book == null && !"".equals(supBook.name) ? (short) 4 : (short) 5);
    }

    public void unparse(UnparseState unparseState)
    {
        CharBuffer buf = unparseState.m_bufs[++unparseState.m_iBuf];
        if (m_definedName != null && supBook != null && supBook.book == m_definedName.getBook())
        {
            // a name of an open book: qualified by that book when it is another, and by its sheet when it belongs to one
            String sheet = m_definedName.m_sheet != null ? m_definedName.m_sheet.getName() : null;
            String book = supBook.book != unparseState.m_book && supBook.name != null && !supBook.name.isEmpty() ? "[" + supBook.name + "]" : "";
            if (sheet != null)
                buf.append((sheet.matches("[A-Za-z_][A-Za-z0-9_.]*") ? book + sheet : "'" + (book + sheet).replace("'", "''") + "'") + "!");
            else if (!book.isEmpty())
                buf.append(book + "!");
        }
        else if (supBook != null && supBook.name != null && !supBook.name.isEmpty())
            buf.append("[" + supBook.name + "]!");
        buf.append(name());
    }

    public void setUsed()
    {
        if (m_definedName != null)
            super.setUsed();
        if (supBook != null)
            supBook.used = true;
    }
}
