/*
 * A ListView whose rows can be swiped sideways and removed with an animation.
 * onInterceptTouchEvent stops the list from claiming a gesture once horizontal travel exceeds
 * vertical travel, so row views keep receiving the swipe. deleteItem takes one of two removal
 * paths. With a SlideItemAdapter, it plays a view animation on the row currently left open. With
 * any other adapter, it folds the row at the given position with CollapseAnimator, a
 * frame-by-frame Runnable posted to the list. Both paths finish by calling
 * OnRemoveListener.onRemove with the position.
 */
package com.telnero.ecard.framework.view.slidelistview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.telnero.ecard.R;

/*****************************************************************
 * @file OraSlideListView
 * @brief 点击编辑button,展示出列表
 *****************************************************************/
public class OraSlideListView extends ListView{
    private static final String TAG = OraSlideListView.class.getSimpleName();
    private float lastX;
    private float lastY;
    /**
     * Absolute travel summed on each axis since the last ACTION_DOWN, used to classify the
     * gesture.
     */
    private float totalDx;
    private float totalDy;
    /**
     * Starts at 0, is set to 2 on each down, and becomes 1 once horizontal travel has exceeded
     * vertical travel.
     */
    private int gestureDirection;
    private OnRemoveListener removeListener;

    private Animation deleteAnimation;
    private CollapseAnimator collapseAnimator;

    public OraSlideListView(Context context) {
        this(context,null,0);
    }

