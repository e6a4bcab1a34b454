/*
 * Animates a three-dot ellipsis by wrapping each '.' in its own OffsetReplacementSpan. One
 * ObjectAnimator per dot drives the span's "translationY" property. init reads the period, jump
 * height and autoStart, then builds the three repeating animators, staggered by a sixth of the
 * period, and plays them together in animatorSet. start and stop switch all of them between
 * infinite and zero repeats, and isAnimating records which was last requested.
 */
package com.telnero.ecard.view.settings.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.TextView;
import com.telnero.ecard.R;


/**
 * @Description： text view showing three jumping dots.
 *             <p>
 */

public class DotsTextView extends TextView {
    private Handler handler;
    private boolean isAnimating;
    private boolean autoStart;
    private OffsetReplacementSpan dot1;
    private OffsetReplacementSpan dot2;
    private OffsetReplacementSpan dot3;
    private float dotWidth;
    private int defaultPeriod = 700;
    private int period;
    private int jumpHeight;
    private AnimatorSet animatorSet = new AnimatorSet();

    public DotsTextView(Context context) {
        super(context);
        init(context, null);
    }

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DotsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    // Lifts the dot during the first half of each period and keeps it at rest during the second half.
    private static class DotEvaluator implements TypeEvaluator {

        /**
         * Example: at fraction 0.25, sin(π/2) = 1 gives the full end minus start, which is
         * -jumpHeight. At 0.75 the sine is negative, so max clamps it to 0.
         */
        public Number jumpOffset(float fraction, Number startValue, Number endValue) {
            return Math.max(0.0d, Math.sin(fraction * 3.141592653589793d * 2.0d))
                    * (endValue.floatValue() - startValue.floatValue());
        }

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return jumpOffset(fraction, (Number) startValue, (Number) endValue);
        }
    }

    private ObjectAnimator createJumpAnimator(OffsetReplacementSpan dot, long delay) {
        // ObjectAnimator finds setTranslationY on the span by name. The end value is negative
        // because screen y grows downward, so a negative offset lifts the dot.
        ObjectAnimator animator = ObjectAnimator.ofFloat(dot, "translationY", new float[]{0.0f, (float) (-this.jumpHeight)});
        animator.setEvaluator(new DotEvaluator());
        animator.setDuration((long) this.period);
        animator.setStartDelay(delay);
        // -1 is ValueAnimator.INFINITE; stop later lowers it to 0.
        animator.setRepeatCount(-1);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    private void init(Context context, AttributeSet attrs) {
        this.handler = new Handler(Looper.getMainLooper());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaitingDots);
            // Defaults: period 6000 ms, and jumpHeight a quarter of the text size, for example 10
            // px for 40 px text. autoStart defaults to true when attributes are present.
            this.period = a.getInt(1, 6000);
            this.jumpHeight = a.getInt(2, (int) (getTextSize() / 4.0f));
            this.autoStart = a.getBoolean(3, true);
            a.recycle();
        } else {
            // Without attributes autoStart keeps its field default of false, so a view built in
            // code stays still until start is called.
            this.period = 6000;
            this.jumpHeight = (int) (getTextSize() / 4.0f);
        }
        this.dot1 = new OffsetReplacementSpan();
        this.dot2 = new OffsetReplacementSpan();
        this.dot3 = new OffsetReplacementSpan();
        SpannableString ellipsis = new SpannableString("...");
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; each span covers exactly one dot.
        ellipsis.setSpan(this.dot1, 0, 1, 33);
        ellipsis.setSpan(this.dot2, 1, 2, 33);
        ellipsis.setSpan(this.dot3, 2, 3, 33);
        setText(ellipsis, BufferType.SPANNABLE);
        this.dotWidth = getPaint().measureText(".", 0, 1);
        ObjectAnimator animator1 = createJumpAnimator(this.dot1, 0);
        // Only the first animator invalidates, since all three tick on the same animation frame
        // and one redraw repaints every span.
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                DotsTextView.this.invalidate();
            }
        });
        // With period 6000 the start delays are 0, 1000 and 2000 ms, so the dots rise one after
        // another.
        this.animatorSet.playTogether(animator1, createJumpAnimator(this.dot2, (long) (this.period / 6)), createJumpAnimator(this.dot3, (long) ((this.period * 2) / 6)));
        this.isAnimating = this.autoStart;
        if (this.autoStart) {
            start();
        }
    }

    private void setAllAnimationsRepeatCount(int count) {
        for (Animator animator : this.animatorSet.getChildAnimations()) {
            if (animator instanceof ObjectAnimator) {
                ((ObjectAnimator) animator).setRepeatCount(count);
            }
        }
    }

    public void start() {
        this.isAnimating = true;
        // Infinite repeats are restored before restarting, because stop may have set them to 0.
        setAllAnimationsRepeatCount(-1);
        this.animatorSet.start();
    }

    public void stop() {
        this.isAnimating = false;
        // A repeat count of 0 lets each running animator end after its current cycle instead of
        // being cancelled mid-jump.
        setAllAnimationsRepeatCount(0);
    }

    public void setJumpHeight(int jumpHeight) {
        this.jumpHeight = jumpHeight;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
