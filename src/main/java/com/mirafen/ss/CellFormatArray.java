/*
 * Keeps a book's pool of shared cell formats, where makeNew returns an existing alike entry or
 * adds a copy. Slot 15 normally holds the defaultFormat object itself: setFormat and add copy an
 * incoming format into it instead of storing the caller's object. Merged and unlocked variants are
 * built once through makeNew and cached on the source format, and compact drops those caches.
 */
package com.mirafen.ss;

public class CellFormatArray extends com.mirafen.util.PooledArray {
    /**
     * Typed view of the pool's backing array. It is reset in setObjects whenever the base replaces
     * that array.
     */
    SharedCellFormat[] formatArray;
    SharedCellFormat defaultFormat;  // copy of the format at index 15.
    Book book;

    @Override
    protected com.mirafen.util.Copyable createInstance(com.mirafen.util.ComputeContext ctxt) {
        CopyInfo ci = (CopyInfo) ctxt;
        // When undoing or copying between books, a pool owned by the source book is recreated for
        // the destination book. Otherwise the new pool stays with this pool's book.
        Book book = (ci.isUndo() || ci.isCopyBetweenBooks()) && this.book == ci.getSrcBook() ? ci.getDstBook() : this.book;
        return new CellFormatArray(book);
    }

    @Override
    protected void copy(com.mirafen.util.CopySource src, com.mirafen.util.ComputeContext ctxt, boolean deep) {
        super.copy(src, ctxt, deep);
        if (deep) {
            CellFormatArray copiedFmts = (CellFormatArray) src;
            // After a deep copy, defaultFormat points at the copied entry at the same index as the
            // source's default, provided that index is in range. Otherwise the default built by
            // the constructor is kept.
            int ixDefault = copiedFmts.find(copiedFmts.defaultFormat);
            if (ixDefault >= 0 && ixDefault < getSize())
                defaultFormat = (SharedCellFormat) getObject(ixDefault);
        }
    }

    CellFormatArray(Book book) {
        super(SharedCellFormat.class);
        defaultFormat = new SharedCellFormat();
        this.book = book;
    }

    @Override
    protected void setObjects(Object[] objArray) {
        super.setObjects(objArray);
        formatArray = (SharedCellFormat[]) objArray;
    }

    /**
     * The format alike to format, else a copy of it added to the table; cell formats are copied
     * with the book's copy info.
     */
    @Override
    public Object makeNew(com.mirafen.util.Copyable format) {
        return makeNew(format, book.getNullCopyInfo());
    }

    final SharedCellFormat getDefaultFormat() {
        return defaultFormat;
    }

    public void setFormat(int ixJxData, SharedCellFormat format) {
        setFormat(ixJxData, format, book.getNullCopyInfo());
    }

    public void setFormat(int ixJxData, SharedCellFormat format, CopyInfo copyInfo) {
        // If copying into defaultFormat throws, the error is swallowed and the caller's format is
        // stored at slot 15 unchanged.
        if (ixJxData == 15) {
            try {
                defaultFormat.copy(format, copyInfo);
                format = defaultFormat;
            } catch (Throwable e) {
            }
        }
        super.setObject(ixJxData, format);
    }

    @Override
    public int add(Object object) {
        // A size of 15 means the object will land at index 15, the default slot.
        if (getSize() == 15) {
            try {
                defaultFormat.copy((com.mirafen.util.CopySource) object, book.getNullCopyInfo());
                object = defaultFormat;
            } catch (Throwable e) {
            }
        }
        return super.add(object);
    }

    final SharedCellFormat getFormat(int ixModFormat) {
        return formatArray[ixModFormat];
    }

    final SharedCellFormat getFormatOrDefault(int ixModFormat) {
        // Bit 0x8000 selects entry 0 instead of the index: 0x8003 gives entry 0, while 3 gives
        // entry 3.
        return formatArray[(ixModFormat & 0x8000) == 0
                ? ixModFormat : 0];
    }

    public final SharedCellFormat getMergedFormat(SharedCellFormat fmt, boolean bMerged) {
        if (fmt.m_bMergeCells == bMerged) {
            return fmt;
        } else {
            // Only the variant with the flipped merge flag is cached, so repeated calls return the
            // same pooled object.
            SharedCellFormat fmtMerged = fmt.cachedFormat;
            if (fmtMerged == null) {
                fmtMerged = (SharedCellFormat) fmt.clone(book.getNullCopyInfo());
                fmtMerged.m_bMergeCells = bMerged;
                fmt.cachedFormat = fmtMerged =(SharedCellFormat) this.makeNew(fmtMerged);
            }
            return fmtMerged;
        }
    }

    public final SharedCellFormat getUnlockedFormat(SharedCellFormat fmt) {
        if (!fmt.m_bLocked) {
            return fmt;
        }
        SharedCellFormat fmtLocked = fmt.cachedCopy;
        if (fmtLocked == null) {
            fmtLocked = (SharedCellFormat) fmt.clone(book.getNullCopyInfo());
            fmtLocked.m_bLocked = false;
            fmt.cachedCopy = fmtLocked =(SharedCellFormat) this.makeNew(fmtLocked);
        }
        return fmtLocked;
    }

    @Override
    public void compact(int maxSize) {
        super.compact(maxSize);
        // Cached variants on every remaining format are cleared, so the next request rebuilds them
        // through makeNew against the compacted pool.
        for (int i = getSize(); i-- > 0;) {
            SharedCellFormat fmt = formatArray[i];
            fmt.cachedCopy = null;
            fmt.cachedFormat = null;
        }
    }
}
