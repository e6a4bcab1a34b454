/*
 * Vertical bar of five round markers that lets the user pick one by tapping or dragging; the
 * selected marker is drawn white. onMeasure lays out one hit rectangle per marker in the middle
 * half of the height, and onDraw paints the markers at the same spacing. Touch events go through a
 * GestureDetector to selectSectionAt, which updates the selection and tells the listener.
 */
package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SectionBar extends View implements GestureDetector.OnGestureListener {

    private static final int unselectedColor = Color.parseColor("#a0a0a0");
    private Paint paint;
    private int selectedSection;
    /**
     * Fixed at 5 in initView; sizes sectionRects and drives both layout and drawing.
     */
    private int sectionCount;
    private GestureDetector gestureDetector;
    /**
     * Hit areas filled in onMeasure; a hit test uses whatever the last measure pass produced.
     */
    private RectF[] sectionRects;
    private OnItemCheckListener itemCheckListener;

    public SectionBar(Context context) {
        this(context, null);
    }

    public SectionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        sectionCount = 5;
        sectionRects = new RectF[sectionCount];
        selectedSection = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gestureDetector = new GestureDetector(getContext(), this);
    }


    // 检测是否点击到区段,若点击到,选中它
    private boolean selectSectionAt(MotionEvent e) {
        // Returns true when the point is in any section, even if nothing changes; the selection
        // only moves, and the listener is only told, when a listener is set and the section
        // differs from the current one.
        for (int i = 0; i < sectionRects.length; i++) {
            if (sectionRects[i].contains(e.getX(), e.getY())) {
                if (null != itemCheckListener && selectedSection != i) {
                    setSelectedSection(i);
                    itemCheckListener.onItemChecked(i);
                }

                return true;
            }
        }

        return false;
    }

    private int getSelectedSection() {
        return selectedSection;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        canvas.save();
        // Drawing starts a quarter of the height down, matching the top used in onMeasure.
        canvas.translate(0, height / 4f);

        // Half a section's height, so each center falls in the middle of its rectangle; e.g. a
        // height of 400 gives sections 40 tall starting at 100, with centers at 120, 160, and so
        // on up to 280.
        float radius = height / (sectionCount * 2f) / 2f;
        float x = width / 2f;
        float y = radius;
        for (int i = 0; i < sectionCount; i++) {

            if (selectedSection == i) {
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(unselectedColor);
            }
            // Each circle uses a third of the view width as its radius and is centered
            // horizontally.
            canvas.drawCircle(x, y, width / 3f, paint);
            y += 2 * radius;
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        float top = height / 4f;
        // Five sections of height/10 each span from height/4 to 3*height/4.
        float sectionHeight = height / (sectionCount * 2f);
        for (int i = 0; i < sectionCount; i++) {
            sectionRects[i] = new RectF(0, top + i * sectionHeight, width, top + (i + 1) * sectionHeight);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float absX = Math.abs(distanceX);
        float absY = Math.abs(distanceY);

        // Movement under 1 px on both axes is ignored; otherwise the point now under the finger,
        // e2, is hit tested, so dragging along the bar selects sections.
        if (1f > absX && 1f > absY) return false;
        return selectSectionAt(e2);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return selectSectionAt(e);
    }


    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public void onLongPress(MotionEvent e) {
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the whole gesture coming to this view, so the scroll and tap
        // callbacks fire.
        return true;
    }


    public interface OnItemCheckListener {
        /**
         * section 的 position
         *
         * @param itemPosition
         */
        void onItemChecked(int itemPosition);
    }

    public void setOnItemCheckListener(OnItemCheckListener itemCheckListener) {
        this.itemCheckListener = itemCheckListener;
    }

    /**
     * Sets the selection and redraws, without telling the listener and without checking the range.
     */
    public void setSelectedSection(int position) {
        this.selectedSection = position;
        invalidate();
    }

}
