package com.mirafen.ss;

import com.mirafen.drawing.PictureShape;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a sheet's headers and footers, each under the name of its place (for example
 * "LH" for the left header), in the order they were added. A picture put under a name that is
 * taken replaces the one there.
 */
public class HeaderFooterShapes
{
    public HeaderFooterShapes(final Sheet sheet)
    {
        this.sheet = sheet;
    }

    public void putPicture(final String name, final PictureShape picture)
    {
        for (int i = 0; i < names.size(); i++) {
            final Object n = names.get(i);
            if (n != null && n.equals(name)) {
                pictures.set(i, picture);
                return;
            }
        }
        names.add(name);
        pictures.add(picture);
    }

    /**
     * Makes a picture of the image bytes for the header or footer drawing and puts it under the
     * name. index is its place in the book's image table, -1 while it has none.
     */
    public PictureShape SetPicture(final String name, final byte[] data, final int index, final boolean metafile)
    {
        final PictureShape picture = new PictureShape(sheet.getHFDrawingImpl(), new ClientAnchorImpl());
        picture.setImageData(data);
        picture.setEmf(metafile);
        picture.bookPicIndex = index;
        if (name != null) {
            picture.setName(name);
        }
        putPicture(name, picture);
        return picture;
    }

    public int getSize()
    {
        return pictures.size();
    }

    public PictureShape get(final int index)
    {
        return (PictureShape)pictures.get(index);
    }

    /**
     * The picture put under the name, or null when there is none.
     */
    public PictureShape get(final String name)
    {
        final int i = names.indexOf(name);
        return i >= 0 ? (PictureShape)pictures.get(i) : null;
    }

    private final Sheet sheet;
    private final List names = new ArrayList();
    private final List pictures = new ArrayList();
}
