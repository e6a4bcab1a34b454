package com.telnero.ecard.framework.view.SlideLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Two stacked children: the top menu (child 0) and the content panel (child 1) that slides over
 * it. Open and close name the menu's state: opened (as the screen opens), the panel sits at
 * offsetY, showing the menu above it; closed, the panel's top sits at menuOffset, leaving that
 * much of the menu visible. The user drags the panel vertically between the two by a touch on the
 * panel (when dragging is enabled, not in edit mode, and the panel's list is at its top); on release
 * it settles at the nearer end. A touch on the menu above the panel is left to the menu (it scrolls).
 */
public class SlideLayout extends FrameLayout {

    public interface PanelListener {
        void onOpened();

        void onClosed();

        void onDragging();

        void onSettled();
    }

    public interface DragListener {
        void onDragged();
    }

    private int menuOffset;
    private int offsetY;
    private boolean dragEnable = true;
    private boolean edit;
    private boolean rvIsTopNow = true;
    private boolean opened;
    private RecyclerView recyclerView;
    private View menuButton;
    private DragListener dragListener;
    private PanelListener lastListener;
    private final int touchSlop;
    private float downY;
    private float startTranslation;
    private boolean dragging;
    private boolean downOnPanel;
    private ValueAnimator settleAnimator;

    public SlideLayout(Context context) {
        this(context, null);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public View getTopMenuView() {
        return getChildAt(0);
    }

    public View getContentView() {
        return getChildAt(1);
    }

    /** The height of the card head for a screen width: the card's 5:3 height. */
    public int getOffsetFor(int screenWidth) {
        return screenWidth * 3 / 5;
    }

    public void setMenuOffset(int offset) {
        menuOffset = offset;
        if (!opened && !dragging) {
            moveContent(menuOffset);
        }
    }

    public void setmOffsetY(int offset) {
        offsetY = offset;
        if (opened && !dragging) {
            moveContent(offsetY);
        }
    }

    public void setmTopMenuSize(int size) {
        View menu = getTopMenuView();
        if (menu != null) {
            ViewGroup.LayoutParams lp = menu.getLayoutParams();
            lp.height = size;
            menu.setLayoutParams(lp);
        }
    }

    /** Sets the panel's size. */
    public void setContentOffset(int width, int height) {
        View content = getContentView();
        if (content != null) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            lp.width = width;
            lp.height = height;
            content.setLayoutParams(lp);
        }
    }

    public void setDragEnable(boolean enable) {
        dragEnable = enable;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setRvIsTopNow(boolean top) {
        rvIsTopNow = top;
    }

    /** The view that opens or closes the panel on a tap; touches on it are never taken as drags. */
    public void setView(View view) {
        menuButton = view;
    }

    public void setOnDragLitener(DragListener listener) {
        dragListener = listener;
    }

    public void open(boolean animate, PanelListener listener) {
        opened = true;
        settle(offsetY, animate, listener);
    }

    public void close(boolean animate, PanelListener listener) {
        opened = false;
        settle(menuOffset, animate, listener);
    }

    private void moveContent(float y) {
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(y);
        }
    }

    private void settle(final int target, boolean animate, final PanelListener listener) {
        lastListener = listener;
        cancelSettle();
        final View content = getContentView();
        if (content == null) {
            return;
        }
        if (!animate) {
            content.setTranslationY(target);
            notifySettled(listener);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(content.getTranslationY(), target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                content.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    notifySettled(listener);
                }
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
    }

    private void notifySettled(PanelListener listener) {
        if (listener == null) {
            return;
        }
        if (opened) {
            listener.onOpened();
        } else {
            listener.onClosed();
        }
        listener.onSettled();
    }

    private boolean canDrag(MotionEvent ev) {
        if (!dragEnable || edit || getContentView() == null) {
            return false;
        }
        if (menuButton != null && menuButton.isShown()) {
            int[] loc = new int[2];
            menuButton.getLocationOnScreen(loc);
            if (ev.getRawX() >= loc[0] && ev.getRawX() <= loc[0] + menuButton.getWidth()
                    && ev.getRawY() >= loc[1] && ev.getRawY() <= loc[1] + menuButton.getHeight()) {
                return false;
            }
        }
        return recyclerView == null || rvIsTopNow;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                dragging = false;
                downOnPanel = getContentView() != null && ev.getY() >= getContentView().getTop() + getContentView().getTranslationY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - downY;
                // Opened, only a push up starts a drag; closed, only a pull down.
                if (!dragging && Math.abs(dy) > touchSlop && (opened ? dy < 0 : dy > 0) && downOnPanel && canDrag(ev)) {
                    dragging = true;
                    cancelSettle();
                    startTranslation = getContentView().getTranslationY();
                    downY = ev.getRawY();
                    if (lastListener != null) {
                        lastListener.onDragging();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = startTranslation + ev.getRawY() - downY;
                float low = Math.min(menuOffset, offsetY);
                float high = Math.max(menuOffset, offsetY);
                moveContent(Math.max(low, Math.min(high, y)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (dragListener != null) {
                    dragListener.onDragged();
                }
                float current = getContentView().getTranslationY();
                if (Math.abs(current - offsetY) <= Math.abs(current - menuOffset)) {
                    open(true, lastListener);
                } else {
                    close(true, lastListener);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
