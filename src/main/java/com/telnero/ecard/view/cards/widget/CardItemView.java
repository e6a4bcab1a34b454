package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A card row of the card case that the user can swipe sideways to reveal the actions behind it.
 * The list feeds it the touch events (handleTouchEvent); it moves only while locked (the list locks
 * the card that rests on its first slot) and with scrolling enabled.
 */
public class CardItemView extends FrameLayout {
    private final Scroller scroller;
    private boolean scrollEnable = true;
    private boolean locked;
    private float lastX;

    public CardItemView(Context context) {
        this(context, null);
    }

    public CardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void setScrollEnable(boolean enable) {
        scrollEnable = enable;
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    /**
     * Puts the row back to its rest position at once.
     */
    public void resetScroll() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        if (getScrollX() != 0) {
            scrollTo(0, 0);
        }
    }

    public void smoothScrollTo(int x) {
        int dx = x - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 3);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Moves the row with a horizontal drag; on release it settles open (half its width or more)
     * or closed.
     */
    public boolean handleTouchEvent(MotionEvent ev) {
        if (!scrollEnable || !locked) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (lastX - ev.getX());
                lastX = ev.getX();
                int target = Math.max(-getWidth(), Math.min(getWidth(), getScrollX() + dx));
                scrollTo(target, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int half = getWidth() / 2;
                if (Math.abs(getScrollX()) >= half && half > 0) {
                    smoothScrollTo(getScrollX() > 0 ? getWidth() : -getWidth());
                } else {
                    smoothScrollTo(0);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
