package com.mirafen;

import com.mirafen.ss.Hyperlink;

/**
 * A hyperlink of a sheet as the view hands it out: a thin wrapper over the model's hyperlink,
 * which holds all its state and is what the view removes again.
 */
public class HyperLink {

    private final Hyperlink record;

    public HyperLink(Hyperlink record) {
        this.record = record;
    }

    public Hyperlink getHyperlinkRecord() {
        return record;
    }
}
