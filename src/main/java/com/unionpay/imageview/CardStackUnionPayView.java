package com.unionpay.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Cards laid one over the other from the top: each card covers the one before it but for a
 * header strip, and the last card shows whole.
 */
public class CardStackUnionPayView extends ViewGroup {
    private static final int HEADER_DP = 56;
    private BaseListAdapter adapter;
    private final int headerHeight;

    public CardStackUnionPayView(Context context) {
        this(context, null);
    }

    public CardStackUnionPayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = (int) (HEADER_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(BaseListAdapter adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        refresh();
    }

    @SuppressWarnings("unchecked")
    void refresh() {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            ViewHolder holder = adapter.createViewHolder(this, adapter.getLayoutResId(i));
            adapter.bindItem(adapter.getItem(i), i, holder);
            addView(holder.itemView);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getPaddingTop() + getPaddingBottom();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            height += (i == count - 1) ? child.getMeasuredHeight() : Math.min(headerHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += Math.min(headerHeight, child.getMeasuredHeight());
        }
    }

    public static class ViewHolder {
        public View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public Context getContext() {
            return itemView.getContext();
        }
    }
}
