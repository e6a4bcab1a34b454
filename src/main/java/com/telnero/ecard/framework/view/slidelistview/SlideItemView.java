/*
 * A list row whose content area slides horizontally to reveal a left panel or a right panel, with
 * an optional title row. The touch listener on the content scrolls it within [−leftWidth,
 * rightWidth] and snaps it on release. It also turns single taps into clicks or a close. It
 * reports numbered states to OnSlideListener: 1 on press, 0 or 2 on release, 4, 6 or 7 for
 * left-panel reveals, and 5 with drag progress. The touch listener is attached only by
 * setContentView, so sliding needs that call.
 */
package com.telnero.ecard.framework.view.slidelistview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.telnero.ecard.R;

/*****************************************************************
 * @file SlideItemView
 * @brief item_view
 *****************************************************************/
public class SlideItemView extends RelativeLayout {
    private RelativeLayout contentLayout;
    private RelativeLayout rightLayout;
    private RelativeLayout leftLayout;
    private RelativeLayout titleLayout;
    private OnSlideListener slideListener;
    private OnClickListener clickListener;
    private GestureDetector gestureDetector;

    /**
     * Side panel widths, 0 until measured. They bound the scroll and set the snap thresholds.
     */
    private int leftWidth = 0;
    private int rightWidth = 0;
    private int lastX = 0;
    private int lastY = 0;
    /**
     * X of the last accepted down, used for the touch-slop check.
     */
    private int downX = 0;
    private int touchSlop;
    private boolean scrollEnabled = true;
    /**
     * True from a down until release, or until a drag reaches the full left reveal. This makes
     * state 6 reported at most once per gesture.
     */
    boolean swiping = false;

    /**
     * scrollX is the content's scroll offset: positive values are bounded by rightWidth and
     * negative ones by leftWidth.
     */
    public interface OnSlideListener {
        public void onSlideStateChanged(View view, int state);
        public void onSlideProgress(View view, int state, int scrollX, int leftWidth);
    }

    /**
     * Claims only single-tap-up, so gestureDetector returns true for a tap and false for drags.
     * The touch listener branches on that result.
     */
    public class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    public SlideItemView(Context context) {
        this(context, (AttributeSet)null);
    }

