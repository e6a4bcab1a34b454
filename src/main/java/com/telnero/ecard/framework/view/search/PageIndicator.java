package com.telnero.ecard.framework.view.search;

import android.support.v4.view.ViewPager;

/**
 * An indicator bound to a ViewPager that follows its page changes and can also move it.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Sets the current page on the bound ViewPager and the indicator.
     */
    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /*
     * Set the current page of both the ViewPager and indicator.
     *
     * This <strong>must</strong> be used if you need to set the page before the views are drawn on
     * screen (e.g., default start page).
     */
    void setViewPager(ViewPager view, int initialItem);

    /*
     * Bind the indicator to a ViewPager.
     */
    void setViewPager(ViewPager view);

    /*
	 * Notify the indicator that the fragment list has changed.
	 */
    void notifyDataSetChanged();

}
