/*
 * List wrapper used by the function-card fetch. It mirrors ListBody except that its list field is
 * named lists. getLists returns null rather than an empty list when nothing was set, and both
 * counters stay 0 when unset.
 */
package com.telnero.ecard.framework.net.response;

import java.util.List;

public class ListsBody<T> {
    private List<T> lists;
    private int numfound;
    private int start;

    public List<T> getLists() {
        return lists;
    }

    public int getNumfound() {
        return numfound;
    }

    public int getStart() {
        return start;
    }

    public void setLists(List<T> lists) {
        this.lists = lists;
    }

    public void setNumfound(int numfound) {
        this.numfound = numfound;
    }

    public void setStart(int start) {
        this.start = start;
    }
}
