package com.telnero.ecard.framework.view.search;

/**
 * Supplies an icon resource for each page index of a pager.
 */
public interface IconPagerAdapter {

    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    /**
     * this adapter page number
     */
    int getCount();

}
