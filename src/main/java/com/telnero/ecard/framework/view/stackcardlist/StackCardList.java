/*
 * A RecyclerView that feeds touch events to a tap/long-press detector and a pinch detector, and
 * passes long-press drags and pinch span changes to the drag and gesture controllers of a
 * StackCardListLayoutManager. The listeners set the longPressActive and scaling flags, and the
 * touch handlers read them. While either flag is set, events are consumed here instead of
 * scrolling, and each flag is cleared on ACTION_UP or ACTION_CANCEL. Scroll capability comes from
 * the layout manager's orientation and its forward/backward limits, and fling velocities are
 * scaled per axis. All touch handling is skipped when the list sits in a CrossViewPager page not
 * tagged as current.
 */
package com.telnero.ecard.framework.view.stackcardlist;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.crossviewpager.CrossViewPager;

/**
 * A RecyclerView that supports StackCardListLayoutManager, and prevent getting stuck status when
 * interacting with CrossViewPager.
 */
public class StackCardList extends RecyclerView {

    // factors applied to the fling velocities
    private float xVelocityFactor = 2, yVelocityFactor = 0.6666667f;

    public StackCardList(Context context) {
        super(context);
        // Both detectors must exist before the first touch event, because the touch handlers call
        // them without null checks.
        initGestureDetectors(context);
    }