    public OraSlideListView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public OraSlideListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // With easing 0.5 over 500 ms, the interpolation has no linear middle segment: it is 2t²
        // up to t = 0.5, then 1 − 2(t − 1)².
        collapseAnimator = new CollapseAnimator(0.5f,500);
        deleteAnimation = AnimationUtils.loadAnimation(context, R.anim.card_list_delete_anim);
    }

    /**
     * 删除滑动删除的item
     * @param position 点击的位置
     * */
    public void deleteItem(int position) {
        // The adapter path animates the adapter's currently open row and passes position through
        // unchanged to onRemove when the animation ends. If no row is open, nothing is animated or
        // removed.
        if (getAdapter() instanceof SlideItemAdapter) {
            SlideItemAdapter adapter = (SlideItemAdapter) getAdapter();
            if (adapter != null && adapter.openedItem != null) {
                deleteAnimation.setAnimationListener(new DeleteAnimationListener(position));
                adapter.openedItem.startAnimation(deleteAnimation);
            }
        } else {
            // Any other adapter folds the row in place. That row must be on screen, because
            // startCollapse reads its child view.
            collapseAnimator.startCollapse(position);
        }
    }

    /**
     * Once the gesture is classed horizontal, this returns false for the rest of it, so the list
     * never takes it over for scrolling. Moves of (6,2) then (4,5) give totals of 10 and 7, so the
     * gesture is horizontal from the first move on. Until then, ListView decides.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                totalDx = totalDy = 0;
                gestureDirection = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX();
                float dy = event.getY();
                totalDx += Math.abs(dx - lastX);
                totalDy += Math.abs(dy - lastY);
                lastX = dx;
                lastY = dy;

                if (totalDx > totalDy){
                    gestureDirection = 1;
                }
                break;
        }
        return gestureDirection == 1 ? false : super.onInterceptTouchEvent(event);
    }

    /**
     * 删除动画结束后通知移除该位置的item
     */
    private class DeleteAnimationListener implements Animation.AnimationListener {
        /**
         * Position captured when deleteItem ran, reported only after the animation has finished.
         */
        private int position;

        public DeleteAnimationListener(int position) {
            this.position = position;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (removeListener!=null){
                removeListener.onRemove(position);
            }
        }
    }

    /**
     * Folds one visible row shut by rotating it about its top edge toward −90° on the X axis while
     * shrinking its height along a cosine. It then reports the removal and restores the view for
     * reuse. Item clicks are disabled while it runs.
     */
    private class CollapseAnimator extends TimedAnimator{
        private int position = -1;
        private int itemHeight = 0;
        private View collapsingView = null;
        private AdapterView.OnItemClickListener savedClickListener;
        private int savedHeight = 0;
        private int savedWidth = 0;
        /**
         * 1 when no collapse is running and 0 while one is. startCollapse ignores calls while it
         * is 0.
         */
        private int isIdle = 1;

        public CollapseAnimator(float easing,int duration){
            super(easing,duration);
        }

        /**
         * 恢复item view的布局
         * */
        private void restoreItem(){
            // Undoes everything startCollapse and onProgress changed on the view: rotation, the
            // saved layout width and height, and visibility. This leaves the recycled row looking
            // normal when reused, and the saved click listener is then put back.
            position = -1;
            if (collapsingView != null) {
                if (collapsingView.getRotationX() != 0.0f) {
                    collapsingView.setRotationX(0);
                }
                ViewGroup.LayoutParams lp = collapsingView.getLayoutParams();
                lp.width = savedWidth;
                lp.height = savedHeight;
                collapsingView.setLayoutParams(lp);
                collapsingView.setVisibility(View.VISIBLE);
                collapsingView = null;
                savedWidth = savedHeight = 0;
                OraSlideListView.this.setOnItemClickListener(savedClickListener);
                savedClickListener = null;
            }
        }

        /**
         * 动画开始时回调
         * */
        @Override
        public void onStart() {

        }

        /**
         * 动画进度回调
         * @param elapsedFraction 未插入的当前分数
         * @param interpolatedFraction 内插分数
         * */
        @Override
        public void onProgress(float elapsedFraction, float interpolatedFraction) {
            // The row is looked up again on each frame by position minus the first visible
            // position, so a frame is skipped if the row has scrolled off screen.
            View child = OraSlideListView.this.getChildAt(position - OraSlideListView.this.getFirstVisiblePosition());
            if (child != null){
                // At fraction f, the row is rotated −90·f degrees and its height is
                // itemHeight·cos(π/2·f), with a floor of 1 px. For a 120 px row at f = 0.5, that
                // is −45° and (int)(120·0.707) = 84 px.
                child.setRotationX(-90 * interpolatedFraction);
                int height = Math.max((int) (Math.cos( Math.PI / 2.0 * interpolatedFraction) * itemHeight), 1);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                lp.height = height;
                child.setLayoutParams(lp);
            }
        }

        /**
         * 开始叠加动画
         * */
        public void startCollapse(int pos){
            // Ignored for negative positions or while a collapse is running. The row's current
            // height becomes itemHeight, and its layout params are saved for restoreItem. The
            // pivot at top-centre makes the rotation hinge on the top edge.
            if (pos >= 0 && isIdle != 0){
                position = pos;
                // The row must be visible on screen for getChildAt to return it.
                collapsingView = OraSlideListView.this.getChildAt(position - OraSlideListView.this.getFirstVisiblePosition());
                itemHeight = collapsingView.getHeight();
                collapsingView.setPivotX(collapsingView.getWidth() / 2);
                collapsingView.setPivotY(0.0f);
                ViewGroup.LayoutParams lp = collapsingView.getLayoutParams();
                savedHeight = lp.height;
                savedWidth = lp.width;
                isIdle = 0;

                // The item click listener is removed until restoreItem puts it back, so taps
                // during the fold do nothing.
                savedClickListener = OraSlideListView.this.getOnItemClickListener();
                OraSlideListView.this.setOnItemClickListener(null);

                start();
            }
        }

        /**
         * 当叠加动画结束时回调,回调一个设置列表数据集
         * */
        @Override
        public void onEnd(){
            // Marks the animator idle before calling onRemove, then restores the view. position is
            // still set during onRemove, because restoreItem clears it only afterwards.
            isIdle = 1;
            if (removeListener!=null){
                removeListener.onRemove(position);
            }
            restoreItem();
        }
    }

    /**
     * Runs a fixed-duration animation by reposting itself to the list's message queue each frame,
     * measuring elapsed time with uptimeMillis. Subclasses override onStart, onProgress and onEnd.
     */
    private class TimedAnimator implements  Runnable{
        private float easeInScale;
        private float easeOutScale;
        private float linearSlope;
        private float linearOffset;
        private boolean cancelled;
        private float duration;
        private float easingFactor;
        protected long startTime;

        public TimedAnimator(float easing,int duration){
            easingFactor = easing;
            this.duration = duration;
            // These coefficients give a curve that is quadratic over the first easing fraction,
            // linear in the middle, and mirrored at the end, with the pieces meeting. With easing
            // 0.25: easeInScale = 8/3, linearSlope = 4/3 and linearOffset = −1/6. At t = 0.25 both
            // the quadratic (8/3·0.0625) and the line (−1/6 + 1/3) give 1/6. easing must lie
            // strictly between 0 and 1, and be at most 0.5 for the pieces to come in order.
            easeInScale = 1.0f / (easingFactor * 2.0f * (1.0f - easingFactor));
            easeOutScale = easeInScale;
            linearOffset = easingFactor / ((easingFactor - 1.0f) * 2.0f);
            linearSlope = 1.0f / (1.0f - easingFactor);
        }

        public float interpolate(float elapsedFraction){
            if (elapsedFraction < easingFactor){
                return easeInScale * elapsedFraction * elapsedFraction;
            }else if (elapsedFraction < 1.0f - easingFactor){
                return linearOffset + linearSlope * elapsedFraction;
            }else {
                return 1.0f - easeOutScale * (elapsedFraction - 1.0f) * (elapsedFraction - 1.0f);
            }
        }

        public void onStart(){

        }

        public void onProgress(float elapsedFraction,float interpolatedFraction){

        }

        public void onEnd(){

        }

        /**
         * Records the start time and posts the first frame. run keeps reposting itself until the
         * elapsed time reaches duration.
         */
        public void start(){
            startTime = SystemClock.uptimeMillis();
            cancelled = false;
            onStart();
            OraSlideListView.this.post(this);
        }

        @Override
        public void run() {
            if (!cancelled){
                long currentTime = SystemClock.uptimeMillis();
                // duration is a float, so this is float division: 250 ms into a 500 ms run gives
                // 0.5.
                float elapsedFraction = (currentTime - startTime) / duration;
                // The last frame always sends exactly 1.0 before onEnd, so a late frame never
                // overshoots.
                if (elapsedFraction >= 1.0f){
                    onProgress(1.0f,1.0f);
                    onEnd();
                }else {
                    float interpolatedFraction = interpolate(elapsedFraction);
                    onProgress(elapsedFraction,interpolatedFraction);
                    OraSlideListView.this.post(this);
                }
            }
        }
    }

    /**
     * Receives the adapter position of the row whose removal animation has finished.
     */
    public interface OnRemoveListener{
        void onRemove(int i);
    }

    /**
     * Base adapter that tracks the one SlideItemView left open, so opening a row closes the
     * previous one and deleteItem knows which row to animate. getView is final, and subclasses
     * supply rows through createItemView.
     */
    public  abstract static class SlideItemAdapter extends BaseAdapter {
        protected SlideItemView openedItem;

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            SlideItemView view = createItemView(position,convertView,parent);
            if (view != null){
                // A new slide listener is attached on every getView, replacing the one from the
                // view's previous binding.
                view.setOnSlideListener(new SlideItemView.OnSlideListener() {
                    @Override
                    public void onSlideStateChanged(View view, int status) {
                        // A state change from any other row closes the open one first, so at most
                        // one row stays open.
                        if (openedItem!=null && openedItem!=view){
                            openedItem.closeItem();
                            openedItem = null;
                        }
                        // 2 is the state SlideItemView reports when released with a side left
                        // open; 0 (closed) and 1 (pressed, a tap then closes it) drop it. The
                        // left-reveal states 4, 6 and 7 keep it.
                        if (status == 2){
                            openedItem = (SlideItemView)view;
                        } else if (status < 2 && openedItem == view){
                            openedItem = null;
                        }
                    }

                    @Override
                    public void onSlideProgress(View view, int state, int slidePos, int width) {

                    }
                });
            }
            return view;
        }

        public abstract SlideItemView createItemView(int position, View convertView, ViewGroup parent);

        @Override
        public void notifyDataSetChanged() {
            // Closes the open row before notifying, so rebinding starts from a closed row and the
            // stale reference is dropped.
            closeOpenedItem();
            super.notifyDataSetChanged();
        }

        public void closeOpenedItem(){
            if (openedItem != null){
                openedItem.closeItem();
                openedItem = null;
            }
        }
    }

    public void setRemoveListener(OnRemoveListener out){
        // Only one listener is held, and a later call replaces it.
        removeListener = out;
    }
}
