/*
 * Lays out a header above a content view and lets a downward drag pull both down to reveal the
 * header. RefreshListener.onRefresh is called when the drag is released at full header depth. A
 * pull works only after setNeedRefresh(true). While that flag is set, every touch is intercepted
 * and fed to a GestureDetector: onDown resets the pull, onScroll grows offset, and onLayout places
 * both children from offset. Releasing clears the flag, so each pull needs a new
 * setNeedRefresh(true).
 */
package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telnero.ecard.framework.util.Logger;

public class PullRefreshLayout extends ViewGroup implements GestureDetector.OnGestureListener {

    private static final String TAG = "PullRefreshLayout";

    private boolean refreshing = false;
    private int offset = 0;     // 下拉距离
    private float pullOffset = 0;   // pull distance with its fraction, offset is its whole part

    private Handler handler;

    // 手势监听
    private GestureDetector gestureDetector;

    private RefreshListener refreshListener;

    public interface RefreshListener {
        void onRefresh();
    }

    protected PullRefreshLayout() {
        super(null);
    }

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(context.getMainLooper());
        gestureDetector = new GestureDetector(context, this);
    }

    // 判断是否为LayoutParams的子类
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children must carry this class's params, because the header's params are cast to read
        // its bottom margin.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    // 从属性集合中获取布局参数LayoutParams
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    // 用于将普通的LayoutParams转换为LayoutParams对象
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child is measured with this layout's own specs, and onLayout places them by those
        // measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // 按照垂直次序将view排列，第一个为标题头view，第二个为内容区域view
        if (getChildCount() >= 2) {
            View header = getChildAt(0);
            LayoutParams marginParams = (LayoutParams) header.getLayoutParams();
            int bottomMargin = marginParams.bottomMargin;
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int top = y - bottomMargin + offset - header.getMeasuredHeight();
            header.layout(x, top, x + header.getMeasuredWidth(), top + header.getMeasuredHeight());

            View content = getChildAt(1);
            content.layout(x, y + offset, x + content.getMeasuredWidth(), y + offset + content.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a pull is allowed, every event is taken from the children so that the drag reaches
        // onTouchEvent.
        if (refreshing) {
            return true;
        }
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(getChildCount() >= 2) {
            gestureDetector.onTouchEvent(ev);
            int action = ev.getActionMasked();
            if(MotionEvent.ACTION_UP == action) {
                // On release the pull is disabled. onRefresh runs only if offset reached the exact
                // maximum that onScroll clamps to. offset itself keeps its value until the next
                // onDown.
                refreshing = false;
                handler.sendEmptyMessage(0);
                if(offset == getChildAt(0).getHeight() +
                        ((LayoutParams)getChildAt(0).getLayoutParams()).bottomMargin) {
                    if(refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
            }
            return true;
        }

        // With fewer than two children, the event is declined.
        return  false;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        // Each new gesture starts the pull from zero and requests a layout, which hides the header
        // again.
        offset = 0;
        pullOffset = 0;
        requestLayout();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent ev) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        Logger.debug(TAG, "onScroll - distanceX : "+distanceX+", distanceY : "+distanceY);

        // 不需要下拉
        if(!refreshing) {
            return false;
        }
        float x = Math.abs(distanceX);
        float y = Math.abs(distanceY);
        // Moves under 1 px on both axes are ignored.
        if(1.0f > x && 1.0f > y) {
            return false;
        }

        int offset_old = offset;
        // The pull moves at one third of the finger distance. distanceY is negative when dragging
        // down, so a 30px drag adds 10. The fraction is kept in pullOffset and offset takes its
        // whole part.
        pullOffset -= distanceY / 3;
        // Clamped between 0 and the header height plus its bottom margin, for example 70 for a 60
        // px header with a 10 px margin.
        if(pullOffset < 0) {
            pullOffset = 0;
        }   else if(pullOffset > getChildAt(0).getHeight() +
                ((LayoutParams)getChildAt(0).getLayoutParams()).bottomMargin) {
            // 设置一个最大值, 下拉距离不能超过loading界面
            pullOffset = getChildAt(0).getHeight() + ((LayoutParams)getChildAt(0).getLayoutParams()).bottomMargin;
        }
        offset = (int) pullOffset;
        // A layout is requested only when the whole-pixel offset changes.
        if(offset_old != offset) {
            requestLayout();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent ev) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Must be called with true before each pull, because ACTION_UP sets it back to false.
     */
    public void setNeedRefresh(boolean need) {
        refreshing = need;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }
}
