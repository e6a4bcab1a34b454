package com.telnero.ecard.m7.imkfsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * The chat list: pulling down at its top asks the listener for older messages, and a spinner
 * shows at the top until onRefreshComplete.
 */
public class ChatListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener refreshListener;
    private final ProgressBar header;
    private float downY = -1;
    private boolean refreshing;

    public ChatListView(Context context) {
        this(context, null);
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new ProgressBar(context);
        header.setVisibility(View.GONE);
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(View.GONE);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0 && atTop()) {
                    downY = ev.getY();
                }
                // A pull of 60dp from the top starts one refresh.
                float pull = ev.getY() - downY;
                if (downY >= 0 && !refreshing && pull > 60 * getResources().getDisplayMetrics().density) {
                    refreshing = true;
                    header.setVisibility(View.VISIBLE);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
                break;
            default:
                downY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
