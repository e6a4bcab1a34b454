/*
 * A two-child frame that lays its second child just right of the first, so scrolling the layout
 * left reveals that child as a menu. Dragging scrolls between 0 and the menu width. On release, a
 * Scroller animates to whichever end is nearer, with exactly halfway counting as closed, and
 * computeScroll advances that animation each frame. Children are taken in onFinishInflate, so the
 * layout must be inflated from XML with at least two children.
 */
package com.telnero.ecard.framework.view.slidelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

/*****************************************************************
 * @file SlideLayout
 * @brief 滑动布局
 *****************************************************************/
public class SlideLayout extends FrameLayout{
    /**
     * Public, and also settable through setOnStatusChangedListner. It is notified at swipe start
     * and when a snap begins, not when the snap finishes.
     */
    public OnStatusChangedListener statusListener;
    private Scroller scroller;
    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    private View contentView;
    private View menuView;
    private int contentWidth;
    private int menuWidth;
    private int height;

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    /**
     * 打开菜单栏
     * */
    private void openMenu(){
        // Scrolls from the current offset to menuWidth. invalidate makes computeScroll advance the
        // Scroller.
        scroller.startScroll(getScrollX(), getScrollY(), menuWidth - getScrollX(), 0);
        invalidate();
        if (statusListener != null){
            statusListener.onMenuOpened(this);
        }
    }

    /**
     * 关闭菜单栏
     * */
    public void closeMenu(){
        // Returns both scroll offsets to 0.
        scroller.startScroll(getScrollX(),getScrollY(),0 - getScrollX(),0 - getScrollY());
        invalidate();
        if (statusListener != null){
            statusListener.onMenuClosed(this);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame applies the Scroller's current position and invalidates again, until
        // computeScrollOffset reports the animation done.
        if (scroller.computeScrollOffset()){
            scrollTo(scroller.getCurrX(),scroller.getCurrY());
            invalidate();
        }
    }

    /**
     * 当整个xml的view全部加载完成之后才会调用
     * (特指通过inflate加载的xml出来的view)
     * 代码中加载的不会触发
     * */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = getChildAt(0);
        menuView = getChildAt(1);

    }

    /**
     * Raw screen coordinates keep values comparable while the layout itself scrolls. The down is
     * never intercepted, and children keep the gesture until the finger has moved more than 8 px
     * horizontally from the down point.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                if (statusListener != null){
                    statusListener.onSwipeStart(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int dScrollX = x - downX;
                if (Math.abs(dScrollX) > 8){
                    intercept = true;
                }
                break;
        }
        return intercept;
    }

    /**
     * 当上下左右坐标发生改变会被调用
     * */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Places the menu just past the content's right edge at full height, using the sizes
        // recorded in onMeasure.
        menuView.layout(contentWidth, 0, contentWidth + menuWidth, height);
    }

    /**
     * 测量控件的大小
     * */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        height = getMeasuredHeight();
        contentWidth = contentView.getMeasuredWidth();
        menuWidth = menuView.getMeasuredWidth();
    }

    /**
     * Always returns true. Each move scrolls by the finger's change since the last event, opposite
     * in sign and clamped to [0, menuWidth]. With menuWidth 300 at scroll 100, a 40 px leftward
     * move gives 140.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - lastX;
                int newscrollX = getScrollX() - dx;
                if (newscrollX < 0){
                    newscrollX = 0;
                }else if (newscrollX > menuWidth){
                    newscrollX = menuWidth;
                }
                scrollTo(newscrollX,getScrollY());
                lastX = x;
                lastY = y;

                int dx2 = Math.abs(x - downX);
                int dy2 = Math.abs(y - downY);
                // Once the drag is mainly horizontal and past 10 px, asks the ancestors to stop
                // intercepting, so a scrolling parent does not take the gesture.
                if (dx2 > dy2 && dx2 > 10){
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Half the menu width or less snaps closed. With menuWidth 300, a scroll of 150
                // closes and 151 opens.
                if (getScrollX() <= menuWidth / 2){
                    closeMenu();
                }else {
                    openMenu();
                }
                break;
        }
        return true;
    }

    public void setOnStatusChangedListner(OnStatusChangedListener listener){
        this.statusListener = listener;
    }

    public interface OnStatusChangedListener{
        void onMenuOpened(SlideLayout menu);
        void onMenuClosed(SlideLayout menu);
        void onSwipeStart(SlideLayout menu);
    }
}