    public SlideItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * Inflates the fixed row layout into this view and looks up its four containers. touchSlop is
     * the platform's minimum distance before a move counts as a drag.
     */
    private void init(Context context) {
        inflate(context, R.layout.ora_slide_item_view_layout, this);
        this.contentLayout = (RelativeLayout)this.findViewById(R.id.ora_slide_item_view_content);
        this.leftLayout = (RelativeLayout)this.findViewById(R.id.ora_slide_item_view_left_content);
        this.rightLayout = (RelativeLayout)this.findViewById(R.id.ora_slide_item_view_right_content);
        this.titleLayout = (RelativeLayout)this.findViewById(R.id.ora_slide_item_view_title_content);
        this.gestureDetector = new GestureDetector(this.getContext(), new SlideItemView.SingleTapListener());
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Returns what inflate returns, which is the right panel itself when a root is given. The
     * width is read in a posted runnable rather than now, because the newly added content is not
     * yet measured.
     */
    public View inflateRightView(int layoutId) {
        View right = inflate(this.getContext(), layoutId, this.rightLayout);
        this.rightLayout.post(new Runnable() {
            public void run() {
                SlideItemView.this.rightWidth = SlideItemView.this.rightLayout.getMeasuredWidth();
            }
        });
        return right;
    }


    /**
     * Animates the content back to scroll 0 over 20 ms, and does nothing when already closed. The
     * slide listener is not called.
     */
    public void closeItem() {
        if(this.contentLayout.getScrollX()!=0) {
            ObjectAnimator anim = ObjectAnimator.ofInt(this.contentLayout, "scrollX", new int[]{0});
            anim.setDuration(20L);
            anim.start();
        }
    }

    /**
     * 设置右侧可滑动组件
     * */
    public void addRightView(View view,int left,int top,int right,int bottom){
        // addView gives the view RelativeLayout params if it has none or another kind, so the cast
        // that follows holds.
        rightLayout.addView(view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
        lp.setMargins(left,top,right,bottom);
        view.setLayoutParams(lp);
        rightLayout.post(new Runnable() {
            @Override
            public void run() {
                rightWidth = rightLayout.getMeasuredWidth();
            }
        });
    }

    /**
     * 显示内容
     * */
    public void setContentView(View view){
        // -1, -1 is MATCH_PARENT in both directions.
        view.setLayoutParams(new LayoutParams(-1, -1));
        this.contentLayout.addView(view);
        this.contentLayout.setOnTouchListener(this.touchListener);
    }

    /**
     * 设置左侧可滑动组件
     * */
    public void setLeftView(View v) {
        this.leftLayout.addView(v);
        this.leftLayout.post(new Runnable() {
            public void run() {
                // leftWidth stays 0 until this posted read runs. Until then the left panel cannot
                // be revealed.
                SlideItemView.this.leftWidth = SlideItemView.this.leftLayout.getMeasuredWidth();
            }
        });
    }

    /**
     * 设置条目点击事件
     * */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Overrides View's click listener. The stored listener is called only from the tap branch
        // of the touch listener, when the row is closed, with the content container as its
        // argument.
        this.clickListener = l;
    }

    /**
     * 设置监听,在监听中完成状态的改变
     * */
    public void setOnSlideListener(OnSlideListener l) {
        this.slideListener = l;
    }

    /**
     * 设置右侧按钮
     * */
    public void setRightView(View v) {
        // -2, -1 means WRAP_CONTENT wide and MATCH_PARENT tall, applied only when the view has no
        // params yet.
        if(v.getLayoutParams() == null) {
            v.setLayoutParams(new RelativeLayout.LayoutParams(-2, -1));
        }
        this.rightLayout.addView(v);
        this.rightLayout.post(new Runnable() {
            public void run() {
                SlideItemView.this.rightWidth = SlideItemView.this.rightLayout.getMeasuredWidth();
            }
        });
    }

    /**
     * 设置滚动
     * */
    public void setScrollEnable(boolean enable) {
        // When false, move events are not consumed and the content does not scroll. Taps, downs
        // and releases still run.
        this.scrollEnabled = enable;
    }

    /**
     * 设置标题视图
     * */
    public void setTitleView(View view){
        titleLayout.setVisibility(View.VISIBLE);
        titleLayout.addView(view);
    }

    //滑动控制
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Taps are checked first: a single tap clicks a closed row or closes an open one. Other
        // events go through the switch, and any event that reaches its end updates lastX and lastY
        // and is consumed.
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;
            // Falls back to reading the width now, in case the posted measurement has not run or
            // gave 0.
            if(SlideItemView.this.rightWidth == 0) {
                SlideItemView.this.rightWidth = SlideItemView.this.rightLayout.getMeasuredWidth();
            }
            int scrollX = SlideItemView.this.contentLayout.getScrollX();
            int x = (int)event.getX();
            int y = (int)event.getY();
            if(SlideItemView.this.gestureDetector.onTouchEvent(event)) {
                if(scrollX == 0) {
                    if(SlideItemView.this.clickListener != null) {
                        SlideItemView.this.clickListener.onClick(v);
                    }
                } else {
                    SlideItemView.this.closeItem();
                }
                ret = true;
            } else {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        SlideItemView.this.swiping = true;
                        if(SlideItemView.this.contentLayout.getScrollX() == 0) {
                            SlideItemView.this.lastX = 0;
                            SlideItemView.this.lastY = 0;
                        }
                        SlideItemView.this.downX = x;
                        int right = SlideItemView.this.contentLayout.getRight();
                        // A down is accepted only if x lies within the content bounds shifted by
                        // the scroll. Otherwise false is returned, so the rest of that gesture is
                        // not delivered here.
                        if(x >= SlideItemView.this.contentLayout.getLeft() - scrollX && x <= right - scrollX) {
                            if(SlideItemView.this.slideListener != null) {
                                SlideItemView.this.slideListener.onSlideStateChanged(SlideItemView.this, 1);
                            }
                            break;
                        }
                        return ret;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int newScrollX = 0;
                        // Snaps fully open only past three quarters of a panel's width. With
                        // rightWidth 200, releasing at 160 opens (above 150) and releasing at 140
                        // closes.
                        if(scrollX < -SlideItemView.this.leftWidth * 0.75F) {
                            newScrollX = -SlideItemView.this.leftWidth;
                        } else if(scrollX > SlideItemView.this.rightWidth * 0.75F) {
                            newScrollX = SlideItemView.this.rightWidth;
                        }

                        SlideItemView.this.contentLayout.scrollTo(newScrollX, 0);
                        if(SlideItemView.this.slideListener != null) {
                            // State 2 or 0 is reported first. A left snap then adds 4, and a
                            // partial left drag that snapped closed adds 7.
                            SlideItemView.this.slideListener.onSlideStateChanged(SlideItemView.this, newScrollX == 0?0:2);
                            if(newScrollX == -SlideItemView.this.leftWidth && SlideItemView.this.leftWidth != 0) {
                                SlideItemView.this.slideListener.onSlideStateChanged(SlideItemView.this, 4);
                            } else if(scrollX < 0 && scrollX >= -SlideItemView.this.leftWidth * 0.75F && SlideItemView.this.leftWidth != 0) {
                                SlideItemView.this.slideListener.onSlideStateChanged(SlideItemView.this, 7);
                            }
                        }
                        SlideItemView.this.swiping = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(SlideItemView.this.scrollEnabled) {
                            int dx = x - SlideItemView.this.lastX;
                            int dy = y - SlideItemView.this.lastY;

                            // A move counts as a drag only if its step is at least twice as wide
                            // as it is tall and the finger is at least touchSlop from the down
                            // point. With slop 24 and 30 px from the down, a step of (10, 4)
                            // scrolls but (10, 6) does not.
                            if(Math.abs(dx) >= Math.abs(dy) * 2 && Math.abs(x - SlideItemView.this.downX) >= SlideItemView.this.touchSlop) {
                                // scrollX moves opposite to the finger: moving right by 10 lowers
                                // it by 10, then it is clamped to [−leftWidth, rightWidth].
                                int newScrollX1 = scrollX - dx;
                                if(dx != 0) {
                                    if(newScrollX1 > SlideItemView.this.rightWidth) {
                                        newScrollX1 = SlideItemView.this.rightWidth;
                                    } else if(newScrollX1 < -SlideItemView.this.leftWidth) {
                                        newScrollX1 = -SlideItemView.this.leftWidth;
                                    }

                                    SlideItemView.this.contentLayout.scrollTo(newScrollX1, 0);
                                    // Reaching the full left reveal during a drag reports 6 once
                                    // and skips the progress callback for that move.
                                    if(SlideItemView.this.swiping && newScrollX1 == -SlideItemView.this.leftWidth && SlideItemView.this.leftWidth != 0) {
                                        if(SlideItemView.this.slideListener != null) {
                                            SlideItemView.this.slideListener.onSlideStateChanged(SlideItemView.this, 6);
                                        }
                                        SlideItemView.this.swiping = false;
                                        break;
                                    }

                                    if(SlideItemView.this.slideListener != null) {
                                        SlideItemView.this.slideListener.onSlideProgress(SlideItemView.this, 5, newScrollX1, SlideItemView.this.leftWidth);
                                    }
                                }
                            }
                        } else {
                            return ret;
                        }
                        break;
                }

                SlideItemView.this.lastX = x;
                SlideItemView.this.lastY = y;
                ret = true;
            }
            return ret;
        }
    };
}
