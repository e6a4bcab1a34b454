package com.telnero.ecard.view.functioncards.widget.functioncardlist;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Vertical stack of cards: each card of the adapter is laid on the item before it, overlapping
 * it, in a scrolling column; other items (section titles) are not. The item at the top of the
 * visible area is the "top" item.
 */
public class CardStackView extends ScrollView {

    /** Share of each card's height that the next card covers. */
    private static final float OVERLAP = 0.6f;

    private final LinearLayout column;
    private BaseCardStackAdapter adapter;
    private OnTopChangedListener onTopChangedListener;
    private int topPosition = -1;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public interface OnTopChangedListener {
        void onTopChanged(int topPosition);
    }

    public static class StackViewHolder {
        public final View itemView;

        public StackViewHolder(View view) {
            this.itemView = view;
        }
    }

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(BaseCardStackAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerObserver(observer);
        }
        rebuild();
    }

    public void setOnTopChangedListener(OnTopChangedListener listener) {
        this.onTopChangedListener = listener;
    }

    /** Scrolls so that the item at position is the top item. */
    public void setTopPosition(final int position) {
        if (position < 0 || position >= column.getChildCount()) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, column.getChildAt(position).getTop());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        column.removeAllViews();
        topPosition = -1;
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            StackViewHolder holder = adapter.onCreateViewHolder(column, adapter.getItemViewType(i));
            adapter.onBindViewHolder(adapter.getItem(i), i, holder);
            column.addView(holder.itemView);
        }
        post(new Runnable() {
            @Override
            public void run() {
                overlapCards();
                onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
            }
        });
    }

    private void overlapCards() {
        for (int i = 1; i < column.getChildCount(); i++) {
            // Only cards (the adapter's default view type) lie on the item before; a section title
            // stays below the card above it.
            if (adapter.getItemViewType(i) != 0) {
                continue;
            }
            View previous = column.getChildAt(i - 1);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) column.getChildAt(i).getLayoutParams();
            lp.topMargin = -(int) (previous.getHeight() * OVERLAP);
            column.getChildAt(i).setLayoutParams(lp);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int top = -1;
        for (int i = 0; i < column.getChildCount(); i++) {
            if (column.getChildAt(i).getBottom() > t) {
                top = i;
                break;
            }
        }
        if (top != -1 && top != topPosition) {
            topPosition = top;
            if (onTopChangedListener != null) {
                onTopChangedListener.onTopChanged(top);
            }
        }
    }
}
