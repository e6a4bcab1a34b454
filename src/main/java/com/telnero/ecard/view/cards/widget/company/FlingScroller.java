/*
 * Computes scroll positions over time for two kinds of motion: a fixed-length scroll started by
 * startScroll, and a slowing fling started by fling. startScroll eases with the given
 * interpolator, or with the built-in viscous curve when it is null. fling derives its duration and
 * travel from the start speed and follows a precomputed spline table. Either start call records
 * the start time and targets. The owner then calls computeScrollOffset each frame; it updates
 * currX and currY from the elapsed animation time and returns false once a finished motion is
 * polled again. For a fling, the end point and every frame are clamped to the min and max bounds
 * passed in.
 */
package com.telnero.ecard.view.cards.widget.company;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FlingScroller {
    /**
     * 0 after startScroll and 1 after fling; picks the branch taken in computeScrollOffset.
     */
    private int             mode;
    private int             startX;
    private int             startY;
    private int             finalX;
    private int             finalY;
    private int             minX;
    private int             maxX;
    private int             minY;
    private int             maxY;
    private int             currX;
    private int             currY;
    private long            startTime;
    private int             duration;

    /**
     * Cached by startScroll as 1 / duration, so each frame turns elapsed milliseconds into a 0..1
     * fraction with one multiply.
     */
    private float           durationReciprocal;
    private float           deltaX;
    private float           deltaY;
    /**
     * Starts true, so computeScrollOffset returns false until a scroll or fling begins.
     */
    private boolean         finished;
    private Interpolator    interpolator;
    /**
     * When set, a fling started while another is running, in the same direction on both axes, adds
     * the old speed to the new one.
     */
    private boolean         flywheelEnabled;

    private float           flingFriction;
    /**
     * Start speed of the last fling, the length of the (velocityX, velocityY) vector; only
     * startScroll leaves it as it was.
     */
    private float           velocity;

    /**
     * About 2.73, so fling duration grows as (0.4 * v / 800)^(1 / 1.73) and distance as (0.4 * v /
     * 800)^(2.73 / 1.73).
     */
    private static float    decelRatio = (float) (Math.log(0.75) / (Math.log(0.9)));
    private static float    inflexion = 800f;

    private static float    startTension = 0.4f;
    /**
     * Kept as 1 - startTension; the two weight the cubic that the static block inverts to fill
     * SPLINE_POSITION.
     */
    private static float    endTension = 1.0f - startTension;
    /**
     * 101 fling progress samples: entry i is the share of the distance covered at elapsed fraction
     * i / 100, ending at exactly 1.
     */
    private static final float SPLINE_POSITION[];

    /**
     * Both are set in the static block: the input is multiplied by 8 before the curve, and
     * normalize makes viscousFluid(1) return 1.
     */
    private static float    viscousFluidScale;
    private static float    viscousFluidNormalize;

    /**
     * 160 times the display density, so the friction below grows on denser screens.
     */
    private final float physicalCoeff;

    public FlingScroller(Context context, Interpolator interpolator) {
        // The flywheel is on by default for apps whose targetSdkVersion is 11 or higher.
        this(context, interpolator, context.getApplicationInfo().targetSdkVersion >= 11);
    }

    public FlingScroller(Context context, Interpolator interpolator, boolean flywheelEnabled) {
        this.finished = true;
        this.interpolator = interpolator;
        this.physicalCoeff = 160.0f * context.getResources().getDisplayMetrics().density;
        // Combines the platform scroll friction with the density factor; only getCurrVelocity
        // reads it.
        this.flingFriction = computeFlingDeceleration(ViewConfiguration.getScrollFriction());
        this.flywheelEnabled = flywheelEnabled;
    }

    /**
     * Eases a 0..1 fraction: after scaling, values below 1 follow x - 1 + e^-x and larger values
     * rise exponentially towards 1; the result is multiplied by viscousFluidNormalize.
     */
    static float viscousFluid(float x) {
        x = viscousFluidScale * x;
        if (x < 1.0f) {
            x -= 1.0f - (float) Math.exp(-x);
        } else {
            // Equals the first branch's value at x = 1 (1 - 1 + e^-1), so the two branches meet
            // without a jump.
            float start = 0.36787945f;
            x = 1.0f - (float) Math.exp(1.0f - x);
            x = start + (x * (1.0f - start));
        }

        return x * viscousFluidNormalize;
    }

    private float computeFlingDeceleration(float friction) {
        return 386.0878f * physicalCoeff * friction;
    }

    public void setCurrY(int y) {
        this.currY = y;
    }

    /**
     * Leaves the bounds and velocity untouched. A duration of 0 makes the first
     * computeScrollOffset call jump straight to the end, so the infinite reciprocal is never used.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        this.mode = 0;
        this.finished = false;
        this.duration = duration;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        this.finalX = startX + dx;
        this.finalY = startY + dy;
        this.deltaX = dx;
        this.deltaY = dy;
        this.durationReciprocal = 1.0f / this.duration;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        // keep the momentum of a running fling that goes the same way
        if (this.flywheelEnabled && !this.finished) {
            // Splits the current speed along the running motion's direction; the sign test below
            // then requires both axes to agree before the speeds add.
            float oldVelocity = getCurrVelocity();
            float dx = (float) (this.finalX - this.startX);
            float dy = (float) (this.finalY - this.startY);
            float hyp = (float) Math.sqrt(dx * dx + dy * dy);
            float oldVelocityX = (dx / hyp) * oldVelocity;
            float oldVelocityY = oldVelocity * (dy / hyp);
            if (Math.signum((float) velocityX) == Math.signum(oldVelocityX)
                    && Math.signum((float) velocityY) == Math.signum(oldVelocityY)) {
                velocityX = (int) (oldVelocityX + ((float) velocityX));
                velocityY = (int) (oldVelocityY + ((float) velocityY));
            }
        }
        this.mode = 1;
        this.finished = false;
        // Overall speed. The direction is recovered per axis below, so the distance can be
        // computed once and shared between the axes.
        float velocityNorm = (float) Math.sqrt((double) ((velocityX * velocityX) + (velocityY * velocityY)));
        this.velocity = velocityNorm;
        // Example: v = 2000 gives 0.4 * 2000 / 800 = 1, log 0, so duration = 1000 ms and
        // totalDistance = 800 px. Zero speed gives log -infinity, so both the duration and the
        // distance become 0.
        double logDeceleration = Math.log((double) (startTension * velocityNorm / inflexion));
        this.duration = (int) (1000.0d * Math.exp(logDeceleration / (((double) decelRatio) - 1.0d)));
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        // Unit direction per axis. With zero speed both are set to 1 to avoid 0/0, and the zero
        // totalDistance keeps the end at the start.
        float distance = (velocityNorm == 0.0f) ? 1.0f : ((float) velocityX) / velocityNorm;
        float distance_Y = (velocityNorm == 0.0f) ? 1.0f : ((float) velocityY) / velocityNorm;
        int totalDistance = (int) (((double) inflexion) * Math.exp(logDeceleration * (((double) decelRatio) / (((double) decelRatio) - 1.0d))));
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // The end point is clamped to the bounds, so a fling may stop short of its natural
        // distance; the frames in computeScrollOffset are clamped the same way.
        this.finalX = Math.round(distance * ((float) totalDistance)) + startX;
        this.finalX = Math.min(this.finalX, this.maxX);
        this.finalX = Math.max(this.finalX, this.minX);
        this.finalY = Math.round(distance_Y * ((float) totalDistance)) + startY;
        this.finalY = Math.min(this.finalY, this.maxY);
        this.finalY = Math.max(this.finalY, this.minY);
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final int getCurrY() {
        return this.currY;
    }

    public float getCurrVelocity() {
        // Drops linearly with elapsed milliseconds from the fling's start speed; it does not stop
        // at zero and is not tied to the spline progress.
        return this.velocity - ((this.flingFriction * ((float) getTimePassed())) / 2000.0f);
    }

    public final int getStartY() {
        return this.startY;
    }

    public final int getFinalY() {
        return this.finalY;
    }

    /**
     * Returns true while a frame was computed, including the frame that lands on the final
     * position; it returns false only when the motion was already finished.
     */
    public boolean computeScrollOffset() {
        if (this.finished) {
            return false;
        }
        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
        // Once time runs out, the position snaps exactly to final, whatever rounding the curve
        // gave.
        if (timePassed >= this.duration) {
            this.currX = this.finalX;
            this.currY = this.finalY;
            this.finished = true;
            return true;
        }
        float t;
        float sample;
        switch (this.mode) {
            case 0:
                // elapsed / duration, in 0..1 here because the earlier check already handled
                // elapsed >= duration.
                float pointInLine = ((float) timePassed) * this.durationReciprocal;
                if (this.interpolator == null) {
                    t = viscousFluid(pointInLine);
                } else {
                    t = this.interpolator.getInterpolation(pointInLine);
                }
                this.currX = this.startX + Math.round(this.deltaX * t);
                this.currY = this.startY + Math.round(this.deltaY * t);
                break;
            case 1:
                // Here u < 1, so index is at most 99 and index + 1 stays within the table.
                // Example: u = 0.257 gives index 25 and sample = d25 + (d26 - d25) * 0.7.
                float u = ((float) timePassed) / ((float) this.duration);
                int index = (int) (100.0f * u);
                float t_Inf = ((float) index) / 100.0f;
                float t_Sup = ((float) (index + 1)) / 100.0f;
                float d_Inf = SPLINE_POSITION[index];
                sample = ((SPLINE_POSITION[index + 1] - d_Inf) * ((u - t_Inf) / (t_Sup - t_Inf))) + d_Inf;
                this.currX = this.startX + Math.round(((float) (this.finalX - this.startX)) * sample);
                this.currX = Math.min(this.currX, this.maxX);
                this.currX = Math.max(this.currX, this.minX);
                this.currY = this.startY + Math.round(((float) (this.finalY - this.startY)) * sample);
                this.currY = Math.min(this.currY, this.maxY);
                this.currY = Math.max(this.currY, this.minY);
                // A fling can finish before its duration when clamping or rounding already puts
                // both axes at the end point.
                if (this.currX == this.finalX && this.currY == this.finalY) {
                    this.finished = true;
                }
                break;
        }
        return true;
    }

    /**
     * Milliseconds since the last startScroll or fling, on the same animation clock used by
     * computeScrollOffset.
     */
    public int getTimePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
    }

    static {
        // For each fraction x = i / 100, bisection finds the curve parameter whose weighted cubic
        // equals x, then stores the position cubic at that parameter. tMin carries over from the
        // previous row as the search's lower bound, while the upper bound resets to 1.
        SPLINE_POSITION = new float[101];
        float tMin = 0.0f;
        int i = 0;
        while (i <= 100) {
            float t_Sup;
            float x = ((float) i) / 100.0f;
            float t = 1.0f;
            while (true) {
                t_Sup = ((t - tMin) / 2.0f) + tMin;
                float f = t_Sup;
                float coef = 3.0f * f * (1.0f - f);
                float tInf = ((((1.0f - f) * startTension) + (f * endTension)) * coef) + (f * (f * f));
                // The search stops within 1e-5 of x; otherwise it halves towards the side that
                // brackets x.
                if (((double) Math.abs(tInf - x)) < 1.0E-5d) {
                    break;
                } else if (tInf > x) {
                    t = t_Sup;
                } else {
                    tMin = t_Sup;
                }
            }
            SPLINE_POSITION[i] = ((t_Sup * t_Sup) * t_Sup) + ((t_Sup * 3.0f) * (1.0f - t_Sup));
            i++;
        }
        float endPosition = 1.0f;
        // Overwritten with exactly 1 so a finished fling's progress lands on the end point without
        // bisection error.
        SPLINE_POSITION[100] = endPosition;
        viscousFluidScale = 8.0f;
        // Normalize is set to 1 first so that viscousFluid(1) returns the raw curve value; its
        // reciprocal then makes later calls map 1 to 1.
        viscousFluidNormalize = 1.0f;
        viscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }
}
