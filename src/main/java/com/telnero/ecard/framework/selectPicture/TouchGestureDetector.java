/*
 * Turns raw MotionEvents into drag, pinch-scale and fling callbacks on a GestureListener. The
 * static factory picks one of three nested detectors by SDK level, and each one builds on the one
 * before. The single-touch base gates drags behind the touch slop and measures flings with a
 * VelocityTracker. The multi-touch subclass keeps following a remaining finger when the tracked
 * one lifts, and the scale subclass also feeds every event to a ScaleGestureDetector. Callers must
 * pass every event of a gesture, starting with ACTION_DOWN, because the tracker and the last
 * position are set up there.
 */
package com.telnero.ecard.framework.selectPicture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchGestureDetector {

    /**
     * Assigned only by create, after the detector is built, and every callback in this file goes
     * through it.
     */
    GestureListener listener;

    public interface GestureListener {
        void onDrag(float dx, float dy);

        /**
         * The factor comes from ScaleGestureDetector and is relative to the previous scale event,
         * for example 1.05 when the fingers spread 5% since then; the focus is the pinch midpoint.
         */
        void onScale2(float scaleFactor, float focusX, float focusY);

        /**
         * The start point is the position at ACTION_UP, and the velocities are the tracker
         * velocities negated, in pixels per second.
         */
        void onFling(float startX, float startY, float velocityX, float velocityY);
    }

    /**
     * ECLAIR is API 5 and FROYO is API 8. For example, a device on API 7 gets MultiTouchDetector,
     * and API 8 or later gets ScaleDetector.
     */
    public static TouchGestureDetector create(Context context, GestureListener listener) {
        TouchGestureDetector detector;
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
            detector = new SingleTouchDetector(context);
        } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
            detector = new MultiTouchDetector(context);
        } else {
            detector = new ScaleDetector(context);
        }
        detector.listener = listener;
        return detector;
    }

    public abstract boolean onTouchEvent(MotionEvent event);

    /**
     * True only while a pinch is in progress; it is false for the two pre-FROYO detectors, since
     * MultiTouchDetector inherits the single-touch answer.
     */
    public abstract boolean isScaling();

    private static class SingleTouchDetector extends TouchGestureDetector {

        /** minimum velocity to initiate a fling, as measured in pixels per second */
        final float minFlingVelocity;

        /** the distance a touch can wander before it is considered a drag, in pixels */
        final float touchSlop;

        /** last known position of first pointer */
        float lastX;
        /**
         * This is the anchor that dx and dy are measured from. It moves only once dragging has
         * started, so small moves are measured from the down point until their total reaches the
         * slop.
         */
        float lastY;

        /** can be nesseccary to compute the speed at the end of a fling */
        private VelocityTracker velocityTracker;

        /** whether we are in the process of a drag */
        private boolean dragging;

        /**
         * Both thresholds come from ViewConfiguration already scaled for the screen density.
         */
        public SingleTouchDetector(Context context) {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            touchSlop = configuration.getScaledTouchSlop();
        }

        @Override
        public boolean isScaling() {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The raw action is compared unmasked here, so secondary-pointer actions match no case
            // and only reach the return.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A fresh tracker is made for each gesture and released on UP or CANCEL.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);

                    lastX = readX(event);
                    lastY = readY(event);
                    dragging = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    final float x = readX(event);
                    final float y = readY(event);
                    final float dx = x - lastX;
                    final float dy = y - lastY;

                    // Example with a slop of 8 px: a move of dx=3, dy=4 gives 5, so nothing is
                    // sent. A later move of dx=6, dy=8 from the same anchor gives 10, which starts
                    // the drag and delivers the full 6,8 delta in the first onDrag.
                    if (!dragging) {
                        // Use Pythagoras to see if drag length is larger than
                        // touch slop
                        dragging = (float) Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                    }

                    if (dragging) {
                        listener.onDrag(dx, dy);

                        lastX = x;
                        lastY = y;

                        // Movements are added only while dragging, besides the down event, so the
                        // fling velocity reflects drag motion.
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }
                    }
                    break;

                // A cancel drops the tracker without any fling; the next ACTION_DOWN resets
                // dragging.
                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        if (velocityTracker != null) {
                            lastX = readX(event);
                            lastY = readY(event);

                            // Compute velocity in pixels per second
                            velocityTracker.addMovement(event);
                            // Units of 1000 give pixels per second, which matches
                            // minFlingVelocity.
                            velocityTracker.computeCurrentVelocity(1000);

                            final float vX = velocityTracker.getXVelocity();
                            final float vY = velocityTracker.getYVelocity();

                            // If the velocity is greater than minVelocity, call
                            // listener
                            if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                                // Signs are inverted, so a finger moving right with positive vX
                                // reports a negative velocityX.
                                listener.onFling(lastX, lastY, -vX, -vY);
                            }
                        }
                    }

                    // Recycle Velocity Tracker
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
            }

            // Every event is reported as consumed, whatever its action.
            return true;
        }

        /**
         * This is a hook: MultiTouchDetector overrides it to read the tracked pointer instead of
         * pointer 0.
         */
        float readX(MotionEvent event) {
            return event.getX();
        }

        float readY(MotionEvent event) {
            return event.getY();
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static class MultiTouchDetector extends SingleTouchDetector {

        /**
         * Holds -1, the value of MotionEvent.INVALID_POINTER_ID, when no pointer is tracked.
         */
        private int activePointerId = -1;
        private int pointerIndex = 0;

        public MultiTouchDetector(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Masking strips the pointer-index bits, so POINTER_UP is recognised whichever finger
            // lifted.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Example: action 0x0106 masks to index 1 after the shift of 8, and to
                    // ACTION_POINTER_UP (6) under ACTION_MASK.
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // When the tracked finger lifts, tracking moves to the other of the first
                        // two pointers. The anchor is reset to that finger's position so the next
                        // delta does not jump by the distance between the fingers.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                    }
                    break;
            }
            // The index is recomputed on every event because pointer indices can shift while ids
            // stay stable; with no tracked id it looks up id 0.
            pointerIndex = event.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);
            return super.onTouchEvent(event);
        }

        @Override
        float readX(MotionEvent event) {
            // If the index lookup fails, for example when findPointerIndex returned -1, the first
            // pointer's coordinate is used instead.
            try {
                return event.getX(pointerIndex);
            } catch (Exception e) {
                return event.getX();
            }
        }

        @Override
        float readY(MotionEvent event) {
            try {
                return event.getY(pointerIndex);
            } catch (Exception e) {
                return event.getY();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static class ScaleDetector extends MultiTouchDetector {

        private final ScaleGestureDetector scaleDetector;

        /**
         * onScaleBegin accepts every pinch. Returning true from onScale makes the detector rebase,
         * so each factor is relative to the previous event.
         */
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                listener.onScale2(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // ignore
            }
        };

        public ScaleDetector(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isScaling() {
            return scaleDetector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The scale detector sees each event first, and the drag and fling logic then runs on
            // the same event, so callers can check isScaling to tell the two apart.
            scaleDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }
}
