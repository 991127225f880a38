/*
 * Holds the two UrlGroup link sets, previous and next, that sit inside an ArchiveUrl reply; either
 * one is null when the reply omits it.
 */
package ru.pelvanex.cam.app.data.model.archive;

import com.google.gson.annotations.Expose;

public class MetaData {
    @Expose private UrlGroup previous;
    @Expose private UrlGroup next;

    public UrlGroup getPrevious() {
        return previous;
    }

    public void setPrevious(UrlGroup previous) {
        this.previous = previous;
    }

    public UrlGroup getNext() {
        return next;
    }

    public void setNext(UrlGroup next) {
        this.next = next;
    }
}
