/*
 * Scales and fades ViewPager pages by their distance from the centre. The current page is full
 * size and opaque, and pages one place away or more sit at 0.85 scale and 0.5 alpha, blended
 * linearly in between. The pivot slides toward the edge nearest the centre.
 */
package com.telnero.ecard.view.cards.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CardPageTransformer implements ViewPager.PageTransformer{

    private  float minScale = 0.85f;
    private  float minAlpha = 0.5f;
    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        view.setScaleX(0.999f);
        view.setPivotY(pageHeight/2);
        view.setPivotX(pageWidth/2);
        if (position < -1) { // [-Infinity,-1)
            view.setAlpha(minAlpha);
            view.setScaleX(minScale);
            view.setScaleY(minScale);
            view.setPivotX(pageWidth);
        } else if (position <= 1) { // [-1,1]
            if (position < 0) {
                // Example: position -0.5 gives scale 0.925, alpha 0.75, and a pivot at three
                // quarters of the width.
                float scaleFactor = minScale + (1 - minScale) * (1 + position);
                view.setAlpha(minAlpha + (1 - minAlpha) * (1 + position));
                view.setPivotX(pageWidth * (0.5f * (1 + -position)));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else {
                float scaleFactor = minScale + (1 - minScale) * (1 - position);
                view.setAlpha(minAlpha + (1 - minAlpha) * (1 - position));
                view.setPivotX(pageWidth * (0.5f * (1 - position)));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
        } else { // (1,+Infinity]

            view.setAlpha(minAlpha);
            view.setPivotX(0);
            view.setScaleX(minScale);
            view.setScaleY(minScale);

        }
    }
}
