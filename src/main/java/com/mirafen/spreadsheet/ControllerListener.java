package com.mirafen.spreadsheet;

import com.mirafen.GRObject;

/**
 * What a view's controller tells its listeners (Controller.addControllerListener): the cell edits,
 * clicks on drawing objects, and followed hyperlinks, which a listener that answers true handles.
 */
public interface ControllerListener extends EditListener {

    void objectClicked(GRObject object);

    void objectDblClicked(GRObject object);

    boolean hyperlinkClicked(String url, int linkType);
}
