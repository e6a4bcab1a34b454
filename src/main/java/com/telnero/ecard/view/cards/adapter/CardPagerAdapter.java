/*
 * Pages a fixed list of prebuilt views in a ViewPager. instantiateItem adds the view at a position
 * to the container and returns that view as the page key, destroyItem removes it again, and
 * isViewFromObject matches by identity. Positions outside the list are ignored.
 */
package com.telnero.ecard.view.cards.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CardPagerAdapter extends PagerAdapter {

    private ArrayList<View> views;
    
    public CardPagerAdapter(ArrayList<View> views) {
        super();
        
        // The list is kept by reference, so changes to it need notifyDataSetChanged on this
        // adapter.
        this.views = views;
    }

    @Override
    public int getCount() {        
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View mainView, Object arg1) {
        return mainView == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {      
        Object ret = null;
        
        if (position < 0 || position >= getCount()) {
            return ret;
        }

        container.addView(views.get(position));
        ret = views.get(position);
        
        return ret;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < 0 || position >= getCount()) {
            return;
        }

        container.removeView(views.get(position));
    }
}
