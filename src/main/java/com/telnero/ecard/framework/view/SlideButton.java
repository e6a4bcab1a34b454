package com.telnero.ecard.framework.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch of the settings screens: a tap flips it (with a slide of the knob) and tells
 * the listener the new state; setChecked changes it without telling.
 */
public class SlideButton extends View implements View.OnClickListener {

    public interface OnSlideButtonClickListener {
        void onSlideButtonClick(boolean isChecked);
    }

    private static final int ON_COLOR = 0xFF3A8EE6;
    private static final int OFF_COLOR = 0xFFDDDDDD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;
    /** 0 = knob at the off end, 1 = at the on end. */
    private float position;
    private ValueAnimator animator;
    private OnSlideButtonClickListener listener;

    public SlideButton(Context context) {
        this(context, null);
    }

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnSlideButtonClickListener(OnSlideButtonClickListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (animator != null) {
            animator.cancel();
        }
        this.checked = checked;
        position = checked ? 1f : 0f;
        invalidate();
    }

    public void setCheckedWithAnimation(boolean checked) {
        this.checked = checked;
        animator = ValueAnimator.ofFloat(position, checked ? 1f : 0f);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public void onClick(View v) {
        setCheckedWithAnimation(!checked);
        if (listener != null) {
            listener.onSlideButtonClick(checked);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // a switch's size in the middle of a larger view (a row's touch area), so that the switches of two rows stay apart
        float density = getResources().getDisplayMetrics().density;
        float width = Math.min(getWidth(), 50 * density), height = Math.min(getHeight(), 30 * density);
        float radius = height / 2f;
        canvas.translate((getWidth() - width) / 2f, (getHeight() - height) / 2f);
        rect.set(0, 0, width, height);
        paint.setColor(position > 0.5f ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        float cx = radius + position * (width - height);
        canvas.drawCircle(cx, radius, radius - 2, paint);
    }
}
