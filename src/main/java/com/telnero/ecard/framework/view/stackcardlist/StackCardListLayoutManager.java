package com.telnero.ecard.framework.view.stackcardlist;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lays cards out in a line like LinearLayoutManager, then stacks them: each card after the
 * current one is drawn `spacing` pixels past the previous one (plus offsetX/offsetY), a little
 * smaller, optionally tilted, and hidden beyond visibleCount. A long press drags the current card
 * and a pinch changes the spacing (see StackCardList).
 */
public class StackCardListLayoutManager extends LinearLayoutManager {
    private final StackConfig stackConfig = new StackConfig();
    private final GestureController gestureController = new GestureController();
    private final DragController dragController = new DragController();
    private StackCardList cardList;

    public StackCardListLayoutManager(Context context) {
        super(context);
    }

    public static class StackConfig {
        boolean rotationEnabled = false;
        int visibleCount = 2;
        int offsetX = 0;
        int offsetY = 0;
        int spacing = 60;

        public StackConfig setRotationEnabled(boolean enabled) {
            rotationEnabled = enabled;
            return this;
        }

        public StackConfig setVisibleCount(int count) {
            visibleCount = count;
            return this;
        }

        public StackConfig setOffsetX(int offset) {
            offsetX = offset;
            return this;
        }

        public StackConfig setOffsetY(int offset) {
            offsetY = offset;
            return this;
        }

        public StackConfig setSpacing(int spacingPx) {
            spacing = spacingPx;
            return this;
        }
    }

    public class GestureController {
        public boolean isGestureEnabled() {
            return getItemCount() > 0;
        }

        public boolean isScaleEnabled() {
            return getItemCount() > 1;
        }

        /** Spreads (positive delta) or closes up the stack by delta pixels. */
        public void scaleBy(float delta) {
            stackConfig.spacing = Math.max(0, stackConfig.spacing + (int) delta);
            applyStack();
        }
    }

    public class DragController {
        private View dragged;
        private float startX;
        private float startY;

        public void startDrag() {
            dragged = findViewByPosition(getCurrentPosition());
            startX = Float.NaN;
        }

        /** Moves the dragged card with the finger, from where the drag first moved. */
        public void dragTo(int x, int y) {
            if (dragged == null) {
                return;
            }
            if (Float.isNaN(startX)) {
                startX = x - dragged.getTranslationX();
                startY = y - dragged.getTranslationY();
            }
            dragged.setTranslationX(x - startX);
            dragged.setTranslationY(y - startY);
        }

        public void stopDrag() {
            dragged = null;
            applyStack();
        }
    }

    public StackConfig getStackConfig() {
        return stackConfig;
    }

    public GestureController getGestureController() {
        return gestureController;
    }

    public DragController getDragController() {
        return dragController;
    }

    public void attachCardList(StackCardList list) {
        cardList = list;
    }

    /** The card nearest the start edge. */
    public int getCurrentPosition() {
        int position = findFirstCompletelyVisibleItemPosition();
        return position != RecyclerView.NO_POSITION ? position : findFirstVisibleItemPosition();
    }

    public boolean canScrollBackward() {
        return getItemCount() > 0 && getCurrentPosition() > 0;
    }

    public boolean canScrollForward() {
        return getItemCount() > 0 && getCurrentPosition() < getItemCount() - 1;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        applyStack();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        applyStack();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        applyStack();
        return scrolled;
    }

    private void applyStack() {
        boolean horizontal = getOrientation() == HORIZONTAL;
        int start = horizontal ? getPaddingLeft() : getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == dragController.dragged) {
                continue;
            }
            int extent = horizontal ? getDecoratedMeasuredWidth(child) : getDecoratedMeasuredHeight(child);
            int childStart = horizontal ? getDecoratedLeft(child) : getDecoratedTop(child);
            float depth = extent == 0 ? 0 : (childStart - start) / (float) extent;
            if (depth <= 0) {
                reset(child);
                continue;
            }
            float shift = -depth * extent + depth * stackConfig.spacing;
            child.setTranslationX((horizontal ? shift : 0) + depth * stackConfig.offsetX);
            child.setTranslationY((horizontal ? 0 : shift) + depth * stackConfig.offsetY);
            float scale = 1f - 0.05f * Math.min(depth, stackConfig.visibleCount);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setRotation(stackConfig.rotationEnabled ? Math.min(depth, stackConfig.visibleCount) * 2f : 0f);
            child.setAlpha(depth > stackConfig.visibleCount ? 0f : 1f);
            child.setTranslationZ(-depth);
        }
        if (cardList != null) {
            cardList.invalidate();
        }
    }

    private static void reset(View child) {
        child.setTranslationX(0);
        child.setTranslationY(0);
        child.setScaleX(1f);
        child.setScaleY(1f);
        child.setRotation(0);
        child.setAlpha(1f);
        child.setTranslationZ(0);
    }
}
