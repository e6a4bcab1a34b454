/*
 * Repeats EndScrollRunnable's idle, repopulate, relayout and snap-to-current-page sequence for the
 * pager in its field.
 */
package com.telnero.ecard.framework.view.crossviewpager;

class PagerEndScrollRunnable implements Runnable {
	CrossViewPager pager;
	
    public void run() {
        this.pager.setScrollState(0);
        this.pager.populate();
        this.pager.requestLayout();
        CrossViewPager.scrollPagerToItem(this.pager, this.pager.currentPage, false, 0, false);
    }
}
