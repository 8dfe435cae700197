package formula;

import com.mirafen.ss.Book;

/**
 * The sheets a 3-D reference names: a span from firstSheet to lastSheet of the book its link
 * holds. A negative sheet index marks a sheet that no longer exists; a link without a book marks
 * a book that is not open.
 */
public class ExternSheet {
    /**
     * A book that references point into, named as the formula names it.
     */
    public static class Link {
        public Link(Book book, String name) {
            this.book = book;
            this.name = name;
        }

        public Book book;
        public final String name;
    }

    public ExternSheet(Link link, short firstSheet, short lastSheet, short index) {
        this.link = link;
        this.firstSheet = firstSheet;
        this.lastSheet = lastSheet;
        this.index = index;
    }

    public boolean equals(ExternSheet other) {
        return other != null && other.link == link && other.firstSheet == firstSheet
                && other.lastSheet == lastSheet;
    }

    public final Link link;
    public short firstSheet;
    public short lastSheet;
    /**
     * Position in the book's table of extern sheets, which the file format writes.
     */
    public final short index;
}
