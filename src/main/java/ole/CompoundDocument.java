package ole;

import io.Storage;

/** Tells a compound document (a binary workbook, an encrypted package) by its first bytes. */
public class CompoundDocument
{
    private CompoundDocument()
    {
    }

    /** Whether the first length bytes of head (at least six) are those of a compound document. */
    public static boolean isCompoundDoc(final byte[] head, final int length)
    {
        return Storage.hasSignature(head, length);
    }
}
