/*
 * List wrapper used by the sync and user-config replies. It matches ListsBody except that its list
 * field is named list, not lists. getList returns null rather than an empty list when nothing was
 * set, and both counters stay 0 when unset.
 */
package com.telnero.ecard.framework.net.response;

import java.util.List;

public class ListBody<T> {
    private List<T> list;
    private int numfound;
    private int start;

    public List<T> getList() {
        return list;
    }

    public int getNumfound() {
        return numfound;
    }

    public int getStart() {
        return start;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public void setNumfound(int numfound) {
        this.numfound = numfound;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