    public StackCardList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetectors(context);
    }

    public StackCardList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetectors(context);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // While a drag or a pinch is in progress, both directions report scrollable whatever the
        // layout manager says.
        if (longPressActive || scaling) {
            return true;
        }

        LayoutManager layoutManager = getLayoutManager();

        if (layoutManager instanceof StackCardListLayoutManager) {
            StackCardListLayoutManager lm = (StackCardListLayoutManager) layoutManager;

            // vertical orientation
            if (lm.getOrientation() == 1) {
                // Orientation 1 is vertical, so such a stack never scrolls sideways.
                return false;
            }

            // An empty adapter reports no horizontal scroll, while a missing adapter falls through
            // to the layout manager's limits.
            if (getAdapter() != null && getAdapter().getItemCount() == 0) {
                return false;
            }

            // A negative direction asks about moving toward the start: direction -1 maps to
            // canScrollBackward and 1 to canScrollForward.
            return (direction < 0) ? lm.canScrollBackward() : lm.canScrollForward();
        }

        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (longPressActive || scaling) {
            return true;
        }

        LayoutManager layoutManager = getLayoutManager();

        if (layoutManager instanceof StackCardListLayoutManager) {
            StackCardListLayoutManager layoutManager2 = (StackCardListLayoutManager) layoutManager;

            // horizontal orientation
            if (layoutManager2.getOrientation() == 0) {
                return false;
            }

            return (direction < 0) ? layoutManager2.canScrollBackward() : layoutManager2.canScrollForward();
        }

        return super.canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Pages of a CrossViewPager other than the current one never intercept, so the pager or
        // the current page keeps the gesture.
        if (!isCurrentPage()) {
            return false;
        }

        // implement a Dispatcher for multiple gesture detectors
        LayoutManager layoutManager = getLayoutManager();
        StackCardListLayoutManager wrapManager = null;
        if (layoutManager instanceof StackCardListLayoutManager) {
            wrapManager = (StackCardListLayoutManager) layoutManager;
        }
        // The detectors are fed before the flags are checked, so a pinch start detected on this
        // very event takes effect in the same call.
        if (wrapManager != null && wrapManager.getGestureController().isGestureEnabled()) {
            gestureDetectorCompat.onTouchEvent(e);
        }
        if (wrapManager != null && wrapManager.getGestureController().isScaleEnabled()) {
            scaleGestureDetector.onTouchEvent(e);
        }

        // While a drag or pinch is active, every event is intercepted, so the rest of the gesture
        // reaches this view's onTouchEvent rather than a child.
        boolean retValue = true;
        if (scaling) {
            if (e.getAction() == MotionEvent.ACTION_CANCEL
                    || e.getAction() == MotionEvent.ACTION_UP) {
                scaling = false;
            }
        } else if (longPressActive) {
            if (e.getAction() == MotionEvent.ACTION_CANCEL
                    || e.getAction() == MotionEvent.ACTION_UP) {
                // drag, stop it
                if (wrapManager != null) {
                    wrapManager.getDragController().stopDrag();
                }
                longPressActive = false;
            } else if ((e.getAction() == MotionEvent.ACTION_MOVE)
                    && (wrapManager != null)) {
                // Drag coordinates are in this view's own space, truncated to whole pixels.
                wrapManager.getDragController().dragTo((int) e.getX(), (int) e.getY());
            }
        } else {
            retValue = isCurrentPage()
                    && super.onInterceptTouchEvent(e);
        }
        return retValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        if (!isCurrentPage()) {
            return false;
        }

        // implement a Dispatcher for multiple gesture detectors
        LayoutManager layoutManager = getLayoutManager();
        StackCardListLayoutManager wrapManager = null;
        if (layoutManager instanceof StackCardListLayoutManager) {
            wrapManager = (StackCardListLayoutManager) layoutManager;
        }
        if (wrapManager != null && wrapManager.getGestureController().isGestureEnabled()) {
            gestureDetectorCompat.onTouchEvent(e);
        }
        if (wrapManager != null && wrapManager.getGestureController().isScaleEnabled()) {
            scaleGestureDetector.onTouchEvent(e);
        }

        boolean retValue = false;
        if (scaling) {
            if (e.getAction() == MotionEvent.ACTION_CANCEL
                    || e.getAction() == MotionEvent.ACTION_UP) {
                scaling = false;
            } else {
                // Asking the parent not to intercept keeps ancestors such as a pager from taking
                // the pinch midway.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            retValue = true;
        } else {
            if (longPressActive) {
                if (e.getAction() == MotionEvent.ACTION_CANCEL
                        || e.getAction() == MotionEvent.ACTION_UP) {
                    // drag, stop it
                    if (wrapManager != null) {
                        wrapManager.getDragController().stopDrag();
                    }
                    longPressActive = false;
                } else if ((e.getAction() == MotionEvent.ACTION_MOVE)
                        && (wrapManager != null)) {
                    wrapManager.getDragController().dragTo((int) e.getX(), (int) e.getY());
                }
                // The same request during a drag keeps the card under the finger until release.
                getParent().requestDisallowInterceptTouchEvent(true);
                retValue = true;
            } else {
                retValue = super.onTouchEvent(e);
            }
        }
        return retValue;
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);

        if (layout instanceof StackCardListLayoutManager) {
            StackCardListLayoutManager lm = (StackCardListLayoutManager) layout;
            // The layout manager gets a reference to this list so that its controllers can act on
            // it; other layout managers are set without one.
            lm.attachCardList(this);
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // With the default factors, velocityX 1000 becomes 2000 and velocityY 300 becomes 200 (300
        // × 0.6666667, truncated).
        return super.fling((int) (velocityX * xVelocityFactor),
                (int) (velocityY * yVelocityFactor));
    }

    public void setXVelocityFactor(float factor) {
        // Zero or negative factors reset to 1, which leaves that axis unscaled.
        xVelocityFactor = (factor > 0.0f) ? factor : 1.0f;
    }

    public void setYVelocityFactor(float factor) {
        yVelocityFactor = (factor > 0.0f) ? factor : 1.0f;
    }

    private GestureDetectorCompat gestureDetectorCompat;

    private void initGestureDetectors(Context ctx) {
        gestureDetectorCompat = new GestureDetectorCompat(ctx, gestureListener);
        scaleGestureDetector = new ScaleGestureDetector(ctx, scaleListener);
    }

    /**
     * Walks up the parent chain and returns the view whose direct parent is a CrossViewPager,
     * which may be v itself. It returns null when no such parent exists or when the chain leaves
     * the View hierarchy.
     */
    private View findPagerAncestor(View v) {
        View pagerAncestor = null;
        ViewParent pvParent = v.getParent();
        if ((pvParent != null) && (pvParent instanceof CrossViewPager)) {
            pagerAncestor = v;
        } else if ((pvParent != null) && (pvParent instanceof View)) {
            pagerAncestor = findPagerAncestor((View)pvParent);
        }
        return pagerAncestor;
    }

    /**
     * A list outside any CrossViewPager counts as current. Inside one, only a page tagged Boolean
     * true under cross_pager_current_page does. The walk runs on every touch event.
     */
    private boolean isCurrentPage() {
        View pagerAncestor = findPagerAncestor(this);
        if (pagerAncestor == null) {
            return true;
        } else if ((pagerAncestor.getTag(R.id.cross_pager_current_page) != null)
                && ((Boolean)pagerAncestor.getTag(R.id.cross_pager_current_page))) {
            return true;
        }
        return false;
    }

    /**
     * Set when a long press starts a drag, and cleared by the touch handlers on ACTION_UP or
     * ACTION_CANCEL.
     */
    private boolean longPressActive = false;
    private final GestureDetector.SimpleOnGestureListener gestureListener =
                              new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent event) {
            Logger.debug("BRIAN", "onDown: " + event.getAction());
            return true;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onLongPress(MotionEvent event) {
            Logger.debug("StackCardList", "onLongPress:" +
                                          MotionEvent.actionToString(event.getAction()));
            // Only a StackCardListLayoutManager can start a drag; with any other layout manager
            // the flag stays false and normal scrolling continues.
            LayoutManager layoutManager = getLayoutManager();
            StackCardListLayoutManager wrapManager = null;
            if (layoutManager instanceof StackCardListLayoutManager) {
                wrapManager = (StackCardListLayoutManager) layoutManager;
            }
            if (wrapManager != null) {
                wrapManager.getDragController().startDrag();
                longPressActive = true;
            }
        }

    };

    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Set by onScaleBegin and cleared by the touch handlers on ACTION_UP or ACTION_CANCEL, not by
     * onScaleEnd.
     */
    private boolean scaling = false;
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener =
                               new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        // Span from the previous callback, seeded by onScaleBegin so that the first onScale delta
        // is measured from the start of the pinch.
        private float previousSpanX = 0.0f;
        private float previousSpanY = 0.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float thisSpanX = detector.getCurrentSpanX();
            float thisSpanY = detector.getCurrentSpanY();
            // delta is the change in diagonal finger span since the last callback. For example,
            // spans 300×400 (diagonal 500) after 150×200 (diagonal 250) give +250, and pinching
            // inward gives a negative value.
            float delta =   (float)Math.sqrt(thisSpanX * thisSpanX + thisSpanY * thisSpanY)
                          - (float)Math.sqrt(previousSpanX * previousSpanX
                                            + previousSpanY * previousSpanY);
            Logger.debug("StackCardList", "onScale, spanX=" + thisSpanX
                                                          + ", spanY=" + thisSpanY
                                                          + ", delta = " + delta);
            LayoutManager layoutManager = getLayoutManager();
            if (layoutManager instanceof StackCardListLayoutManager) {
                StackCardListLayoutManager wrapManager = (StackCardListLayoutManager)layoutManager;
                wrapManager.getGestureController().scaleBy(delta);
            }

            previousSpanX = thisSpanX;
            previousSpanY = thisSpanY;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            previousSpanX = detector.getCurrentSpanX();
            previousSpanY = detector.getCurrentSpanY();
            Logger.debug("StackCardList", "onScaleBegin, spanX=" + previousSpanX
                                                               + ", spanY=" + previousSpanY);
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Logger.debug("StackCardList", "onScaleEnd");
        }
    };
}
