/*
 * Holds the paging counts numfound and start from a reply; subclasses return the page's items from
 * getList.
 */
package com.telnero.ecard.framework.net;

@SuppressWarnings("unused")
public abstract class PagedResponse<T> {
    private int numfound;
    private int start;

    public int getNumfound() {
        return numfound;
    }

    public int getStart() {
        return start;
    }

    public abstract T getList();
}
