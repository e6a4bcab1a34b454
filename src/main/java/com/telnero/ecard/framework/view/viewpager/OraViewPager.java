package com.telnero.ecard.framework.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The card screens' pager (front and back of a card): a plain support ViewPager, inflated from
 * their layouts.
 */
public class OraViewPager extends ViewPager {

    public OraViewPager(Context context) {
        super(context);
    }

    public OraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
