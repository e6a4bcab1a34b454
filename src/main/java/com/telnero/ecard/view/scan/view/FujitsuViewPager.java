/*
 * A ViewPager that, once given a parent through setNestedpParent, asks that parent not to
 * intercept touches whenever a touch event is dispatched to it, offered for interception, or
 * handled by it. This keeps swipes with the pager when it sits inside another scrolling container.
 * Until a parent is set, it behaves as a plain ViewPager.
 */
package com.telnero.ecard.view.scan.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class FujitsuViewPager extends ViewPager {

    private ViewGroup nestedParent;

    public FujitsuViewPager(Context context) {
        super(context);
    }
    public FujitsuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(nestedParent!=null) nestedParent.requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(nestedParent!=null) nestedParent.requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(nestedParent!=null) nestedParent.requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }

    /**
     * Set this before touches arrive; passing null turns the blocking off again.
     */
    public void setNestedpParent(ViewGroup parent){
        this.nestedParent = parent;
    }
}
