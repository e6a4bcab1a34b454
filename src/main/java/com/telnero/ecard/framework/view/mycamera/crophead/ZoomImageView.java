/*
 * Shows a drawable through its own matrix and lets the user pinch-zoom, drag and double-tap-zoom
 * it behind a centred crop frame, inset by horizontalPadding at the sides and verticalPadding at
 * top and bottom. On the first global layout that finds a drawable, onGlobalLayout derives
 * verticalPadding from whRatio, picks a starting scale so the image covers the frame, and sets the
 * zoom range from that scale. Touches go first to the double-tap detector, then to the scale
 * detector and the drag code. Each change edits the shared matrix, lets keepInBounds pull the
 * image back over the frame, and applies it with setImageMatrix; getCroppedBitmap then cuts the
 * frame region out of the rendered view.
 */
package com.telnero.ecard.framework.view.mycamera.crophead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.telnero.ecard.framework.util.Logger;

public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = ZoomImageView.class.getSimpleName();
    /**
     * Static and overwritten in onGlobalLayout as minScale * 4, so the last instance laid out sets
     * it for all instances. Each instance zooms up to its own maxScale.
     */
    public static float MAX_SCALE = 4.0f;
    /**
     * Upper zoom bound for this view, reset in onGlobalLayout to four times minScale.
     */
    private float maxScale = 4.0f;
    private float minScale = 1f;// 最小缩放比例
    /**
     * Reset to twice minScale at first layout; a double tap below it zooms to it, and at or above
     * it zooms back to minScale.
     */
    private float doubleTapScale = 2f;
    /**
     * Scratch array reused by getScale, so reading the scale allocates nothing.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Stays true until a layout happens while a drawable is set, so the initial fit runs once per
     * instance.
     */
    private boolean isFirstLayout = true;
    private int touchSlop;
    /**
     * Centroid of the pointers at the previous touch event, used as the origin of each drag step.
     */
    private float lastX, lastY;
    private boolean isDragging;
    /**
     * Compared with the current pointer count so that adding or lifting a finger resets the drag
     * origin instead of making the image jump.
     */
    private int lastPointerCount;

    /**
     * Width divided by height of the crop frame; the default 1 gives a square frame.
     */
    private float whRatio = 1f;
    //水平、竖直边框padding
    private int horizontalPadding;
    private int verticalPadding;
    /**
     * Set when a ZoomAnimator is posted and cleared at its last step; double taps are ignored
     * while it is set.
     */
    private boolean isAnimating;

    private ScaleGestureDetector scaleDetector = null;
    /**
     * The one transform shared by gestures, animator and bounds checks; only uniform scales and
     * translations are applied to it.
     */
    private final Matrix matrix = new Matrix();
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes setImageMatrix the only thing that places the drawable.
        setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(!isAnimating) {
                    float x = e.getX();
                    float y = e.getY();
                    if(getScale() < doubleTapScale) {
                        // 16 ms is about one frame at 60 Hz; the animator then reposts itself at
                        // the same interval.
                        postDelayed(new ZoomAnimator(doubleTapScale, x, y), 16);
                        isAnimating = true;
                    } else {
                        postDelayed(new ZoomAnimator(minScale, x, y), 16);
                        isAnimating = true;
                    }
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, this);
        // onTouch always returns true, so this view consumes every touch sequence it receives.
        this.setOnTouchListener(this);
    }

    /**
     * Euclidean distance, e.g. dx 3 and dy 4 give 5, which counts as a drag when touchSlop is 5 or
     * less.
     */
    private boolean exceedsTouchSlop(float dx , float dy) {
        return Math.sqrt(dx * dx + dy * dy) >= touchSlop;
    }

    /**
     * Builds a translation that closes any gap between an image edge and the matching frame edge,
     * but only on an axis where the image is at least as large as the frame (0.01 absorbs float
     * rounding). Example: view width 1000, horizontalPadding 100, image left at 150 gives dx =
     * -50. The right-edge check runs second and overrides dx when both apply. Only the matrix
     * changes; callers must call setImageMatrix afterwards.
     */
    private void keepInBounds() {
        float dx = 0f;
        float dy = 0f;
        RectF rect = this.getMatrixRectF();
        int w = getWidth();
        int h = getHeight();

        Logger.error(TAG, "rect.width() =  " + rect.width() + " , width - 2 * mHorizontalPadding =" + (w - 2 * horizontalPadding));
        if(rect.width() + 0.01 >= w - 2 * horizontalPadding) {
            if(rect.left > horizontalPadding) {
                dx = -rect.left + horizontalPadding;
            }
            if(rect.right < w - horizontalPadding) {
                dx = w - horizontalPadding - rect.right;
            }
        }

        if(rect.height() + 0.01 >= h - 2 * verticalPadding) {
            if(rect.top > verticalPadding) {
                dy = -rect.top + verticalPadding;
            }
            if(rect.bottom < h - verticalPadding) {
                dy = h - verticalPadding - rect.bottom;
            }
        }
        matrix.postTranslate(dx, dy);
    }

    /**
     * Maps the drawable's intrinsic bounds through the matrix to get where the image sits in view
     * coordinates; with no drawable it returns an empty rect at the origin.
     */
    private RectF getMatrixRectF() {
        Matrix matrix = this.matrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if(null != d) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    /**
     * 获取裁剪后的图片
     */
    public Bitmap getCroppedBitmap() {
        // Draws the whole view into a full-size bitmap, then copies the frame region. Example: a
        // 1000x1400 view with paddings 100 and 300 yields an 800x800 bitmap taken from (100, 300).
        Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        draw(canvas);
        return Bitmap.createBitmap(output, horizontalPadding, verticalPadding,
                getWidth() - 2 * horizontalPadding, getHeight() - 2 * verticalPadding);
    }

    public final float getScale() {
        this.matrix.getValues(matrixValues);
        // MSCALE_X alone is the zoom because the matrix never holds rotation or unequal x and y
        // scales.
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so the listener lives only while
        // attached.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass, but only the first one with a drawable does any work.
        if(isFirstLayout) {
            Drawable d = getDrawable();
            if(null != d) {
                float scale = 1.0f;
                int width = getWidth();
                int height = getHeight();

                //边框宽度
                int cutWidth = width - 2 * horizontalPadding;
                // The frame height is cutWidth / whRatio, centred vertically. Example: a 1000x1400
                // view with horizontalPadding 100 and whRatio 1 gives cutWidth 800 and
                // verticalPadding 300.
                verticalPadding = (int) ((height - cutWidth / whRatio) / 2f);

                int dw = d.getIntrinsicWidth();
                int dh = d.getIntrinsicHeight();

                // 缩放到边框的大小
                if(dw < width - 2 * horizontalPadding && dh >= height - 2 * verticalPadding) {
                    scale = (getWidth() * 1.0f - 2 * horizontalPadding) / dw;
                }

                if(dh < height - 2 * verticalPadding && dw >= width - 2 * horizontalPadding) {
                    scale = (getHeight() * 1.0f - 2 * verticalPadding) / dh;
                }

                // When both sides are smaller than the frame, the larger ratio makes both cover
                // it; a 400x200 image in an 800x800 frame gets max(2, 4) = 4, giving 1600x800. If
                // both sides already reach the frame, scale stays 1.
                if(dw < width - 2 * horizontalPadding && dh < height - 2 * verticalPadding) {
                    scale = Math.max((getWidth() * 1.0f - 2 * horizontalPadding) / dw,
                            (getHeight() * 1.0f - 2 * verticalPadding) / dh);
                }
                // The fit scale becomes the zoom floor, so the user can never shrink the image
                // below the frame.
                minScale = scale;
                doubleTapScale = minScale * 2;
                maxScale = minScale * 4;
                MAX_SCALE = maxScale;

                // Translates first so the image centre lands on the view centre, then scales about
                // that centre so it stays centred; a 1000x1400 view and a 400x200 image give a
                // translation of (300, 600).
                matrix.postTranslate((width - dw) / 2, (height - dh) / 2);
                matrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
                setImageMatrix(matrix);

                // Only cleared inside the drawable check, so a drawable set later is still fitted
                // on a later layout.
                isFirstLayout = false;
            }
        }
    }

    public void setHorizontalPadding(int hp) {
        // Read when the frame is sized at the first layout with a drawable, so it should be set
        // before that layout.
        horizontalPadding = hp;
    }

    /** 裁剪宽高比 */
    public void setWhRatio(float wh) {
        whRatio = wh;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();
        if(null != getDrawable() && (((scale < maxScale) && scaleFactor > 1f) ||
                ((scale > minScale) && scaleFactor < 1f))) {
            if(scaleFactor * scale < minScale) {
                scaleFactor = minScale / scale;
            }
            if(scaleFactor * scale > maxScale) {
                scaleFactor = maxScale / scale;
            }
            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            keepInBounds();
            setImageMatrix(matrix);
        }
        return true;
    }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale calls for this gesture.
        return true;
    }
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector returns true for a double tap, and that event then skips scaling and
        // dragging.
        if(!gestureDetector.onTouchEvent(event)) {
            scaleDetector.onTouchEvent(event);
            // 记录所有指针的质心坐标
            int pointerCount = event.getPointerCount();
            float x = 0;
            float y = 0;
            for(int i = 0; i < pointerCount; i++) {
                x += event.getX(i);
                y += event.getY(i);
            }
            x = x / pointerCount;
            y = y / pointerCount;
            /**
             * 当指针数量改变时 重置
             */
            if (pointerCount != lastPointerCount) {
                isDragging = false;
                lastX = x;
                lastY = y;
            }
            lastPointerCount = pointerCount;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    float dx = x - lastX;
                    float dy = y - lastY;
                    if(!isDragging) {
                        // Once the slop is passed the drag stays active until the pointer count
                        // changes.
                        isDragging = exceedsTouchSlop(dx, dy);
                    }
                    if(isDragging && getDrawable() != null) {
                        RectF rectF = getMatrixRectF();
                        // An axis where the image is no larger than the frame is locked, because
                        // keepInBounds would not correct it.
                        if(rectF.width() <= (getWidth() - 2 * horizontalPadding)) {
                            dx = 0;
                        }
                        if(rectF.height() <= (getHeight() - 2 * verticalPadding)) {
                            dy = 0;
                        }
                        matrix.postTranslate(dx, dy);
                        // 在缩放后移动图片时不允许移出边框
                        keepInBounds();
                        setImageMatrix(matrix);
                    }
                    // Updated on every move, so the slop test compares consecutive events rather
                    // than distance from the first touch.
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Zeroing forces the next gesture's first event to reset the drag origin.
                    lastPointerCount = 0;
                    break;
            }
        }
        return true;

    }

    /**
     * Multiplies the scale by 7% per 16 ms frame toward the target, then corrects exactly onto it.
     * From 1.0 to 2.0, step ten reaches 1.967 and step eleven 2.105, so the final step scales by 2
     * / 2.105 ≈ 0.95.
     */
    private class ZoomAnimator implements Runnable {
        private float targetScale;
        private float focusX;
        private float focusY;
        private float stepScale;

        public ZoomAnimator(float targetScale, float focusX, float focusY) {
            this.targetScale = targetScale;
            this.focusX = focusX;
            this.focusY = focusY;
            // The direction is fixed once, from the scale at construction.
            if(getScale() < this.targetScale) {
                stepScale = 1.07f;
            } else {
                stepScale = 0.93f;
            }
        }
        @Override
        public void run() {
            matrix.postScale(stepScale, stepScale, focusX, focusY);
            keepInBounds();
            setImageMatrix(matrix);
            float currentScale = getScale();
            if((stepScale > 1.0f && currentScale < targetScale)
                    || (stepScale < 1.0f && targetScale < currentScale)) {
                postDelayed(this, 16);
            } else {
                float deltaScale = targetScale / currentScale;
                matrix.postScale(deltaScale, deltaScale, focusX, focusY);
                keepInBounds();
                setImageMatrix(matrix);
                isAnimating = false;
            }
        }
    }
}
