/*
 * Pager adapter over a fixed list of prebuilt views: each page is the view itself, added to the
 * container when shown and removed when destroyed.
 */
package com.telnero.ecard.view.myself.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PatternPagerAdapter extends PagerAdapter{
    private ArrayList<View> views;

    public PatternPagerAdapter(ArrayList<View> views){
        this.views = views;
    }

    @Override
    public int getCount() {
        return this.views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the views themselves, so identity comparison is enough to match them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // An out-of-range position adds nothing and returns null.
        if(position < 0 || position >= getCount()){
            return null;
        }

        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if(position < 0 || position >= getCount()){
            return;
        }

        // The view stays in the list, so the same instance is added again when the page returns.
        container.removeView(views.get(position));
    }
}
