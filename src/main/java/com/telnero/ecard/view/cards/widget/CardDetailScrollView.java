package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The card detail's scroll view; it reports each scroll change to its listener.
 */
public class CardDetailScrollView extends ScrollView {
    private ScrollViewListener scrollViewListener;

    public CardDetailScrollView(Context context) {
        super(context);
    }

    public CardDetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(CardDetailScrollView view, int x, int y, int oldx, int oldy);
    }
}
