/*
 * A ListView that measures its height against a huge AT_MOST limit, so it lays out every row at
 * full height instead of scrolling itself, letting it sit inside a ScrollView.
 */
package com.telnero.ecard.view.message.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewScrollViewConflict extends ListView{
    public ListViewScrollViewConflict(Context context) {
        super(context);
    }

    public ListViewScrollViewConflict(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewScrollViewConflict(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the list take its full height so it can sit inside a ScrollView
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
