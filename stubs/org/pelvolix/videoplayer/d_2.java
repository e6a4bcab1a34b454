// Stand-in for the drag-to-close helper (d_2) of the unserved video-player library that
// PlayerActivity uses: the view follows a vertical drag, and a drag past a quarter of its height
// closes it through the callback. A touch without a drag is passed on as a click.
package org.pelvolix.videoplayer;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class d_2 implements View.OnTouchListener {

    /** Told to close the view; each method gets the view's position and size at that moment. */
    public interface a_2 {
        /** Closing after a drag: the caller may animate the view away from here. */
        void a(float x, float y, float width, float height);

        /** Closing at once (the close button). */
        void b(float x, float y, float width, float height);
    }

    private final View target;
    private final int touchSlop;
    private a_2 callback;
    private float downY;
    private boolean dragging;

    d_2(View target) {
        this.target = target;
        touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
    }

    void setCallback(a_2 callback) {
        this.callback = callback;
    }

    void closeNow() {
        if (callback != null) {
            callback.b(target.getX(), target.getY(), target.getWidth(), target.getHeight());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - downY;
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    target.setTranslationY(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    v.performClick();
                } else if (callback != null && Math.abs(target.getTranslationY()) > target.getHeight() / 4f) {
                    callback.a(target.getX(), target.getY(), target.getWidth(), target.getHeight());
                } else {
                    target.setTranslationY(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                target.setTranslationY(0);
                return true;
            default:
                return false;
        }
    }
}
