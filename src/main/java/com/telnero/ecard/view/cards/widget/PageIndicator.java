/*
 * Shows one dot per page in a LinearLayout and highlights the dot for the current ViewPager page.
 * The constructor adds count dots with the first one highlighted. After that, only onPageSelected
 * changes them. The constructor does not attach itself to viewPager, so it must be registered as
 * that pager's listener for the dots to follow the pages.
 */
package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DimenUtil;

import java.util.ArrayList;
import java.util.List;

public class PageIndicator implements ViewPager.OnPageChangeListener {

    private Context context;
    private ViewPager viewPager;
    private LinearLayout container;
    private int count;

    private int selectedDotRes = R.drawable.blue_point;
    private int unselectedDotRes = R.drawable.gray_point;

    private List<ImageView> dots = new ArrayList<>();

    public PageIndicator(Context context, ViewPager viewPager, LinearLayout container, int count) {
        this.context = context;
        this.viewPager = viewPager;
        this.container = container;
        this.count = count;

        // 根据总数进行初始化
        // id 0 默认选中
        for (int i=0; i<count; i++) {
            ImageView view = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each dot is 4 dp square with 6 dp on each side, so dot centers are 16 dp apart.
            params.leftMargin = (int) DimenUtil.dpToPx(context, 6);
            params.rightMargin = (int) DimenUtil.dpToPx(context, 6);
            params.height = (int) DimenUtil.dpToPx(context, 4);
            params.width = (int) DimenUtil.dpToPx(context, 4);
            if (i == 0) {
                view.setBackgroundResource(selectedDotRes);
            } else {
                view.setBackgroundResource(unselectedDotRes);
            }
            container.addView(view, params);
            dots.add(view);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int i) {
        for(int j=0; j<count; j++) {
            // The modulo lets the pager have more pages than dots: with count 3, page 7 highlights
            // dot 1. With count 0 the loop body never runs, so the modulo is never evaluated.
            if(i % count == j) {
                dots.get(j).setBackgroundResource(selectedDotRes);
            }   else {
                dots.get(j).setBackgroundResource(unselectedDotRes);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
