package com.telnero.ecard.view.scan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.telnero.ecard.view.cards.adapter.CardDetailAdapter;

/**
 * A horizontal strip of a remark's photos: setAdapter puts one view per photo of the adapter in a
 * row.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    private LinearLayout container;

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(CardDetailAdapter adapter) {
        if (container == null) {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.HORIZONTAL);
            removeAllViews();
            addView(container);
        }
        container.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            container.addView(adapter.getView(i, null, container));
        }
    }
}
