/*
 * Lays out a vertical stack of card views from a CardListAdapter. Each placed card holds an
 * integer offset that indexes the offsets table to get its pixel top, so scrolling amounts to
 * adding to every offset in shiftItems and laying out again. onTouchEvent routes touches to the
 * top card, to a GestureDetector that scrolls and flings, or to the listener. Scrolls and flings
 * either shift cards directly or queue ScrollHandler messages that step the stack in small
 * increments until the first card's offset lands on a multiple of 100. Cards that leave the stack
 * are pooled and rebound through the adapter, and data changes rebuild the stack through
 * reloadItems.
 */
package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.FixedScaleImageView;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.view.cards.CardListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class CardListView extends ViewGroup implements GestureDetector.OnGestureListener {

    /**
     * Pool of detached card views; obtainItem takes the oldest one first, since LinkedHashSet
     * keeps insertion order, and hands it to the adapter for rebinding.
     */
    private LinkedHashSet<View> recycledViews;
    /**
     * Pixel tops indexed by item offset, built in computeOffsets with 100 entries per card slot;
     * onLayout skips any card whose offset falls outside it.
     */
    private int[] offsets = new int[] {};
    /**
     * Placed cards in ascending adapter position; index 0 is the top card, which most of the logic
     * reads.
     */
    private ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();
    private GestureDetector gestureDetector;
    private ScrollHandler handler;
    /**
     * One of the SCROLL_STATE_ values; it tells the settle loop which way to snap, and FORCE keeps
     * ACTION_UP from starting a settle while a smooth scroll runs.
     */
    private int scrollState = 0;
    /**
     * One of the TOUCH_ values, chosen on ACTION_DOWN and refined on ACTION_MOVE; it decides who
     * receives the rest of the gesture.
     */
    private int touchState = 0;
    /**
     * Own height in pixels, used by getItemCount to size the stack.
     */
    private int height;
    /**
     * Raw measure specs from onMeasure, not pixel sizes; obtainItem passes them to measureChild.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Coordinates at ACTION_DOWN; card drag versus scroll is judged by distance from these.
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * Anchor for swipe direction detection, reset whenever the direction reverses.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * 0 while undetermined, 1 for a downward swipe, -1 for an upward one.
     */
    private int scrollDirection = 0;
    /**
     * Last y seen while moving in the detected direction.
     */
    private int directionY = 0;
    /**
     * True between beginScroll and endScroll; onLayout does not lock a card while it is set.
     */
    private boolean scrolling = false;
    private boolean touching = false;
    private OnListStatusListener listener;
    private TextView totalView;
    private CardListAdapter adapter;
    /**
     * When false, horizontal drags on the top card are reported unconsumed instead of reaching the
     * card.
     */
    private boolean deleteEnabled = true;
    /**
     * Height difference in pixels between the card at position 0 and a regular card; onLayout
     * moves every other card by it while position 0 heads the stack.
     */
    private int firstItemOffset = 0;
    /**
     * Pixel spacing per slot beyond the second, 68dp; it stays 0 until computeOffsets runs, which
     * makes getItemCount return 0.
     */
    private int gap;
    /**
     * Measured height of a regular card, taken from position 1 when the adapter has more than one
     * item.
     */
    private int itemHeight;
    /**
     * Time of the last reload; onDataChanged defers a reload that arrives within 20 ms of it.
     */
    private long lastRefreshTime;

    /**
     * Both change and invalidation rebuild the stack through the throttled onDataChanged.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            CardListView.this.onDataChanged();
        }

        @Override
        public void onInvalidated() {
            CardListView.this.onDataChanged();
        }
    };

    /**
     * Callbacks for position changes, scroll start and end, swipe direction, touches passed
     * through, and taps on a card with its on-screen size and location.
     */
    public interface OnListStatusListener {
        public void onPositionChanged (int position);
        public void onScrollStart();
        public void onSwipeDownStart();
        public void onScrollEnd();
        public void onSwipeUpStart();
        public boolean onCardTouch(MotionEvent ev);
        public void onCardTap(int position, int cardWidth, int cardHeight, int x, int y);
    }

    /**
     * Runs the timed scroll and settle steps on the view's thread; the weak reference keeps queued
     * delayed messages from holding the view alive.
     */
    private static class ScrollHandler extends Handler {

        private WeakReference<CardListView> viewRef;
        /**
         * Gate for scroll and settle messages: ACTION_DOWN clears it, so a step arriving mid-touch
         * cancels the pending animation instead of moving cards.
         */
        private boolean dragging = false;

        public ScrollHandler(CardListView view) {
            this.viewRef = new WeakReference<CardListView>(view);
        }

        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        @Override
        public void handleMessage(Message msg) {
            // Data-change messages pass regardless of the gate; every message is dropped when the
            // view is gone or holds no items.
            if (MSG_DATA_CHANGED == msg.what || dragging) {
                CardListView view = viewRef.get();
                if (null != view && view.items.size() != 0) {
                    switch (msg.what) {
                        case MSG_DATA_CHANGED:
                            view.onDataChanged();
                            break;
                        // arg1 is the target position and arg2 the shift per tick; each tick
                        // shifts once and reposts itself 10 ms later until the target is the top
                        // card or is close enough to snap to.
                        case MSG_SMOOTH_SCROLL_POSITION:
                            if (view.items.size() > 0) {
                                ItemHolder first = view.items.get(0);
                                int targetPosition = msg.arg1;
                                // Target above the top card: move the cards down by arg2 each
                                // tick.
                                if (targetPosition < first.position) {
                                    view.shiftItems(msg.arg2);
                                    view.scrollState = SCROLL_STATE_DOWN;
                                    sendMessageDelayed(
                                            obtainMessage(
                                                    MSG_SMOOTH_SCROLL_POSITION,
                                                    targetPosition,
                                                    msg.arg2),
                                            10);
                                } else if (targetPosition > first.position) {
                                    ItemHolder selectedItem = null;
                                    // When the target is the next card and it already sits at
                                    // offset 200 or less, at most one slot below the top, snapping
                                    // to it is enough.
                                    if (targetPosition - first.position == 1 && view.items.size() > 1) {
                                        ItemHolder second = view.items.get(1);
                                        if (second.offset <= 200) {
                                            selectedItem = second;
                                        }
                                    }
                                    if (null != selectedItem) {
                                        view.settleItem(selectedItem);
                                    } else {
                                        view.shiftItems(-msg.arg2);
                                        view.scrollState = SCROLL_STATE_UP;
                                        sendMessageDelayed(
                                                obtainMessage(
                                                        MSG_SMOOTH_SCROLL_POSITION,
                                                        targetPosition,
                                                        msg.arg2),
                                                10);
                                    }
                                } else { // 同一个项目，直接滚过去
                                    view.settleItem(first);
                                }
                            }
                            break;
                        // arg1 accumulates the distance moved in this settle run; each tick moves
                        // the first card at most 20 units toward a multiple of 100 in the current
                        // direction, then reposts after 15 ms.
                        case MSG_SETTLE_ITEM:
                            removeMessages(MSG_SETTLE_ITEM);
                            removeMessages(MSG_SMOOTH_SCROLL_POSITION);
                            if (view.items.size() > 0) {
                                ItemHolder first = view.items.get(0);
                                if (first.offset % OFFSET_STEP != 0) {
                                    ItemHolder targetItem = first;
                                    if (SCROLL_STATE_UP == view.scrollState) {
                                        // Example: first offset 130 leaves a remainder of 30, so
                                        // ticks shift by -20 and then -10 until the offset reaches
                                        // 100.
                                        int step = first.offset % OFFSET_STEP;
                                        if (step > 20) {
                                            step = 20;
                                        }
                                        view.shiftItems(-step);
                                        msg.arg1 = msg.arg1 - step;
                                    } else if (SCROLL_STATE_DOWN == view.scrollState) {
                                        // Moves down by the rest of the way to the next multiple
                                        // of 100, capped at 20 per tick; a remainder of 90 shifts
                                        // by the final 10.
                                        int firstOffset = first.offset % OFFSET_STEP;
                                        if (100 - firstOffset > 20) {
                                            view.shiftItems(20);
                                            msg.arg1 += 20;
                                        } else {
                                            view.shiftItems(100 - firstOffset);
                                            msg.arg1 = 100 - firstOffset + msg.arg1;
                                        }
                                    } else {
                                        // Idle or forced: choose the card to snap to.
                                        // offsets[remainder] is the first card's top and is
                                        // negative while it is partly above; once more than half
                                        // the card's height is hidden, the second card becomes the
                                        // target.
                                        if (view.items.size() > 1) {
                                            ItemHolder second = view.items.get(1);
                                            int actualFirstOffset = first.card.getHeight();
                                            int firstLimitOffset = view.offsets[first.offset % OFFSET_STEP];
                                            if (firstLimitOffset + actualFirstOffset < actualFirstOffset / 2) {
                                                targetItem = second;
                                            }
                                        }
                                    }
                                    // Without a direction, settleItem picks one and restarts the
                                    // loop.
                                    if (SCROLL_STATE_UP != view.scrollState && SCROLL_STATE_DOWN != view.scrollState) {
                                        view.settleItem(targetItem);
                                    } else {
                                        // The run ends after more than a full step of travel even
                                        // if the offset is not yet aligned.
                                        if (Math.abs(msg.arg1) > OFFSET_STEP) {
                                            view.endScroll();
                                            view.updateTotalVisibility();
                                            view.requestLayout();
                                        } else {
                                            sendMessageDelayed(
                                                    obtainMessage(
                                                            MSG_SETTLE_ITEM,
                                                            msg.arg1,
                                                            msg.arg2),
                                                    15);
                                        }
                                    }
                                } else {
                                    // Aligned on a slot: finish the scroll and lay out again.
                                    view.endScroll();
                                    view.updateTotalVisibility();
                                    view.requestLayout();
                                }
                            }
                            break;
                    }
                }
            } else {
                // Gate closed: cancel any pending scroll or settle steps.
                removeMessages(MSG_SMOOTH_SCROLL_POSITION);
                removeMessages(MSG_SETTLE_ITEM);
            }
        }
    }

    /**
     * One placed card: its adapter position and id, its offset into the offsets table (100 is the
     * top slot), its views, and the hit rectangle set in onLayout.
     */
    private class ItemHolder {
        long itemId;
        int position;
        int offset;
        View view;
        FixedScaleImageView image;
        CardItemView card;
        Rect bounds;
    }

    public CardListView(Context context) {
        super(context);
        init(context);
    }

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Adds the card for position at the given offset, at the front or back of items; a position
     * outside the adapter adds nothing.
     */
    private void insertItem(int position, int offset, boolean asFirst) {
        ItemHolder item = obtainItem(position);
        if (null != item) {
            item.offset = offset;
            if (asFirst) {
                items.add(0, item);
            } else {
                items.add(item);
            }
        }
    }

    /**
     * Sets up the pool, gesture detection, the scroll handler, and the hidden total-count label
     * that showTotal reveals below the last card.
     */
    private void init(Context context) {
        recycledViews = new LinkedHashSet<View>();
        gestureDetector = new GestureDetector(context, this);
        handler = new ScrollHandler(this);
        totalView = new TextView(getContext());
        PullRefreshLayout.LayoutParams params = new PullRefreshLayout.LayoutParams(
                PullRefreshLayout.LayoutParams.MATCH_PARENT,
                PullRefreshLayout.LayoutParams.WRAP_CONTENT);
        totalView.setLayoutParams(params);
        totalView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        totalView.setTextColor(Color.WHITE);
        totalView.setTextSize(16);
        totalView.setVisibility(View.GONE);
    }

    private void applyRotation(FixedScaleImageView image, float rotation) {
        image.setViewRotation(rotation);
    }

    /**
     * Takes the card out of the stack and the child list, and pools its view for obtainItem.
     */
    private void recycleItem(ItemHolder item) {
        items.remove(item);
        removeView(item.view);
        recycledViews.add(item.view);
    }

    /**
     * Adds the total label as a child only when the last placed card is the adapter's last item
     * and the label is visible. It never removes the label; callers that rebuild children with
     * removeAllViews drop it until this runs again.
     */
    private void updateTotalVisibility() {
        boolean end = false;
        if (null != adapter && null != items && items.size() > 0 && (items.get(items.size() - 1).position == adapter.getCount() - 1)) {
            end = true;
        }
        if (end && View.VISIBLE == totalView.getVisibility()) {
            boolean added = false;
            for (int i = 0; i < getChildCount(); ++i) {
                if (getChildAt(i).equals(totalView)) {
                    added = true;
                    break;
                }
            }
            if (!added) {
                addView(totalView);
            }
        }
    }

    /**
     * Starts the settle loop after cancelling pending steps, so only one loop runs. A card exactly
     * at 200 or 0 is first nudged 10 units so its remainder is nonzero and the loop has work to
     * do. Otherwise the direction comes from which side of 100 the offset lies, and an offset of
     * exactly 100 keeps the current state.
     */
    private void settleItem(ItemHolder item) {
        handler.removeMessages(MSG_SETTLE_ITEM);
        handler.removeMessages(MSG_SMOOTH_SCROLL_POSITION);
        if (item.offset == OFFSET_EXPAND) {
            shiftItems(-OFFSET_SETTLE_STEP);
            scrollState = SCROLL_STATE_UP;
        } else if (item.offset == 0) {
            shiftItems(OFFSET_SETTLE_STEP);
            scrollState = SCROLL_STATE_DOWN;
        } else if (item.offset < OFFSET_SQUEEZE) {
            scrollState = SCROLL_STATE_DOWN;
        } else if (item.offset > OFFSET_SQUEEZE) {
            scrollState = SCROLL_STATE_UP;
        }
        handler.sendMessage(handler.obtainMessage(MSG_SETTLE_ITEM, 0, -1));
    }

    /**
     * Marks a user scroll in progress and clears the direction; onScroll calls this on every
     * scroll event.
     */
    private void beginScroll() {
        scrolling = true;
        scrollState = SCROLL_STATE_IDLE;
        if (null != listener) {
            listener.onScrollStart();
        }
    }

    /**
     * Clears the scroll flag so onLayout may lock the settled card again.
     */
    private void endScroll() {
        scrolling = false;
        scrollState = SCROLL_STATE_IDLE;
        if (null != listener) {
            listener.onScrollEnd();
        }
    }

    /**
     * Moves every card by offset units, with positive values moving toward the bottom. At either
     * bound it only resets the state to idle: position 0 at offset 100 when moving down, or the
     * last adapter item at offset 100 when moving up. A card crossing the top is recycled and a
     * new one is appended. A card pushed past the table end is recycled and the previous position
     * is put in front. Children are then rebuilt in stack order.
     */
    private void shiftItems(int offset) {
        if (items.size() > 0) {
            int actualOffset = offset;
            ItemHolder first = items.get(0);
            ItemHolder last = items.get(items.size() - 1);
            if (actualOffset > 0) {
                if (first.offset == 100 && first.position == 0) {
                    scrollState = SCROLL_STATE_IDLE;
                    return;
                }
            } else if (actualOffset < 0) {
                if (last.offset == 100 && last.position == adapter.getCount() - 1) {
                    scrollState = SCROLL_STATE_IDLE;
                    return;
                }
            } else {
                return;
            }
            // Keeps the move under one slot; Java keeps the sign, so -150 becomes -50.
            actualOffset %= OFFSET_STEP;
            // Clamp so position 0 never moves below offset 100 and the adapter's last card never
            // rises above it.
            if (first.position == 0 && first.offset + actualOffset > 100) {
                actualOffset = 100 - first.offset;
            }
            if (last.position == adapter.getCount() - 1 && last.offset + actualOffset < 100) {
                actualOffset = 100 - last.offset;
            }
            // The first card leaves the top, for example offset 30 moved by -40 reaches -10:
            // recycle it, report the next position, and append the card after the last one if the
            // table has an entry for it.
            if (first.offset + actualOffset <= 0) {
                recycleItem(first);
                if (null != listener) {
                    listener.onPositionChanged(first.position + 1);
                }
                if (last.position < adapter.getCount() - 1) {
                    int newOffset = last.offset + 100;
                    if (newOffset < offsets.length) {
                        insertItem(last.position + 1, newOffset, false);
                    }
                }
            }
            // Moving down: a last card beyond the table end is dropped, and once the first card
            // passes 100 the previous position is placed 100 units above it, then shifted with the
            // rest below.
            if (last.offset + actualOffset > 100) {
                if (last.offset + actualOffset > offsets.length - 1) {
                    recycleItem(last);
                }
                if (first.position > 0 && first.offset + actualOffset > 100) {
                    int newPosition = first.position - 1;
                    if (newPosition >= 0) {
                        insertItem(newPosition, first.offset - 100, true);
                        if (null != listener) {
                            listener.onPositionChanged(newPosition);
                        }
                    }
                }
            }
            for (ItemHolder item : items) {
                item.offset += actualOffset;
            }
            // Re-adding in stack order makes later cards draw over earlier ones; this also drops
            // the total label, which updateTotalVisibility restores.
            removeAllViews();
            for (ItemHolder item : items) {
                addView(item.view);
            }
            updateTotalVisibility();
            requestLayout();
        }
    }

    /**
     * Builds a holder for position from a pooled or new view, measures it with the stored specs
     * and adds it as a child. Returns null when there is no adapter, the adapter is empty, or the
     * position is out of range.
     */
    private ItemHolder obtainItem(int position) {
        View view;
        View recycledView;
        ItemHolder item = null;
        if (null != adapter && position >= 0 && adapter.getCount() != 0 && position < adapter.getCount()) {
            if (recycledViews.size() > 0) {
                recycledView = recycledViews.iterator().next();
                recycledViews.remove(recycledView);
                view = adapter.getView(position, recycledView, this);
            } else {
                view = adapter.getView(position, null, this);
                // Fresh views get full-width, wrap-height params so measureChild can size them.
                if (null == view.getLayoutParams()) {
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(params);
                }
            }
            measureChild(view, measuredWidth, measuredHeight);
            addView(view);
            item = new ItemHolder();
            item.view = view;
            item.image = (FixedScaleImageView) view.findViewById(R.id.cardcase_image);
            item.position = position;
            item.card = adapter.getCardItemView(view);
            item.itemId = adapter.getItemId(position);
        }
        return item;
    }

    /**
     * Message codes for ScrollHandler.
     */
    private static final int MSG_DATA_CHANGED = 0x02;
    private static final int MSG_SETTLE_ITEM = 0x00;
    private static final int MSG_SMOOTH_SCROLL_POSITION = 0x01;
    /**
     * Offset table layout: 100 entries per slot, with 0 fully above the view, 100 the top slot and
     * 200 one card height lower.
     */
    private static final int OFFSET_SQUEEZE = 100;
    private static final int OFFSET_SETTLE_STEP = 10;
    private static final int OFFSET_STEP = 100;
    private static final int OFFSET_EXPAND = OFFSET_STEP * 2;
    private static final int SCROLL_STATE_DOWN = 0x01;
    private static final int SCROLL_STATE_IDLE = 0x00;
    private static final int SCROLL_STATE_UP = 0x02;
    /**
     * Set by smoothScrollToPosition; suppresses the ACTION_UP settle.
     */
    private static final int SCROLL_STATE_FORCE = 0x03;
    private static final int TOUCH_CARD = 0x01;
    private static final int TOUCH_DRAG = 0x02;
    private static final int TOUCH_IDLE = 0x03;
    private static final int TOUCH_TOTAL = 0x04;
    /**
     * Offset units moved per smooth-scroll tick.
     */
    private static final int SCROLL_TRIGGER_STEP = 50;
    /**
     * Flings slower than 200 px/s are ignored; the next two constants scale velocity into a number
     * of positions to jump, as in onFling.
     */
    private static final float FLING_SPEED_MIN = 200.0f;
    private static final float FLING_SPEED_RATE = 8000.0f;
    private static final float FLING_STEP_RATE = 500.0f;

    /**
     * Reloads at most once per 20 ms: a burst of changes schedules a single MSG_DATA_CHANGED 20 ms
     * out, replacing any one that is pending.
     */
    private void onDataChanged() {
        long current = System.currentTimeMillis() - lastRefreshTime;
        if (current < 20) {
            handler.removeMessages(MSG_DATA_CHANGED);
            handler.sendEmptyMessageDelayed(MSG_DATA_CHANGED, 20);
            return;
        }
        reloadItems();
    }

    /**
     * Adding 0.5 rounds to the nearest pixel.
     */
    private int dpToPx(int dp){
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics) + 0.5f);
    }

    /**
     * Rebuilds the stack from the adapter and keeps the same top card by item id. Example: the top
     * card has id 42 at position 5; after an insert at 0 the id is found at 6, so the stack
     * restarts at 6. If the id is gone, the old position is kept, clamped to the new last index.
     */
    private void reloadItems() {
        if (null != adapter) {
            int newPosition = 0;
            if (items.size() > 0) {
                ItemHolder first = items.get(0);
                newPosition = first.position;
                if (newPosition >= adapter.getCount()) {
                    newPosition = adapter.getCount() - 1;
                }
                long firstId = first.itemId;
                for (int i = 0; i < adapter.getCount(); ++i) {
                    long itemId = adapter.getItemId(i);
                    if (firstId == itemId) {
                        newPosition = i;
                        break;
                    }
                }
            }
            items.clear();
            // No items: drop every child and every pooled view.
            if (adapter.getCount() == 0) {
                removeAllViews();
                recycledViews.clear();
            } else {
                // computeOffsets must run first because it sets itemHeight and gap, which
                // getItemCount inside scrollToPosition needs; scrollToPosition also pools the two
                // probe views computeOffsets added as children.
                computeOffsets();
                scrollToPosition(newPosition, false);
                lastRefreshTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Measures cards and fills the offsets table. Entries 0 to 199 rise linearly from -itemHeight,
     * so the first two slots lie a card height apart; entries from 200 on add gap per 100 units.
     * Example with itemHeight 400 and gap 200: offset 100 gives 0, 150 gives 200, 200 gives 400
     * and 300 gives 600.
     */
    private void computeOffsets() {
        int firstPosition = adapter.getCount() == 1 ? 0 : 1;
        ItemHolder first = obtainItem(firstPosition);
        ItemHolder zeroFirst = null;
        if (null != first) {
            itemHeight = first.view.getMeasuredHeight();
            gap = dpToPx(68);
            zeroFirst = obtainItem(0);
            if (null != zeroFirst) {
                firstItemOffset = zeroFirst.view.getMeasuredHeight() - itemHeight;
            }
            int maxPosition = getItemCount();
            if (maxPosition >= 0) {
                ++maxPosition;
                // Length 100 × (rows + 1): scrollToPosition places rows cards at offsets 100 to
                // 100 × rows, which leaves up to 99 units of downward travel for the last one.
                offsets = new int[OFFSET_STEP * maxPosition];
                for (int i = 0; i < OFFSET_EXPAND && i < offsets.length; ++i) {
                    offsets[i] = (int) (-itemHeight + i * (itemHeight * 1.0f / 100.0f));
                }
                for (int i = OFFSET_EXPAND; i < offsets.length; ++i) {
                    offsets[i] = (int) (itemHeight + gap * 1.0f / 100.0f * (i - OFFSET_EXPAND));
                }
                scrollState = SCROLL_STATE_IDLE;
            }
        }
    }

    public void hideTotal() {
        totalView.setVisibility(View.GONE);
    }

    /**
     * Text comes from the total_cards resource; the label joins the children once the last card is
     * placed.
     */
    public void showTotal(int total) {
        totalView.setVisibility(View.VISIBLE);
        totalView.setText(getResources().getString(R.string.total_cards, total));
    }

    /**
     * Rebuilds the stack with the target at offset 100 and the following cards at 200, 300 and so
     * on, up to getItemCount cards. With force, pending animation steps are cancelled and the
     * scroll is ended first. An out-of-range target is only logged.
     */
    public void scrollToPosition(int targetPosition, boolean force) {
        if (force) {
            handler.removeMessages(MSG_SETTLE_ITEM);
            handler.removeMessages(MSG_SMOOTH_SCROLL_POSITION);
            endScroll();
        }
        if (null != adapter) {
            if (targetPosition < 0 || targetPosition > adapter.getCount() - 1) {
                Logger.warning(
                        "CardListView",
                        "scrollToPosition - error, illegal targetPosition : " + targetPosition
                                + ", adapter count : " + adapter.getCount());
            } else {
                // Pools every current card view and every previously pooled one; TextView
                // children, such as the total label, are left out.
                ArrayList<View> visibleViews = new ArrayList<View>();
                visibleViews.addAll(recycledViews);
                recycledViews.clear();
                for (int i = 0; i < getChildCount(); ++i) {
                    View view = getChildAt(i);
                    if (!(view instanceof TextView)) {
                        recycledViews.add(view);
                    }
                }
                removeAllViews();
                items.clear();
                for (View tempView : visibleViews) {
                    if (!(tempView instanceof TextView)) {
                        recycledViews.add(tempView);
                    }
                }
                visibleViews.clear();
                int itemCount = getItemCount();
                for (int i = 0; i < itemCount; ++i) {
                    // obtainItem returns null past the last position, so the stack is shorter near
                    // the end of the adapter.
                    ItemHolder item = obtainItem(targetPosition + i);
                    if (null != item) {
                        item.offset = OFFSET_STEP * (i + 1);
                        items.add(item);
                    }
                }
                updateTotalVisibility();
                if (null != listener) {
                    listener.onPositionChanged(targetPosition);
                }
            }
        }
    }

    /**
     * Immediate form of scrollToPosition that cancels any running animation.
     */
    public void jumpToPosition(int targetPosition) {
        scrollToPosition(targetPosition, true);
    }

    /**
     * Animates toward targetPosition through ScrollHandler ticks. It opens the handler gate and
     * sets FORCE so the ACTION_UP settle does not compete. It reads items.get(0), so at least one
     * card must be placed.
     */
    public void smoothScrollToPosition(int targetPosition) {
        if (null != adapter) {
            if (targetPosition < 0 || targetPosition > adapter.getCount() - 1) {
                Logger.warning(
                        "CardListView",
                        "smoothScrollToPosition - error, illegal targetPosition : " + targetPosition
                                + ", adapter count : " + adapter.getCount());
            } else {
                handler.setDragging(true);
                scrollState = SCROLL_STATE_FORCE;
                ItemHolder firstItem = items.get(0);
                if (firstItem.position == targetPosition) {
                    settleItem(firstItem);
                } else {
                    handler.removeMessages(MSG_SETTLE_ITEM);
                    handler.removeMessages(MSG_SMOOTH_SCROLL_POSITION);
                    int step = SCROLL_TRIGGER_STEP;
                    handler.sendMessage(
                            handler.obtainMessage(
                                    MSG_SMOOTH_SCROLL_POSITION,
                                    targetPosition,
                                    step));
                }
            }
        }
    }

    /**
     * Adapter position of the top card, or 1 when nothing is placed.
     */
    public int getFirstVisibleItemIndex() {
        int firstVisibleIndex = 1;
        if (null != items && items.size() > 0) {
            ItemHolder item = items.get(0);
            firstVisibleIndex = item.position;
        }
        return firstVisibleIndex;
    }

    /**
     * Cards to place: the top card, one per gap in the remaining height plus one, and one extra,
     * capped at the adapter count. Example: height 1000, itemHeight 400 and gap 200 give 1 + 4 + 1
     * = 6.
     */
    public int getItemCount() {
        int rows = 0;
        if (null != adapter && 0 != gap) {
            rows = 1; // 首个有效项目
            rows += (height - itemHeight) / gap + 1;
            rows++; // 裁减可见项目
            if (rows >= adapter.getCount()) {
                rows = adapter.getCount();
            }
        }
        return rows;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Turns a vertical fling into a jump of step = (|vx| / 8000 + 1) × -vy / 500 positions from
     * the top card, clamped to the adapter. Example: vy = -2000 with vx = 0 gives 4 positions
     * forward, so an upward fling moves to later cards.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean consumed = false;
        Logger.debug("CardListView", "onFling - velocityX : " + velocityX + ", velocityY : " + velocityY);
        if (Math.abs(velocityY) < FLING_SPEED_MIN) {
            consumed = false;
        } else {
            if (items.size() > 0) {
                float speed = Math.abs(velocityX) / FLING_SPEED_RATE + 1.0f;
                int step = (int) (speed * -velocityY / FLING_STEP_RATE);
                int position = items.get(0).position;
                int targetPosition = position + step;
                if (targetPosition < 0) {
                    targetPosition = 0;
                } else if (targetPosition > adapter.getCount() - 1) {
                    targetPosition = adapter.getCount() - 1;
                }
                smoothScrollToPosition(targetPosition);
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Places each card at offsets[offset] plus top padding, records its hit bounds, and tilts and
     * locks it according to its offset. The total label goes just below the last placed card.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int newHeight = b - t;
        // A height change resizes the stack, so the data is reloaded through the throttle.
        if (height != newHeight) {
            height = newHeight;
            onDataChanged();
        }
        int offsetY = 0;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        ItemHolder lastItem = null;
        for (ItemHolder item : items) {
            if (item.offset >= 0 && item.offset < offsets.length) {
                int top = offsets[item.offset] + y;
                // While position 0 heads the stack, the other cards move by its extra height.
                if (item.position != 0 && items.get(0).position == 0) {
                    top += firstItemOffset;
                }
                Rect position = new Rect(x, top, x + item.view.getMeasuredWidth(), top + item.view.getMeasuredHeight());
                item.bounds = position;
                // Trims the previous card's hit area to where this card begins, so a tap lands on
                // the card drawn on top.
                if (null != lastItem && null != lastItem.bounds) {
                    lastItem.bounds.bottom = item.bounds.top;
                }
                // The last card is tilted once it is at or below the second slot, so its hit
                // height shrinks to height × cos 20°, about 94%.
                if (null != adapter
                        && item.position == adapter.getCount() - 1
                        && item.offset >= 200) {
                    int height = item.bounds.bottom - item.bounds.top;
                    // 20 degrees in radians
                    item.bounds.bottom = item.bounds.top + (int) (height * Math.cos(0.3490658503988659));
                }
                item.view.layout(position.left, position.top, position.left + item.view.getMeasuredWidth(), position.top + item.view.getMeasuredHeight());
                offsetY = position.top + item.view.getMeasuredHeight();
                // Tilt is zero at or above the top slot, grows 0.2 degrees per unit to -20 at
                // offset 200 (150 gives -10), and then stays at -20.
                if (item.offset > OFFSET_EXPAND) {
                    applyRotation(item.image, -20.0f);
                } else if (item.offset > OFFSET_SQUEEZE) {
                    applyRotation(item.image, -(item.offset - OFFSET_SQUEEZE) * 0.2f);
                } else {
                    applyRotation(item.image, 0.0f);
                }
                // Within itemHeight / 100 units of offset 100 (under 4 units for a 400 px card)
                // the card counts as settled and is locked when not scrolling; while scrolling it
                // keeps its current lock state.
                if (Math.abs(item.offset - OFFSET_SQUEEZE) < itemHeight * 1.0f / 100.0f) {
                    if (!scrolling) {
                        item.card.lock();
                    }
                } else {
                    item.card.unlock();
                }
                item.card.resetScroll();
                lastItem = item;
            }
        }
        totalView.layout(getPaddingLeft(), offsetY, getPaddingLeft() + totalView.getMeasuredWidth(), offsetY + totalView.getMeasuredHeight());
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Keeps the raw specs so cards created later in obtainItem are measured the same way.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = widthMeasureSpec;
        measuredHeight = heightMeasureSpec;
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Drags the stack at half the finger's speed: distanceY is reduced modulo 100 and halved, so
     * 30 px upward shifts by -15. Moves over 10 px also set the direction the settle loop snaps
     * in.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Logger.debug("CardListView", "onScroll - distanceX : " + distanceX + ", distanceY : " + distanceY);
        if (!(Math.abs(distanceX) < 1) || !(Math.abs(distanceY) < 1)) {
            beginScroll();
            float scroll = distanceY % 100.0f;
            if (scroll > 0) {
                shiftItems((int) -(scroll / 2));
                if (Math.abs(distanceY) > 10) {
                    scrollState = SCROLL_STATE_UP;
                }
            } else {
                shiftItems((int) -(scroll / 2));
                if (Math.abs(distanceY) > 10) {
                    scrollState = SCROLL_STATE_DOWN;
                }
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap during a scroll only stops it. Otherwise the first card whose trimmed bounds contain
     * the tap is reported with its on-screen size and top-left corner.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean consumed = false;
        if (SCROLL_STATE_IDLE != scrollState) {
            scrollState = SCROLL_STATE_IDLE;
            consumed = true;
        } else {
            if (items.size() > 0) {
                for (int j = 0; j < items.size(); ++j) {
                    ItemHolder item = items.get(j);
                    if (null != item && null != item.bounds && item.bounds.contains((int) e.getX(), (int) e.getY())) {
                        if (null != listener) {
                            int[] xy = new int[2];
                            item.card.getLocationOnScreen(xy);
                            listener.onCardTap(
                                    item.position,
                                    item.card.getWidth(), item.card.getHeight(),
                                    xy[0], xy[1]);
                        }
                        consumed = true;
                        break;
                    }
                }
            }
        }
        return consumed;
    }

    /**
     * Reloads when the height changes so the stack and the offsets table match the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh) {
            height = h;
            reloadItems();
        }
    }

    /**
     * Routes each event by touchState. TOUCH_CARD gives the start to the top card until movement
     * over 50 px decides. TOUCH_DRAG hands the top card a horizontal drag. TOUCH_IDLE scrolls
     * through the GestureDetector and settles on release. TOUCH_TOTAL forwards to the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consumed = true;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Closes the handler gate so a running scroll or settle stops at its next tick.
                handler.setDragging(false);
                touchState = TOUCH_IDLE;
                if (items.size() > 0) {
                    ItemHolder firstItem = items.get(0);
                    // The top card gets the touch when it lies within the first card height or
                    // when the stack is settled at the top slot.
                    if (ev.getY() < itemHeight || firstItem.offset == OFFSET_SQUEEZE) {
                        firstItem.card.handleTouchEvent(ev);
                        touchState = TOUCH_CARD;
                    }
                } else {
                    touchState = TOUCH_TOTAL;
                }
                // Feeding ACTION_DOWN here lets the detector track the gesture even if it starts
                // on the top card and later turns into a scroll.
                gestureDetector.onTouchEvent(ev);
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                scrollDirection = 0;
                directionY = y;
                touching = true;
                if (touching && null != listener) {
                    listener.onCardTouch(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (TOUCH_CARD == touchState) {
                    touchState = TOUCH_IDLE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Direction detection needs over 50 px of mostly vertical movement from the
                // anchor. The direction then stays set while motion continues the same way, and
                // resets with a new anchor on reversal.
                if (0 == scrollDirection) {
                    int offsetX = Math.abs(lastX - x);
                    int offsetY = Math.abs(lastY - y);
                    if ((offsetX > 50 || offsetY > 50)
                            && offsetX < offsetY) {
                        directionY = y;
                        scrollDirection = (lastY < y ? 1 : -1);
                        if (1 == scrollDirection) {
                            if (null != listener) {
                                listener.onSwipeDownStart();
                            }
                        } else {
                            if (null != listener) {
                                listener.onSwipeUpStart();
                            }
                        }
                    }
                } else {
                    if (scrollDirection * (y - directionY) >= 0) {
                        directionY = y;
                    } else {
                        scrollDirection = 0;
                        lastX = x;
                        lastY = y;
                        directionY = y;
                    }
                }
                // Once the finger is more than 50 px from the down point, a card touch becomes one
                // of three things: a total pull if moving downward at the very top of the list, a
                // scroll, or a horizontal card drag within the top card's band.
                if (TOUCH_CARD == touchState) {
                    int offsetX = Math.abs(downX - x);
                    int offsetY = Math.abs(downY - y);
                    if (offsetX > 50 || offsetY > 50) {
                        if (offsetX < offsetY) {
                            if (items.size() > 0) {
                                if (touching && ev.getY() > downY
                                        && items.get(0).position == 0
                                        // 和onLayout中的判定保持一致
                                        && OFFSET_STEP - items.get(0).offset < itemHeight * 1.0f / 100.0f) {
                                    touchState = TOUCH_TOTAL;
                                } else {
                                    touchState = TOUCH_IDLE;
                                }
                            } else {
                                touchState = TOUCH_TOTAL;
                            }
                        } else {
                            if (ev.getY() < itemHeight) {
                                touchState = TOUCH_DRAG;
                            }
                        }
                    }
                }
                break;
        }
        switch (touchState) {
            // Horizontal drags reach the top card only when deletion is on and the card is not the
            // primary one; otherwise the event is reported unconsumed.
            case TOUCH_DRAG:
                if (!deleteEnabled) {
                    consumed = false;
                } else if (items.size() > 0) {
                    ItemHolder firstItem = items.get(0);
                    CardInfo info = adapter.getCardAt(firstItem.position);
                    if (info != null && info.isPrimary()) {
                        consumed = false;
                    } else {
                        firstItem.card.handleTouchEvent(ev);
                    }
                }
                break;
            case TOUCH_IDLE:
                gestureDetector.onTouchEvent(ev);
                // The detector runs first, so a fling on this ACTION_UP has already set FORCE, and
                // the settle is skipped in its favour.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    handler.setDragging(true);
                    if (SCROLL_STATE_FORCE != scrollState && items.size() > 0) {
                        handler.sendMessage(
                                handler.obtainMessage(
                                        MSG_SETTLE_ITEM,
                                        0,
                                        -1));
                    }
                }
                break;
            case TOUCH_TOTAL:
                if (null != listener) {
                    listener.onCardTouch(ev);
                }
                break;
        }
        return consumed;
    }

    /**
     * Swaps adapters on a later pass of the message queue. It clears children and the pool, moves
     * the data observer to the new adapter, reloads, and reports position 0 when there are items.
     */
    public void setAdapter(final CardListAdapter adapter) {
        post(new Runnable() {
            @Override
            public void run() {
                CardListView.this.removeAllViews();
                CardListView.this.recycledViews.clear();
                ListAdapter tempAdapter = CardListView.this.adapter;
                if (null != tempAdapter) {
                    tempAdapter.unregisterDataSetObserver(CardListView.this.dataObserver);
                }
                CardListView.this.adapter = adapter;
                if (null != adapter) {
                    adapter.registerDataSetObserver(CardListView.this.dataObserver);
                }
                CardListView.this.onDataChanged();
                if (null != CardListView.this.listener && null != adapter && adapter.getCount() > 0) {
                    int position = 0;
                    CardListView.this.listener.onPositionChanged(position);
                }
                CardListView.this.updateTotalVisibility();
                CardListView.this.requestLayout();
            }
        });
    }

    public void setOnListStatusListener(OnListStatusListener listener) {
        this.listener = listener;
    }

    public void setShowDelete(boolean showDelete) {
        deleteEnabled = showDelete;
    }
}
