/*
 * Radio button whose height is always three fifths of the width it is offered.
 */
package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.View;

public class CategoryButton extends AppCompatRadioButton {
    public CategoryButton(Context context) {
        super(context);
    }

    public CategoryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the spec size whatever its mode, and super.onMeasure is not run;
        // e.g. 300 px wide gives 180 px high.
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measuredWidth, (int) (measuredWidth * 3f / 5f));
    }

}
