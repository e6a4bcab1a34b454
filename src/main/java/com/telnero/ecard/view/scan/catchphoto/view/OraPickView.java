/*
 * Lays its children out in one horizontal row, each vertically centered, with the whole row
 * centered in the view, and scrolls that row to pick one child. A tap selects the child under the
 * finger. A drag past a small threshold scrolls the row, and on release the child under the view's
 * horizontal center is selected. Selecting animates scrollX with a Scroller that computeScroll
 * advances frame by frame, recolors TextView children to mark the pick, and reports the index to
 * the listener. centerOffset and child positions come from onLayout, so anything called before
 * layout works from zeros.
 */
package com.telnero.ecard.view.scan.catchphoto.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * 选取控件
 */
public class OraPickView extends ViewGroup {
    /**
     * Started by centerItem and selectItem. computeScroll moves scrollX along it until it
     * finishes.
     */
    private Scroller scroller;
    private float downX;
    private float touchX;
    /**
     * Written only by setDefaultItemIndex; taps and drags do not update it.
     */
    private int selectedIndex;
    private OnSelectChangeListener selectChangeListener;
    private int selectColor = Color.parseColor("#ea9566");
    private int unselectColor = Color.parseColor("#cccccc");
    private VelocityTracker velocityTracker;
    /**
     * Raw pixels of horizontal travel before a touch stops counting as a tap.
     */
    private int moveThreshold = 30;
    /**
     * Set to half the measured width in onLayout, so it stays 0 until the first layout.
     */
    public int centerOffset = 0;                // 视图中点的横坐标
    private boolean isClickEvent = false;       // 判断是否为点击事件
    /**
     * Animation time is abs(distance) * 10 ms in selectItem and half that in centerItem. For
     * example, 200 px takes 2000 ms or 1000 ms.
     */
    private float scrollSpeed = 10.0f;          // 滑动时长系数：值越大则滑动越慢

    public OraPickView(Context context) {
        super(context);
        initScroller(context);
    }

