/*
 * A ViewPager whose swiping can be switched off: while noScroll is set, both the intercept and the
 * touch handler return false, so swipes are neither taken from child views nor consumed here.
 */
package com.telnero.ecard.view.editor.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CardViewPager extends ViewPager {
    /**
     * Starts false, so the pager pages like a plain ViewPager until setNoScroll(true) is called.
     */
    private boolean noScroll = false; // 是否禁止滑动
    public CardViewPager(Context context) {
        super(context);
    }

    public CardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll)
            return false;
        else
            return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (noScroll)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

    /**
     * 设置是否禁止滑动
     *
     * @param nosc
     */
    public void setNoScroll(boolean nosc) {
        noScroll = nosc;
    }

}
