// Stand-in for the PullToRefresh library's PullToRefreshListView (see PullToRefreshBase): a
// ListView with a loading row as header and as footer. Pulling down at the top (mode start) or
// up at the bottom (mode end) shows that row and calls the refresh listener;
// onRefreshComplete hides it again.
package com.telnero.ecard.framework.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView implements PullToRefreshBase {

    private final TextView headerRow;
    private final TextView footerRow;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener refreshListener;
    private OnRefreshListener2 refreshListener2;
    private boolean refreshing;
    private float downY;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerRow = newRow(context);
        footerRow = newRow(context);
        addHeaderView(wrap(context, headerRow), null, false);
        addFooterView(wrap(context, footerRow), null, false);
    }

    private static TextView newRow(Context context) {
        TextView row = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setGravity(Gravity.CENTER);
        row.setVisibility(View.GONE);
        return row;
    }

    /** A hidden row inside a wrapper keeps no height in the list. */
    private static View wrap(Context context, View row) {
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return wrapper;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2 listener) {
        refreshListener2 = listener;
    }

    /** The label of both loading rows. */
    public ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence label) {
                headerRow.setText(label);
                footerRow.setText(label);
            }
        };
    }

    public void onRefreshComplete() {
        refreshing = false;
        headerRow.setVisibility(View.GONE);
        footerRow.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing) {
            float dy = ev.getY() - downY;
            if (dy > touchSlop && mode.fromStart() && atTop()) {
                startRefresh(true);
            } else if (-dy > touchSlop && mode.fromEnd() && atBottom()) {
                startRefresh(false);
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private boolean atBottom() {
        int count = getChildCount();
        return getLastVisiblePosition() >= getCount() - 2
                && (count == 0 || getChildAt(count - 1).getBottom() <= getHeight() - getPaddingBottom());
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        (fromStart ? headerRow : footerRow).setVisibility(View.VISIBLE);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        } else if (refreshListener2 != null) {
            if (fromStart) {
                refreshListener2.onPullDownToRefresh(this);
            } else {
                refreshListener2.onPullUpToRefresh(this);
            }
        }
    }
}
