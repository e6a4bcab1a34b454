/*
 * Pages through adapter views arranged as a cross: around the current page the adapter names left,
 * right, up and down neighbor keys, and those pages plus the current one are kept as ItemInfo
 * entries at unit offsets set by calculatePageOffsets. Touch handlers choose a drag axis,
 * performDrag moves the scroll inside the existing neighbors' bounds, and on release
 * determineTargetPage picks a page for setCurrentItemInternal. That marks it current and starts a
 * Scroller stepped by computeScroll; when it ends, completeScroll runs EndScrollRunnable, which
 * goes idle, repopulates so the new page sits at offset zero, relayouts and jumps the scroll to
 * that page's slot.
 */
package com.telnero.ecard.framework.view.crossviewpager;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CrossViewPager extends ViewGroup {
    /**
     * Pages currently instantiated by the adapter, each with its offset in page units;
     * populateToPage adds the current page and its four neighbors and drops the rest unless the
     * adapter reports them ready or they are mid-scroll.
     */
    private ArrayList<ItemInfo> items = new ArrayList();
    private Runnable endScrollRunnable = new CrossViewPager.EndScrollRunnable();
    /**
     * 0 when idle, 1 while a finger drags, 2 while the Scroller settles; onMeasure and onLayout do
     * their work only when it is 0, and setScrollState is the one place it changes.
     */
    private int scrollState = 0;
    CrossPagerAdapter adapter;
    /**
     * Key of the page at offset (0,0) after a populate; "invalid" until an adapter page is
     * selected. Package-visible, and PagerEndScrollRunnable reads it.
     */
    String currentPage;
    /**
     * Holds the page, adapter state and class loader from onRestoreInstanceState when no adapter
     * is set yet; setAdapter applies them and resets them to "invalid" and null.
     */
    private String restoredPage;
    private Parcelable restoredAdapterState;
    private ClassLoader restoredLoader;
    private Scroller scroller;
    private CrossViewPager.PagerDataSetObserver dataSetObserver;
    /**
     * True after attach and after setAdapter until the next onLayout; while it is true
     * setCurrentItemInternal only records the page and requests layout, and onLayout then jumps to
     * it.
     */
    private boolean firstLayout;
    private boolean scrollingCacheEnabled;
    /**
     * Set on finger up so that populateToPage, reached again through setCurrentItemInternal, only
     * updates currentPage and leaves offsets and instances alone while the settle runs;
     * completeScroll, touch down and setAdapter clear it.
     */
    private boolean populatePending;
    private int touchSlop;
    private float initialMotionY;
    private float lastMotionX;
    private float lastMotionY;
    /**
     * Id of the pointer whose coordinates drive the drag; -1 means none is tracked, and resetTouch
     * sets it back to -1.
     */
    private int activePointerId;
    private VelocityTracker velocityTracker;
    private int minimumVelocity;
    private int maximumVelocity;
    /**
     * 0 while no drag axis is chosen, 1 for a horizontal drag, 2 for a vertical one;
     * recycleVelocityTracker resets it to 0.
     */
    private int dragMode;
    /**
     * Minimum total finger travel in pixels for a release to count as a fling; 25 dp once the
     * two-argument constructor scales it, so 50 px at density 2. Vertical flings need half of it.
     */
    private int flingDistance;
    /**
     * Edge band in pixels used by isGutterDrag; onMeasure sets it to a tenth of the measured
     * width, capped at maxGutterSize.
     */
    private int gutterSize;
    private int maxGutterSize;
    /**
     * Cleared when smoothScrollTo starts the Scroller and set by computeScroll; an interruption
     * before the first computeScroll restarts from the Scroller's start position rather than its
     * current one.
     */
    private boolean scrollStarted;
    private float initialMotionX;
    /**
     * pageScrolled clears this before calling onPageOffsetChanged and throws IllegalStateException
     * if it is still false afterwards, so an override must call the superclass method.
     */
    private boolean calledSuperOnPageScrolled;
    /**
     * 6 dp; on touch down while settling, a remaining distance larger than this on either axis
     * makes the pager catch the animation and keep dragging instead of finishing it.
     */
    private int scrollCloseEnough;
    /**
     * Eases every Scroller animation; one instance is shared by all pagers.
     */
    private static final Interpolator scrollInterpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();
    private List<OnAdapterChangeListener> adapterChangeListeners;
    private List<OnPageChangeListener> onPageChangeListeners;
    private EdgeEffectCompat leftEdge;
    private EdgeEffectCompat rightEdge;
    private EdgeEffectCompat topEdge;
    private EdgeEffectCompat bottomEdge;
    /**
     * Drag bounds as multiples of the client width or height; calculatePageOffsets sets each to 0
     * or to ±1 depending on whether that neighbor is instantiated, and performDrag clamps the
     * scroll between them. The constructors start them at -1.1.
     */
    private float leftOffset;
    private float rightOffset;
    private float topOffset;
    private float bottomOffset;
    static final int[] layoutGravityAttrs = new int[]{android.R.attr.layout_gravity};
    /**
     * True only while onMeasure runs populate, so addView and removeView use the in-layout
     * variants that do not request another layout.
     */
    private boolean addingInLayout;
    private boolean unableToDrag;
    /**
     * 1 when the finger moved right or down when the drag axis was chosen, -1 for left or up, 0
     * after determineTargetPage; performDrag and determineTargetPage use it to refuse moves that
     * cross back over the current page.
     */
    private int scrollDirection;

    /**
     * Sets only the field defaults; the Scroller, edge effects, slop and velocity limits are
     * created by the two-argument constructor alone.
     */
    protected CrossViewPager() {
        super((Context)null);
        this.currentPage = "invalid";
        this.firstLayout = true;
        this.activePointerId = -1;
        this.dragMode = 0;
        this.flingDistance = 25;
        this.maxGutterSize = 200;
        this.restoredPage = "invalid";
        this.leftOffset = -1.1F;
        this.rightOffset = -1.1F;
        this.topOffset = -1.1F;
        this.bottomOffset = -1.1F;
        this.scrollDirection = 0;
    }

    public CrossViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.currentPage = "invalid";
        this.firstLayout = true;
        this.activePointerId = -1;
        this.dragMode = 0;
        this.flingDistance = 25;
        this.maxGutterSize = 200;
        this.restoredPage = "invalid";
        this.leftOffset = -1.1F;
        this.rightOffset = -1.1F;
        this.topOffset = -1.1F;
        this.bottomOffset = -1.1F;
        this.scrollDirection = 0;
        // Lets the draw path run for this ViewGroup so draw can paint edge glows over the
        // children.
        this.setWillNotDraw(false);
        this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        this.setFocusable(true);
        Context context1 = this.getContext();
        this.scroller = new Scroller(context1, scrollInterpolator);
        ViewConfiguration configuration = ViewConfiguration.get(context1);
        float density = context1.getResources().getDisplayMetrics().density;
        // At density 3 this is 18 px.
        this.scrollCloseEnough = (int)(6.0F * density);
        this.touchSlop = configuration.getScaledTouchSlop();
        // Fling velocity threshold in px/s: 400 dp/s, so 800 px/s at density 2.
        this.minimumVelocity = (int)(400.0F * density);
        this.maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        this.leftEdge = new EdgeEffectCompat(context1);
        this.rightEdge = new EdgeEffectCompat(context1);
        this.topEdge = new EdgeEffectCompat(context1);
        this.bottomEdge = new EdgeEffectCompat(context1);
        // Replaces the default of 25 with 25 dp converted to pixels.
        this.flingDistance = (int)(25.0F * density);
    }

    /**
     * Eases the page fraction t used by smoothScrollTo: the sine argument is centered on t = 0.5,
     * where the result is 0, negative below and positive above, so the caller's (result + 1) *
     * size / 2 gives half a page for t = 0.5.
     */
    float interpolate(float t) {
        return (float)Math.sin((float)((t - 0.5F) * 0.4712389167638204));
    }

    /**
     * Reports scroll progress to listeners, then lets the adapter's transformer for each
     * instantiated page place it. Position is the child's left or top minus the scroll, in client
     * units: client width 1000, right neighbor at left 1000, scrollX 250 gives transformX 0.75.
     * Overrides must call this so pageScrolled sees calledSuperOnPageScrolled set.
     */
    protected void onPageOffsetChanged(String name, float xOffset, int xOffsetPixels, float yOffset, int yOffsetPixels) {
        Log.i("CrossViewPager", "onPageScrolled, name = " + name + ", xOffset = " + xOffset + ", yOffset = " + yOffset + ", xOffsetPixels = " + xOffsetPixels + ", yOffsetPixels = " + yOffsetPixels);
        this.dispatchOnPageScrolled(name, xOffset, xOffsetPixels, yOffset, yOffsetPixels);
        int scrollX = this.getScrollX();
        int scrollY = this.getScrollY();
        int childCount = this.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            ItemInfo ii = this.infoForChild(child);
            // Children with no ItemInfo are not adapter pages and get no transform.
            if (ii != null) {
                float transformX = (float)(child.getLeft() - scrollX) / (float)this.getClientWidth();
                float transformY = (float)(child.getTop() - scrollY) / (float)this.getClientHeight();
                CrossViewPager.OnPageTransformer transformer = this.adapter.getCallback(ii.pageName);
                if (transformer != null) {
                    transformer.transformPage(child, transformX, transformY);
                }
            }
        }

        this.calledSuperOnPageScrolled = true;
    }

    /**
     * Listeners are called in list order; null entries are skipped.
     */
    private void dispatchOnPageScrolled(String name, float xOffset, int xOffsetPixels, float yOffset, int yOffsetPixels) {
        if (this.onPageChangeListeners != null) {
            int i = 0;

            for(int size = this.onPageChangeListeners.size(); i < size; ++i) {
                CrossViewPager.OnPageChangeListener listener = this.onPageChangeListeners.get(i);
                if (listener != null) {
                    listener.onPageScrolled(name, xOffset, xOffsetPixels, yOffset, yOffsetPixels);
                }
            }
        }

    }

    /**
     * Each listener receives the new page and the adapter's primary key, or "invalid" when no
     * adapter is set.
     */
    private void dispatchOnPageTitle(String page) {
        if (this.onPageChangeListeners != null) {
            int i = 0;

            for(int size = this.onPageChangeListeners.size(); i < size; ++i) {
                CrossViewPager.OnPageChangeListener listener = this.onPageChangeListeners.get(i);
                if (listener != null) {
                    listener.onPageTitleChanged(page, this.adapter == null ? "invalid" : this.adapter.getPrimaryKey());
                }
            }
        }

    }

    private void dispatchPageScrollStateChanged(int state) {
        if (this.onPageChangeListeners != null) {
            int i = 0;

            for(int size = this.onPageChangeListeners.size(); i < size; ++i) {
                CrossViewPager.OnPageChangeListener listener = this.onPageChangeListeners.get(i);
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        }

    }

    /**
     * Called by setAdapter after the new adapter is installed, with both the old and new values.
     */
    private void dispatchAdapterChanged(CrossViewPager viewPager, CrossPagerAdapter oldAdapter, CrossPagerAdapter newAdapter) {
        if (this.adapterChangeListeners != null && !this.adapterChangeListeners.isEmpty()) {
            int i = 0;

            for(int size = this.adapterChangeListeners.size(); i < size; ++i) {
                this.adapterChangeListeners.get(i).onAdapterChanged(viewPager, oldAdapter, newAdapter);
            }
        }

    }

    private void setScrollingCacheEnabled(boolean enabled) {
        if (enabled && this.scrollingCacheEnabled != enabled) {
            this.scrollingCacheEnabled = enabled;
        }
    }

    /**
     * Negative direction asks for the left neighbor, positive for the right; with no adapter, a
     * current page the adapter lacks, or direction 0 the answer is false. canScroll relies on this
     * when one CrossViewPager sits inside another.
     */
    public boolean canScrollHorizontally(int direction) {
        if (this.adapter != null && this.adapter.hasPage(this.currentPage)) {
            String targetKey;
            if (direction < 0) {
                targetKey = this.adapter.getLeftKey(this.currentPage);
                return this.adapter.hasPage(targetKey);
            } else if (direction > 0) {
                targetKey = this.adapter.getRightKey(this.currentPage);
                return this.adapter.hasPage(targetKey);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same test for the up neighbor (negative direction) and the down neighbor (positive).
     */
    public boolean canScrollVertically(int direction) {
        if (this.adapter != null && this.adapter.hasPage(this.currentPage)) {
            String targetKey;
            if (direction < 0) {
                targetKey = this.adapter.getUpKey(this.currentPage);
                return this.adapter.hasPage(targetKey);
            } else if (direction > 0) {
                targetKey = this.adapter.getDownKey(this.currentPage);
                return this.adapter.hasPage(targetKey);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Hit-tests children from the topmost down, translating (x, y) into each child's coordinates
     * and recursing; when both deltas are nonzero only the larger one is kept, so dx 30, dy 10
     * asks canScrollHorizontally(-30). A finger moving right (positive dx) thus asks whether
     * content can scroll toward its start. checkV false skips the test on v itself.
     */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int dy, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            int count = group.getChildCount();

            for(int i = count - 1; i >= 0; --i) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop() && y + scrollY < child.getBottom() && this.canScroll(child, true, dx, x + scrollX - child.getLeft(), dy, y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        if (dx != 0 && dy != 0) {
            if (Math.abs(dx) > Math.abs(dy)) {
                dy = 0;
            } else {
                dx = 0;
            }
        }

        return checkV && (v.canScrollHorizontally(-dx) || v.canScrollVertically(-dy));
    }

    /**
     * Makes the next onLayout jump the scroll to currentPage's slot.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.firstLayout = true;
    }

    /**
     * Drops a pending end-of-scroll callback and stops any running animation so neither acts on
     * the view after detach.
     */
    protected void onDetachedFromWindow() {
        this.removeCallbacks(this.endScrollRunnable);
        if (this.scroller != null && !this.scroller.isFinished()) {
            this.scroller.abortAnimation();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Records the touch start for slop and fling math. If the pager is settling and the Scroller
     * still has more than scrollCloseEnough to go on either axis, the animation is caught:
     * aborted, populatePending cleared so populate actually runs, and dragMode set to the axis
     * with the remaining distance when that axis has a neighbor. Otherwise completeScroll(false)
     * finishes any leftover settle and dragMode is cleared.
     */
    private void handleInterceptActionDown(MotionEvent ev) {
        this.initialMotionX = ev.getX();
        this.initialMotionY = ev.getY();
        this.lastMotionX = ev.getX();
        this.lastMotionY = ev.getY();
        this.activePointerId = ev.getPointerId(0);
        this.unableToDrag = false;
        this.scrollStarted = true;
        // Brings currX and currY up to date before the remaining distance is measured.
        this.scroller.computeScrollOffset();
        if (this.scrollState == 2 && (Math.abs(this.scroller.getFinalX() - this.scroller.getCurrX()) > this.scrollCloseEnough || Math.abs(this.scroller.getFinalY() - this.scroller.getCurrY()) > this.scrollCloseEnough)) {
            this.scroller.abortAnimation();
            this.populatePending = false;
            this.populate();
            if (Math.abs(this.scroller.getFinalX() - this.scroller.getCurrX()) > this.scrollCloseEnough) {
                if (this.adapter.hasPage(this.adapter.getLeftKey(this.currentPage)) || this.adapter.hasPage(this.adapter.getRightKey(this.currentPage))) {
                    this.dragMode = 1;
                }
            } else if (Math.abs(this.scroller.getFinalY() - this.scroller.getCurrY()) > this.scrollCloseEnough) {
                if (this.adapter.hasPage(this.adapter.getUpKey(this.currentPage)) || this.adapter.hasPage(this.adapter.getDownKey(this.currentPage))) {
                    this.dragMode = 2;
                }
            } else {
                Log.e("CrossViewPager", "onInterceptActionDown Something Wrong");
            }

            // Parents stop intercepting, so the caught drag continues here.
            this.requestParentDisallowInterceptTouchEvent(true);
            this.setScrollState(1);
        } else {
            this.completeScroll(false);
            this.dragMode = 0;
        }

        Log.v("CrossViewPager", "Down at " + this.lastMotionX + "," + this.lastMotionY + " mDragging=" + this.dragMode + " mIsUnableToDrag=" + this.unableToDrag);
    }

    /**
     * Returns true to make onInterceptTouchEvent decline the event, false to let it return whether
     * a drag began. Horizontal wins when the move since lastMotionX exceeds touchSlop and half of
     * it exceeds the vertical travel since the down: with slop 16, dx 40 and yDiff 15 give 20 >
     * 15. Vertical needs only half the slop. A drag is claimed only when a neighbor exists on the
     * side the finger moves toward; otherwise the event is left to descendants.
     */
    private boolean handleInterceptActionMove(MotionEvent ev) {
        if (this.activePointerId == -1) {
            return false;
        } else {
            int pointerIndex = ev.findPointerIndex(this.activePointerId);
            float x = ev.getX(pointerIndex);
            float dx = x - this.lastMotionX;
            float xDiff = Math.abs(dx);
            float y = ev.getY(pointerIndex);
            float dy = y - this.lastMotionY;
            float yDiff = Math.abs(y - this.initialMotionY);
            float yDiff2 = dy;
            float xDiff2 = dx;
            // Signed deltas for the descendant check; when one axis clearly dominates, the other
            // is zeroed.
            if (xDiff > (float)this.touchSlop && 0.5F * xDiff > yDiff) {
                yDiff2 = 0.0F;
                xDiff2 = dx;
            } else if (yDiff > (float)this.touchSlop && 0.5F * yDiff > xDiff) {
                yDiff2 = dy;
                xDiff2 = 0.0F;
            }

            // Unless the finger is in the gutter on both axes, a child of the current page that
            // can scroll in the move's direction gets the gesture and only lastMotionX and
            // lastMotionY advance.
            if (this.isGutterDrag(this.lastMotionX, dx, this.getWidth()) && this.isGutterDrag(this.lastMotionY, dy, this.getHeight()) || !this.canScrollDescendants(this, false, (int)xDiff2, (int)x, (int)yDiff2, (int)y)) {
                boolean canEnterDrag;
                boolean canEnterDrag2;
                if (xDiff > (float)this.touchSlop && 0.5F * xDiff > yDiff) {
                    Log.v("CrossViewPager", "onInterceptActionMove, Starting drag Horizontally!");
                    if (dx > 0.0F) {
                        this.scrollDirection = 1;
                    } else {
                        this.scrollDirection = -1;
                    }

                    // A finger moving right (scrollDirection 1) reveals the left page, so it needs
                    // the left key; moving left needs the right key.
                    canEnterDrag = this.adapter.hasPage(this.adapter.getLeftKey(this.currentPage)) && this.scrollDirection == 1;
                    canEnterDrag2 = this.adapter.hasPage(this.adapter.getRightKey(this.currentPage)) && this.scrollDirection == -1;
                    if (canEnterDrag || canEnterDrag2) {
                        this.dragMode = 1;
                    }
                } else {
                    // Neither axis passed its threshold, so the pager keeps waiting and does not
                    // intercept.
                    if (!(yDiff > (float)(this.touchSlop / 2)) || !(0.5F * yDiff > xDiff)) {
                        Log.e("CrossViewPager", "onInterceptActionMove, not move enough, xDiff = " + xDiff + ", yDiff = " + yDiff + ", mTouchSlop" + this.touchSlop);
                        return true;
                    }

                    Log.v("CrossViewPager", "onInterceptActionMove, Starting drag Vertically!");
                    if (dy > 0.0F) {
                        this.scrollDirection = 1;
                    } else {
                        this.scrollDirection = -1;
                    }

                    canEnterDrag = this.adapter.hasPage(this.adapter.getUpKey(this.currentPage)) && this.scrollDirection == 1;
                    canEnterDrag2 = this.adapter.hasPage(this.adapter.getDownKey(this.currentPage)) && this.scrollDirection == -1;
                    if (canEnterDrag || canEnterDrag2) {
                        this.dragMode = 2;
                    }
                }

                if (this.dragMode != 0) {
                    this.requestParentDisallowInterceptTouchEvent(true);
                    this.setScrollState(1);
                    this.setScrollingCacheEnabled(true);
                    // Applies the move that crossed the slop right away instead of waiting for the
                    // next event.
                    if (this.performDrag(x, y)) {
                        ViewCompat.postInvalidateOnAnimation(this);
                    }

                    return false;
                } else {
                    return true;
                }
            } else {
                Log.e("CrossViewPager", "Child pager will handled touch action move");
                this.lastMotionX = x;
                this.lastMotionY = y;
                return true;
            }
        }
    }

    /**
     * True when the point lies within gutterSize of the low edge while moving toward the high
     * edge, or within gutterSize of the high edge while moving back. With size 1080 and gutter
     * 108, x 50 moving right (direction > 0) counts.
     */
    private boolean isGutterDrag(float point, float direction, int size) {
        return point < (float)this.gutterSize && direction > 0.0F || point > (float)(size - this.gutterSize) && direction < 0.0F;
    }

    /**
     * Like canScroll but only descends into children that belong to the current page or to no
     * page, so neighbor pages laid out off screen cannot claim the gesture.
     */
    private boolean canScrollDescendants(View v, boolean checkV, int dx, int x, int dy, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            int count = group.getChildCount();

            for(int i = count - 1; i >= 0; --i) {
                View child = group.getChildAt(i);
                ItemInfo ii = this.infoForDescendant(child);
                if ((ii == null || ii.pageName.equals(this.currentPage)) && x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop() && y + scrollY < child.getBottom() && this.canScroll(child, true, dx, x + scrollX - child.getLeft(), dy, y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        return checkV && (v.canScrollHorizontally(-dx) || v.canScrollVertically(-dy));
    }

    /**
     * A down reaching onTouchEvent stops any settle where it is and clears populatePending; its
     * position and pointer become the drag origin.
     */
    private void handleTouchActionDown(MotionEvent ev) {
        this.scroller.abortAnimation();
        this.populatePending = false;
        this.initialMotionX = ev.getX();
        this.initialMotionY = ev.getY();
        this.lastMotionX = ev.getX();
        this.lastMotionY = ev.getY();
        this.activePointerId = ev.getPointerId(0);
    }

    /**
     * Chooses an axis if none is set yet, with looser tests than interception: horizontal when
     * |dx| > touchSlop and > |dy|, vertical when |dy| > touchSlop/4 (4 px for slop 16) and > |dx|.
     * dragMode is set if either neighbor on that axis exists, whatever the direction. The scroll
     * state becomes 1 even if dragMode stays 0; performDrag runs only once an axis is set.
     */
    private boolean handleTouchActionMove(MotionEvent ev) {
        boolean needsInvalidate = false;
        if (this.dragMode == 0) {
            int pointerIndex = ev.findPointerIndex(this.activePointerId);
            // The tracked pointer is missing from this event, so the gesture state is reset.
            if (pointerIndex == -1) {
                return this.resetTouch();
            }

            float x = ev.getX(pointerIndex);
            float dx = Math.abs(x - this.lastMotionX);
            float y = ev.getY(pointerIndex);
            float dy = Math.abs(y - this.lastMotionY);
            Log.v("CrossViewPager", "onTouchEvent Moved x to " + x + "," + y + " diff=" + dx + "," + dy);
            boolean canEnterDrag;
            boolean canEnterDrag2;
            boolean startDrag = false;
            if (dx > (float)this.touchSlop && dx > dy) {
                Log.v("CrossViewPager", "onTouchEvent, Starting drag Horizontally!");
                if (x - this.lastMotionX > 0.0F) {
                    this.scrollDirection = 1;
                } else {
                    this.scrollDirection = -1;
                }

                canEnterDrag = this.adapter.hasPage(this.adapter.getLeftKey(this.currentPage));
                canEnterDrag2 = this.adapter.hasPage(this.adapter.getRightKey(this.currentPage));
                if (canEnterDrag || canEnterDrag2) {
                    this.dragMode = 1;
                }

                startDrag = true;
            } else if (dy > (float)(this.touchSlop / 4) && dy > dx) {
                Log.v("CrossViewPager", "onTouchEvent, Starting drag Vertically!");
                if (y - this.lastMotionY > 0.0F) {
                    this.scrollDirection = 1;
                } else {
                    this.scrollDirection = -1;
                }

                canEnterDrag = this.adapter.hasPage(this.adapter.getUpKey(this.currentPage));
                canEnterDrag2 = this.adapter.hasPage(this.adapter.getDownKey(this.currentPage));
                if (canEnterDrag || canEnterDrag2) {
                    this.dragMode = 2;
                }

                startDrag = true;
            } else {
                Log.e("CrossViewPager", "onTouchActionMove not move enough");
            }

            if (startDrag) {
                this.requestParentDisallowInterceptTouchEvent(true);
                this.setScrollState(1);
                this.setScrollingCacheEnabled(true);
                ViewParent parent = this.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }

        if (this.dragMode != 0) {
            needsInvalidate = this.performDrag(ev.getX(ev.findPointerIndex(this.activePointerId)), ev.getY(ev.findPointerIndex(this.activePointerId)));
        }

        return needsInvalidate;
    }

    /**
     * Settles a drag on finger up. Velocity is read in px/s capped at maximumVelocity, and
     * populatePending is set so the populate inside setCurrentItemInternal only updates
     * currentPage during the settle. The scroll as a page fraction drives the offset choice:
     * scrollX -600 over width 1000 gives -0.6, the left page. A fast, long enough release first
     * asks whether the current page's content can still scroll that way; if so the pager stays
     * put. resetTouch then clears dragMode and the tracker.
     */
    private boolean handleTouchActionUp(MotionEvent ev) {
        boolean needsInvalidate = false;
        if (this.dragMode != 0) {
            VelocityTracker velocityTracker = this.velocityTracker;
            velocityTracker.computeCurrentVelocity(1000, this.maximumVelocity);
            int initialVelocityX = (int)VelocityTrackerCompat.getXVelocity(velocityTracker, this.activePointerId);
            int initialVelocityY = (int)VelocityTrackerCompat.getYVelocity(velocityTracker, this.activePointerId);
            this.populatePending = true;
            int width = this.getClientWidth();
            int height = this.getClientHeight();
            int scrollX = this.getScrollX();
            int scrollY = this.getScrollY();
            ItemInfo ii = this.infoForPage(this.currentPage);
            // A drag without an instantiated current page throws IllegalStateException.
            if (ii == null) {
                throw new IllegalStateException("onPageScrolled current position item is null");
            } else {
                String curPage = ii.pageName;
                float pageOffsetX = (float)scrollX / (float)width;
                float pageOffsetY = (float)scrollY / (float)height;
                int activePointerIndex = ev.findPointerIndex(this.activePointerId);
                float x = ev.getX(activePointerIndex);
                float y = ev.getY(activePointerIndex);
                int totalDeltaX = (int)(x - this.initialMotionX);
                int totalDeltaY = (int)(y - this.initialMotionY);
                String targetPage;
                if (this.dragMode == 1) {
                    boolean finished = false;
                    if (Math.abs(totalDeltaX) > this.flingDistance && Math.abs(initialVelocityX) > this.minimumVelocity) {
                        boolean canScroll;
                        if (initialVelocityX > 0) {
                            canScroll = true;
                        } else {
                            canScroll = false;
                        }
                        // Positive velocity passes a positive delta, which canScroll turns into a
                        // scroll test with a negative direction.
                        finished = this.canScrollDescendants(this, false, Math.abs(totalDeltaX) * (canScroll ? 1 : -1), (int)x, 0, (int)y);
                    }

                    if (finished) {
                        targetPage = curPage;
                    } else {
                        // The other axis uses the current item's stored offset, normally 0, so
                        // only the dragged axis decides.
                        targetPage = this.determineTargetPage(curPage, pageOffsetX, ii.offsetY, initialVelocityX, totalDeltaX, 0);
                    }

                    // always is true, so the snap-back animation runs even when the target is the
                    // current page.
                    this.setCurrentItemInternal(targetPage, true, true, initialVelocityX);
                } else if (this.dragMode == 2) {
                    boolean finished = false;
                    if (Math.abs(totalDeltaY) > this.flingDistance && Math.abs(initialVelocityY) > this.minimumVelocity) {
                        boolean canScroll;
                        if (initialVelocityY > 0) {
                            canScroll = true;
                        } else {
                            canScroll = false;
                        }
                        finished = this.canScrollDescendants(this, false, 0, (int)x, Math.abs(totalDeltaY) * (canScroll ? 1 : -1), (int)y);
                    }

                    if (finished) {
                        targetPage = curPage;
                    } else {
                        // Vertical counterpart, driven by the Y velocity and Y travel.
                        targetPage = this.determineTargetPage(curPage, ii.offsetX, pageOffsetY, initialVelocityY, 0, totalDeltaY);
                    }

                    this.setCurrentItemInternal(targetPage, true, true, initialVelocityY);
                }

                return this.resetTouch();
            }
        } else {
            return needsInvalidate;
        }
    }

    /**
     * Returns false without acting while the Scroller is animating, when the adapter is missing or
     * empty, or for a down that starts on a screen edge. Otherwise every event feeds the velocity
     * tracker and true is returned so the rest of the gesture keeps arriving, except moves that a
     * descendant can handle and moves while unableToDrag, which return false.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if ((this.scroller == null || this.scroller.isFinished()) && (ev.getAction() != MotionEvent.ACTION_DOWN || ev.getEdgeFlags() == 0) && this.adapter != null && this.adapter.getCount() != 0) {
            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();
            }

            this.velocityTracker.addMovement(ev);
            boolean needsInvalidate = false;
            switch(ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.handleTouchActionDown(ev);
                    break;
                case MotionEvent.ACTION_UP:
                    needsInvalidate = this.handleTouchActionUp(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!this.unableToDrag) {
                        int pointerIndex = ev.findPointerIndex(this.activePointerId);
                        if (pointerIndex == -1) {
                            this.resetTouch();
                            return needsInvalidate;
                        }

                        float x = ev.getX(pointerIndex);
                        float dx = x - this.lastMotionX;
                        float y = ev.getY(pointerIndex);
                        float dy = y - this.lastMotionY;
                        // Already dragging, in the gutter on both axes, or with no scrollable
                        // descendant under the finger: the pager handles the move itself.
                        if (this.dragMode != 0 || this.isGutterDrag(this.lastMotionX, dx, this.getWidth()) && this.isGutterDrag(this.lastMotionY, dy, this.getHeight()) || !this.canScrollDescendants(this, false, (int)dx, (int)x, (int)dy, (int)y)) {
                            needsInvalidate = this.handleTouchActionMove(ev);
                        } else {
                            this.lastMotionX = x;
                            this.lastMotionY = y;
                            return false;
                        }
                        break;
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag animates back to the current page's slot with the
                    // velocity-free duration.
                    if (this.dragMode != 0) {
                        this.scrollToItem(this.currentPage, true, 0, false);
                        needsInvalidate = this.resetTouch();
                    }
                    break;
                // A new finger takes over as the active pointer, starting from its own position.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    int index = MotionEventCompat.getActionIndex(ev);
                    float x = ev.getX(index);
                    float y = ev.getY(index);
                    this.lastMotionX = x;
                    this.lastMotionY = y;
                    this.activePointerId = ev.getPointerId(index);
                    break;
                }
                // After a possible pointer switch, last coordinates are reread from the active
                // pointer; a failed index lookup is logged.
                case MotionEvent.ACTION_POINTER_UP:
                    this.onSecondaryPointerUp(ev);

                    try {
                        this.lastMotionX = ev.getX(ev.findPointerIndex(this.activePointerId));
                        this.lastMotionY = ev.getY(ev.findPointerIndex(this.activePointerId));
                    } catch (Exception e) {
                        Log.e("CrossViewPager", "Unknown error, mActivePointerId = " + this.activePointerId);
                        e.printStackTrace();
                    }
            }

            if (needsInvalidate) {
                ViewCompat.postInvalidateOnAnimation(this);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Paints edge glows above the children when over-scroll is allowed; IF_CONTENT_SCROLLS also
     * requires more than one adapter page, and otherwise all four glows are finished. Each glow is
     * rotated so its drawing axis lies along its edge, and any glow still animating schedules
     * another frame.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        boolean needsInvalidate = false;
        int overScrollMode = this.getOverScrollMode();
        if (overScrollMode != View.OVER_SCROLL_ALWAYS && (overScrollMode != View.OVER_SCROLL_IF_CONTENT_SCROLLS || this.adapter == null || this.adapter.getCount() <= 1)) {
            this.leftEdge.finish();
            this.rightEdge.finish();
            this.topEdge.finish();
            this.bottomEdge.finish();
        } else {
            int count;
            if (!this.leftEdge.isFinished()) {
                count = canvas.save();
                int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
                int width = this.getWidth();
                // The left glow is turned 270 degrees and shifted to x = leftOffset * width;
                // performDrag pulls it only while no left page is instantiated, which
                // calculatePageOffsets pairs with leftOffset 0, placing it at the current page's
                // left edge.
                canvas.rotate(270.0F);
                canvas.translate((float)(-height + this.getPaddingTop()), this.leftOffset * (float)width);
                this.leftEdge.setSize(height, width);
                needsInvalidate |= this.leftEdge.draw(canvas);
                canvas.restoreToCount(count);
            }

            int currentItem;
            if (!this.rightEdge.isFinished()) {
                currentItem = canvas.save();
                int height = this.getWidth();
                count = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
                canvas.rotate(90.0F);
                // Turned 90 degrees; the (rightOffset + 1) * width shift puts it at the current
                // page's right edge when rightOffset is 0.
                canvas.translate((float)(-this.getPaddingTop()), -(this.rightOffset + 1.0F) * (float)height);
                this.rightEdge.setSize(count, height);
                needsInvalidate |= this.rightEdge.draw(canvas);
                canvas.restoreToCount(currentItem);
            }

            if (!this.topEdge.isFinished()) {
                // The top glow needs no transform, since its default orientation already runs
                // along the top edge.
                currentItem = canvas.save();
                count = this.getHeight();
                int height = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
                this.topEdge.setSize(height, count);
                needsInvalidate |= this.topEdge.draw(canvas);
                canvas.restoreToCount(currentItem);
            }

            if (!this.bottomEdge.isFinished()) {
                currentItem = canvas.save();
                count = this.getHeight();
                int height = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
                // Rotating 180 degrees about the center moves the glow from the top edge to the
                // bottom edge.
                canvas.translate((float)(height / 2), (float)(count / 2));
                canvas.rotate(180.0F);
                canvas.translate((float)(-height / 2), (float)(-count / 2));
                this.bottomEdge.setSize(height, count);
                needsInvalidate |= this.bottomEdge.draw(canvas);
                canvas.restoreToCount(currentItem);
            }
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }

    }

    /**
     * Repopulates around currentPage; does nothing beyond recording the page while populatePending
     * is set or the view is detached.
     */
    final void populate() {
        this.populateToPage(this.currentPage);
    }

    /**
     * Jumps without animation, for targets that are not neighbors of the current page:
     * populateToPage makes the target current and puts it at offset zero, so scrolling to (0,0)
     * shows it once layout places the new neighbors.
     */
    private void setCurrentItemImmediate(String page) {
        this.populateToPage(page);
        this.requestLayout();
        this.dispatchOnPageTitle(page);
        this.scrollTo(0, 0);
    }

    // Lets PagerEndScrollRunnable reach the private scrollToItem.
    static void scrollPagerToItem(CrossViewPager pager, String page, boolean smoothScroll, int velocity, boolean always) {
        pager.scrollToItem(page, smoothScroll, velocity, always);
    }

    /**
     * Scroll target is the page's offset times the client size: the right neighbor with offsetX 1
     * at client width 1080 gives destX 1080; a page without ItemInfo gives (0,0). Animated scrolls
     * dispatch the title change at the start; instant ones first run completeScroll(false) to
     * finish any settle, then jump and report the offset through pageScrolled.
     */
    private void scrollToItem(String page, boolean smoothScroll, int velocity, boolean always) {
        ItemInfo curInfo = this.infoForPage(page);
        int destY = 0;
        int destX = 0;
        if (curInfo != null) {
            int width = this.getClientWidth();
            int height = this.getClientHeight();
            destX = (int)((float)width * curInfo.offsetX);
            destY = (int)((float)height * curInfo.offsetY);
        }

        Log.v("CrossViewPager", "scrollToItem, itemName = " + page + ", xOffset = " + (curInfo == null ? 0.0F : curInfo.offsetX));
        if (smoothScroll) {
            this.smoothScrollTo(destX, destY, velocity);
            if (always) {
                this.dispatchOnPageTitle(page);
            }
        } else {
            if (always) {
                this.dispatchOnPageTitle(page);
            }

            this.completeScroll(false);
            this.scrollTo(destX, destY);
            this.pageScrolled(destX, destY);
        }

    }

    /**
     * Selects with no velocity, so a smooth scroll uses the distance-based duration.
     */
    private void selectItem(String page, boolean smoothScroll, boolean always) {
        this.setCurrentItemInternal(page, smoothScroll, always, 0);
    }

    /**
     * Halves the fling velocity, so 3000 px/s becomes 1500 and the settle is slower. With always
     * false, a request for the current page does not scroll once items exist; pages the adapter
     * lacks are ignored. Before a change every item is marked scrolling, so populateToPage keeps
     * them alive until completeScroll clears the flags. Before the first layout the page is only
     * stored, and onLayout jumps to it.
     */
    private void setCurrentItemInternal(String page, boolean smoothScroll, boolean always, int velocity) {
        Log.v("CrossViewPager", "setCurrentItemInternal, page : " + page + ", smoothScroll = " + smoothScroll + ", always = " + always + ", velocity = " + velocity);
        velocity /= 2;
        if (this.adapter != null && this.adapter.getCount() > 0) {
            if (!always && page.equals(this.currentPage) && this.items.size() != 0) {
                this.setScrollingCacheEnabled(false);
            } else if (this.adapter.hasPage(page)) {
                if (!page.equals(this.currentPage)) {
                    Iterator iterator = this.items.iterator();

                    while(iterator.hasNext()) {
                        ItemInfo info = (ItemInfo)iterator.next();
                        info.scrolling = true;
                    }
                }

                boolean dispatchTitleChanged = !this.currentPage.equals(page);
                // Pages sharing neither an x nor a y offset, or lacking ItemInfo, are jumped to
                // instead of animated.
                if (!this.isSameOffset(page, this.currentPage)) {
                    smoothScroll = false;
                }

                if (this.firstLayout) {
                    this.currentPage = page;
                    if (dispatchTitleChanged) {
                        this.dispatchOnPageTitle(page);
                    }

                    this.requestLayout();
                } else {
                    // When populatePending is set this only makes the page current and leaves
                    // offsets unchanged, so scrollToItem animates toward the target's old slot,
                    // such as x = width for a right neighbor.
                    this.populateToPage(page);
                    this.scrollToItem(page, smoothScroll, velocity, dispatchTitleChanged);
                }

                // Refreshes each fragment's current-page tag now that currentPage may have
                // changed.
                this.updateFragmentTags();
            }
        } else {
            this.setScrollingCacheEnabled(false);
        }

    }

    /**
     * Finishes a settle: when the state is 2 the Scroller is aborted and the scroll jumped to its
     * final position. populatePending is then cleared and scrolling flags dropped; if there was a
     * settle or any flag, EndScrollRunnable runs now (postEvents false) or on the next animation
     * frame (true).
     */
    private void completeScroll(boolean postEvents) {
        boolean needPopulate = this.scrollState == 2;
        if (needPopulate) {
            this.setScrollingCacheEnabled(false);
            boolean wasScrolling = !this.scroller.isFinished();
            if (wasScrolling) {
                this.scroller.abortAnimation();
                int oldX = this.getScrollX();
                int oldY = this.getScrollY();
                int x = this.scroller.getFinalX();
                int y = this.scroller.getFinalY();
                if (oldX != x || oldY != y) {
                    this.scrollTo(x, y);
                    this.pageScrolled(x, y);
                }
            }
        }

        this.populatePending = false;

        for(int i = 0; i < this.items.size(); ++i) {
            ItemInfo ii = this.items.get(i);
            if (ii.scrolling) {
                needPopulate = true;
                ii.scrolling = false;
            }
        }

        if (needPopulate) {
            if (postEvents) {
                ViewCompat.postOnAnimation(this, this.endScrollRunnable);
            } else {
                this.endScrollRunnable.run();
            }
        }

    }

    /**
     * Leaving idle pauses Glide requests for the application context and returning to idle resumes
     * them; children get hardware layers while not idle, and listeners are told the new state.
     */
    void setScrollState(int newState) {
        if (this.scrollState != newState) {
            this.scrollState = newState;
            if (this.scrollState == 0) {
                Glide.with(this.getContext().getApplicationContext()).resumeRequests();
            } else {
                Glide.with(this.getContext().getApplicationContext()).pauseRequests();
            }

            this.setChildrenLayerType(newState != 0);
            this.dispatchPageScrollStateChanged(newState);
        }
    }

    private void setChildrenLayerType(boolean enabled) {
        int childCount = this.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            int layerType = enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
            ViewCompat.setLayerType(this.getChildAt(i), layerType, (Paint)null);
        }

    }

    /**
     * Moves the scroll by the finger's travel since the last event: a finger moving right 30 px
     * gives dx -30, lowering scrollX to reveal the left page. The new value is clamped to the
     * neighbor bounds; overshoot past a side with no page pulls that edge glow by its fraction of
     * the page, so with width 1000 and no left page, -50 becomes a 0.05 pull and scrollX 0.
     * Returns whether a glow needs redrawing.
     */
    private boolean performDrag(float x, float y) {
        boolean needsInvalidate = false;
        float dx = this.lastMotionX - x;
        this.lastMotionX = x;
        float dy = this.lastMotionY - y;
        this.lastMotionY = y;
        float scrollX = (float)this.getScrollX() + dx;
        float scrollY = (float)this.getScrollY() + dy;
        int width = this.getClientWidth();
        int height = this.getClientHeight();
        float leftBound = (float)width * this.leftOffset;
        float rightBound = (float)width * this.rightOffset;
        float topBound = (float)height * this.topOffset;
        float bottomBound = (float)height * this.bottomOffset;
        boolean leftAbsent;
        if (this.dragMode == 1) {
            leftAbsent = this.infoForPage(this.adapter.getLeftKey(this.currentPage)) == null;
            boolean rightAbsent = this.infoForPage(this.adapter.getRightKey(this.currentPage)) == null;
            if (scrollX < leftBound) {
                if (leftAbsent) {
                    needsInvalidate = this.leftEdge.onPull(Math.abs(leftBound - scrollX) / (float)width);
                }

                scrollX = leftBound;
            } else if (scrollX > rightBound) {
                if (rightAbsent) {
                    needsInvalidate = this.rightEdge.onPull(Math.abs(scrollX - rightBound) / (float)width);
                }

                scrollX = rightBound;
            }

            // The fractional pixel lost to the int cast is carried into lastMotionX and
            // lastMotionY, so 12.7 scrolls to 12 and the 0.7 is counted on the next move.
            this.lastMotionX += scrollX - (float)((int)scrollX);
            this.lastMotionY += scrollY - (float)((int)scrollY);
            // Scrolling is applied only while scrollX stays on the side chosen at drag start:
            // after a rightward start (1) only negative values move the pager, so one gesture
            // cannot cross the current page into the opposite neighbor.
            if (this.scrollDirection > 0 && scrollX < 0.0F || this.scrollDirection < 0 && scrollX > 0.0F) {
                this.scrollTo((int)scrollX, this.getScrollY());
                this.pageScrolled((int)scrollX, this.getScrollY());
            }
        } else if (this.dragMode == 2) {
            // In vertical mode leftAbsent and rightAbsent record whether the up and down pages are
            // missing.
            leftAbsent = this.infoForPage(this.adapter.getUpKey(this.currentPage)) == null;
            boolean rightAbsent = this.infoForPage(this.adapter.getDownKey(this.currentPage)) == null;
            if (scrollY < topBound) {
                if (leftAbsent) {
                    needsInvalidate = this.topEdge.onPull(Math.abs(topBound - scrollY) / (float)height);
                }

                scrollY = topBound;
            } else if (scrollY > bottomBound) {
                if (rightAbsent) {
                    needsInvalidate = this.bottomEdge.onPull(Math.abs(scrollY - bottomBound) / (float)height);
                }

                scrollY = bottomBound;
            }

            this.lastMotionX += scrollX - (float)((int)scrollX);
            this.lastMotionY += scrollY - (float)((int)scrollY);
            if (this.scrollDirection > 0 && scrollY < 0.0F || this.scrollDirection < 0 && scrollY > 0.0F) {
                this.scrollTo(this.getScrollX(), (int)scrollY);
                this.pageScrolled(this.getScrollX(), (int)scrollY);
            }
        } else {
            Log.e("CrossViewPager", "Hit here must be something wrong");
            this.lastMotionX += scrollX - (float)((int)scrollX);
            this.lastMotionY += scrollY - (float)((int)scrollY);
            this.scrollTo((int)scrollX, (int)scrollY);
            this.pageScrolled((int)scrollX, (int)scrollY);
        }

        return needsInvalidate;
    }

    /**
     * Turns an absolute scroll into an offset from the current page's slot: xpos 540, client width
     * 1080 and current offsetX 0 give xOffset 0.5 and 540 pixels. With no items it returns false
     * before the first layout and otherwise reports zeros under "invalid". Returns true only when
     * items exist; computeScroll aborts the animation on false.
     */
    private boolean pageScrolled(int xpos, int ypos) {
        Log.i("CrossViewPager", "pageScrolled, xPos = " + xpos + ", yPos = " + ypos);
        float xOffset = 0.0F;
        float yOffset = 0.0F;
        String name = "invalid";
        boolean scrolled = false;
        int xOffsetPixels;
        int yOffsetPixels;
        if (this.items.size() == 0) {
            if (this.firstLayout) {
                return false;
            }

            xOffsetPixels = 0;
            yOffsetPixels = 0;
        } else {
            ItemInfo ii = this.infoForPage(this.currentPage);
            // Items exist but none belongs to currentPage: IllegalStateException.
            if (ii == null) {
                throw new IllegalStateException("onPageScrolled current position item is null");
            }

            int width = this.getClientWidth();
            int height = this.getClientHeight();
            xOffset = (float)xpos / (float)width - ii.offsetX;
            xOffsetPixels = (int)((float)width * xOffset);
            yOffset = (float)ypos / (float)height - ii.offsetY;
            yOffsetPixels = (int)((float)height * yOffset);
            name = this.currentPage;
            scrolled = true;
        }

        this.calledSuperOnPageScrolled = false;
        this.onPageOffsetChanged(name, xOffset, xOffsetPixels, yOffset, yOffsetPixels);
        if (!this.calledSuperOnPageScrolled) {
            throw new IllegalStateException("onPageScrolled did not call superclass implementation");
        } else {
            return scrolled;
        }
    }

    /**
     * Height available to pages, from the last measurement minus padding; offsets in page units
     * are multiplied by it.
     */
    private int getClientHeight() {
        return this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom();
    }

    /**
     * Width available to pages, from the last measurement minus padding.
     */
    private int getClientWidth() {
        return this.getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight();
    }

    /**
     * A release counts as a horizontal fling when total x travel exceeds flingDistance and
     * |velocity| exceeds minimumVelocity; it goes left only if velocity and drag direction are
     * both positive, right if both negative, else stays. Vertical flings need only half
     * flingDistance, so 25 px at 50. Slow releases fall back to offset thresholds. Invalid keys
     * resolve to the current page, and scrollDirection is cleared for the next gesture.
     */
    private String determineTargetPage(String curPage, float pageOffsetX, float pageOffsetY, int velocity, int deltaX, int deltaY) {
        String targetPage;
        if (Math.abs(deltaX) > this.flingDistance && Math.abs(velocity) > this.minimumVelocity) {
            if (velocity > 0 && this.scrollDirection > 0) {
                targetPage = this.adapter.getLeftKey(curPage);
            } else if (velocity < 0 && this.scrollDirection < 0) {
                targetPage = this.adapter.getRightKey(curPage);
            } else {
                targetPage = curPage;
            }
        } else if (Math.abs(deltaY) > this.flingDistance / 2 && Math.abs(velocity) > this.minimumVelocity) {
            if (velocity > 0 && this.scrollDirection > 0) {
                targetPage = this.adapter.getUpKey(curPage);
            } else if (velocity < 0 && this.scrollDirection < 0) {
                targetPage = this.adapter.getDownKey(curPage);
            } else {
                targetPage = curPage;
            }
        } else {
            targetPage = this.getTargetPageByOffset(pageOffsetX, pageOffsetY);
        }

        if (CrossPagerAdapter.isInvalidKey(targetPage)) {
            targetPage = curPage;
        }

        this.scrollDirection = 0;
        Log.i("CrossViewPager", "determineTargetPage, oldPage=" + curPage + ", newPage=" + targetPage);
        return targetPage;
    }

    /**
     * True when both pages have ItemInfo and share an x or a y offset; the current page at (0,0)
     * and its right neighbor at (1,0) share y.
     */
    private boolean isSameOffset(String page1, String page2) {
        ItemInfo info1 = this.infoForPage(page1);
        ItemInfo info2 = this.infoForPage(page2);
        return info1 != null && info2 != null && (info1.offsetX == info2.offsetX || info1.offsetY == info2.offsetY);
    }

    /**
     * Picks by half-page thresholds on the axis whose other offset is exactly 0: [-1, -0.5) gives
     * the left or up page, [-0.5, 0.5) the current one, [0.5, 1] the right or down one, so offsetX
     * 0.6 moves right while 0.4 stays. Values outside, both offsets nonzero, or a neighbor key the
     * adapter marks invalid keep the current page.
     */
    private String getTargetPageByOffset(float offsetX, float offsetY) {
        String targetPage;
        if (offsetY == 0.0F) {
            if (offsetX >= -1.0F && offsetX < -0.5F) {
                targetPage = this.adapter.getLeftKey(this.currentPage);
            } else if (offsetX >= -0.5F && offsetX < 0.5F) {
                targetPage = this.currentPage;
            } else if (offsetX >= 0.5F && offsetX <= 1.0F) {
                targetPage = this.adapter.getRightKey(this.currentPage);
            } else {
                targetPage = this.currentPage;
            }
        } else if (offsetX == 0.0F) {
            if (offsetY >= -1.0F && offsetY < -0.5F) {
                targetPage = this.adapter.getUpKey(this.currentPage);
            } else if (offsetY >= -0.5F && offsetY < 0.5F) {
                targetPage = this.currentPage;
            } else if (offsetY >= 0.5F && offsetY <= 1.0F) {
                targetPage = this.adapter.getDownKey(this.currentPage);
            } else {
                targetPage = this.currentPage;
            }
        } else {
            targetPage = this.currentPage;
        }

        if (CrossPagerAdapter.isInvalidKey(targetPage)) {
            targetPage = this.currentPage;
        }

        Log.i("CrossViewPager", "getTargetPageByOffset : " + targetPage);
        return targetPage;
    }

    /**
     * On a resize after items exist, the scroll is scaled by the ratio of inner sizes: inner width
     * 1000 growing to 2000 turns scrollX 500 into 1000, and a running Scroller restarts from there
     * for its remaining time. On the first sizing, or with no items, the scroll jumps to the
     * current page's slot, ending any settle first.
     */
    private void recomputeScrollPosition(int width, int oldWidth, int height, int oldHeight) {
        float xOffset;
        float yOffset;
        if (!this.items.isEmpty() && oldWidth > 0 && oldHeight > 0) {
            int widthWithMargin = width - this.getPaddingLeft() - this.getPaddingRight();
            int oldWidthWithMargin = oldWidth - this.getPaddingLeft() - this.getPaddingRight();
            int heightWithMargin = height - this.getPaddingTop() - this.getPaddingBottom();
            int oldHeightWithMargin = oldHeight - this.getPaddingTop() - this.getPaddingBottom();
            int xpos = widthWithMargin * this.getScrollX() / oldWidthWithMargin;
            int ypos = this.getScrollY() * heightWithMargin / oldHeightWithMargin;
            this.scrollTo(xpos, ypos);
            if (!this.scroller.isFinished()) {
                int newDuration = this.scroller.getDuration() - this.scroller.timePassed();
                ItemInfo targetInfo = this.infoForPage(this.currentPage);
                if (targetInfo != null) {
                    this.scroller.startScroll(xpos, ypos, (int)(targetInfo.offsetX * (float)width), (int)(targetInfo.offsetY * (float)width), newDuration);
                }
            }
        } else {
            ItemInfo ii = this.infoForPage(this.currentPage);
            int dx = width - this.getPaddingLeft() - this.getPaddingRight();
            int dy = height - this.getPaddingTop() - this.getPaddingBottom();
            xOffset = ii != null ? ii.offsetX : 0.0F;
            yOffset = ii != null ? ii.offsetY : 0.0F;
            int xPos = (int)((float)dx * xOffset);
            int yPos = (int)((float)dy * yOffset);
            if (xPos != this.getScrollX() || yPos != this.getScrollY()) {
                this.completeScroll(false);
                this.scrollTo(xPos, yPos);
            }
        }

    }

    /**
     * With no children nothing is animated. An interrupted animation resumes from the Scroller's
     * current position, or its start if computeScroll has not run yet. Zero distance finishes at
     * once: completeScroll, populate, idle. Otherwise the state becomes 2 and a duration is
     * chosen: with a velocity it is the eased distance over that speed in ms, 1.6 times longer for
     * vertical moves; without one it is (page fraction + 1) * 100 ms, so half a page takes 150 ms.
     * Durations are capped at 600 ms.
     */
    private void smoothScrollTo(int xDest, int yDest, int velocity) {
        if (this.getChildCount() == 0) {
            this.setScrollingCacheEnabled(false);
        } else {
            int sx;
            int sy;
            boolean wasScrolling = this.scroller != null && !this.scroller.isFinished();
            if (wasScrolling) {
                sx = this.scrollStarted ? this.scroller.getCurrX() : this.scroller.getStartX();
                sy = this.scrollStarted ? this.scroller.getCurrY() : this.scroller.getStartY();
                this.scroller.abortAnimation();
                this.setScrollingCacheEnabled(false);
            } else {
                sx = this.getScrollX();
                sy = this.getScrollY();
            }

            int dx = xDest - sx;
            int dy = yDest - sy;
            if (dx == 0 && dy == 0) {
                this.completeScroll(false);
                this.populate();
                this.setScrollState(0);
            } else {
                this.setScrollingCacheEnabled(true);
                this.setScrollState(2);
                int width = this.getClientWidth();
                float distance;
                if (dx != 0) {
                    float pageDelta = 1.0F * (float)Math.abs(dx) / (float)width;
                    // Eased pixel distance, used only for the velocity-based duration.
                    distance = (this.interpolate(Math.min(1.0F, pageDelta)) + 1.0F) * (float)width / 2.0F;
                } else {
                    int height = this.getClientHeight();
                    float pageDelta = 1.0F * (float)Math.abs(dy) / (float)height;
                    distance = (this.interpolate(Math.min(1.0F, pageDelta)) + 1.0F) * (float)height / 2.0F;
                }

                velocity = Math.abs(velocity);
                int duration;
                if (velocity > 0) {
                    duration = Math.round(1000.0F * Math.abs(distance / (float)velocity));
                    if (dx == 0) {
                        duration = (int)((float)duration * 1.6F);
                    }
                } else {
                    float pageDelta;
                    if (dx != 0) {
                        pageDelta = (float)Math.abs(dx) / (float)width;
                    } else {
                        pageDelta = (float)Math.abs(dy) / (float)this.getClientHeight();
                    }

                    duration = (int)((pageDelta + 1.0F) * 100.0F);
                }

                duration = Math.min(duration, 600);
                this.scrollStarted = false;
                this.scroller.startScroll(sx, sy, dx, dy, duration);
                ViewCompat.postInvalidateOnAnimation(this);
            }

        }
    }

    /**
     * Asks the adapter to instantiate the page and appends it with zero offsets until
     * calculatePageOffsets runs.
     */
    private ItemInfo addNewItem(String page) {
        ItemInfo info = new ItemInfo();
        info.pageName = page;
        info.pageObject = this.adapter.instantiateItem(this, page);
        this.items.add(info);
        return info;
    }

    /**
     * During onMeasure's populate, views leave through removeViewInLayout so no new layout is
     * requested.
     */
    public void removeView(View view) {
        if (this.addingInLayout) {
            this.removeViewInLayout(view);
        } else {
            super.removeView(view);
        }

    }

    /**
     * Parameters of another type are replaced by defaults that match the parent. Views added
     * during onMeasure's populate are flagged so onLayout measures them again before placing them.
     */
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (!this.checkLayoutParams(params)) {
            params = this.generateLayoutParams(params);
        }

        LayoutParams lp = (LayoutParams)params;
        if (this.addingInLayout) {
            lp.needsMeasure = true;
            this.addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }

    }

    /**
     * Linear search through items using the adapter's view-to-object test; null for views that are
     * not pages.
     */
    private ItemInfo infoForChild(View child) {
        for(int i = 0; i < this.items.size(); ++i) {
            ItemInfo ii = this.items.get(i);
            if (this.adapter.isViewFromObject(child, ii.pageObject)) {
                return ii;
            }
        }

        return null;
    }

    /**
     * Climbs parents until reaching a direct child of this pager; null when the chain leaves the
     * view tree without reaching it.
     */
    private ItemInfo infoForDescendant(View view) {
        ViewParent parent;
        while((parent = view.getParent()) != this) {
            if (parent == null || !(parent instanceof View)) {
                return null;
            }

            view = (View)parent;
        }

        return this.infoForChild(view);
    }

    /**
     * Matches by key; null when the page is not instantiated.
     */
    private ItemInfo infoForPage(String page) {
        for(int i = 0; i < this.items.size(); ++i) {
            ItemInfo ii = this.items.get(i);
            if (ii.pageName.equals(page)) {
                return ii;
            }
        }

        return null;
    }

    /**
     * Runs only while idle, so children keep their places during drags and settles, and
     * EndScrollRunnable's requestLayout applies new offsets after returning to idle. Each page
     * goes at its offset times the inner size plus padding: with inner width 1000 the right
     * neighbor starts at 1000 + paddingLeft, and pages at -2 sit two widths left. The first layout
     * after attach or setAdapter jumps to the current page.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        long startTime = System.nanoTime();
        if (this.scrollState == 0) {
            int count = this.getChildCount();
            int paddingLeft = this.getPaddingLeft();
            int paddingTop = this.getPaddingTop();
            int paddingRight = this.getPaddingRight();
            int paddingBottom = this.getPaddingBottom();
            int width = r - l - paddingLeft - paddingRight;
            int height = b - t - paddingTop - paddingBottom;

            for(int i = 0; i < count; ++i) {
                View child = this.getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    LayoutParams lp = (LayoutParams)child.getLayoutParams();
                    ItemInfo ii = this.infoForChild(child);
                    if (ii != null) {
                        int childLeft = (int)((float)width * ii.offsetX) + paddingLeft;
                        int childTop = (int)((float)height * ii.offsetY) + paddingTop;
                        if (lp.needsMeasure) {
                            lp.needsMeasure = false;
                            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                        }

                        child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                    }
                }
            }

            if (this.firstLayout) {
                this.scrollToItem(this.currentPage, false, 0, false);
            }

            this.firstLayout = false;
            Log.v("CrossViewPager", "onLayout, cost : " + (System.nanoTime() - startTime) / 1000000L + "ms");
        }
    }

    /**
     * Takes the size the specs offer; while idle it also sets gutterSize (1080 px wide gives 108,
     * 2400 gives the 200 cap), populates with in-layout adds, and measures each visible child to
     * exactly the inner size.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        long startTime = System.nanoTime();
        this.setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (this.scrollState == 0) {
            int measuredWidth = this.getMeasuredWidth();
            int measuredHeight = this.getMeasuredHeight();
            this.gutterSize = Math.min(measuredWidth / 10, this.maxGutterSize);
            int childWidthSize = measuredWidth - this.getPaddingLeft() - this.getPaddingRight();
            int childHeightSize = measuredHeight - this.getPaddingTop() - this.getPaddingBottom();
            this.addingInLayout = true;
            this.populate();
            this.addingInLayout = false;
            int size = this.getChildCount();

            for(int i = 0; i < size; ++i) {
                View child = this.getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    child.measure(MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY));
                }
            }

            Log.v("CrossViewPager", "onMeasure, cost:" + (System.nanoTime() - startTime) / 1000000L + "ms");
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only an actual size change rescales or resets the scroll.
        if (w != oldw || h != oldh) {
            this.recomputeScrollPosition(w, oldw, h, oldh);
        }

    }

    /**
     * While the Scroller runs every event passes through without interception. Up and cancel end
     * the gesture through resetTouch. Once a drag axis is chosen every later event is intercepted;
     * otherwise down and move are examined, and the result is whether a drag has started.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (this.scroller != null && !this.scroller.isFinished()) {
            return false;
        } else if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP) {
            if (action != MotionEvent.ACTION_DOWN) {
                if (this.dragMode != 0) {
                    Log.v("CrossViewPager", "Intercept returning true!");
                    return true;
                }

                if (this.unableToDrag) {
                    Log.v("CrossViewPager", "Intercept returning false!");
                    return false;
                }
            }

            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    this.handleInterceptActionDown(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A true result means the move belongs to a descendant or has not crossed the
                    // slop; the event then also skips the velocity tracker.
                    if (this.handleInterceptActionMove(ev)) {
                        Log.v("CrossViewPager", "onIntercept, action move, return false");
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    this.onSecondaryPointerUp(ev);
            }

            if (this.velocityTracker == null) {
                this.velocityTracker = VelocityTracker.obtain();
            }

            this.velocityTracker.addMovement(ev);
            Log.v("CrossViewPager", "onIntercept, return " + (this.dragMode != 0));
            return this.dragMode != 0;
        } else {
            Log.v("CrossViewPager", "Intercept done!");
            this.resetTouch();
            return false;
        }
    }

    /**
     * Also clears dragMode through recycleVelocityTracker. Returns the OR of the four edge
     * objects' onRelease() results.
     */
    private boolean resetTouch() {
        this.activePointerId = -1;
        this.unableToDrag = false;
        this.recycleVelocityTracker();
        boolean needsInvalidate = false;
        needsInvalidate |= this.leftEdge.onRelease();
        needsInvalidate |= this.rightEdge.onRelease();
        needsInvalidate |= this.topEdge.onRelease();
        needsInvalidate |= this.bottomEdge.onRelease();
        return needsInvalidate;
    }

    private void requestParentDisallowInterceptTouchEvent(boolean disallowIntercept) {
        ViewParent parent = this.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }

    }

    /**
     * Besides releasing the tracker it clears dragMode, so after resetTouch the next gesture must
     * choose an axis again.
     */
    private void recycleVelocityTracker() {
        this.dragMode = 0;
        this.unableToDrag = false;
        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }

    }

    /**
     * When the lifted pointer is the active one, the other of the first two indices takes over
     * (lifting index 0 picks index 1) and the tracker is cleared so velocity reflects the new
     * pointer only. Only lastMotionX is refreshed here; onTouchEvent rereads both coordinates
     * afterwards.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = MotionEventCompat.getActionIndex(ev);
        int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == this.activePointerId) {
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            this.lastMotionX = ev.getX(newPointerIndex);
            this.activePointerId = ev.getPointerId(newPointerIndex);
            if (this.velocityTracker != null) {
                this.velocityTracker.clear();
            }
        }

    }

    /**
     * Records each child's index and, for pages, its key in its LayoutParams.
     */
    private void updateChildLayoutParams() {
        int childCount = this.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            lp.position = i;
            ItemInfo ii = this.infoForChild(child);
            if (ii != null) {
                lp.pageName = ii.pageName;
            }
        }

    }

    /**
     * Acts only when the pager holds focus and the focused view is not inside the current page;
     * the first child of the current page that accepts forward focus gets it.
     */
    private void requestFocusOnCurrentPage() {
        if (this.hasFocus()) {
            View focused = this.findFocus();
            ItemInfo ii;
            if (focused != null) {
                ii = this.infoForDescendant(focused);
            } else {
                ii = null;
            }

            if (ii == null || !ii.pageName.equals(this.currentPage)) {
                for(int i = 0; i < this.getChildCount(); ++i) {
                    View child = this.getChildAt(i);
                    ItemInfo childInfo = this.infoForChild(child);
                    if (childInfo != null && childInfo.pageName.equals(this.currentPage) && child.requestFocus(View.FOCUS_FORWARD)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Detaches the old adapter first, which destroys its items, removes all child views and resets
     * currentPage to "invalid". With a new adapter, firstLayout is forced true so the next
     * onLayout jumps to the current page; a state saved before any adapter was set is applied now
     * with always true so listeners hear the title, otherwise a pager already laid out populates
     * at once and one not yet laid out waits for layout.
     */
    public void setAdapter(CrossPagerAdapter adapter) {
        CrossPagerAdapter oldAdapter = this.detachAdapter();
        this.adapter = adapter;
        if (this.adapter != null) {
            if (this.dataSetObserver == null) {
                this.dataSetObserver = new CrossViewPager.PagerDataSetObserver();
            }

            this.adapter.registerDataSetObserver(this.dataSetObserver);
            this.populatePending = false;
            boolean wasFirstLayout = this.firstLayout;
            this.firstLayout = true;
            if (!this.restoredPage.equals("invalid")) {
                this.adapter.restoreState(this.restoredAdapterState, this.restoredLoader);
                this.adapter.restoreState(this.restoredAdapterState, this.restoredLoader);
                this.selectItem(this.restoredPage, false, true);
                this.restoredPage = "invalid";
                this.restoredAdapterState = null;
                this.restoredLoader = null;
            } else if (!wasFirstLayout) {
                this.populate();
            } else {
                this.requestLayout();
            }
        }

        this.dispatchAdapterChanged(this, oldAdapter, adapter);
    }

    /**
     * Runs the adapter's startUpdate, destroyItem for each item and finishUpdate before clearing
     * items and child views, and returns the previous adapter, which may be null.
     */
    private CrossPagerAdapter detachAdapter() {
        CrossPagerAdapter oldAdapter = this.adapter;
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(this.dataSetObserver);
            this.adapter.startUpdate(this);

            int count;
            for(count = 0; count < this.items.size(); ++count) {
                ItemInfo ii = this.items.get(count);
                this.adapter.destroyItem(this, ii.pageName, ii.pageObject);
            }

            this.adapter.finishUpdate(this);
            this.items.clear();

            for(int i = this.getChildCount() - 1; i >= 0; --i) {
                this.removeViewAt(i);
            }

            this.currentPage = "invalid";
            this.scrollTo(0, 0);
        }

        return oldAdapter;
    }

    public CrossPagerAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * A different page that is not a neighbor of a valid current page is shown at once through
     * setCurrentItemImmediate. Otherwise selection animates unless the first layout is pending;
     * always is false, so repeating the current page does not scroll once items exist.
     */
    public void setCurrentItem(String page) {
        this.populatePending = false;
        if (this.adapter.hasPage(this.currentPage) && !page.equals(this.currentPage) && !this.adapter.isNeighbor(this.currentPage, page)) {
            this.setCurrentItemImmediate(page);
        } else {
            this.selectItem(page, !this.firstLayout, false);
        }

    }

    public String getCurrentItem() {
        return this.currentPage;
    }

    /**
     * currentPage is set before the pending and window checks, so a deferred or detached call
     * still records the page for the next populate. Unknown pages are logged and ignored. A full
     * pass, inside one startUpdate/finishUpdate pair, ensures the page and its four neighbors
     * exist, destroys items that are neither current, neighbor, ready nor scrolling, recomputes
     * offsets, sets the primary item, refreshes child parameters and moves focus into the current
     * page.
     */
    private void populateToPage(String page) {
        long startTime = System.nanoTime();
        if (!this.adapter.hasPage(page)) {
            Log.e("CrossViewPager", "populate with invalid page name : " + page);
        } else {
            if (!this.currentPage.equals(page)) {
                this.currentPage = page;
            }

            if (this.populatePending) {
                Log.i("CrossViewPager", "populate is pending, skipping for now...");
            } else if (this.getWindowToken() == null) {
                return;
            } else {
                this.adapter.startUpdate(this);
                ItemInfo curItem = this.ensureItem(page);
                if (curItem != null) {
                    this.ensureItem(this.adapter.getLeftKey(curItem.pageName));
                    this.ensureItem(this.adapter.getRightKey(curItem.pageName));
                    this.ensureItem(this.adapter.getUpKey(curItem.pageName));
                    this.ensureItem(this.adapter.getDownKey(curItem.pageName));

                    for(int pos = 0; pos < this.items.size(); ++pos) {
                        ItemInfo ii = this.items.get(pos);
                        if (!ii.pageName.equals(curItem.pageName) && !this.adapter.isNeighbor(curItem.pageName, ii.pageName) && !this.adapter.isReady(ii.pageName) && !ii.scrolling) {
                            this.items.remove(ii);
                            this.adapter.destroyItem(this, ii.pageName, ii.pageObject);
                            // Stepping back keeps the item that shifted into this index from being
                            // skipped.
                            --pos;
                        }
                    }

                    this.calculatePageOffsets();
                }

                this.adapter.setPrimaryItem(this.currentPage);
                this.adapter.finishUpdate(this);
                this.updateChildLayoutParams();
                this.requestFocusOnCurrentPage();
                Log.i("CrossViewPager", "populate(), Current Page: " + this.currentPage + ", cost : " + (System.nanoTime() - startTime) / 1000000L + "ms");
            }
        }
    }

    /**
     * Drains keys the adapter reports through findSelectedKey: instantiated ones are destroyed and
     * dropped from items, and each is passed to removePage, which must stop findSelectedKey
     * returning it or the loop does not end. startUpdate and finishUpdate wrap the pass only if
     * something was destroyed. If the current page itself is selected an IllegalStateException is
     * thrown. Returns whether items changed.
     */
    private boolean removeInvalidItems() {
        boolean contentChanged = false;
        boolean beginUpdate = false;
        if (this.adapter.isSelected(this.currentPage)) {
            Log.e("CrossViewPager", "What should happen when delete current page");
            throw new IllegalStateException("CrossViewPagerHaven't implement delete current page");
        } else {
            String deletePage = this.adapter.findSelectedKey();

            for(ItemInfo itemInfo; !CrossPagerAdapter.isInvalidKey(deletePage); deletePage = this.adapter.findSelectedKey()) {
                itemInfo = this.infoForPage(deletePage);
                if (itemInfo != null) {
                    if (!beginUpdate) {
                        this.adapter.startUpdate(this);
                        beginUpdate = true;
                    }

                    this.adapter.destroyItem(this, itemInfo.pageName, itemInfo.pageObject);
                    this.items.remove(itemInfo);
                    contentChanged = true;
                }

                this.adapter.removePage(deletePage);
            }

            if (beginUpdate) {
                this.adapter.finishUpdate(this);
            }

            return contentChanged;
        }
    }

    /**
     * Marks each pending key idle until findPendingKey reports none; markIdle must make it move
     * on. Returns true only when the current page was among them.
     */
    private boolean removeDeletedItems() {
        boolean contentChanged = false;
        String pendingPage = this.adapter.findPendingKey();

        while(!CrossPagerAdapter.isInvalidKey(pendingPage)) {
            if (pendingPage.equals(this.currentPage)) {
                contentChanged = true;
            }

            this.adapter.markIdle(pendingPage);
            pendingPage = this.adapter.findPendingKey();
        }

        return contentChanged;
    }

    /**
     * The compound |= evaluates both calls, so pending keys are drained even when invalid items
     * already changed content; any change repopulates and relayouts.
     */
    private void handleDataSetChanged() {
        boolean contentChanged = this.removeInvalidItems();
        contentChanged |= this.removeDeletedItems();
        if (contentChanged) {
            this.populate();
            this.requestLayout();
        }

    }

    /**
     * Only this class's LayoutParams pass; addView converts the rest.
     */
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams lp) {
        return lp instanceof LayoutParams && super.checkLayoutParams(lp);
    }

    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(this.getContext(), attrs);
    }

    /**
     * Ignores the given parameters and returns defaults that fill the parent.
     */
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return this.generateDefaultLayoutParams();
    }

    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    /**
     * Called while drawing. Each frame steps the Scroller and reports the new position through
     * pageScrolled; a false result, meaning no items, aborts and resets to the origin. Once the
     * Scroller is done completeScroll(true) runs; without a settle or scrolling item it only
     * clears populatePending, otherwise it posts EndScrollRunnable.
     */
    public void computeScroll() {
        this.scrollStarted = true;
        if (!this.scroller.isFinished() && this.scroller.computeScrollOffset()) {
            int oldX = this.getScrollX();
            int oldY = this.getScrollY();
            int x = this.scroller.getCurrX();
            int y = this.scroller.getCurrY();
            if (oldX != x || oldY != y) {
                this.scrollTo(x, y);
                if (!this.pageScrolled(x, y)) {
                    this.scroller.abortAnimation();
                    this.scrollTo(0, 0);
                }
            }

            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            this.completeScroll(true);
        }
    }

    /**
     * Saves currentPage and, when an adapter is set, the adapter's state.
     */
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        CrossViewPager.SavedState ss = new CrossViewPager.SavedState(superState);
        ss.pageName = this.currentPage;
        if (this.adapter != null) {
            ss.adapterState = this.adapter.saveState();
        }

        return ss;
    }

    /**
     * With an adapter the state is applied at once and the saved page selected without animation;
     * without one it is held until setAdapter.
     */
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof CrossViewPager.SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            CrossViewPager.SavedState ss = (CrossViewPager.SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            if (this.adapter != null) {
                this.adapter.restoreState(ss.adapterState, ss.classLoader);
                this.selectItem(ss.pageName, false, true);
            } else {
                this.restoredPage = ss.pageName;
                this.restoredAdapterState = ss.adapterState;
                this.restoredLoader = ss.classLoader;
            }

        }
    }

    /**
     * Tags each fragment page's root view with a Boolean telling whether it is the current page;
     * pages that are not fragments, or fragments without a view, are skipped.
     */
    private void updateFragmentTags() {
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            ItemInfo info = (ItemInfo)iterator.next();
            if (info.pageObject != null && info.pageObject instanceof Fragment) {
                View view = ((Fragment)info.pageObject).getView();
                if (view != null) {
                    view.setTag(R.id.cross_pager_current_page, info.pageName.equals(this.currentPage));
                }
            }
        }

    }

    /**
     * Returns the existing item or a new one; null when the adapter lacks the key, as for a
     * missing neighbor.
     */
    private ItemInfo ensureItem(String page) {
        ItemInfo info = null;
        if (this.adapter.hasPage(page)) {
            info = this.infoForPage(page);
            if (info == null) {
                return this.addNewItem(page);
            }
        }

        return info;
    }

    /**
     * Places the current page at (0,0), each neighbor one page away on its axis, and any other
     * kept page at (-2,0). The four drag bounds restart at 0 and become ±1 for each neighbor
     * present, so performDrag can move only toward existing pages. A key the adapter marks invalid
     * throws. If one page matches several neighbor keys, the earlier check wins: left, right, up,
     * down.
     */
    private void calculatePageOffsets() {
        ItemInfo currentInfo = this.infoForPage(this.currentPage);
        if (currentInfo != null) {
            this.leftOffset = 0.0F;
            this.rightOffset = 0.0F;
            this.topOffset = 0.0F;
            this.bottomOffset = 0.0F;

            for(int i = 0; i < this.items.size(); ++i) {
                ItemInfo item = this.items.get(i);
                if (CrossPagerAdapter.isInvalidKey(item.pageName)) {
                    throw new IllegalStateException("CrossViewPager calculatePageOffsets, incorrect Item");
                }

                if (item.pageName.equals(currentInfo.pageName)) {
                    item.offsetX = 0.0F;
                    item.offsetY = 0.0F;
                } else if (item.pageName.equals(this.adapter.getLeftKey(currentInfo.pageName))) {
                    item.offsetX = -1.0F;
                    item.offsetY = 0.0F;
                    this.leftOffset = -1.0F;
                } else if (item.pageName.equals(this.adapter.getRightKey(currentInfo.pageName))) {
                    item.offsetX = 1.0F;
                    item.offsetY = 0.0F;
                    this.rightOffset = 1.0F;
                } else if (item.pageName.equals(this.adapter.getUpKey(currentInfo.pageName))) {
                    item.offsetX = 0.0F;
                    item.offsetY = -1.0F;
                    this.topOffset = -1.0F;
                } else if (item.pageName.equals(this.adapter.getDownKey(currentInfo.pageName))) {
                    item.offsetX = 0.0F;
                    item.offsetY = 1.0F;
                    this.bottomOffset = 1.0F;
                } else {
                    item.offsetX = -2.0F;
                    item.offsetY = 0.0F;
                }
            }

        }
    }

    /**
     * The state returns to idle first because onMeasure and onLayout skip their work otherwise;
     * populate recenters offsets on the new current page, requestLayout moves the children, and
     * the instant scroll to the current slot, now (0,0), keeps the same page on screen.
     */
    class EndScrollRunnable implements Runnable {
        EndScrollRunnable() {
        }

        public void run() {
            CrossViewPager.this.setScrollState(0);
            CrossViewPager.this.populate();
            CrossViewPager.this.requestLayout();
            CrossViewPager.this.scrollToItem(CrossViewPager.this.currentPage, false, 0, false);
        }
    }

    /**
     * Adapter changes and invalidations both go through handleDataSetChanged.
     */
    private class PagerDataSetObserver extends DataSetObserver {
        private PagerDataSetObserver() {
        }

        public void onChanged() {
            CrossViewPager.this.handleDataSetChanged();
        }

        public void onInvalidated() {
            CrossViewPager.this.handleDataSetChanged();
        }
    }

    /**
     * Default parameters fill the parent in both directions. position is the child index and
     * pageName its key, both set by updateChildLayoutParams; needsMeasure asks onLayout to measure
     * the child first.
     */
    public static class LayoutParams extends android.view.ViewGroup.LayoutParams {
        String pageName = "invalid";
        int position;
        boolean needsMeasure;

        LayoutParams() {
            super(-1, -1);
        }

        LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, CrossViewPager.layoutGravityAttrs);
            a.recycle();
        }
    }

    /**
     * pageObject is whatever instantiateItem returned; offsets are in page units from the current
     * page; scrolling keeps an item from being destroyed by populateToPage during a settle.
     */
    private static class ItemInfo {
        Object pageObject;
        String pageName;
        float offsetX;
        float offsetY;
        boolean scrolling;

        private ItemInfo() {
        }
    }

    /**
     * Written as superclass state, page key, then adapter state; the Parcel constructor reads in
     * the same order, falls back to this class's loader when none is given, and keeps the loader
     * for restoreState.
     */
    public static class SavedState extends BaseSavedState {
        String pageName;
        Parcelable adapterState;
        ClassLoader classLoader;
        /**
         * Built through ParcelableCompat so the class loader reaches the Parcel constructor.
         */
        public static final Creator<CrossViewPager.SavedState> CREATOR = android.support.v4.os.ParcelableCompat.newCreator(new android.support.v4.os.ParcelableCompatCreatorCallbacks() {
            public CrossViewPager.SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new CrossViewPager.SavedState(in, loader);
            }

            public CrossViewPager.SavedState[] newArray(int size) {
                return new CrossViewPager.SavedState[size];
            }
        });

        SavedState(Parcel in, ClassLoader loader) {
            super(in);
            ClassLoader actualLoader = loader;
            if (loader == null) {
                actualLoader = this.getClass().getClassLoader();
            }

            this.pageName = in.readString();
            this.adapterState = in.readParcelable(actualLoader);
            this.classLoader = actualLoader;
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(this.pageName);
            out.writeParcelable(this.adapterState, flags);
        }

        public String toString() {
            return "FragmentPager.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " name=" + this.pageName + "}";
        }
    }

    public interface OnAdapterChangeListener {
        void onAdapterChanged(CrossViewPager pager, CrossPagerAdapter oldAdapter, CrossPagerAdapter newAdapter);
    }

    /**
     * Positions are the page's offset from the scroll in client units: 0 when aligned, 1 one page
     * to the right or below, -0.5 half a page to the left or above.
     */
    public interface OnPageTransformer {
        void transformPage(View page, float positionX, float positionY);
    }

    /**
     * State values are 0 idle, 1 dragging and 2 settling.
     */
    public interface OnPageChangeListener {
        void onPageTitleChanged(String page, String primary);

        void onPageScrolled(String name, float xOffset, int xOffsetPixels, float yOffset, int yOffsetPixels);

        void onPageScrollStateChanged(int state);
    }
}