    public OraPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    public OraPickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScroller(context);
    }

    private void initScroller(Context context) {
        this.scroller = new Scroller(context);
    }

    /**
     * 高亮选中项
     *
     * @param targetIndex 选中项的 Index
     */
    private void highlightItem(int targetIndex) {
        // Only TextView children are recolored. An index outside the range leaves every TextView
        // in the unselected color.
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            if (childView instanceof TextView) {
                if (i == targetIndex)
                    ((TextView) childView).setTextColor(selectColor);
                else
                    ((TextView) childView).setTextColor(unselectColor);
            }
        }
    }

    /**
     * 将指定项置于镜框中心
     *
     * @param targetIndex 指定项的 Index
     */
    private void centerItem(int targetIndex) {
        int count     = getChildCount();
        // Assumes targetIndex names an existing child, because getChildAt returns null otherwise.
        // The position comes from getX, which includes any translation.
        View childView = getChildAt(targetIndex);

        int itemX     = (int) childView.getX();
        int itemY     = (int) childView.getY();
        int width     = childView.getMeasuredWidth();
        int height    = childView.getMeasuredHeight();

        int itemMiddleX = width / 2 + itemX;
        // 当前scrollX
        int scrollX = getScrollX();
        // 计算与中心的差值(中心位置-元素中心位置+当前scrollX)
        int offsetX = centerOffset - itemMiddleX + scrollX;
        // Example: width 1000 gives centerOffset 500. A child at x 600 that is 200 wide has its
        // middle at 700. With scrollX 0, offsetX is -200, so the scroll moves by +200 over 1000 ms
        // and the middle lands at 500 on screen.
        scroller.startScroll(scrollX, 0, -offsetX, 0, (int) (Math.abs(offsetX) * scrollSpeed * 0.5f));

        // Without invalidate no draw follows, so computeScroll would never run and the animation
        // would not advance.
        invalidate();

        // 置高亮
        highlightItem(targetIndex);

        // 回调监听器
        if (null != selectChangeListener)
            selectChangeListener.onItemSelected(targetIndex);
    }

    /**
     * 移动所有的子View的位置
     */
    public void moveChildView(float distance,float yDistance){
        // 视图已移动px
        int scrollX = getScrollX();
        // 最左item系统坐标，以及最右item的相关信息
        int count   = getChildCount();
        int minCenterX;
        int maxCenterX;
        // Assumes at least one child, because the first and last children are read directly.
        View firstChild = getChildAt(0);
        View lastChild  = getChildAt(count-1);
        int firstItemX   = firstChild.getLeft();
        int firstWidth   = firstChild.getMeasuredWidth();
        minCenterX = firstItemX+(firstWidth/2);
        int lastItemX    = lastChild.getLeft();
        int lastWidth    = lastChild.getMeasuredWidth();
        maxCenterX = lastItemX+(lastWidth/2);
        Log.e("OraPickView", "moveChildView: scrollX "+scrollX+" deltaX "+distance);
        // 限制边界
        if(scrollX+distance>minCenterX-centerOffset && scrollX+distance <maxCenterX -centerOffset) {
            // A move is allowed only while the view's center stays strictly between the first and
            // last child centers. A step that would cross is dropped whole, not clamped. For
            // example, a first center of 200 with centerOffset 500 keeps scrollX above -300.
            scrollBy((int) distance, (int) yDistance);
        }
    }


    /**
     * 判断选取项
     */
    public void selectItemAtPosition(int position){
        //返回子View的个数
        int count=getChildCount();
        for(int i=0;i<count;i++){
            View childView=getChildAt(i);
            float translationX=childView.getX();
            int width=childView.getMeasuredWidth();
            // position is in content coordinates. The strict comparisons mean a point exactly on a
            // child's edge selects nothing.
            if(position>translationX && position<translationX+width){
                selectItem(i);
            }
        }
    }

    public void selectItemAtEvent(MotionEvent event){
        // Adding scrollX turns the touch x into the content coordinates that child positions use.
        int offset=(int) (event.getX()+getScrollX());
        //返回子View的个数
        int count=getChildCount();
        for(int i=0;i<count;i++){
            View childView=getChildAt(i);
            float translationX=childView.getX();
            int width=childView.getMeasuredWidth();
            if(offset>translationX && offset<translationX+width){
                selectItem(i);
            }
        }
    }

    public void selectItem(int i) {
        Log.e("OraPickView", "chickItem: i "+i);
        // Unlike centerItem, this measures from getLeft, which ignores translation, and it uses
        // the full animation time.
        View childView=getChildAt(i);
        int left=childView.getLeft();
        int width=childView.getMeasuredWidth();
        int offsetX=left+width/2;
        int scrollX=getScrollX();
        int move=centerOffset - offsetX + scrollX;
        scroller.startScroll(scrollX,0,-move,0,(int)(Math.abs(move)*scrollSpeed));
        invalidate();

        //置高亮
        highlightItem(i);
        //回调监听器
        if(null!= selectChangeListener)
            selectChangeListener.onItemSelected(i);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation has finished, and that ends the
        // redraw loop.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            //刷新界面
            postInvalidate();
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    //布局
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 首先将垂直居中，左右相接排列
        int n = getChildCount();
        int dLeft = 0;
        int dTop=0;
        int dRight = 0;
        int dBottom = 0;

        //计算初始偏移
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        centerOffset = width/2;
        int allWidth=0;
        for(int i=0;i<n;i++){
            View child=getChildAt(i);
            allWidth+=child.getMeasuredWidth();
        }
        //margin为真实的空白宽度
        int margin = (width-allWidth)/2;
        // Example: width 1000 and three children 200 wide give allWidth 600 and margin 200. The
        // lefts are then 200, 400 and 600, and the middle child's center is 500, equal to
        // centerOffset. When the children are wider than the view, the margin goes negative and
        // the row starts left of 0.
        dLeft +=margin;
        for(int i=0;i<n;i++){
            View child=getChildAt(i);
            int childWidth=child.getMeasuredWidth();
            int childHeight=child.getMeasuredHeight();
            final int cb = (height - childHeight) / 2;
            dTop = cb;
            dRight = dLeft + childWidth;
            dBottom = dTop + childHeight;
            child.layout(dLeft, dTop, dRight, dBottom);
            dLeft += childWidth;
        }

    }

    //测量
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int usedW=0;
        int usedH=0;

        int widthMode=MeasureSpec.getMode(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Children are measured with this view's own specs before their sizes are summed below.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int n=getChildCount();
        int maxH=0;
        for(int i=0;i<n;i++){
            View child=getChildAt(i);
            maxH=child.getMeasuredHeight()>maxH ? child.getMeasuredHeight() : maxH;
            usedW+=child.getMeasuredWidth();
        }
        //根据布局宽高等计算此ViewGroup的宽高
        usedW=Math.min(usedW, width);
        usedH=Math.min(maxH, height);
        // Each dimension that is not EXACTLY wraps to the children's total width or tallest
        // height, capped at the offered size.
        setMeasuredDimension(
                widthMode==MeasureSpec.EXACTLY ? width : usedW,
                heightMode==MeasureSpec.EXACTLY ? height : usedH);
    }

    //处理消息
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(null== velocityTracker)
            velocityTracker=VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        // touchX holds the x of the current event, and ACTION_MOVE compares it with downX.
        touchX=event.getX();

        switch (event.getAction()){

            case MotionEvent.ACTION_DOWN:
                Log.e("OraPickView", "onTouchEvent: ACTION_DOWN");
                downX=touchX;
                // 点击事件生效
                isClickEvent = true;
                // 禁止父视图拦截 touch 事件
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            // On release, a tap picks the child under the finger. A drag picks the child under the
            // center line, found by adding scrollX to centerOffset.
            case MotionEvent.ACTION_UP:
                // 点击事件时
                if(isClickEvent){
                    selectItemAtEvent(event);
                    Log.e("OraPickView", "onTouchEvent: ACTION_UP clickEvent ");
                }
                // 滚动事件时
                else {
                    Log.e("OraPickView", "onTouchEvent: ACTION_UP scrollEvent ");
                    selectItemAtPosition(centerOffset + getScrollX());
                }
                // 允许父视图拦截touch事件
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, so scrollBy raises scrollX and the row
                // follows the finger.
                float distance = downX - touchX;

                Log.e("OraPickView", "onTouchEvent: ACTION_MOVE ");
                // 点击判定中且移动未超过阈值时不滚动
                if(!isClickEvent || (distance<=-moveThreshold || distance>=moveThreshold)) {
                    // 超过阈值后判定为滚动事件
                    isClickEvent = false;

                    moveChildView(distance,0);
                    // Resetting downX makes each later move scroll only by its own step. For
                    // example, 20 px from the down point still counts as a tap; 35 px switches to
                    // scrolling by 35, and each later move scrolls by its own delta.
                    downX = touchX;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // 允许父视图拦截touch事件
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Returning true consumes every event, so the rest of the gesture keeps coming to this
        // view.
        return true;
    }

    /**
     * 设定默认 Item Index
     *
     * @param index 默认 Item 的 Index
     */
    public void setDefaultItemIndex(int index) {
        // 获取视图数量

        int childCount = getChildCount();
        // 如果越界，选择最大值
        if (index > childCount - 1)
            index = childCount - 1;
        // 如果越界。选择最小值
        if (index < 0)
            index = 0;
        // 记录选中的index
        selectedIndex = index;
        // With three children, 5 clamps to 2 and -1 clamps to 0. Call this after layout, because
        // centerItem reads child positions and centerOffset set there. With no children the clamp
        // ends at 0 and no child exists at that index.
        centerItem(selectedIndex);
    }

    //选取回调监听器
    public interface OnSelectChangeListener{
        void onItemSelected(int position);
    }

    /**
     * 客户端可以设定选取变化回调事件，返回选取元素的 index
     *
     * @param listener 回调事件
     */
    public void setSelectChangeListener(OnSelectChangeListener listener) {
        // The listener fires on every selection, including the one made by setDefaultItemIndex.
        selectChangeListener = listener;
    }

    /**
     * 设定选取项色彩
     *
     * @param color 色彩字符串
     */
    public void setSelectColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unrecognized string. The new
        // color shows at the next highlightItem call, not immediately.
        selectColor = Color.parseColor(color);
    }

    /**
     * 设定未选取项色彩
     *
     * @param color 色彩字符串
     */
    public void setUnSelectColor(String color) {
        // Same rules as setSelectColor: it throws on an unrecognized string and applies at the
        // next highlight.
        unselectColor = Color.parseColor(color);
    }
}
